/*
 * Models a priority-control value as two flags, enable in bit 0 and control in bit 1 of the first
 * raw byte. The constructors take the flags from a byte, a byte array, two booleans or a
 * two-character string such as "10", and higher bits are ignored. The flags and FRaw are kept
 * apart: setters and constructors change only the flags, and getRawData writes them into FRaw,
 * which booleanValue and longValue read. The generic assign overloads and internalAssign do
 * nothing.
 */
package jeib.core.api.client;

import jeib.core.api.util.ArrayUtil;
import jeib.core.types.IValue;

/**
 * This class is compliant to the Priority Control datatype
 */
public class EISPriorityControl extends EIBValue {
    /**
     * Aliases for true and false so callers can name flag values, as in new
     * EISPriorityControl(ENABLED, CONTROL).
     */
    public static final boolean OFF = false;
    public static final boolean ON = true;
    public static final boolean ENABLED = true;
    public static final boolean DISABLED = false;
    public static final boolean CONTROL = true;
    public static final boolean NO_CONTROL = false;

    private boolean FEnable;
    private boolean FControl;

    public EISPriorityControl() {
        super(CBISConst.EIS8);
    }

    public EISPriorityControl(byte[] value) {
        this();
        if (value == null || value.length == 0)
            throw new IllegalArgumentException();
        // extract value
        FEnable = (value[0] & 0x01) != 0 ? true : false;
        FControl = (value[0] & 0x02) != 0 ? true : false;
    }

    public EISPriorityControl(byte value) {
        this();
        // extract value
        FEnable = (value & 0x01) != 0 ? true : false;
        FControl = (value & 0x02) != 0 ? true : false;
    }

    public EISPriorityControl(boolean enable, boolean control) {
        this();
        FEnable = enable;
        FControl = control;
    }

    public EISPriorityControl(String data) {
        this();
        // Only a string of exactly two characters is accepted; any character other than '1' reads
        // as false, so "1x" gives enable on and control off.
        if (data == null || data.length() != 2)
            throw new IllegalArgumentException();
        // extract parts
        FEnable = (data.charAt(0) == '1');
        FControl = (data.charAt(1) == '1');
    }

    public boolean getEnable() {
        return FEnable;
    }

    public void setEnable(boolean enable) {
        FEnable = enable;
    }

    public boolean getControl() {
        return FControl;
    }

    public void setControl(boolean control) {
        FControl = control;
    }

    /**
     * The byte is rebuilt from the two flags on every call.
     */
    public byte[] getRawData() {
        // assign tokens
        FRaw[0] = (byte)(FEnable ? 0x01 : 0x00);
        // Bit 1 is ORed onto bit 0, so both flags set give 0x03.
        FRaw[0] |= (FControl ? 0x02 : 0x00);
        // do it
        return FRaw;
    }

    public void assignData(byte[] data) {
        if (data == null || data.length == 0)
            throw new IllegalArgumentException();
        // assign tokens
        data[0] |= (FEnable ? 0x01 : 0x00);
        data[0] |= (FControl ? 0x02 : 0x00);
    }

    public String toString() {
        return (FEnable ? "1" : "0") + (FControl ? "1" : "0");
    }

    public boolean booleanValue() {
        return (FRaw[0] != 0 ? true : false);
    }

    public long longValue() {
        // Reads the byte of FRaw as an unsigned value.
        return ((long)ArrayUtil.getInt(FRaw)) & 0xffffffffL;
    }

    public float floatValue() {
        return (float)longValue();
    }

    protected void internalAssign() {
    }

    public void assign(boolean value) {
    }

    public void assign(long value) {
    }

    public void assign(float value) {
    }

    public void assign(String value) {
    }

    public void assign(IValue value) {
    }

}

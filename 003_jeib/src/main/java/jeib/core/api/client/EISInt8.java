package jeib.core.api.client;

import jeib.core.types.IValue;

/**
 * This class is compliant to the UnsignedValue8 and Signed8 datatype
 */
public class EISInt8 extends EIBValue {
    // members
    private boolean FIsSigned;      // signed / unsigned?
    private int FValue;             // temporary

    /**
     * Default constructor for EISInt8
     */
    public EISInt8() {
        this(false);
    }

    /**
     * Constructor for EISInt8 with signed option
     */
    public EISInt8(boolean signed) {
        super(CBISConst.EIS14);
        FIsSigned = signed;
    }

    @Override
    protected void internalAssign() {
        // Signed mode sign-extends the byte; unsigned mode masks it, so raw 0xFF reads as -1 or
        // 255.
        FValue = FIsSigned ? (int)FRaw[0] : (int)FRaw[0] & 0xff;
    }

    /**
     * {@inheritDoc}
     */
    public boolean booleanValue() {
        return (FValue != 0 ? true : false);
    }

    /**
     * {@inheritDoc}
     */
    public long longValue() {
        return (long)FValue;
    }

    /**
     * {@inheritDoc}
     */
    public float floatValue() {
        return (float)FValue;
    }

    /**
     * {@inheritDoc}
     */
    public void assign(boolean value) {
        // true stores 255 unsigned; in signed mode it is clamped to 127.
        assign(value ? (long)0xff : 0L);
    }

    /**
     * {@inheritDoc}
     */
    public void assign(long value) {
        // Clamped, not wrapped: signed to -128..127, unsigned to 0..255; 300 unsigned stores 255.
        if (FIsSigned) {
            // we use a signed value here
            FValue = (int)Math.min(value, (long)0x7f);
            FValue = (int)Math.max(FValue, -(long)0x80);
        }
        else {
            // we use an unsigned value here
            FValue = (int)Math.min(value, (long)0xff);
            FValue = (int)Math.max(FValue, 0L);
        }
        // Only the low 8 bits are written, so signed -1 is stored as 0xFF.
        FRaw[0] = (byte)(FValue & 0xff);
    }

    /**
     * {@inheritDoc}
     */
    public void assign(float value) {
        assign((long)value);
    }

    /**
     * {@inheritDoc}
     */
    public void assign(IValue value) {
        assign(value.longValue());
    }

    /**
     * {@inheritDoc}
     */
    public void assign(String value) {
        // The parsed float is truncated toward zero: "1.9" stores 1.
        assign((long)(Float.valueOf(value).floatValue()));
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        return String.valueOf(FValue);
    }

    public int compareTo(IValue val) {
        // calculate value
        int myValue = (int)longValue();
        int otherValue = (int)val.longValue();
        return (myValue < otherValue ? -1 : (myValue == otherValue ? 0 : 1));
    }

}

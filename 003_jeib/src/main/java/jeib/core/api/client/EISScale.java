/*
 * Maps a percentage from 0 to 100 onto a single raw byte from 0 to 255. assign(long) clamps and
 * scales the percentage into FRaw, then calls internalAssign to derive FValue back from the byte,
 * so FValue matches what the byte can hold; the other overloads truncate toward zero and pass
 * through assign(long).
 */
package jeib.core.api.client;

import jeib.core.types.IValue;

/**
 * This class is compliant to the Scale datatype
 */
public class EISScale extends EIBValue {
    //
    // members
    //
    private int FValue;  // temporary

    /**
     * Default constructor for EISScale
     */
    public EISScale() {
        super(CBISConst.EIS6);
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

    protected void internalAssign() {
        // Rounds to the nearest percent: byte 127 gives 127 * 100 / 255 = 49.8, plus 0.5 is 50.3,
        // truncated to 50.
        FValue = (int)(((FRaw[0] & 0xff) * 100.0f)/255 + 0.5f);
    }

    /**
     * {@inheritDoc}
     */
    public void assign(boolean value) {
        assign(value ? 100L : 0L);
    }

    /**
     * {@inheritDoc}
     */
    public void assign(long value) {
        int val;
        // 100 percent is the maximum
        if (value > 100) {
            val = 100;
        }
        else {
            val = (value < 0) ? 0 : (int)value;
        }
        // Integer division truncates: 50 gives 12750 / 100 = 127, and 100 gives 255, which fits
        // the byte only as -1 and is read back unsigned.
        FRaw[0] = (byte)((val * 255 / 100) & 0xff);
        internalAssign();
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
    public void assign(String value) {
        assign((long)(Float.valueOf(value).floatValue()));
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
    public String toString() {
        return String.valueOf(FValue);
    }

    public int compareTo(IValue val) {
        // calculate value
        int myValue = FValue;
        int otherValue = (int)val.longValue();
        return (myValue < otherValue ? -1 : (myValue == otherValue ? 0 : 1));
    }

}

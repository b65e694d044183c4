package jeib.core.api.client;

import jeib.core.api.util.ArrayUtil;
import jeib.core.types.IValue;

/**
 * This class is compliant to the UnsignedValue16 and Signed16 datatype
 */
public class EISInt16 extends EIBValue {
    // members
    private boolean FIsSigned;  // signed / unsigned?
    private int FValue;         // temporary

    /**
     * Default constructor for EISInt16
     */
    public EISInt16() {
        // Unsigned unless requested otherwise.
        this(false);
    }

    /**
     * Constructor for EISInt16 with signed option
     */
    public EISInt16(boolean signed) {
        super(CBISConst.EIS10);
        FIsSigned = signed;
    }

    @Override
    protected void internalAssign() {
        if (FIsSigned) {
            // Signed mode sign-extends the short; unsigned mode masks it, so raw 0xFFFF reads as
            // -1 or 65535.
            FValue = ArrayUtil.getShort(FRaw);
        }
        else {
            FValue = 0xffff & ArrayUtil.getShort(FRaw);
        }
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
        // true stores 32767 in both modes.
        assign(value ? (long)Short.MAX_VALUE : 0L);
    }

    /**
     * {@inheritDoc}
     */
    public void assign(long value) {
        // Values are clamped, not wrapped: signed to -32768..32767, unsigned to 0..65535; 70000
        // unsigned stores 65535.
        long val;
        if (FIsSigned) {
            // we use a signed value here
            val = Math.max(Math.min(value, (long)Short.MAX_VALUE), (long)Short.MIN_VALUE);
        }
        else {
            // we use an unsigned value here
            val = Math.max(Math.min(value, (long)0xffff), 0L);
        }
        // FValue keeps the clamped value, matching what internalAssign would decode from the
        // stored bytes.
        FValue = (int)val;
        ArrayUtil.setShort((short)val, FRaw, 0);
    }

    /**
     * {@inheritDoc}
     */
    public void assign(float value) {
        // The cast truncates toward zero: 1.9 becomes 1, -1.9 becomes -1, NaN becomes 0.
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
        int myValue = (int)longValue();
        int otherValue = (int)val.longValue();
        return (myValue < otherValue ? -1 : (myValue == otherValue ? 0 : 1));
    }

}

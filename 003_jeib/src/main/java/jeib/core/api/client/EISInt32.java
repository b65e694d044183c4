package jeib.core.api.client;

import jeib.core.api.util.ArrayUtil;
import jeib.core.types.IValue;

/**
 * This class is compliant to the PropDataBlock, UnsignedValue32 and Signed32 datatype
 */
public class EISInt32 extends EIBValue {
    // members
    private boolean FIsSigned;  // signed / unsigned?
    private int FValue;         // temporary

    /**
     * Default constructor for EISInt32
     */
    public EISInt32() {
        this(false);
    }

    /**
     * Constructor for EISInt32 with signed option
     */
    public EISInt32(boolean signed) {
        super(CBISConst.EIS11);
        FIsSigned = signed;
    }

    @Override
    protected void internalAssign() {
        // FValue holds the raw 32 bits; the signed or unsigned reading is applied in longValue.
        FValue = ArrayUtil.getInt(FRaw);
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
        // The unsigned mask turns stored bits -1 into 4294967295.
        return (FIsSigned ? (long)FValue : (0xffffffffL & FValue));
    }

    /**
     * {@inheritDoc}
     */
    public float floatValue() {
        return (float)longValue();
    }

    /**
     * {@inheritDoc}
     */
    public void assign(boolean value) {
        // true stores 0xFFFFFFFF unsigned; in signed mode the clamp below reduces it to
        // Integer.MAX_VALUE.
        assign(value ? 0xffffffffL : 0L);
    }

    /**
     * {@inheritDoc}
     */
    public void assign(long value) {
        long val;
        // Clamped, not wrapped: signed to the int range, unsigned to 0..4294967295.
        if (FIsSigned) {
            // we use a signed value here
            val = Math.max(Math.min(value, (long)Integer.MAX_VALUE), (long)Integer.MIN_VALUE);
        }
        else {
            // we use an unsigned value here
            val = Math.max(Math.min(value, 0xffffffffL), 0L);
        }
        // Unsigned values above Integer.MAX_VALUE are kept as negative int bits; longValue
        // recovers them.
        FValue = (int)val;
        ArrayUtil.setInt(FValue, FRaw, 0);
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
        // Parsed as double so integers up to 4294967295 stay exact; a float would round that to
        // 4294967296.
        assign((long)(Double.parseDouble(value)));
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
        return String.valueOf(longValue());
    }

    /**
     * Comparing as long keeps unsigned values above the int range in correct order.
     */
    public int compareTo(IValue val) {
        // calculate value
        long myValue = longValue();
        long otherValue = val.longValue();
        return (myValue < otherValue ? -1 : (myValue == otherValue ? 0 : 1));
    }

}

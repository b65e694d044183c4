/*
 * Stores a single-precision float as the four raw bytes of FRaw and keeps FValue as its decoded
 * copy. internalAssign decodes FRaw into FValue, and every assign overload ends in assign(float),
 * which updates both, so the readers below only consult FValue.
 */
package jeib.core.api.client;

import jeib.core.api.util.ArrayUtil;
import jeib.core.types.IValue;

/**
 * This class is compliant to the Float32 datatype
 *
 */
public class EISFloat32 extends EIBValue {
    //
    // members
    //
    private float FValue;   // temporary

    /**
     * Default constructor for EISFloat32
     */
    public EISFloat32() {
        super(CBISConst.EIS9);
    }
    public boolean booleanValue() {
        return (FValue == 0.0f || FValue == -0.0f ? false : true);
    }
    public byte byteValue() {
        // Narrowing goes through int first, so out-of-range values wrap: 300.5f gives int 300 and
        // then byte 44.
        return (byte)FValue;
    }
    public short shortValue() {
        return (short)FValue;
    }
    public int intValue() {
        return (int)FValue;
    }
    public long longValue() {
        return (long)FValue;
    }
    public float floatValue() {
        return FValue;
    }

    /**
     * Internal assignment for raw data contents
     */
    protected void internalAssign() {
        FValue = Float.intBitsToFloat(ArrayUtil.getInt(FRaw, 0));
    }

    public void assign(boolean value) {
        assign(value ? 1f : 0f);
    }
    public void assign(long value) {
        assign((float)value);
    }
    public void assign(float value) {
        FValue = value;
        // The bit pattern comes from floatToIntBits, which maps every NaN to one canonical
        // pattern.
        ArrayUtil.setInt(Float.floatToIntBits(FValue), FRaw, 0);
    }
    public void assign(String value) {
        assign(Float.valueOf(value).floatValue());
    }
    public void assign(IValue value) {
        assign(value.floatValue());
    }
    public String toString() {
        return String.valueOf(FValue);
    }

}

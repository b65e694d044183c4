package jeib.core.api.client;

import jeib.core.api.util.ArrayUtil;
import jeib.core.types.IValue;

/**
 * This class is compliant to the Payload16 datatype
 */
public class EISFloat16 extends EIBValue {
    //
    // constants
    //
    // maximum and minimum float values
    private static final int MAX_INTVALUE = 67076096;
    /**
     * Limits in hundredths: the largest mantissa shifted by the largest 4-bit exponent, 2047 << 15
     * = 67076096 and -2048 << 15 = -67108864.
     */
    private static final int MIN_INTVALUE = -67108864;
    /**
     * 0x7FFF and 0xF800 (as a short) are the bit patterns that decode to the two int limits; both
     * conversions test for them directly.
     */
    private static final short MAX_BITSET = (short)32767;
    private static final short MIN_BITSET = (short)-2048;
    /**
     * The int limits divided by 100 with the fraction dropped, so 670760.96 becomes 670760.0;
     * assign(float) saturates beyond them.
     */
    public static final float MIN_VALUE = -671088.0f;
    public static final float MAX_VALUE = 670760.0f;

    //
    // members
    //
    private int FScalar;    // temporary

    /**
     * Default constructor for EISFloat16
     */
    public EISFloat16() {
        super(CBISConst.EIS5);
    }

    /**
     * FScalar always holds the decoded value in hundredths, e.g. 1234 for 12.34.
     */
    protected void internalAssign() {
        // calculate scalar
        FScalar = bitsToInt(ArrayUtil.getShort(FRaw, 0));
    }
    // methods
    public boolean booleanValue() {
        return (FScalar != 0);
    }
    public long longValue() {
        // Integer division truncates toward zero: FScalar -150 gives -1, 199 gives 1.
        return FScalar / 100;
    }
    public float floatValue() {
        return FScalar / 100f;
    }

    public void assign(boolean value) {
        throw new IllegalArgumentException(CAST_ERROR);
    }
    public void assign(long value) {
        assign((float)value);
    }
    public void assign(float value) {
        short bits;
        // Out-of-range input saturates to the limit patterns instead of wrapping. NaN passes both
        // tests and is encoded as 0.
        if (value > MAX_VALUE) {
            bits = MAX_BITSET;
        }
        else {
            if (value < MIN_VALUE) {
                bits = MIN_BITSET;
            } else {
                // prepare value for conversion (only two digits after the comma)
                String svalue = Integer.toString(Math.round(value * 100f));
                // convert to weired representation
                bits = intToFloatBits(Integer.parseInt(svalue));
            }
        }
        // FScalar is recomputed from the encoded bits, so it holds the value after mantissa
        // rounding: assigning 300.01 reads back 300.00.
        ArrayUtil.setShort(bits, FRaw, 0);
        // calculate scalar
        FScalar = bitsToInt(bits);
    }
    /**
     * There is no float range check here; intToFloatBits still saturates at the int limits.
     * Unparsable text throws NumberFormatException.
     */
    public void assign(String value) {
        // prepare value for conversion (only two digits after the comma)
        String svalue = Integer.toString(Math.round(Float.valueOf(value).floatValue() * 100f));
        // convert to weired representation
        int bits = intToFloatBits(Integer.parseInt(svalue));
        ArrayUtil.setShort((short)bits, FRaw, 0);
        // calculate scalar
        FScalar = bitsToInt((short)bits);
    }
    public void assign(IValue value) {
        assign(value.floatValue());
    }
    public String toString() {
        // calculate string representation (only display two digits)
        return toString(FScalar);
    }

    /**
     * Conversion from an integer to a string (with two digits after the comma)
     */
    public static String toString(final int i) {
        // calculate string representation (only display two digits)
        String cplpart = Integer.toString(i >= 0 ? i % 100 : -i % 100);
        // modify representation if two digits after the komma represent a decimal value < 0.10
        if (cplpart.length() == 1)
            cplpart = '0' + cplpart; // two positions !
        // Integer division truncates toward zero, so -5 gives intpart "0" and needs the sign added
        // below to read "-0.05"; -105 gives "-1.05".
        String intpart = Integer.toString(i / 100);
        // keep the sign for values between -1 and 0
        if (i < 0 && i > -100)
            intpart = '-' + intpart;
        return intpart + '.' + cplpart;
    }

    /**
     * Calculate float value of Payload16 representation
     */
    public static float bitsToFloat(final short bits) {
        // The float product can carry binary rounding, so 1234 gives about 12.34, not exactly.
        return bitsToInt(bits) * 0.01f; // payload16 has two decimal places
    }

    /**
     * Calculate int value of Payload16 representation
     */
    public static int bitsToInt(final short bits) {
        // Both limit patterns would decode to the same ints through the general formula below.
        if (bits == MIN_BITSET) {
            return MIN_INTVALUE;
        }
        if (bits == MAX_BITSET) {
            return MAX_INTVALUE;
        }
        // calculate value
        int exp = (bits & 0x7800) >> 11;
        // Bits 11-14 hold the exponent (0-15), bits 0-10 the mantissa, bit 15 the sign.
        int mnt = bits & 0x07FF;
        // With the sign bit set the 11-bit mantissa becomes two's complement, so 0x87FF gives 2047
        // - 2048 = -1.
        if ((bits & 0x8000) != 0)
            mnt -= 2048;
        // Example: 0x0C00 has exp 1 and mnt 1024, giving 2048 hundredths, i.e. 20.48.
        return mnt << exp;
    }

    /**
     * Conversion of an integer to a float value (Payload16)
     */
    public static short intToFloatBits(final int value) {
        short bits;
        int exp = 0;
        int mnt = value;
        // Inputs at or beyond the limits map straight to the saturation patterns.
        if (value <= MIN_INTVALUE) {
            bits = MIN_BITSET;
        }
        else {
            if (value >= MAX_INTVALUE) {
                bits = MAX_BITSET;
            }
            else {
                int sign = 0;
                if (mnt < 0) {
                    // number is negative
                    while (mnt < -2048) {
                        // Halve until the mantissa fits the signed 11-bit range -2048..2047,
                        // counting each shift in the exponent.
                        mnt >>= 1;
                        exp++;
                    }
                    sign = 0x8000;
                }
                else {
                    // number is positive
                    while (mnt > 2047) {
                        mnt >>= 1;
                        exp++;
                    }
                }
                // The last bit shifted out decides rounding: 2049 shifts to mnt 1024 with exp 1,
                // bit 0 is set, so mnt becomes 1025, i.e. 2050.
                if (exp > 0) {
                    // round result (not necessary if exp == 0)
                    if ((value & (1 << (exp - 1))) != 0)
                        mnt++; // round up
                    // rounding may overflow the mantissa: 4095 gives 2048, kept as 1024 with exp 2
                    if (mnt > 2047) { mnt >>= 1; exp++; }
                }
                // Sign in bit 15, exponent in bits 11-14, low 11 mantissa bits; 2050 encodes as (1
                // << 11) | 1025 = 0x0C01.
                bits = (short)((sign | (exp << 11) | (mnt & 0x07FF)) & 0xFFFF);
            }
        }
        return bits;
    }

    /**
     * Conversion of a string value to a short value
     */
    public static short valueOf(String data) {
        // prepare value for conversion (only two digits after the comma)
        String value = Integer.toString(Math.round(Float.valueOf(data).floatValue() * 100f));
        // convert to weired representation
        return intToFloatBits(Integer.parseInt(value));
    }

    /**
     * Compares decoded floats; if val.floatValue() is NaN, both tests fail and the result is 1.
     */
    public int compareTo(IValue val) {
        // calculate value
        float myValue = floatValue();
        float otherValue = val.floatValue();
        return (myValue < otherValue ? -1 : (myValue == otherValue ? 0 : 1));
    }

}

package jeib.core.api.client;

import jeib.core.api.util.ArrayUtil;
import jeib.core.types.IValue;

/**
 * F2 (4 bit exponent + 11 bit mantissa) datatype implementation. 
 * Following naming conventions are used.
 * <ul>
 * <li> M = Mantissa</li>
 * <li> E = Exponent</li> 
 * <li> V = Value</li>
 * </ul>
 * Mantissa and exponent structure are encoded via the scalar 
 * integer value of this implementation.
 * The internal buffer functions as data type encoded buffer.
 * To comply with the EIS specification, the resolution is limited
 * to 11 bit signed mantissa s and a 4 bit exponent e
 * V = M * 2^e: M = -2^11 to 2^11-1; e = 0000 to 1111
 * <br>
 * M - mantissa stored in the lower 11 bits
 * E -  exponent stored in the higher part of the 16-bit integer
 * <br><pre>
 *  0 1 2 3 4 5 6 7 8 9  0  1  2  3  4  5
 *  s e e e e m m m m m  m  m  m  m  m  m
 * </pre>
 */
public class EISFloat16 extends EIBValue {
	
	/**
	 * The limits are 2047 and -2048 shifted left by 15 in hundredths, i.e. 670760.96 and
	 * -671088.64.
	 */
	private static final int MAX_INTVALUE = 0x3FF8000;
	private static final int MIN_INTVALUE = -0x4000000; 
	private static final short MAX_BITSET = Short.MAX_VALUE;
	private static final short MIN_BITSET = (short)0xF800;
		
	public static final float MIN_VALUE = -671088.0f;
	public static final float MAX_VALUE = 670760.0f;
	
	/**
	 * FScalar holds the value in hundredths, e.g. 21.5 is stored as 2150.
	 */
	private int FScalar;

	public EISFloat16() {
		super(CBISConst.EIS5);
	}

	protected void internalAssign() {
		FScalar = bitsToInt(ArrayUtil.getShort(FRaw, 0));
	}

	public boolean booleanValue() {
		if (FScalar != 0) return true;
		else return false;
	}

	public long longValue() {
		// Integer division truncates toward zero, e.g. 2150 gives 21 and -2150 gives -21.
		return FScalar / 100;
	}

	public float floatValue() {
		return FScalar / 100f;
	}
	
	public void assign(boolean newValue) {
		throw new IllegalArgumentException(CAST_ERROR);
	}
	
	public void assign(long newValue) {
		assign((float)newValue);
	}

	public void assign(float newValue) {
		short bits = 0;
		// Values outside the range saturate. Values inside are rounded to the nearest hundredth,
		// e.g. 21.506 gives 2151.
		if (newValue > MAX_VALUE) bits = MAX_BITSET;
		else if (newValue < MIN_VALUE) bits = MIN_BITSET;
		else bits = intToFloatBits(Math.round(newValue * 100f));
		
		ArrayUtil.setShort(bits, FRaw, 0);
		FScalar = bitsToInt(bits);
	}

	public void assign(String newValue) {
		// There is no range test here, but intToFloatBits saturates at the same limits.
		short bits = intToFloatBits(Math.round(Float.parseFloat(newValue) * 100f));
		ArrayUtil.setShort(bits, FRaw, 0);
		FScalar = bitsToInt(bits);
	}

	public void assign(IValue newValue) {
		assign(newValue.floatValue());
	}

	public String toString() {
		return toString(FScalar);
	}
	
	public static String toString(int scalar) {
        int value = scalar / 100;
        // The fraction comes from the magnitude and is padded to two digits, e.g. -150 gives
        // "-1.50"; -50 gets its sign back by hand and gives "-0.50".
        String fraction = Integer.toString((scalar >= 0) ? scalar % 100 : -scalar % 100);
        return (scalar < 0 && value == 0 ? "-" : "") + Integer.toString(value) + "." + ((fraction.length() == 1) ? "0" + fraction : fraction);
	}
	
	public static float bitsToFloat(short bitValue) {
		return bitsToInt(bitValue) * 0.01f;
	}
	
	/**
	 * Bit 15 is the sign, bits 11-14 are the exponent and bits 0-10 are the mantissa. A negative
	 * mantissa is two's complement over 12 bits. For example, 0x0C33 has exponent 1 and mantissa
	 * 1075, giving 2150.
	 */
	public static int bitsToInt(short bitVal) {
		// Both special patterns give the same result as the general formula.
		if (bitVal == MIN_BITSET) return MIN_INTVALUE;
		else if (bitVal == MAX_BITSET) return MAX_INTVALUE;
		int exponent = (bitVal & 0x7800) >> 11;
		int mantissa = bitVal & 0x7FF;
		if ((bitVal & 0x8000) != 0) mantissa -= 2048;
		return mantissa << exponent;
	}
	
	public static short intToFloatBits(int intValue) {
		if (intValue <= MIN_INTVALUE) return MIN_BITSET;
		if (intValue >= MAX_INTVALUE) return MAX_BITSET;
		
		int sign = 0;
		int parts = 0;
		int reminder = intValue;
		
		// shift right
		if (reminder < 0) {
			// An arithmetic shift halves the value until the mantissa fits in -2048..2047. Each
			// shift adds one to the exponent.
			while (reminder < -2048) {
				reminder = reminder >> 1;
				parts++;
			}
			sign = 0x8000;
		}
		else {
			while (reminder > 2047) {
				reminder = reminder >> 1;
				parts++;
			}
		}
		// check for last bit shift out
		if (parts > 0) {
			// Rounding uses the last bit shifted out, e.g. 4095 becomes 2047 and then 2048. That
			// overflows, so it becomes 1024 with exponent 2, which decodes to 4096.
			if ((intValue & (1 << (parts - 1))) != 0) reminder++;
			// rounding may overflow the mantissa
			if (reminder > 2047) {
				reminder = reminder >> 1;
				parts++;
			}
		}
		
		parts = sign | (parts << 11) | (reminder & 0x7FF);
		parts &= 0xFFFF;
		return (short)parts;
	}
	
	public static short valueOf(String floatValue) {
		return intToFloatBits(Math.round(Float.parseFloat(floatValue) * 100f));
	}
	
	public int compareTo(IValue val) {
		float myValue = floatValue();
		float otherValue = val.floatValue();
		if (myValue < otherValue) return -1;
		else if (myValue == otherValue) return 0;
		else return 1;
	}
		
}

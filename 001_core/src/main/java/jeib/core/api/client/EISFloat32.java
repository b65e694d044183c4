/*
 * Stores a 4-byte IEEE 754 single-precision value, kept both as FValue and as its bit pattern in
 * FRaw.
 */
package jeib.core.api.client;

import jeib.core.api.util.ArrayUtil;
import jeib.core.types.IValue;

/**
 * Float32 implements the standard native float type
 * according to EIS specifications.
 */
public class EISFloat32 extends EIBValue {

	private float FValue;

	public EISFloat32() {
		super(CBISConst.EIS9);
	}

	public boolean booleanValue() {
		// -0.0 compares equal to 0 and yields false, while NaN is not equal to 0 and yields true.
		if (FValue != 0 && FValue != -0) return true;
		else return false;
	}
	
	/**
	 * The narrowing casts truncate toward zero, e.g. -2.7 gives -2, and out-of-range values follow
	 * Java's cast rules.
	 */
	public byte byteValue() {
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

	protected void internalAssign() {
		// Reinterprets the buffer's 32 bits as a float without numeric conversion.
		FValue = Float.intBitsToFloat(ArrayUtil.getInt(FRaw, 0));
	}

	public void assign(boolean newValue) {
		assign(newValue ? 1f : 0f);
	}
	
	public void assign(long newValue) {
		assign((float)newValue);
	}

	public void assign(float newValue) {
		FValue = newValue;
		ArrayUtil.setInt(Float.floatToIntBits(FValue), FRaw, 0);
	}

	public void assign(String newValue) {
		assign(Float.parseFloat(newValue));
	}

	public void assign(IValue newValue) {
		assign(newValue.floatValue());
	}

	public String toString() {
		return String.valueOf(FValue);
	}
}

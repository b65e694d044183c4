/*
 * Holds an 8-bit integer in a single raw byte, read as signed or unsigned by a flag fixed at
 * construction, with FValue caching the number in that mode.
 */
package jeib.core.api.client;

import jeib.core.types.IValue;

/**
 * Implementation of EIB Int8 (signed/unsigned) types.
 */
public class EISInt8 extends EIBValue {
	
	private boolean FIsSigned;
	private int FValue;
	
	/**
	 * Default constructor assuming unsigned type. 
	 */
	public EISInt8() {
		this(false);
	}

	/**
	 * Constructor operating with type discrimination.
	 * @param isSigned boolean indicating a signed implementation
	 */
	public EISInt8(boolean isSigned) {
		super(CBISConst.EIS14);
		FIsSigned = isSigned;
	}	
	
	protected void internalAssign() {
		// Signed mode sign-extends the byte and unsigned mode masks it, e.g. 0xF0 gives -16 or
		// 240.
		FValue = (FIsSigned) ? (int)FRaw[0] : (FRaw[0] & 0xFF);
	}
		
	public boolean booleanValue() {
		if (FValue != 0) return true;
		else return false;
	}
	
	public long longValue() {
		return (long) FValue;
	}

	public float floatValue() {
		return (float) FValue;
	}
	
	public void assign(boolean newValue) {
		// 0xFF gives 255 unsigned and clamps to 127 signed.
		assign((newValue) ? 0xFF : 0);
	}
	
	public void assign(long newValue) {
		// Clamps to -128..127 or 0..255 before storing the low 8 bits, e.g. 300 unsigned gives 255
		// and -5 signed is stored as 0xFB.
		if (FIsSigned) {
			FValue = (int)Math.min(newValue, Byte.MAX_VALUE);
			FValue = Math.max(FValue, Byte.MIN_VALUE);
		}
		else {
			FValue = (int)Math.min(newValue, 0xFF);
			FValue = Math.max(FValue, 0);
		}
		FRaw[0] = (byte)(FValue & 0xFF);
	}
	
	public void assign(float newValue) {
		assign((long)newValue);
	}
	
	public void assign(IValue newValue) {
		assign(newValue.longValue());
	}
	
	public void assign(String newValue) {
		if (newValue.startsWith("0x")) assign(Long.parseLong(newValue.substring(2), 16));
		else if (newValue.endsWith("b")) assign(Long.parseLong(newValue.substring(0, newValue.length() - 1), 2));
		else assign((long)Float.parseFloat(newValue));
	}

	public String toString() {
		return String.valueOf(FValue);
	}

	/**
	 * Compares the numbers as ints, so other values are narrowed by the cast before the
	 * comparison.
	 */
	public int compareTo(IValue val) {
		int myValue = (int)longValue();
		int otherValue = (int)val.longValue();
		if (myValue < otherValue) return -1;
		else if (myValue == otherValue) return 0;
		else return 1;
	}

}

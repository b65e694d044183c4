/*
 * Holds a 16-bit integer in a 2-byte buffer, read as signed or unsigned according to the flag
 * fixed at construction. Assignments clamp to the range of that mode, write the low 16 bits and
 * cache the number in FValue.
 */
package jeib.core.api.client;

import jeib.core.api.util.ArrayUtil;
import jeib.core.types.IValue;

/**
 * Implementation of EIB Int16 (signed/unsigned) types.
 */
public class EISInt16 extends EIBValue {
	
	private boolean FIsSigned;
	private int FValue;
	
	/**
	 * Constructor operating as default unsigned
	 */
	public EISInt16() {
		this(false);
	}
	
	/**
	 * Constructor supporting signed/unsigned type discrimination
	 * @param isSigned boolean indicating a signed implementation
	 */
	public EISInt16(boolean isSigned) {
		super(CBISConst.EIS10);
		FIsSigned = isSigned;
	}	

	protected void internalAssign() {
		// The unsigned path masks off sign extension, e.g. bytes holding 0x9C40 give 40000 instead
		// of -25536.
		FValue = (FIsSigned) ? (int)ArrayUtil.getShort(FRaw) : (ArrayUtil.getShort(FRaw) & 0xFFFF);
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
		// True maps to 32767 in both modes.
		assign((newValue) ? Short.MAX_VALUE : 0);
	}
	
	public void assign(long newValue) {
		// Out-of-range input saturates: signed to -32768..32767 and unsigned to 0..65535, e.g.
		// 70000 unsigned gives 65535.
		if (FIsSigned)
			newValue = Math.max(Math.min(newValue, Short.MAX_VALUE), Short.MIN_VALUE);
		else
			newValue = Math.max(Math.min(newValue, 0xFFFF), 0);
		FValue = (int)newValue;
		ArrayUtil.setShort((short) newValue, FRaw, 0);
	}

	public void assign(float newValue) {
		assign((long)newValue);
	}
	
	public void assign(String newValue) {
		// Decimal text goes through Float.parseFloat and is truncated, e.g. "12.9" gives 12.
		if (newValue.startsWith("0x")) assign(Long.parseLong(newValue.substring(2), 16));
		else if (newValue.endsWith("b")) assign(Long.parseLong(newValue.substring(0, newValue.length() - 1), 2));
		else assign((long)Float.parseFloat(newValue));
	}

	public void assign(IValue newValue) {
		assign(newValue.longValue());
	}
	
	public String toString() {
		return String.valueOf(FValue);
	}

	public int compareTo(IValue val) {
		int myValue = (int)longValue();
		int otherValue = (int)val.longValue();
		if (myValue < otherValue) return -1;
		else if (myValue == otherValue) return 0;
		else return 1;
	}

}

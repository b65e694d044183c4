/*
 * Holds a 32-bit integer in a 4-byte buffer, read as signed or unsigned by a flag fixed at
 * construction. FValue always keeps the raw 32 bits as an int, and longValue applies the sign
 * mode, so toString, floatValue and compareTo all go through it.
 */
package jeib.core.api.client;

import jeib.core.api.util.ArrayUtil;
import jeib.core.types.IValue;

/**
 * Implementation of EIB (signed/unsigned) Int32  types
 */
public class EISInt32 extends EIBValue {
	
	private boolean FIsSigned;
	private int FValue;
	
	/**
	 * Default constructor operating as default unsigned type.
	 */
	public EISInt32() {
		this(false);
	}

	/**
	 * Constructor supporting signed/unsigned type discrimination.
	 * @param isSigned boolean indicating a signed implementation
	 */
	public EISInt32(boolean isSigned) {
		super(CBISConst.EIS11);
		FIsSigned = isSigned;
	}	
	
	protected void internalAssign() {
		FValue = ArrayUtil.getInt(FRaw);
	}
 
	public boolean booleanValue() {
		if (FValue != 0) return true;
		else return false;
	}
	
	public long longValue() {
		// Unsigned mode masks the int to its unsigned long, e.g. 4000000000 stored as -294967296
		// reads back as 4000000000.
		return (FIsSigned) ? (long)FValue : (long)FValue & 0xFFFFFFFFL;
	}
	
	public float floatValue() {
		return longValue();
	}
	
	public void assign(boolean newValue) {
		// True becomes 0xFFFFFFFF, which clamps to 2147483647 in signed mode.
		assign((newValue ? 0xFFFFFFFFL : 0));
	}
	
	public void assign(long newValue) {
		if (FIsSigned)
			newValue = Math.max(Math.min(newValue, Integer.MAX_VALUE), Integer.MIN_VALUE);
		else
			newValue = Math.max(Math.min(newValue, 0xFFFFFFFFL), 0);
		
		FValue = (int)newValue;
		
		ArrayUtil.setInt(FValue, FRaw, 0);
	}
	
	public void assign(float newValue) {
		assign((long)newValue);
	}
	
	/**
	 * Decimal text is parsed as a double, so integers up to 32 bits keep all their digits before
	 * truncation.
	 */
	public void assign(String newValue) {
		if (newValue.startsWith("0x")) assign(Long.parseLong(newValue.substring(2), 16));
		else if (newValue.endsWith("b")) assign(Long.parseLong(newValue.substring(0, newValue.length() - 1), 2));
		else assign((long)Double.parseDouble(newValue));
	}
	
	public void assign(IValue newValue) {
		assign(newValue.longValue());
	}
	
	public String toString() {
		return String.valueOf(longValue());
	}

	public int compareTo(IValue val) {
		long myValue = longValue();
		long otherValue = val.longValue();
		if (myValue < otherValue) return -1;
		else if (myValue == otherValue) return 0;
		else return 1;
	}

}

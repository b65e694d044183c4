package jeib.core.api.client;

import jeib.core.api.util.ArrayUtil;
import jeib.core.types.IValue;

/**
 * EIS datatype igonoring support for dedicated bit size limitation 
 * of value rep.
 */
public class EISRaw extends EIBValue {

	/**
	 * The default 112 bits is 14 bytes, which is MAX_DATASIZE.
	 */
	public EISRaw() {
		this((byte)112);
	}
	
	public EISRaw(byte bitSize) {
		// A size of zero or less falls back to 112 bits. As a byte, the size can reach at most 127
		// bits, which is 16 bytes.
		super(CBISConst.EISRAW, (bitSize <= 0) ? (byte)112 : bitSize);
	}
	
	public boolean booleanValue() {
		if (FRaw[0] != 0) return true;
		else return false;
	}
	
	public byte byteValue() {
		return FRaw[0];
	}

	public short shortValue() {
		return ArrayUtil.getShort(FRaw);
	}

	public int intValue() {
		return ArrayUtil.getInt(FRaw);
	}
	
	public long longValue() {
		// The first 4 bytes are read as an unsigned 32-bit number.
		return ((long)intValue()) & 0xFFFFFFFFL;
	}

	public float floatValue() {
		return (float) longValue();
	}

	/**
	 * There are no decoded fields, so the getters read FRaw directly.
	 */
	protected void internalAssign() {}

	public void assign(boolean newValue) {
		byte[] data = new byte[1];
		data[0] = (newValue) ? (byte)1 : (byte)0;
		assign(data);
	}
	
	public void assign(long newValue) {
		byte[] data = new byte[4];
		// Only the low 32 bits of the long are kept.
		ArrayUtil.setInt((int)newValue, data, 0);
		assign(data);
	}

	public void assign(float newValue) {
		byte[] data = new byte[4];
		ArrayUtil.setInt(Float.floatToIntBits(newValue), data, 0);
		assign(data);
	}
	
	public void assign(String newValue) {
		// Hex and "b" forms parse as numbers. Text starting with a digit or '-' is read as a
		// number truncated to long if it parses as one. Anything else, e.g. the time "12:34:56",
		// is stored as its bytes in the platform default charset. An empty string throws
		// StringIndexOutOfBoundsException.
		if (newValue.startsWith("0x")) assign(Long.parseLong(newValue.substring(2), 16));
		else if (newValue.endsWith("b")) assign(Long.parseLong(newValue.substring(0, newValue.length() - 1), 2));
		else if (Character.isDigit(newValue.charAt(0)) || newValue.charAt(0) == '-') {
			try { assign((long) Float.parseFloat(newValue)); }
			catch (NumberFormatException ex) { assign(newValue.getBytes()); }
		}
		else assign(newValue.getBytes());
	}

	public void assign(IValue newValue) {
		// The other value is copied through its text form, not its bytes.
		assign(newValue.toString());
	}

}

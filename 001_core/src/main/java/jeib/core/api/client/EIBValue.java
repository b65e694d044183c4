package jeib.core.api.client;

import jeib.core.api.util.ArrayUtil;
import jeib.core.types.IValue;
import jeib.util.StringUtil;

/**
 * EIBValue is an abstract class providing isomorphic
 * Java data types for Java interfaced to
 * EIB compatible KNX data types.
 * It provides some utility methods for conversion between
 * Java primitive data types and KNX data types.
 * 
 * @see jeib.core.types.IValue
 */
public abstract class EIBValue implements IValue {
	
	/** String constant indicating an invalid numeric range. */
	protected static String RANGE_ERROR  = "range error";
	/** String constant indicating an invalid digit value. */
	protected static String DIGIT_ERROR  = "digit range error";
	/** String constant indicating an invalid index. */
	protected static String INDEX_ERROR  = "index range error";
	/** String constant indicating an invalid cast type. */
	protected static String CAST_ERROR   = "impossible type cast";
	/** String constant indicating an invalid string format. */
	protected static String FORMAT_ERROR = "invalid string format";
	/** String constant indicating  a method argument with invalid format. */
	protected static String ARG_ERROR    = "invalid argument for eib datatype";
	
	/** Constant for maximum binary data size. */
	public static int MAX_DATASIZE       = 14;
	
	/**
	 * FRaw holds the value bytes and is sized to the bit length rounded up to whole bytes. The
	 * constructors allocate it once, and nothing here replaces it afterwards.
	 */
	protected byte[] FRaw;
	protected byte FEisType;
	protected byte FBitLength;
	
	/**
	 * Utility method giving access to an initialized instance of an EIBValue. 
	 * The returned object is initialized with defaults corresponding to the
	 * given integer-encoded EIB-datatype. If an invalid integer value is used,
	 * the default EIBValue implementation (EISRaw) is returned.
	 * @param EISDataType an integer value representing an EIB-compatible datatype
	 * @return an initialized instance of the EIBValue implementation representing the given datatype
	 */
	public static EIBValue getInstance(int EISDataType) {
		return getInstance(EISDataType, false);
	}

	/**
	 * Utility method giving access to an initialized instance of an EIBValue. 
	 * The returned object is initialized with defaults corresponding to the
	 * given integer-encoded EIB-datatype. When the given EIB-datatype is 
	 * signed, the EIB-compliant implementation is initialized with signed 
	 * storage. If an invalid integer value is used,
	 * the default EIBValue implementation (EISRaw) is returned.
	 * 
	 * @param EISDataType an integer value representing an EIB-compatible datatype
	 * @param signed a boolean value indicating signed storage for numeric EIB-Datatypes
	 * @return an initialized instance of the EIBValue implementation representing the given datatype
	 */
	public static EIBValue getInstance(int EISDataType, boolean signed) {
		// Types 1 and 7 both map to EISBoolean. The signed flag is used only for types 10, 11 and
		// 14. Any other number, including 0, yields EISRaw.
		switch (EISDataType) {
			case CBISConst.EIS1: return new EISBoolean(); 
			case CBISConst.EIS2: return new EISDimmingControl(); 
			case CBISConst.EIS3: return new EISTime(); 
			case CBISConst.EIS4: return new EISDate(); 
			case CBISConst.EIS5: return new EISFloat16(); 
			case CBISConst.EIS6: return new EISScale(); 
			case CBISConst.EIS7: return new EISBoolean(); 
			case CBISConst.EIS8: return new EISPriorityControl(); 
			case CBISConst.EIS9: return new EISFloat32(); 
			case CBISConst.EIS10: return new EISInt16(signed); 
			case CBISConst.EIS11: return new EISInt32(signed); 
			case CBISConst.EIS12: return new EISAccess();
			case CBISConst.EIS13: return new EISChar();
			case CBISConst.EIS14: return new EISInt8(signed);
			case CBISConst.EIS15: return new EISString();
			default: return new EISRaw();
		}
	}	
	
	/**
	 * Utility method giving access to an EISRaw instance with the given
	 * bit length. The datatype parameter is not evaluated.
	 * @param EISDataType a value representing an EIB-compatible datatype
	 * @param bitLength a byte value representing the bitwise length of 
	 * the raw value
	 * @return an initialized EISRaw instance
	 */
	public static EIBValue getInstance(int EISDataType, byte bitLength) {
		// The datatype argument is ignored. A bitLength of zero or less is turned into 112 bits by
		// EISRaw.
		return new EISRaw(bitLength);
	}	

	/**
	 * Protected constructor for EIBValues.
	 * @param EIBDataType and integer type representing the
	 * initialized EIB-datatype internally stored as byte
	 */
	protected EIBValue(int EIBDataType) {
		// Only the low 8 bits of the type are kept. BITSIZE_OF is indexed with the full int, so
		// the type must be a valid index into that table.
		FEisType = (byte)(EIBDataType & 0xFF);
		FBitLength = CBISConst.BITSIZE_OF[EIBDataType];
		// Byte count rounds up, e.g. 1 bit gives 1 byte, 16 bits give 2 bytes and 112 bits give 14
		// bytes.
		FRaw = new byte[(FBitLength + 7) / 8];
	}
	
	/**
	 * Protected constructor for EIBValues.
	 * @param EIBDataType and integer type representing the
	 * initialized EIB-datatype internally stored as byte
	 * @param bitLength and byte indicating the number of bits stored
	 * in the internal buffer of this EIBValue
	 */
	protected EIBValue(int EIBDataType, byte bitLength) {
		FEisType = (byte)(EIBDataType & 0xFF);
		FBitLength = bitLength;
		FRaw = new byte[(FBitLength + 7) / 8];
	}

	/**
	 * Gives access to the EIB datatype stored in this
	 * EIBValue as byte.
	 * @return the EIB datatype of this EIBValue as byte
	 */
	public byte getDataType() {
		return FEisType;
	}

	/**
	 * Gives access to the number of bits used to represent this EIBValue
	 * @return the bit count used by this EIBValue
	 */
	public int bitLength() {
		return FBitLength;
	}

	/**
	 * Gives access to the number of bytes used to stored this EIBValue internally.
	 * @return the byte count used by this EIBValue
	 */
	public int size() {
		return FRaw.length;
	}
	
	/**
	 * Gives access to the byte buffer of this EIBValue.
	 * @return the internal byte buffer of this EIBValue.
	 */
	public byte[] getBuffer() {
		// This returns the live array, not a copy. Writing into it changes this value without
		// running internalAssign.
		return FRaw;
	}

	/**
	 * Abstract definition for datatype-dependent 
	 * assignment from the byte buffer.
	 */
	protected abstract void internalAssign();

	/**
	 * Assignment from a String value guaranteed to have a parseable
	 * format based on the numeric properties of this implementation.
	 * Implementations are required to support common String formats
	 * for EIB types when possible. 
	 */
	public abstract void assign(String eibValue);
	
	/**
	 * Assignment from an arbitrary IValue guaranteed to have a parseable
	 * type format based on the numeric properties of this implementation.
	 * Implementations are required to support common type formats. 
	 */
	public abstract void assign(IValue newValue);
	
	/**
	 * Generic assignment method for arbitrary Java Objects 
	 * implementing the jeib.core.types.IValue interface.
	 * @param newObject an Object assignable from this EIBValue
	 * @throws IllegalArgumentException if an impossible cast is inferred
	 */
	public void assign(Object newObject) {
		// Another EIBValue contributes its raw buffer, not its numeric value, so the bytes are
		// reinterpreted under this type's layout. Byte, Short and Integer widen to long, and
		// Double narrows to float. A null argument reaches getClass and throws
		// NullPointerException. An array that is not byte[] throws ClassCastException.
		if (newObject instanceof EIBValue) {
			assign(((EIBValue)newObject).getBuffer());
		}
		else if (newObject instanceof Boolean) assign(((Boolean)newObject).booleanValue());
		else if (newObject instanceof Byte) assign(((Byte)newObject).longValue());
		else if (newObject instanceof Short) assign(((Short)newObject).longValue());
		else if (newObject instanceof Integer) assign(((Integer)newObject).longValue());
		else if (newObject instanceof Long) assign(((Long)newObject).longValue());
		else if (newObject instanceof Float) assign(((Float)newObject).floatValue());
		else if (newObject instanceof Double) assign(((Double)newObject).floatValue());
		else if (newObject.getClass().isArray()) assign((byte[])newObject);
		else {
			throw new IllegalArgumentException(CAST_ERROR);
		}
	}
	
	public void assign(byte[] newBytes) {
		// The buffer is cleared first, so a shorter source leaves the remaining bytes zero instead
		// of stale.
		for (int idx = 0; idx < FRaw.length; idx++) FRaw[idx] = 0;
		// The last argument is true only for type 15 and for raw values (type 0).
		ArrayUtil.reverseCopy(newBytes, FRaw, (FEisType == CBISConst.EIS15) || (FEisType == CBISConst.EISRAW));
		// This must run after the copy so the decoded fields match FRaw.
		internalAssign();
	}
	
	/**
	 * The result is negative when this value is smaller than the argument. If either side is NaN,
	 * both tests fail and the result is 0.
	 */
	public int compareTo(float eibValue) {		
		float myValue = floatValue();
		if (eibValue > myValue) return -1; else if (eibValue < myValue) return 1; else return 0;
	}
	
	public int compareTo(IValue eibValue) {
		return compareTo(eibValue.floatValue());
	}
	
	/**
	 * Methods equals(byte[] evalBuffer) provides a buffer-level comparison to
	 * another byte array. When the lengths of the byte arrays are different, 
	 * the method uses the shorter length for comparison.
	 * @param evalBuffer a byte buffer to compare against
	 * @return boolean true if the set length of bytes matches
	 */
	public boolean equals(byte[] evalBuffer) {
		// Only the common prefix is compared, so an empty array always matches. This overload does
		// not replace Object.equals.
		int len = (FRaw.length <= evalBuffer.length) ? FRaw.length : evalBuffer.length;
		for (int idx = 0; idx < len; idx++) if (FRaw[idx] != evalBuffer[idx]) return false;
		return true;
	}

	public int compareTo(Object arg0) {
		// The EIBValue cast resolves to compareTo(IValue), the same as the next branch. Null and
		// other types throw ClassCastException.
		if (arg0 instanceof EIBValue) return compareTo((EIBValue)arg0);
		else if (arg0 instanceof IValue) return compareTo((IValue)arg0);
		else throw new ClassCastException();
	}
	
	/**
	 * Protected utility method providing the conversion of
	 * hexadecimal/binary transfer formats.
	 * @param strData string containing a formatted hex or binary
	 * string value (limited to 8 bit values)
	 */
	protected boolean fromBinaryString(String strData) {
		int len = strData.length();
		try {
			// The hex form needs "0x" plus at least two digits. Each digit pair is one byte, e.g.
			// "0x1234" fills the last 2 bytes. An odd count drops the last digit from the size,
			// e.g. "0x123" counts as 1 byte.
			if (strData.startsWith("0x") && (len > 3)) {
				int actSize;
				// Type 15 always spans the whole buffer, so it is written from offset 0.
				if (FEisType == CBISConst.EIS15) actSize = FRaw.length;
				else actSize = (len - 2) / 2;

				if (FRaw.length >= actSize) {
					StringUtil.Hex2Bin(strData, FRaw, FRaw.length - actSize);
				}
				else {
					actSize = FRaw.length;
					// Longer input keeps only its trailing digits, e.g. a 2-byte buffer given
					// "0x123456" keeps "0x3456".
					strData = "0x" + strData.substring(len - actSize * 2);
					StringUtil.Hex2Bin(strData, FRaw, 0);
				}
			}
			else if (strData.endsWith("b") && (len < 8)) {
				// The binary form is at most six digits before "b", so it always fits in a byte.
				// Only FRaw[0] is written.
				FRaw[0] = Byte.parseByte(strData.substring(0, len - 1), 2);
			}
			else return false;
		}
		catch (NumberFormatException ex) {
			// On a parse failure internalAssign is skipped, so the decoded fields keep their
			// previous values.
			return false;
		}
		internalAssign();
		return true;
	}
	
	/**
	 * Protected utility method providing the conversion of
	 * binary transfer format/byte[].
	 * @return string containing a formatted hex or binary
	 * string value (limited to 8 bit values)
	 */
	protected String toBinaryString() {
		// Values shorter than 7 bits print the low 6 bits in binary, e.g. 5 gives "101b". This
		// matches the "b" form that fromBinaryString reads.
		if (FBitLength < 7) return Integer.toBinaryString(FRaw[0] & 63) + "b";
		String strResult = "0x";
		for (int i = 0; i < FRaw.length; i++) {
			// Each byte becomes exactly two lowercase digits, e.g. {0x0A, 0xFF} gives "0x0aff".
			// The padding keeps byte pairs aligned for parsing.
			String ss = Integer.toHexString(FRaw[i] & 0xFF);
			// harmonize hex number - always two positions!
			if (ss.length() == 1) ss = "0" + ss;
			strResult += ss;
		}
		return strResult;
	}

	/**
	 * Method copyFrom(byte[] Srcdata, int bitPos) provides
	 * byte granular copy from a binary buffer with a bit shift
	 * based on the small bit size cutting constraint of byte 
	 * granularity within a data packet
	 * 
	 * @param Srcdata the byte array to copy from
	 * @param bitPos the bit position of the value to copy
	 * @return boolean indicating a successful copy operation
	 */
	public boolean copyFrom(byte[] Srcdata, int bitPos) {
		// verify inadmissible buffer overrider
		if ((bitPos / 8) + FRaw.length <= Srcdata.length) {
			// This point is reached only when the bytes from bitPos / 8 onward cover the whole
			// value, e.g. bitPos 12 with a 2-byte value needs at least 3 source bytes.
			byte[] lbuf = new byte[FRaw.length];
			System.arraycopy(Srcdata, bitPos / 8, lbuf, 0, lbuf.length);
			// check for remaining bit mask
			if (bitLength() < 8) {
				// For values under 8 bits this shifts the value's bits down to bit 0. For example,
				// a 4-bit value at bitPos 7 shifts right by 4, so bits 7..4 become 3..0.
				int idx = (bitPos % 8) - bitLength() + 1;
				// bit mask required
				if (idx > 0) lbuf[0] = (byte)(lbuf[0] >> idx);
			}
			ArrayUtil.reverse(lbuf, FRaw);
			internalAssign();
			return true;
		}
		// When the bounds check fails, FRaw and the decoded fields stay unchanged.
		return false;
	}
	
}

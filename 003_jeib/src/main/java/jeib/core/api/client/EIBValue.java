/*
 * Base for typed values held in a raw byte buffer whose size is the type's bit length rounded up
 * to whole bytes. getInstance picks a subclass from a type code. The assign overloads and
 * fromBinaryString fill FRaw, then call the subclass's internalAssign to decode the bytes into its
 * own fields. copyFrom pulls a value out of a larger frame at a bit offset, and the comparison
 * methods work through floatValue.
 */
package jeib.core.api.client;

import jeib.core.api.util.ArrayUtil;
import jeib.core.types.IValue;
import jeib.util.StringUtil;

public abstract class EIBValue
  implements IValue
{
  public static int MAX_DATASIZE = 14;
  protected byte[] FRaw;
  
  protected static String RANGE_ERROR = "range error";
  protected static String DIGIT_ERROR = "digit range error";
  protected static String INDEX_ERROR = "index range error";
  protected static String CAST_ERROR = "impossible type cast";
  protected static String FORMAT_ERROR = "invalid string format";
  protected static String ARG_ERROR = "invalid argument for eib datatype";
  protected byte FEisType;
  protected byte FBitLength;
  
  public static EIBValue getInstance(int type)
  {
    return getInstance(type, false);
  }
  
  /**
   * Unknown type codes fall back to EISRaw. Codes 1 and 7 both give EISBoolean. signed only
   * affects the integer types.
   */
  public static EIBValue getInstance(int type, boolean signed)
  {
    switch (type)
    {
    case CBISConst.EIS1: 
      return new EISBoolean();
    case CBISConst.EIS7: 
      return new EISBoolean();
    case CBISConst.EIS12: 
      return new EISAccess();
    case CBISConst.EIS13: 
      return new EISChar();
    case CBISConst.EIS4: 
      return new EISDate();
    case CBISConst.EIS2: 
      return new EISDimmingControl();
    case CBISConst.EIS5: 
      return new EISFloat16();
    case CBISConst.EIS9: 
      return new EISFloat32();
    case CBISConst.EIS11: 
      return new EISInt32(signed);
    case CBISConst.EIS10: 
      return new EISInt16(signed);
    case CBISConst.EIS14: 
      return new EISInt8(signed);
    case CBISConst.EIS8: 
      return new EISPriorityControl();
    case CBISConst.EIS6: 
      return new EISScale();
    case CBISConst.EIS3: 
      return new EISTime();
    case CBISConst.EIS15: 
      return new EISString();
    }
    return new EISRaw();
  }
  
  public static EIBValue getInstance(int type, byte bitlen)
  {
    return new EISRaw(bitlen);
  }
  
  protected EIBValue(int type)
  {
    FEisType = ((byte)(type & 0xFF));
    // The type code indexes BITSIZE_OF, so it must lie within that table. A bit length of 4 gives
    // (4+7)/8 = 1 byte, and a bit length of 32 gives 4 bytes.
    FBitLength = CBISConst.BITSIZE_OF[type];
    FRaw = new byte[(FBitLength + 7) / 8];
  }
  
  protected EIBValue(int type, byte bitlen)
  {
    FEisType = ((byte)(type & 0xFF));
    FBitLength = bitlen;
    FRaw = new byte[(bitlen + 7) / 8];
  }
  
  public byte getDataType()
  {
    return FEisType;
  }
  
  public int bitLength()
  {
    return FBitLength;
  }
  
  public int size()
  {
    return FRaw.length;
  }
  
  public byte[] getBuffer()
  {
    return FRaw;
  }
  
  protected abstract void internalAssign();
  
  public abstract void assign(String eibValue);
  
  public abstract void assign(IValue newValue);
  
  public void assign(Object data)
  {
    // Byte, Short and Integer are widened to long, Double is narrowed to float, and another
    // EIBValue contributes its buffer. Any other array is cast to byte[], so a non-byte array
    // throws ClassCastException, and null data fails at getClass.
    if ((data instanceof EIBValue)) {
      assign(((EIBValue)data).getBuffer());
    } else if ((data instanceof Boolean))
      assign(((Boolean)data).booleanValue());
    else if ((data instanceof Byte))
      assign(((Byte)data).longValue());
    else if ((data instanceof Short))
      assign(((Short)data).longValue());
    else if ((data instanceof Integer))
      assign(((Integer)data).longValue());
    else if ((data instanceof Long))
      assign(((Long)data).longValue());
    else if ((data instanceof Float))
      assign(((Float)data).floatValue());
    else if ((data instanceof Double)) {
      assign(((Double)data).floatValue());
    }
    else if (data.getClass().isArray()) {
      assign((byte[])data);
    }
    else {
      throw new IllegalArgumentException(CAST_ERROR);
    }
  }
  
  public void assign(byte[] data)
  {
    // FRaw is cleared first so that a shorter source leaves the remaining bytes zero. The copy
    // passes true as its flag only for EIS15 and type code 0, and internalAssign then decodes the
    // result.
    for (int i = 0; i < FRaw.length; i++) {
      FRaw[i] = 0;
    }
    ArrayUtil.reverseCopy(data, FRaw, (FEisType == CBISConst.EIS15) || (FEisType == 0));
    internalAssign();
  }
  
  public int compareTo(float o)
  {
    // Returns -1 when o is larger than this value and 1 when it is smaller. If either side is NaN,
    // both tests fail and the result is 0.
    float fv = floatValue();
    if (o > fv) return -1;
    return o < fv ? 1 : 0;
  }
  
  public int compareTo(IValue v)
  {
    return compareTo(v.floatValue());
  }
  
  public boolean equals(byte[] o)
  {
    // Only the common prefix is compared, so FRaw {1,2} equals {1,2,3}, and an empty array equals
    // any value.
    int len = FRaw.length <= o.length ? FRaw.length : o.length;
    for (int i = 0; i < len; i++) {
      if (FRaw[i] != o[i]) return false;
    }
    return true;
  }
  
  public int compareTo(Object o)
  {
    if ((o instanceof EIBValue)) {
      // EIBValue implements IValue, so this call resolves to compareTo(IValue), the same method
      // the next branch uses.
      return compareTo((EIBValue)o);
    }
    if ((o instanceof IValue)) {
      return compareTo((IValue)o);
    }
    throw new ClassCastException();
  }
  
  protected boolean fromBinaryString(String value)
  {
    int len = value.length();
    try
    {
      // Text with a "0x" prefix and more than three characters is parsed as hex into FRaw from
      // index 0. Text ending in "b" with under eight characters (at most six digits) sets only the
      // first byte, so "101b" gives 5. Any other form, or a NumberFormatException, returns false
      // and skips decoding.
      if ((value.startsWith("0x")) && (len > 3)) {
        StringUtil.Hex2Bin(value, FRaw, 0);
      } else if ((value.endsWith("b")) && (len < 8)) {
        FRaw[0] = Byte.parseByte(value.substring(0, len - 1), 2);
      } else {
        return false;
      }
    }
    catch (NumberFormatException e) {
      return false;
    }
    internalAssign();
    return true;
  }
  

  protected String toBinaryString()
  {
    // Values under seven bits print their low six bits in binary with a "b" suffix, so raw 5 gives
    // "101b". Longer values print two lowercase hex digits per byte in buffer order, so
    // {0x0A,0xFF} gives "0x0aff".
    if (FBitLength < 7)
    {
      return Integer.toBinaryString(FRaw[0] & 0x3F) + "b";
    }
    String result = "0x";
    for (int i = 0; i < FRaw.length; i++)
    {
      String s = Integer.toHexString(FRaw[i] & 0xFF);
      if (s.length() == 1) s = '0' + s;
      result = result + s;
    }
    return result;
  }
  
  public boolean copyFrom(byte[] data, int offset)
  {
    // offset counts bits, and the copy starts at byte offset/8. If the frame holds fewer than
    // FRaw.length bytes from there, the method returns false and FRaw is left unchanged.
    if (offset / 8 + FRaw.length <= data.length)
    {
      byte[] copy = new byte[FRaw.length];
      System.arraycopy(data, offset / 8, copy, 0, copy.length);
      

      // values shorter than a byte are aligned to the low bits
      if (bitLength() < 8)
      {
        // A 1-bit value at offset 7 gives diff 7, which moves bit 7 down to bit 0. A 4-bit value
        // at offset 3 gives diff 0, so no shift is applied.
        int diff = offset % 8 - bitLength() + 1;
        if (diff > 0) {
          copy[0] = ((byte)(copy[0] >> diff));
        }
      }
      ArrayUtil.reverse(copy, FRaw);
      internalAssign();
      return true;
    }
    return false;
  }
}

/*
 * Access-control value made of six decimal digits, a 4-bit index and four flags, packed into four
 * bytes. Bytes 0 to 2 hold the digits two per byte, high nibble first, and byte 3 holds the flags
 * in its top nibble and the index in its low nibble. Each constructor validates its input and
 * calls getRawData to pack FRaw. The setters and public flag fields change only the fields, so
 * FRaw and the numeric views reflect them only after getRawData runs. internalAssign and the typed
 * assign overloads do nothing, so bytes written through the base assign(byte[]) or copyFrom reach
 * FRaw but not the fields.
 */
package jeib.core.api.client;

import jeib.core.api.util.ArrayUtil;
import jeib.core.types.IValue;

public class EISAccess
  extends EIBValue
{
  public static final int DIGIT1 = 0;
  public static final int DIGIT2 = 1;
  public static final int DIGIT3 = 2;
  public static final int DIGIT4 = 3;
  public static final int DIGIT5 = 4;
  public static final int DIGIT6 = 5;
  public static final boolean ERROR_DETECTED = true;
  public static final boolean NOT_ACCEPTED = false;
  public static final boolean ACCEPTED = true;
  public static final boolean LEFT_TO_RIGTH = false;
  public static final boolean RIGHT_TO_LEFT = true;
  public static final boolean ENCRYPTED_YES = true;
  public static final boolean ENCRYPTED_NO = false;
  public boolean detectionError;
  public boolean permission;
  public boolean readDirection;
  public boolean accessInformationEncrypted;
  private byte FIndex;
  private byte[] FDigits;
  private static char INDEX_SEPCHAR = '.';
  private static char FLAG_SEPCHAR = '-';
  private static String INDEX_SEPARATOR = "" + INDEX_SEPCHAR;
  private static String FLAG_SEPARATOR = "" + FLAG_SEPCHAR;
  
  public EISAccess()
  {
    super(CBISConst.EIS12);
    FDigits = new byte[6];
  }
  
  public EISAccess(byte[] raw)
  {
    this();
    if ((raw == null) || (raw.length < 4)) {
      throw new IllegalArgumentException(ARG_ERROR);
    }
    FDigits = new byte[6];
    // Nibbles are not checked against 0 to 9, so a raw nibble such as 0xC is kept as a digit, and
    // bytes after the fourth are ignored. For example, raw[3] = 0xA5 sets detectionError and
    // readDirection and gives index 5.
    FDigits[0] = ((byte)(raw[0] >> 4 & 0xF));
    FDigits[1] = ((byte)(raw[0] & 0xF));
    FDigits[2] = ((byte)(raw[1] >> 4 & 0xF));
    FDigits[3] = ((byte)(raw[1] & 0xF));
    FDigits[4] = ((byte)(raw[2] >> 4 & 0xF));
    FDigits[5] = ((byte)(raw[2] & 0xF));
    detectionError = ((raw[3] & 0x80) != 0);
    permission = ((raw[3] & 0x40) != 0);
    readDirection = ((raw[3] & 0x20) != 0);
    accessInformationEncrypted = ((raw[3] & 0x10) != 0);
    FIndex = ((byte)(raw[3] & 0xF));
    getRawData();
  }
  
  // expects "DDDDDD.I-FFFF" or "DDDDDD.II-FFFF"
  public EISAccess(String value)
  {
    this();
    int len;
    // Length 13 allows a one-digit index and length 14 a two-digit one. The '.' must sit at
    // position 6 and the '-' five characters from the end.
    if ((value == null) || (((len = value.length()) < 13) || (len > 14)) || (value.charAt(6) != INDEX_SEPCHAR) || (value.charAt(len - 5) != FLAG_SEPCHAR)) {
      throw new IllegalArgumentException(FORMAT_ERROR);
    }
    FDigits = new byte[6];
    for (int i = 0; i < 6; i++)
    {
      byte digit = (byte)(value.charAt(i) - '0');
      if ((digit < 0) || (digit > 9)) {
        throw new IllegalArgumentException(DIGIT_ERROR);
      }
      FDigits[i] = digit;
    }
    try
    {
      // A signed index such as "-1" parses here but is then rejected by the 0 to 15 check below.
      FIndex = Byte.parseByte(value.substring(7, len - 5));
    }
    catch (Exception e) {
      throw new IllegalArgumentException(INDEX_ERROR);
    }
    if ((FIndex < 0) || (15 < FIndex)) {
      throw new IllegalArgumentException(INDEX_ERROR);
    }
    // Each flag is true only for the character '1', so "123456.12-1010" sets detectionError and
    // readDirection and clears the other two flags.
    detectionError = (value.charAt(len - 4 + 0) == '1');
    permission = (value.charAt(len - 4 + 1) == '1');
    readDirection = (value.charAt(len - 4 + 2) == '1');
    accessInformationEncrypted = (value.charAt(len - 4 + 3) == '1');
    getRawData();
  }
  
  public EISAccess(byte[] digits, byte index, boolean detectionError, boolean permission, boolean direction, boolean encrypted)
  {
    this();
    if ((15 < index) || (index < 0)) {
      throw new IllegalArgumentException(INDEX_ERROR);
    }
    if ((digits == null) || (digits.length != 6)) {
      throw new IllegalArgumentException(ARG_ERROR);
    }
    for (int i = 0; i < 6; i++) {
      if ((9 < digits[i]) || (digits[i] < 0)) {
        throw new IllegalArgumentException(DIGIT_ERROR);
      }
    }
    FIndex = index;
    FDigits = new byte[6];
    // The digits are copied, so the caller may reuse its array afterwards.
    System.arraycopy(digits, 0, FDigits, 0, 6);
    this.detectionError = detectionError;
    this.permission = permission;
    readDirection = direction;
    accessInformationEncrypted = encrypted;
    getRawData();
  }
  
  public void setDigit(int index, byte digit)
  {
    if ((5 < index) || (index < 0) || (9 < digit) || (digit < 0)) {
      throw new IllegalArgumentException(RANGE_ERROR);
    }
    // Only FDigits changes here, and FRaw picks up the new digit on the next getRawData call.
    FDigits[index] = digit;
  }
  
  public byte getDigit(int index)
  {
    if ((5 < index) || (index < 0)) {
      throw new IllegalArgumentException(INDEX_ERROR);
    }
    return FDigits[index];
  }
  
  public void setIndex(byte index)
  {
    if ((15 < index) || (index < 0)) {
      throw new IllegalArgumentException(INDEX_ERROR);
    }
    FIndex = index;
  }
  
  public byte getIndex()
  {
    return FIndex;
  }
  
  public String toString()
  {
    String result = "";
    // Digits 1 to 6, index 3 and the flags true, false, false, true give "123456.3-1001", which
    // the String constructor accepts back.
    for (int i = 0; i < 6; i++) {
      result = result + FDigits[i];
    }
    result = result + INDEX_SEPARATOR + FIndex + FLAG_SEPARATOR 
      + (detectionError ? "1" : "0") + (permission ? "1" : "0") + (readDirection ? "1" : "0") + (accessInformationEncrypted ? "1" : "0");
    return result;
  }
  
  public byte[] getRawData()
  {
    // Digits 1 and 2 pack as 0x12, and index 5 with detectionError and readDirection set packs as
    // 0x80|0x20|5 = 0xA5.
    FRaw[0] = ((byte)(FDigits[0] << 4 | FDigits[1]));
    FRaw[1] = ((byte)(FDigits[2] << 4 | FDigits[3]));
    FRaw[2] = ((byte)(FDigits[4] << 4 | FDigits[5]));
    FRaw[3] = ((byte)(FIndex & 0xF | (detectionError ? 128 : 0) | (permission ? 64 : 0) | (readDirection ? 32 : 0) | (accessInformationEncrypted ? 16 : 0)));
    return FRaw;
  }
  
  public void assignData(byte[] buffer)
  {
    if ((buffer == null) || (buffer.length < 4)) {
      throw new IllegalArgumentException();
    }
    // Writes the same four bytes as getRawData into the caller's buffer without touching FRaw, and
    // leaves any bytes after the fourth unchanged.
    buffer[0] = ((byte)(FDigits[0] << 4 | FDigits[1]));
    buffer[1] = ((byte)(FDigits[2] << 4 | FDigits[3]));
    buffer[2] = ((byte)(FDigits[4] << 4 | FDigits[5]));
    buffer[3] = ((byte)(FIndex & 0xF | (detectionError ? 128 : 0) | (permission ? 64 : 0) | (readDirection ? 32 : 0) | (accessInformationEncrypted ? 16 : 0)));
  }
  
  public boolean booleanValue()
  {
    // Only the first byte is tested, so the result is false whenever the first two digits are 0,
    // even if later digits are not.
    if (FRaw[0] != 0) return true;
    return false;
  }
  
  public long longValue()
  {
    // Reads FRaw as an unsigned 32-bit value. FRaw holds the fields as constructed; later
    // changes to them reach it through getRawData.
    return ArrayUtil.getInt(FRaw) & 0xFFFFFFFFL;
  }
  
  public float floatValue()
  {
    // float keeps 24 bits of precision, so 32-bit values above 2^24 are rounded.
    return (float)longValue();
  }
  
  protected void internalAssign() {}
  
  public void assign(boolean data) {}
  
  public void assign(long data) {}
  
  public void assign(float data) {}
  
  public void assign(String data) {}
  
  public void assign(IValue data) {}
}

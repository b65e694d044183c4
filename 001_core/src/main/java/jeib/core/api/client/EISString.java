/*
 * Holds a text value as raw bytes in FRaw, encoded by getBytes and decoded by new String with the
 * platform default charset. Numeric and boolean setters store the text form of their argument, and
 * the readers parse that text back.
 */
package jeib.core.api.client;

import jeib.core.types.IValue;

public class EISString extends EIBValue {

  public EISString() {
    super(CBISConst.EIS15);
  }

  public boolean booleanValue() {
    // The text "false" that assign(false) stores reads back as false.
    return FRaw[0] != 0 && !toString().trim().equals(String.valueOf(false));
  }

  public long longValue() {
    // There is no catch here, so text that is not a whole decimal number throws
    // NumberFormatException, unlike floatValue, which returns NaN.
    return Long.parseLong(new String(FRaw));
  }

  public float floatValue() {
    try {
      return Float.parseFloat(new String(FRaw));
    } catch (Exception ex) {
      return Float.NaN;
    }
  }

  /**
   * The bytes are the value itself, so there is no derived state to rebuild.
   */
  protected void internalAssign() {}

  public void assign(boolean value) {
    super.assign(String.valueOf(value).getBytes());
  }

  public void assign(long value) {
    super.assign(String.valueOf(value).getBytes());
  }

  public void assign(float value) {
    super.assign(String.valueOf(value).getBytes());
  }

  public void assign(String value) {
    // The text is stored as its bytes only when fromBinaryString returns false.
    if (!fromBinaryString(value)) {
      super.assign(value.getBytes());
    }
  }

  public void assign(IValue value) {
    assign(value.toString());
  }

  public String toString() {
    return new String(FRaw);
  }
}

/*
 * Holds a percentage backed by the single raw byte FRaw[0], converting between the byte range
 * 0..255 and a rounded 0..100 integer kept in FValue. Every setter funnels into assign(long),
 * which clamps the input, writes the byte and then recomputes FValue from it, so readers report
 * what the byte can hold rather than the exact input.
 */
package jeib.core.api.client;

import jeib.core.types.IValue;

public class EISScale extends EIBValue {

  /**
   * Percentage derived from FRaw[0]; all readers and compareTo use it instead of the byte.
   */
  private int FValue;

  public EISScale() {
    super(CBISConst.EIS6);
  }

  public boolean booleanValue() {
    return FValue != 0;
  }

  public long longValue() {
    return FValue;
  }

  public float floatValue() {
    return FValue;
  }

  // raw byte 0..255 is mapped to a rounded percentage 0..100
  protected void internalAssign() {
    FValue = (int) (100f * (FRaw[0] & 0xff) / 255f + 0.5F);
  }

  public void assign(boolean value) {
    assign(value ? 100 : 0);
  }

  // percentage is clamped to 0..100 and stored as raw byte 0..255
  public void assign(long value) {
    value = value > 100 ? 100 : value < 0 ? 0 : value;
    // Integer math, e.g. 50 gives 50*255/100 = 127; internalAssign then gives (int)(49.80 + 0.5) =
    // 50, so the round trip keeps 50.
    FRaw[0] = (byte) (((int) value * 255 / 100) & 0xff);
    internalAssign();
  }

  public void assign(float value) {
    assign((long) value);
  }

  public void assign(String value) {
    // Fractions are cut, so "49.9" stores 49; non-numeric text throws NumberFormatException.
    assign((long) Float.parseFloat(value));
  }

  public void assign(IValue value) {
    assign(value.longValue());
  }

  public String toString() {
    return String.valueOf(FValue);
  }

  public int compareTo(IValue value) {
    // The other value's long is narrowed to int before comparing.
    return (FValue < (int) value.longValue() ? -1 : (FValue == (int) value.longValue() ? 0 : 1));
  }
}

/*
 * Holds a signed 64-bit integer in FHolder and converts it to and from the other primitive types,
 * booleans, IValue and text. Narrow setters mask their input so that byte, short and int arguments
 * are read as unsigned, while float and double are truncated toward zero. Narrow readers simply
 * cast and keep the low bits.
 */
package jeib.core.types;

public class JEibInteger extends JEibValue {

  private long FHolder;

  public JEibInteger() {
    this(0);
  }

  public JEibInteger(long value) {
    super(Long.class);
    FHolder = value;
  }

  public boolean booleanValue() {
    return FHolder != 0;
  }

  public byte byteValue() {
    // Only the low 8 bits survive, e.g. 300 reads back as 44.
    return (byte) FHolder;
  }

  public short shortValue() {
    return (short) FHolder;
  }

  public int intValue() {
    return (int) FHolder;
  }

  public long longValue() {
    return FHolder;
  }

  public float floatValue() {
    return FHolder;
  }

  public double doubleValue() {
    return FHolder;
  }

  public void assign(boolean value) {
    FHolder = value ? 1 : 0;
  }

  public void assign(byte value) {
    // Masking stops sign extension, so (byte) -1 stores 255.
    FHolder = value & 0xffl;
  }

  public void assign(short value) {
    FHolder = value & 0xffffl;
  }

  public void assign(int value) {
    FHolder = value & 0xffffffffl;
  }

  public void assign(long value) {
    FHolder = value;
  }

  public void assign(float value) {
    FHolder = (long) value;
  }

  public void assign(double value) {
    FHolder = (long) value;
  }

  public void assign(IValue value) {
    FHolder = value.longValue();
  }

  // accepts "0x" hex, trailing "b" binary or decimal text; invalid input is ignored
  public void assign(String value) {
    try {
      if (value.startsWith("0x")) {
        assign(Long.parseLong(value.substring(2), 16));
      } else if (value.endsWith("b")) {
        assign(Long.parseLong(value.substring(0, value.length() - 1), 2));
      } else {
        // Decimal text is truncated, so "12.7" stores 12; null or invalid text throws inside the
        // try and the value stays unchanged.
        assign((long) Double.parseDouble(value));
      }
    } catch (Exception ex) {}
  }

  public int compareTo(Object value) {
    long holder = 0;
    if (value instanceof IValue) {
      holder = ((IValue) value).longValue();
    } else if (value instanceof Number) {
      holder = ((Number) value).longValue();
    } else {
      throw new ClassCastException();
    }
    // Returns 1 when this is larger, -1 when smaller and 0 when equal; an argument that is neither
    // IValue nor Number throws ClassCastException.
    return (holder < FHolder ? 1 : (holder > FHolder ? -1 : 0));
  }

  public String toString() {
    return String.valueOf(FHolder);
  }
}

/*
 * Dimming step command kept in the low four bits of FRaw[0]: bit 3 is the direction and bits 0 to
 * 2 are the step code, where 0 is STEPBREAK. Setters and assign overloads update FDirection,
 * FStepcode and FRaw together, and internalAssign decodes raw bytes into the two fields.
 */
package jeib.core.api.client;

import jeib.core.types.IValue;

public class EISDimmingControl
  extends EIBValue
{
  public static final byte MAX_STEPCODE = 7;
  public static final byte MIN_STEPCODE = 1;
  public static final byte STEPBREAK = 0;
  public static final boolean INCREASING = true;
  public static final boolean DECREASING = false;
  private boolean FDirection;
  private byte FStepcode;
  
  public EISDimmingControl()
  {
    super(CBISConst.EIS2);
  }
  
  public byte getStepcode()
  {
    return FStepcode;
  }
  
  public void setStepcode(int value)
  {
    // Only the low three bits are kept, so 9 becomes step 1, and the current direction is
    // preserved.
    FStepcode = ((byte)(value & 0x7));
    FRaw[0] = ((byte)(FStepcode | (FDirection ? 8 : 0)));
  }
  
  public boolean booleanValue()
  {
    if (FStepcode != 0) return true;
    return false;
  }
  
  public long longValue()
  {
    return FRaw[0];
  }
  
  public float floatValue()
  {
    // toString is the raw byte in decimal, so raw 13 gives 13.0.
    return Float.valueOf(toString()).floatValue();
  }
  
  protected void internalAssign()
  {
    FDirection = ((FRaw[0] & 0x8) != 0);
    FStepcode = ((byte)(FRaw[0] & 0x7));
  }
  
  public void assign(boolean value)
  {
    // true sets step code 1 and false sets a break, and both keep the current direction.
    setStepcode(value ? 1 : STEPBREAK);
  }
  
  public void assign(long value)
  {
    // Keeps the low four bits, so 13 (binary 1101) gives direction increasing with step 5.
    FDirection = ((value & 0x8) != 0L);
    FStepcode = ((byte)(value & 0x7));
    FRaw[0] = ((byte)(value & 0xF));
  }
  
  // integer part is the direction, first decimal digit the step code
  public void assign(float value)
  {
    FDirection = ((int)value != 0);
    // For example, 1.5 gives direction true and step (int)15.0 % 10 = 5, so the raw byte is 8|5 =
    // 13.
    FStepcode = ((byte)((int)(value * 10.0F) % 10));
    FRaw[0] = ((byte)((FDirection ? 8 : 0) | FStepcode));
  }
  
  public void assign(String value)
  {
    // The parsed int goes through assign(long), so "13" behaves exactly like 13.
    assign(Integer.parseInt(value));
  }
  
  public void assign(IValue value)
  {
    assign(value.longValue());
  }
  
  public String toString()
  {
    return String.valueOf(FRaw[0]);
  }
}

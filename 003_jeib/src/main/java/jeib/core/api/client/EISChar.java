/*
 * One-byte character value. Text assign stores the low byte of the first char, and the numeric
 * views read that byte as signed, so 'é' (0xE9) reads as -23.
 */
package jeib.core.api.client;

import jeib.core.types.IValue;

public class EISChar
  extends EIBValue
{
  private static byte XMask = -1;
  
  public EISChar()
  {
    super(CBISConst.EIS13);
  }
  
  public boolean booleanValue()
  {
    if (FRaw[0] != 0) return true;
    return false;
  }
  
  public long longValue()
  {
    return FRaw[0];
  }
  
  public float floatValue()
  {
    return FRaw[0];
  }
  
  protected void internalAssign() {}
  
  public void assign(boolean data)
  {
    // true stores all bits set (-1), and false stores 0.
    FRaw[0] = (data ? XMask : 0);
  }
  
  public void assign(long data)
  {
    FRaw[0] = ((byte)(data & 0xFF));
  }
  
  public void assign(float data)
  {
    // The cast truncates toward zero before the low 8 bits are kept, so 300.7 becomes 300 and then
    // 0x2C, which is 44.
    assign((long)data);
  }
  
  public void assign(String data)
  {
    FRaw[0] = ((byte)data.charAt(0));
  }
  
  public void assign(IValue data)
  {
    assign(data.longValue());
  }
}

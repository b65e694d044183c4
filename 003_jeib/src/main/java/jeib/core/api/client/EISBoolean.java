/*
 * Single-bit on/off value stored as 0 or 1 in FRaw[0]. Every assign overload reduces its input to
 * that byte, and the numeric and text views read it back.
 */
package jeib.core.api.client;

import jeib.core.types.IValue;

public class EISBoolean
  extends EIBValue
{
  private static byte XMask = 1;
  
  public EISBoolean()
  {
    super(CBISConst.EIS1);
  }
  
  protected void internalAssign()
  {
    // Keeps only bit 0, so raw 0x03 becomes 1 and raw 0x02 becomes 0.
    FRaw[0] = ((byte)(FRaw[0] & XMask));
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
    return booleanValue() ? 1.0F : 0.0F;
  }
  
  public void assign(boolean data)
  {
    FRaw[0] = ((byte)(data ? 1 : 0));
  }
  
  public void assign(long data)
  {
    FRaw[0] = ((byte)(data == 0L ? 0 : 1));
  }
  
  public void assign(float data)
  {
    // Any nonzero float, NaN included, gives 1, while both 0.0 and -0.0 give 0.
    FRaw[0] = ((byte)((data != 0.0D) && (-data != 0.0D) ? 1 : 0));
  }
  
  public void assign(IValue data)
  {
    FRaw[0] = ((byte)(data.booleanValue() ? 1 : 0));
  }
  
  public void assign(String data)
  {
    try
    {
      // Numeric text goes through assign(long), so "2" gives 1. Other text falls back to
      // Boolean.valueOf, which is true only for "true" in any case, so "yes" and null both give 0.
      assign(Integer.parseInt(data));
    }
    catch (Exception e) {
      assign(Boolean.valueOf(data).booleanValue());
    }
  }
  
  public String toString()
  {
    return String.valueOf(FRaw[0]);
  }
  
  public int compareTo(IValue data)
  {
    boolean myValue = booleanValue();
    boolean otherValue = data.booleanValue();
    if (myValue == otherValue) return 0;
    // false orders before true.
    return (!myValue) && (otherValue) ? -1 : 1;
  }
}

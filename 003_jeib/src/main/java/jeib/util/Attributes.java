/*
 * Keeps named values in a hashtable that never holds null: setting a null value removes the name.
 * So getAttribute with a default returns that default both for unknown names and for names last
 * set to null.
 */
package jeib.util;

import java.util.Hashtable;

/**
 * A list of named attribute values.
 */
public class Attributes
{
  private Hashtable FAttributes = new Hashtable();

  public void setAttribute(String name, Object value)
  {
    if (value == null) FAttributes.remove(name);
    else FAttributes.put(name, value);
  }

  public Object getAttribute(String name)
  {
    return FAttributes.get(name);
  }

  public Object getAttribute(String name, Object dflt)
  {
    Object value = FAttributes.get(name);
    return value == null ? dflt : value;
  }

  public void removeAttribute(String name)
  {
    FAttributes.remove(name);
  }

  public void clearAttributes()
  {
    FAttributes.clear();
  }

  public int size()
  {
    return FAttributes.size();
  }
}

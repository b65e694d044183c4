package jeib.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for a list kept as an Object: null is empty, a lone object is a one-element list, and a
 * List is itself.
 */
public class LazyList
{
  private LazyList() {}

  public static int size(Object list)
  {
    if (list == null) return 0;
    return list instanceof List ? ((List)list).size() : 1;
  }

  public static Object get(Object list, int index)
  {
    if (list instanceof List) return ((List)list).get(index);
    if (list != null && index == 0) return list;
    throw new IndexOutOfBoundsException("index " + index);
  }

  /**
   * @return the list with item added; a List when it holds more than one element
   */
  public static Object add(Object list, Object item)
  {
    if (list == null) return item;
    List result = list instanceof List ? (List)list : new ArrayList();
    if (result != list) result.add(list);
    result.add(item);
    return result;
  }
}

package jeib.util;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A map whose value per key is a single object or a list of them (see LazyList). It may be
 * iterated while entries are added.
 */
public class MultiMap extends ConcurrentHashMap
{
  /**
   * Set the values of key to the given list.
   */
  public void putValues(String key, List values)
  {
    put(key, values);
  }
}

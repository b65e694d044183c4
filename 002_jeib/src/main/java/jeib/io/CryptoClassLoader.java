package jeib.io;

/**
 * Context class loader of the runtime. Mode 0, the one jeibnet uses, delegates every class to
 * the parent loader.
 */
public class CryptoClassLoader extends ClassLoader
{
  public CryptoClassLoader(ClassLoader parent, int mode)
  {
    super(parent);
  }
}

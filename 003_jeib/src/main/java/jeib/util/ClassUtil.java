package jeib.util;

/**
 * Resolves short class names against a list of packages.
 */
public class ClassUtil
{
  private ClassUtil() {}

  /**
   * @return the first pkg.name that loads, else name itself
   */
  public static String getQualifiedName(String name, String[] pkgs)
  {
    ClassLoader loader = Thread.currentThread().getContextClassLoader();
    if (loader == null) loader = ClassUtil.class.getClassLoader();
    for (int i = 0; pkgs != null && i < pkgs.length; i++)
    {
      String qualified = pkgs[i] + "." + name;
      try
      {
        Class.forName(qualified, false, loader);
        return qualified;
      }
      catch (ClassNotFoundException | LinkageError e) { /* try the next package */ }
    }
    return name;
  }
}

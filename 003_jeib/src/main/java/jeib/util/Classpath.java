package jeib.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A class path built of folders and archives.
 */
public class Classpath
{
  private Vector FComponents = new Vector();

  /**
   * @param list components separated by the path separator
   */
  public Classpath(String list)
  {
    if (list != null)
    {
      StringTokenizer parts = new StringTokenizer(list, File.pathSeparator);
      while (parts.hasMoreTokens()) addComponent(parts.nextToken());
    }
  }

  public boolean addComponent(String component)
  {
    return component != null && addComponent(new File(component));
  }

  /**
   * @return false when the component does not exist
   */
  public boolean addComponent(File component)
  {
    if (component == null || !component.exists()) return false;
    File file = component.getAbsoluteFile();
    if (!FComponents.contains(file)) FComponents.addElement(file);
    return true;
  }

  public String toString()
  {
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < FComponents.size(); i++)
    {
      if (i > 0) result.append(File.pathSeparatorChar);
      result.append(((File)FComponents.elementAt(i)).getPath());
    }
    return result.toString();
  }

  /**
   * @return a loader over all components, null when one cannot be given as URL
   */
  public ClassLoader getClassLoader()
  {
    URL[] urls = new URL[FComponents.size()];
    try
    {
      for (int i = 0; i < urls.length; i++) urls[i] = ((File)FComponents.elementAt(i)).toURI().toURL();
    }
    catch (MalformedURLException e)
    {
      return null;
    }
    return new URLClassLoader(urls, ClassLoader.getSystemClassLoader());
  }
}

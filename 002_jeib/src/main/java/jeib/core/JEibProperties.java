/*
 * Holds the configuration for the whole process in static Properties loaded from a jeib.cfg file,
 * plus a reusable scratch Properties object. load finds the file through getPropertyInputStream,
 * which records the chosen path in FPropertyBag, then fills in defaults for jeib.home and
 * jeib.pidfile. Callers read the shared instance through getInstance or getProperty and so see the
 * values of the last load.
 */
package jeib.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Properties;

import jeib.util.LogUtil;

public class JEibProperties
{
  public static final String LOCK_SUBPATH = "_lock";
  public static final String LOCK_FILENAME = "jeib.lock";
  public static final String CONFIG_FILENAME = "jeib.cfg";
  private static String THIS_VERSION = "2.0.5";
  private static Properties FProperties = new Properties();
  private static Properties FTransient = new Properties();
  private static String FPropertyBag;
  
  /**
   * Without a path, the first of the two default locations that opens is returned; the jeib.home
   * location is opened last and its FileNotFoundException reaches the caller. FPropertyBag ends
   * holding the path last tried.
   */
  public static InputStream getPropertyInputStream(String path)
    throws FileNotFoundException
  {
    if (path == null)
    {
      // look in the working directory, then the user home, then jeib.home
      path = System.getProperty("user.dir");
      FPropertyBag = path + File.separator + CONFIG_FILENAME;
      try
      {
        return new FileInputStream(FPropertyBag);
      }
      catch (Exception e)
      {
        path = System.getProperty("user.home");
        FPropertyBag = path + File.separator + CONFIG_FILENAME;
        try
        {
          return new FileInputStream(FPropertyBag);
        }
        catch (Exception e1)
        {
          path = System.getProperty("jeib.home");
          FPropertyBag = path + File.separator + CONFIG_FILENAME;
        }
      }
    }
    else
    {
      FPropertyBag = path;
    }
    return new FileInputStream(FPropertyBag);
  }
  
  public static Properties getInstance()
  {
    return FProperties;
  }
  
  /**
   * Each call clears and returns the same object, so the next caller wipes an earlier caller's
   * contents.
   */
  public static Properties getTransientInstance()
  {
    FTransient.clear();
    return FTransient;
  }
  
  /**
   * If the file cannot be opened, the earlier properties stay; a failure while parsing leaves them
   * cleared and possibly partly loaded. Either way the defaults below are still applied.
   */
  public static Properties load(String path)
  {
    InputStream stream = null;
    try
    {
      stream = getPropertyInputStream(path);
      FProperties.clear();
      FProperties.load(stream);
      stream.close();
      FProperties.put("jeib.ini", FPropertyBag);
    }
    catch (Exception e)
    {
      if (stream != null)
      {
        try
        {
          stream.close();
        }
        catch (Exception e1) {}
      }
    }
    String version = FProperties.getProperty("jeib.version");
    // A missing version counts as a mismatch; it is only reported and loading goes on.
    if ((version == null) || (!THIS_VERSION.equals(version))) {
      LogUtil.alert("[JEibProperties.load]: version mismatch - found " + version + ", expected " + THIS_VERSION);
    }
    // A non-empty jeib.home system property overrides the file; otherwise the file value or the
    // working directory is used and published as the system property, so both agree.
    String value = System.getProperty("jeib.home");
    if ((value != null) && (!value.equals(""))) {
      FProperties.put("jeib.home", value);
    }
    else
    {
      value = FProperties.getProperty("jeib.home");
      if ((value == null) || (value.length() == 0)) {
        FProperties.put("jeib.home", System.getProperty("user.dir"));
      }
      System.setProperty("jeib.home", FProperties.getProperty("jeib.home"));
    }
    value = FProperties.getProperty("jeib.pidfile");
    if ((value == null) || (value.length() == 0))
    {
      // Default: <jeib.home>/tasks/run/_lock/jeib.lock.
      value = FProperties.getProperty("jeib.home") + File.separator + "tasks" + File.separator + "run" + File.separator + LOCK_SUBPATH + File.separator + LOCK_FILENAME;
      FProperties.setProperty("jeib.pidfile", value);
    }
    return FProperties;
  }
  
  public static void setProperty(Object key, Object value)
  {
    // Properties.getProperty returns null for values that are not Strings, so such values stored
    // here are not seen by getProperty.
    FProperties.put(key, value);
  }
  
  public static String getProperty(String key, String defaultValue)
  {
    return FProperties.getProperty(key, defaultValue);
  }
}

package jeib.core.daemon;

import java.lang.reflect.InvocationTargetException;

import jeib.util.LogUtil;

/**
 * Loads a daemon class by name. A daemon has a public no-arg constructor and public methods
 * init(String[]) (key=value arguments), start(), stop() and destroy(); it is not started here.
 */
public class DaemonLoader
{
  /**
   * Returns the handler; its daemon is null when the class cannot be created or refuses its
   * arguments (e.g. no gateway answers).
   */
  public static DaemonHandler loadDaemon(String className, String[] args)
  {
    try
    {
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      if (loader == null) loader = DaemonLoader.class.getClassLoader();
      Object daemon = Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
      daemon.getClass().getMethod("init", String[].class).invoke(daemon, (Object)args);
      return new DaemonHandler(daemon);
    }
    catch (Exception e)
    {
      LogUtil.error("[DaemonLoader.loadDaemon]: " + className + " - " + cause(e));
      return new DaemonHandler(null);
    }
  }

  private static Throwable cause(Exception e)
  {
    return e instanceof InvocationTargetException ? e.getCause() : e;
  }

  /**
   * Controls a loaded daemon; after stop() it can be started again.
   */
  public static class DaemonHandler
  {
    private final Object FDaemon;

    DaemonHandler(Object daemon) { FDaemon = daemon; }

    public Object getDaemon() { return FDaemon; }

    /**
     * True when the daemon's start() neither failed nor returned false.
     */
    public boolean start()
    {
      try
      {
        return !Boolean.FALSE.equals(call("start"));
      }
      catch (Exception e)
      {
        LogUtil.error("[DaemonHandler.start]: " + cause(e));
        return false;
      }
    }

    public void stop()
    {
      try { call("stop"); } catch (Exception e) { LogUtil.error("[DaemonHandler.stop]: " + cause(e)); }
    }

    public void destroy()
    {
      try { call("destroy"); } catch (Exception e) { LogUtil.error("[DaemonHandler.destroy]: " + cause(e)); }
    }

    private Object call(String method) throws Exception
    {
      return FDaemon == null ? Boolean.FALSE : FDaemon.getClass().getMethod(method).invoke(FDaemon);
    }
  }
}

package jeib.core.main;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.security.Policy;
import java.util.Properties;

import jeib.core.JEibDesign;
import jeib.core.JEibProperties;
import jeib.core.JEibUpdateChannel;
import jeib.core.api.client.ClientDaemon;
import jeib.core.api.client.ILicRequestor;
import jeib.core.daemon.DaemonLoader;
import jeib.io.CryptoClassLoader;
import jeib.thread.ThreadPool;
import jeib.util.Classpath;
import jeib.util.LogUtil;

/**
 * Process entry point and monitor. It loads the properties and the netlist, starts the client
 * daemon, and then loops every second, running netlist updates on a fixed interval. It also
 * receives license answers through connectAccepted.
 */
public class jeibnet implements Runnable, ILicRequestor
{
   // Version number
   public static final String JEIB_VERSION = "2.4.4.0934";

   // Default cBIS port
   private static final int DEFAULT_PORT = 3013;

   // Instance members
   private String             FHost = null,
                              FUserName = null,
                              FInstallPath = null,
                              FPidFile = null,
                              FNetlist = null;
   private long FPropModifyTime = 0L;
   /**
    * With FInterval at 5, run() fires updates on every sixth pass, because the counter has to
    * exceed the interval. FLogLevel stays -1 until the command line or the properties set it.
    */
   private int                FPort = DEFAULT_PORT,
                              FInterval = 5,
                              FLogLevel = -1;
   private boolean            FLockPidFile = false,
                              FRunning = false;
   /**
    * Static, so run(), stop() and stopRunning() all see the same thread. Setting it to null ends
    * the run loop.
    */
   private static Thread      FMyThread = null;
   private static jeibnet     FMe = null;
   private DaemonLoader.DaemonHandler FHandler = null;

   // Load properties from file
   private void loadProperties(String AFile)
   {
      // Read the JEIB properties.
      Properties LProps = JEibProperties.load(AFile);
      // Set the install path.
      FInstallPath = LProps.getProperty("jeib.home") + File.separator;
      // Set the Pid file name.
      FPidFile = LProps.getProperty("jeib.pidfile");
      // Should/Can we use a pid file to check wether we were already running?
      FLockPidFile = "true".equalsIgnoreCase(LProps.getProperty("jeib.lockpidfile", "false"));
      // Remember last properties file change time.
      FPropModifyTime = new File(LProps.getProperty("jeib.ini", "")).lastModified();
      // Get log level, only if the log level is not already set by command line.
      if (FLogLevel < 0)
      {
         try
         {
            // Only reached when the command line gave no usable level. A non-numeric value keeps
            // -1 here.
            FLogLevel = Integer.parseInt(LProps.getProperty("jeib.LogLevel", "3"));
         }
         catch (Exception ex)
         { /* Ignore conversion exceptions. */ }
      }
      // Set log level for static LogUtil
      LogUtil.setLogLevel(FLogLevel);
      // Get log file.
      String LLog = LProps.getProperty("jeib.LogFile");
      // If a log file is defined, set it as the logging file.
      if (LLog != null && !LLog.equals(""))
         LogUtil.setLogFile(LLog);
      // Read host.
      FHost = LProps.getProperty("jeib.cbis.host");
      // Read port.
      try
      {
         // A missing or non-numeric port falls back to the default.
         FPort = Integer.parseInt(LProps.getProperty("jeib.cbis.port"));
      }
      catch (Exception ex)
      {
         FPort = DEFAULT_PORT;
      }
      // Read user name
      FUserName = LProps.getProperty("jeib.cbis.user");
      // If no Host is specified, use the IP of this machine.
      if (FHost == null || FHost.trim().length() == 0)
      {
         try
         {
            // If the local address cannot be resolved, the error is only logged and FHost keeps
            // its empty value.
            FHost = InetAddress.getLocalHost().getHostAddress();
         }
         catch (Exception ex)
         {
            LogUtil.error("[jeibnet.loadProperties]: "+ex.getMessage());
         }
      }
      // If no UserName is specified, use the default one.
      if (FUserName == null || FUserName.trim().length() == 0)
         FUserName = "Automation";
   }

   // Load our design
   private void loadNetlist(String AFile)
   {
      JEibDesign.getInstance().loadModule("", null, AFile);
   }

   // Initialize monitor.
   private boolean initMonitor(String ANetlist, String ALogLevel)
   {
      // Without a pid file lock the daemon is created right away.
      boolean LDoAlive = !FLockPidFile;
      // The command-line level is set before loadProperties runs, so it takes precedence there. A
      // name outside the list below leaves -1, and the properties level is used instead.
      if (ALogLevel != null && ALogLevel.length() > 0)
      {
         try
         {
            // Set the log level from string or numeric value.
            FLogLevel = Integer.parseInt(ALogLevel);
         }
         catch (Exception ex)
         {
            if (ALogLevel.equalsIgnoreCase("debug"))
               FLogLevel = LogUtil.DEBUG;
            else if (ALogLevel.equalsIgnoreCase("info"))
               FLogLevel = LogUtil.INFO;
            else if (ALogLevel.equalsIgnoreCase("warning"))
               FLogLevel = LogUtil.WARNING;
            else if (ALogLevel.equalsIgnoreCase("error"))
               FLogLevel = LogUtil.ERROR;
            else if (ALogLevel.equalsIgnoreCase("alert"))
               FLogLevel = LogUtil.ALERT;
            else if (ALogLevel.equalsIgnoreCase("emerg"))
               FLogLevel = LogUtil.EMERGENCY;
         }
      }
      // Load properties.
      loadProperties(null);
      LDoAlive = !FLockPidFile;
      // The netlist name is relative to jeib.home. FInstallPath already ends with a separator.
      FNetlist = FInstallPath + ANetlist;
      // Should we test for a pid file ... eg. avoid another instance etc.
      if (FLockPidFile)
      {
         // An existing pid file is deleted, and there is a 2.5 s pause. A running instance polls
         // this file every second and shuts down once it is gone. If the delete fails, initMonitor
         // returns false and main reports another instance.
         File LFile = new File(FPidFile);
         if (LFile.exists())
         {
            if (!LFile.delete())
               return false;
            else
               try
               {
                  Thread.sleep(2500, 0);
               }
               catch (Exception ex)
               { /* Ignore */ }
         }
         if (!LFile.exists())
            try
            {
               // The empty file is the lock. The daemon is only created if this succeeds.
               new FileOutputStream(LFile).close();
               LDoAlive = true;
            }
            catch (Exception ex)
            {
               ex.printStackTrace(System.err);
            }
      }
      if (LDoAlive)
      {
         // Load module design
         loadNetlist(FNetlist);
         // Creating a daemon handler
         FHandler = DaemonLoader.loadDaemon("jeib.core.api.client.ClientDaemon",
                                            new String[] {"host=" + FHost,
                                                          "port=" + FPort,
                                                          "uid="  + FUserName});
         JEibDesign.CBClient = (ClientDaemon)FHandler.getDaemon();
      }
      // Success depends on CBClient being set, not on LDoAlive.
      return (JEibDesign.CBClient != null);
   }
   
   // Gets the lockfile name
   private String getLockFilename()
   {
      return FPidFile;
   }

   public void start()
   {
      // Does nothing without a client. The service code registered here is the one connectAccepted
      // checks for.
      if (JEibDesign.CBClient != null)
      {
         LogUtil.debug("[jeibnet.start]: Initializing design.");
         JEibDesign.CBClient.addService((short) -3823, this);
         if (JEibDesign.getInstance().initDesign())
         {
            // Must be set before the thread starts, or run() would exit at once.
            FRunning = true;
            LogUtil.debug("[jeibnet.start]: Starting client daemon.");
            if (FHandler.start())
            {
               if (FMyThread == null)
                  FMyThread = new Thread(this);
               LogUtil.debug("[jeibnet.start]: Starting local thread.");
               FMyThread.start();
            }
         }
      }
   }

   /**
    * Clearing FRunning and FMyThread ends the run loop, and the interrupt cuts its sleep short.
    * The finally block runs even after the return in catch, so thread pools, CBClient and the pid
    * file are cleared on every path.
    */
   public void stop()
   {
      try
      {
         // Stopping my thread.
         if (FMyThread != null && FMyThread.isAlive())
         {
            FRunning = false;
            try
            {
               FMyThread.interrupt();
            }
            catch (Exception ex)
            { /* Ignore */ }
            FMyThread = null;
         }
         // Stop daemons.
         if (FHandler != null)
         {
            LogUtil.debug("[jeibnet.stop]: Stopping client daemon.");
            FHandler.destroy();
            FHandler = null;
         }
      }
      catch (Exception ex)
      {
         return;
      }
      finally
      {
         // Stopping all Thread Pools
         ThreadPool.stopInstance();
         // Remove the Client instance.
         JEibDesign.CBClient = null;
         File LFile = new File(FPidFile);
         if (LFile.exists())
            LFile.delete();
      }
   }

   @Override
   public void run()
   {
      int LChkProp = 0;
      // The loop also ends when the pid file disappears, for example when a new instance deletes
      // it.
      while (FRunning && FMyThread != null)
      {
         try
         {
            // Should we test for the pid file etc?
            if (FLockPidFile)
            {
               if (!(new File(FPidFile).exists()))
                  break;
            }
            // An interrupt only shortens the sleep, and the loop condition is checked again
            // afterwards.
            try { Thread.sleep(1000, 0); } catch (InterruptedException ex) { /* Ignore */ }
            // Increment loop counter. If Interval is reached, execute all
            // the updated netlist modules.
            LChkProp++;
            // Example: after six one-second passes the counter is 6, which is greater than 5, so
            // updates run about every 6 s.
            if (LChkProp > FInterval)
            {
               JEibUpdateChannel.executeUpdates();
               LChkProp = 0;
            }
         }
         catch (Exception ex)
         {
            LogUtil.debug("[jeibnet.run]: "+ex.getMessage());
            // Waits 10 s after an error before trying again.
            try { Thread.sleep(10000, 0); } catch (Exception exx) { /* Ignore */ }
         }
      }
      FMyThread = null;
      // stop() now sees FMyThread as null and skips the interrupt, but it still destroys the
      // handler and cleans up.
      stopRunning(null);
   }

   @Override
   public void connectAccepted(short ALicType, boolean AAccepted)
   {
      // License refused or granted for another service
      if (ALicType != -3823 || !AAccepted)
      {
         LogUtil.warning("[jeibnet.LICENSE]: No sufficient license available.");
         // With a pid lock or no handler, the process shuts down. Otherwise the daemon is stopped
         // and restarted after 750000 ms (12.5 minutes), and this call blocks for that time.
         if (FHandler == null || FLockPidFile)
            stopRunning(null);
         else
         {
            FHandler.stop();

            try { Thread.sleep(750000, 0); } catch (Exception ex) { /* Ignore */ }
            FHandler.start();
         }
      }
   }

   // Add all the library packages and componentes to the current classloader.
   public static void setupClassLoader()
   {
      // Get definitive classpaths from system properties.
      String LSysClassPath = System.getProperty("java.class.path");
      // Get JEIB installation home dir.
      String LJEIB = System.getProperty("jeib.home");
      // Build the classpath object.
      Classpath LCpath = new Classpath(LSysClassPath);
      // Add LJEIB dir.
      LCpath.addComponent(LJEIB);
      // Get the JEIB lib folder, which contains all the jar packages and whatever else is needed.
      File LLib = new File(LJEIB+File.separator+"lib");
      // If it's a directory, then continue by adding it as well.
      if (LLib.isDirectory())
      {
         // Accept only JAR packages.
         File[] LJars = LLib.listFiles(new FileFilter()
                                      {
                                         @Override
                                         public boolean accept(File AFile)
                                         {
                                            boolean LOK = (AFile.isFile() && AFile.canRead());
                                            if (LOK)
                                            {
                                               LOK = false;
                                               try
                                               {
                                                  // The name after the last dot of the canonical path
                                                  // must be ".jar", case ignored, so "a.JAR" is
                                                  // accepted.
                                                  String LFn = AFile.getCanonicalPath();
                                                  int LIdx = LFn.lastIndexOf('.');
                                                  if (LIdx > 0)
                                                     LOK = ".jar".equalsIgnoreCase(LFn.substring(LIdx));
                                               }
                                               catch (Exception ex)
                                               { /* Ignore */ }
                                            }
                                            return LOK;
                                         }
                                      }
                                     );
         // If there are archives - libraries in this list, add them.
         if (LJars != null && LJars.length > 0)
         {
            // A jar that cannot be added is only logged. The rest are still used.
            for (File LJar : LJars)
               if (!LCpath.addComponent(LJar))
               {
                  LogUtil.warning("[jeibnet.initMonitor]: Cannot add classpath "+LJar.getPath());
               }
            // Set system property for global use.
            System.setProperty("java.class.path", LSysClassPath+File.pathSeparator
                                                 +LCpath.toString());
         }
      }
      // Construct the classloader we will use.
      ClassLoader LCLoader = LCpath.getClassLoader();
      // If the newly constructed classloader fails to load, then use the system one.
      if (LCLoader == null)
         LCLoader = ClassLoader.getSystemClassLoader();
      // Set the thread context classloader.
      CryptoClassLoader LCCL = new CryptoClassLoader(LCLoader, 0);
      Thread.currentThread().setContextClassLoader(LCCL);
      // Refresh the policy to account for the newly loaded jar's.
      try
      {
         // The policy is refreshed after the context loader is set, so the added jars are taken
         // into account.
         Policy LPolicy = Policy.getPolicy();
         if (LPolicy != null)
            LPolicy.refresh();
      }
      catch (Exception ex)
      {
         // Errors here cannot be handled. Just print stack trace for the record.
         ex.printStackTrace();
      }
   }

   /**
    * args[0] is the netlist and the optional args[1] is a log level, either numeric or a name.
    * --version is honoured only as the sole argument.
    */
   public static void main(String[] args)
   {
      if (args.length == 0)
      {
         System.out.println("Usage: java jeib.core.main.jeibnet [--version | <netlist>]");
         System.exit(1);
      }
      else if (args.length == 1 && "--version".equalsIgnoreCase(args[0]))
      {
         System.out.println(JEIB_VERSION);
         System.exit(0);
      }
      // Creating the classloader that hosts all relevant classes.
      setupClassLoader();
      // Create an instance.
      FMe = new jeibnet();
      // Initialize Monitor
      if (FMe.initMonitor(args[0], (args.length > 1 ? args[1] : null)))
         // GO
         FMe.start();
      else if(FMe.FLockPidFile)
         LogUtil.emergency("\n\nAnother instance of this application is already running\n"+
                           "or was abnormaly aborted. In the later case, please remove the\n"+
                           "lock file "+FMe.getLockFilename()+" and restart.\n\n");
   }
   
   /**
    * args is ignored. This can be called from outside to stop the single instance.
    */
   public static void stopRunning(String [] args)
   {
      if (FMe!=null)
        FMe.stop();
   }
}

/*
 * Provides process-wide, leveled logging to standard error, plus an optional trace stream that
 * gets each message wrapped in ctl:log tags. The level, target and trace stream are shared static
 * state. setLogLevel and setLogFile choose the threshold and where output goes. Each level method
 * writes through logMessage when the threshold allows it, and otherwise falls back to logTrace if
 * a trace stream is attached. setLogFile does nothing at NOLOG, so the level must be set first. A
 * "tcp:" target starts a daemon TcpLogger that points System.err at a connected local client until
 * that client disconnects.
 */
package jeib.util;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Logging utility.
 *
 */
public class LogUtil {
   
   /**
    * Levels rise with verbosity, and a message is written when the current level is at least the
    * message's level, so NOLOG blocks all direct output.
    */
   public static final int NOLOG = 0;
   public static final int EMERGENCY = 1;
   public static final int ALERT = 2;
   public static final int ERROR = 3;
   public static final int WARNING = 4;
   public static final int INFO = 5;
   public static final int DEBUG = 6;
   
   /**
    * Starts at EMERGENCY, so only emergency messages reach System.err until setLogLevel raises the
    * level.
    */
   private static int FLogLevel = EMERGENCY;
   private static String FLogFile = null;
   private static TcpLogger FTcpLogger = null;
   private static PrintStream FLogTrace = null; 
   /**
    * Guards writes to FLogTrace and changes to it.
    */
   private static Object FLock = new Object();
   
   public static int getLogLevel() { return FLogLevel; }
   /**
    * Appends to LogFile, and returns null instead of throwing when the file cannot be opened.
    */
   public static PrintStream createLogStream(String LogFile) {
      PrintStream Trace;
      try {
          Trace = new PrintStream(new FileOutputStream(LogFile, true));
      } catch(Exception e) { Trace = null; }
      return Trace;
   }
   public static boolean isTracing() {
      if ( FLogTrace != null ) return true;
      return false;
   }
   public static boolean isDebugLevel() {
     // An attached trace stream counts as debug level because the level methods send every message
     // to it whatever the threshold.
     if ( FLogLevel == DEBUG || FLogTrace != null) return true;
     return false;
   }
   
   public static boolean isLevel(int level) {
	     // With level WARNING (4) and no trace stream, isLevel(INFO=5) is false and
	     // isLevel(ERROR=3) is true.
	     if ( FLogLevel < level  && FLogTrace == null) return false;
	     return true;
	   }
   
   public static void setLogLevel(int level) { 
      if ( level < 0 ) return;
      if (level == FLogLevel) return;
      // Negative levels are ignored and anything above DEBUG is clamped, so setLogLevel(9) leaves
      // the level at 6.
      FLogLevel = ( (level > DEBUG) ? DEBUG : level );
   }
   
   public static void setLogFile(String target) {
      // do nothing if logging is off
      if ( LogUtil.FLogLevel == LogUtil.NOLOG ) return;
      // A null or blank target turns logging fully off.
      if ( target == null || target.trim().length() == 0  ) {
         LogUtil.FLogFile = null;
         LogUtil.FLogLevel = NOLOG;
         return;
      }
      try {
         if ( target.startsWith("tcp:")) {
            try {
               // "tcp:5000" gives port 5000; a non-numeric port is swallowed and output stays on
               // System.err.
               int port = Integer.parseInt(target.substring(4));
               LogUtil.FTcpLogger = new TcpLogger(port);
            } catch(Exception e) {
            }
         } else {
            PrintStream TraceLog = 
                new PrintStream(new FileOutputStream(target,true));
            // Redirects all of System.err, including output from code outside this class, to the
            // appended file.
            System.setErr(TraceLog);
         }
      } catch( Exception e) {
         LogUtil.FLogLevel = NOLOG;
         System.err.println("[LogUtil.setLogFile]: " + e.getMessage());
         System.err.println(" Logging disabled due to previous error.");
      }
   }
   
   public static void setLogTrace(PrintStream stream) { 
      // Only a change between null and non-null is applied, so passing a second non-null stream
      // while one is set keeps the first.
      if ( stream == null && FLogTrace != null ) {
         synchronized(FLock) {
            FLogTrace = null;
         }
      } else if ( stream != null && FLogTrace == null ) {
         synchronized(FLock) {
            FLogTrace = stream;
         }
      }
   }
   protected static void logMessage(PrintStream stream, int level, String aMsg) {
      try {
         String logMessage = 
            "[" + StringUtil.timeStamp() + "][" + level + "][" +
             Thread.currentThread().getName() +
             "] " + aMsg;
         // The given stream is written outside the lock; only the trace copy is serialized.
         stream.println(logMessage);
         if ( FLogTrace != null ) {
            synchronized(FLock) {
               try {
                  FLogTrace.print( "<ctl:log>" + logMessage + "</ctl:log>" +
                                   StringUtil.EOL);
                  FLogTrace.flush();
               } catch(Exception e) {
                  // A trace stream that fails is dropped, so later messages stop trying it.
                  FLogTrace = null;
               }
            }
         }
      } catch(Exception e) { 
      }
   }
   
   /**
    * Callers reach this only after seeing a non-null FLogTrace; any exception here, including a
    * null stream, clears it.
    */
   protected static void logTrace(int level, String aMsg) {
      try {
         String logMessage = 
            "<ctl:log>[" + StringUtil.timeStamp() + "][" + level + "][" +
             Thread.currentThread().getName() +
             "] " + aMsg + "</ctl:log>" + StringUtil.EOL;
         synchronized(FLock) {
            FLogTrace.print(logMessage);
            FLogTrace.flush();
         }
      } catch(Exception e) {
         FLogTrace = null;
      }
   }
   
   /**
    * Below DEBUG the message still reaches an attached trace stream but not System.err.
    */
   public static void debug(String aMsg) {
      if ( LogUtil.FLogLevel >= LogUtil.DEBUG ) 
         logMessage(System.err, LogUtil.DEBUG, aMsg);
      else if ( LogUtil.FLogTrace != null )
         logTrace(LogUtil.DEBUG, aMsg);
   }
   public static void info(String aMsg) {
      if ( LogUtil.FLogLevel >= LogUtil.INFO )
         logMessage(System.err, LogUtil.INFO, aMsg);
      else if ( LogUtil.FLogTrace != null )
         logTrace(LogUtil.INFO, aMsg);
   }
   public static void warning(String aMsg) {
      if ( LogUtil.FLogLevel >= LogUtil.WARNING )
         logMessage(System.err, LogUtil.WARNING, aMsg);
      else if ( LogUtil.FLogTrace != null )
         logTrace(LogUtil.WARNING, aMsg);
   }
   public static void error( String aMsg ) {
      if ( LogUtil.FLogLevel >= LogUtil.ERROR )
         logMessage( System.err, LogUtil.ERROR, aMsg);
      else if ( LogUtil.FLogTrace != null )
         logTrace(LogUtil.ERROR, aMsg);
   }
   public static void alert( String aMsg ) {
      if ( LogUtil.FLogLevel >= LogUtil.ALERT )
         logMessage( System.err, LogUtil.ALERT, aMsg );
      else if ( LogUtil.FLogTrace != null )
         logTrace(LogUtil.ALERT, aMsg);
   }
   public static void emergency( String aMsg ) {
      if ( LogUtil.FLogLevel >= LogUtil.EMERGENCY)
        logMessage( System.err, LogUtil.EMERGENCY, aMsg);
      else if ( LogUtil.FLogTrace != null )
         logTrace(LogUtil.EMERGENCY, aMsg);
   }   
   /**
    * These overloads write to the given stream, or to System.err when it is null, and never use
    * the trace stream.
    */
   public static void debug(PrintStream Trace, String aMsg) {
      if ( LogUtil.FLogLevel >= LogUtil.DEBUG ) 
         logMessage((Trace == null ? System.err : Trace), LogUtil.DEBUG, aMsg);
   }
   public static void info(PrintStream Trace, String aMsg) {
      if ( LogUtil.FLogLevel >= LogUtil.INFO )
         logMessage((Trace == null ? System.err : Trace), LogUtil.INFO, aMsg);
   }
   public static void warning(PrintStream Trace, String aMsg) {
      if ( LogUtil.FLogLevel >= LogUtil.WARNING )
        logMessage((Trace == null ? System.err : Trace), LogUtil.WARNING, aMsg);
   }
   public static void error(PrintStream Trace, String aMsg) {
      if ( LogUtil.FLogLevel >= LogUtil.ERROR )
        logMessage((Trace == null ? System.err : Trace), LogUtil.ERROR, aMsg);
   }
   public static void alert(PrintStream Trace, String aMsg) {
      if ( LogUtil.FLogLevel >= LogUtil.ALERT )
        logMessage( (Trace == null ? System.err : Trace), LogUtil.ALERT, aMsg);
   }
   public static void emergency(PrintStream Trace, String aMsg) {
      if ( LogUtil.FLogLevel >= LogUtil.EMERGENCY)
        logMessage((Trace == null ? System.err : Trace), LogUtil.EMERGENCY, aMsg);
   }   
    /**
     * Runs an accept loop bound to the loopback address on its own daemon thread, serving one
     * client at a time.
     */
    protected static class TcpLogger implements Runnable {
        Thread LThread;
        ServerSocket LSocket;
        int LPort;
        int LSavedLevel;
        PrintStream LSavedErr;
        protected TcpLogger(int port) {
            LPort = port;
            // A port outside 1025 to 63999 leaves the logger with no socket and no thread.
            if ( LPort <= 1024 || LPort >= 64000 ) return;
            try {
                LSocket = new ServerSocket(LPort, 50,
                                           InetAddress.getLoopbackAddress());
                LThread = new Thread(this);
                LThread.setDaemon(true);
                LThread.start();                
            } catch (Exception e) {               
            }
        }

        public void run() {
            System.err.println("Starting TCP Logging utility on port " + 
                               LPort);
            while (true) {
                try {
                    Socket connection = LSocket.accept();                    
                    System.err.println("LogClient connection accepted from " + 
                                       connection.getInetAddress() + 
                                       ". Logging redirected to tcp stream."+
                                       " Using loglevel " + LogUtil.FLogLevel + 
                                       ".");
                    // Keeps the current System.err so it can be put back when the client
                    // disconnects.
                    LSavedErr = System.err;                    
                    PrintStream Trace = 
                        new PrintStream(connection.getOutputStream());
                    System.setErr(Trace);
                    System.err.println("ComBridge Studio Client Manager" +
                                       " Logging Utility started.");
                    // Input from the client is read only to detect the end of the stream (read
                    // returns -1), and the sleep paces that polling.
                    while (connection.getInputStream().read() != -1) {
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {                    
                }
                // Puts the saved System.err back when the session ends, then loops to wait for the
                // next client.
                System.setErr(LSavedErr);
            }
        }
    }
}

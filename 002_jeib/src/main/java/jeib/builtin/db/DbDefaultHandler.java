package jeib.builtin.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import jeib.core.JEibComponent;
import jeib.core.JEibEventSource;
import jeib.core.JEibPort;
import jeib.core.JEibProperties;
import jeib.core.api.client.ClientDaemon;
import jeib.core.api.client.ILicRequestor;
import jeib.core.api.client.INodeAccess;
import jeib.core.types.IValue;
import jeib.thread.AbstractLifeCycle;
import jeib.thread.ThreadPool;
import jeib.util.ConvertUtil;
import jeib.util.LogUtil;

/**
 * Stores values and device states as rows of the EVENTS table. Inserts are queued to a DbTalker
 * worker, not run on the caller's thread.
 */
public class DbDefaultHandler implements IDataHandler, ILicRequestor
{
 protected JEibComponent FParent = null;
 protected String FDatabase = null,
                  FDriverName = null,
                  FUserName = null, FPassword = null ;
 protected int    FKeepAlive = 0, FUnitMode = 0;
 protected boolean FHasRawColumn;
 protected Connection FConnection = null;
 protected DbTalker FDBTalker = null;
 private boolean FInitialized = false;


 /**
  * DbDefaultHandler.
  */
 public DbDefaultHandler()
 {
  super();
  FInitialized = false;
  FHasRawColumn = false;
 }

 /**
  * getSectionName: required by IDataHandler, but
  * not utilized as it assumes a single config section
  * to exist.
  */
 public String getSectionName()
 {
  return null;
 }

 /**
  * initComponents.
  * @param aDaemon Object
  */
 public void initComponents(Object aDaemon)
 {
  if (!FInitialized)
  {
   ((ClientDaemon) aDaemon).addService((short) -3839, this,
     (short) 1);
   FInitialized = true;
  }
 }

 /**
  * initHandler.
  * @param aParentComp JEibComponent
  * @param aSectionName String don't care; assume
  *   a single configuration section exists.
  * @param config Configuration
  */
 public void initHandler(final JEibComponent aParentComp,
   String aSectionName, final Properties config)
 {
  FParent = aParentComp;
  final Properties jconfig = JEibProperties.getInstance();
  // Each setting comes from the handler's own config when it has the key, else from the global
  // properties, else the default.
  if (config.containsKey("jeib.db.dbname"))
  {
   FDatabase = config.getProperty("jeib.db.dbname",
       "127.0.0.1/3050:CBSDB");
  }
  else
   FDatabase = jconfig.getProperty("jeib.db.dbname",
       "127.0.0.1/3050:CBSDB");

  if (config.containsKey("jeib.db.driver"))
  {
   FDriverName = config.getProperty("jeib.db.driver",
       "org.firebirdsql.jdbc.FBDriver");
  }
  else
   FDriverName = jconfig.getProperty("jeib.db.driver",
       "org.firebirdsql.jdbc.FBDriver");
  if (config.containsKey("jeib.db.dbuser"))
  {
   FUserName = config.getProperty("jeib.db.dbuser", "SYSDBA");
  }
  else
   FUserName = jconfig.getProperty("jeib.db.dbuser", "SYSDBA");

  if (config.containsKey("jeib.db.dbpwd"))
  {
   FPassword = config.getProperty("jeib.db.dbpwd", "");
  }
  else
   FPassword = jconfig.getProperty("jeib.db.dbpwd", "");
  if (config.containsKey("jeib.db.KeepAlive"))
  {
   // A non-numeric value throws NumberFormatException out of initHandler, since these parses sit
   // outside the try.
   FKeepAlive = Integer.parseInt(config.getProperty("jeib.db.KeepAlive", "15"));
  }
  else
   FKeepAlive = Integer.parseInt(jconfig.getProperty("jeib.db.KeepAlive", "15"));

  if (config.containsKey("jeib.db.UnitMode"))
  {
   FUnitMode = Integer.parseInt(config.getProperty("jeib.db.UnitMode", "0"));
  }
  else
   FUnitMode = Integer.parseInt(jconfig.getProperty("jeib.db.UnitMode", "0"));

  if (config.containsKey("intval"))
  {//<-- configured use of column INTVAL from EVENTS table
    FHasRawColumn = "true".equalsIgnoreCase(config.getProperty("intval", "false"));
  }
  // The setting is in seconds and is held in ms: the default 15 becomes 15000.
  FKeepAlive *= 1000;
  try
  {
   if (LogUtil.isDebugLevel())
   {
    LogUtil.debug("[DbDefaultHandler.initHandler]: Database name: " + FDatabase);
    LogUtil.debug("[DbDefaultHandler.initHandler]: Loading DB driver class: " + FDriverName);
    LogUtil.debug("[DbDefaultHandler.initHandler]: User: " + FUserName);
   }
   // Loading the driver class registers it with DriverManager before the first connect.
   Class.forName(FDriverName);
   try
   {
    // A failure here is ignored. FHasRawColumn then keeps its configured value, and postRecord or
    // getConnection connect later.
    FConnection = DriverManager.getConnection(FDatabase, FUserName, FPassword);
    // the actual presence of column INTVAL overrides the configuration
    FHasRawColumn = FConnection.getMetaData().getColumns("","","EVENTS","INTVAL").first();
   }
   catch (Exception sqle)
   {
   }
  }
  catch (Exception ex)
  {
   LogUtil.alert("[DbDefaultHandler.initHandler]: " + ex.getMessage());
  }
 }

 /**
  * @param deviceName String
  * @param eibState int
  */
 public synchronized void notifyDeviceState(final String deviceName, final int eibState)
 {
  if (FParent.isEnabled())
  {
    // State 1 is stored as "C", anything else as "D". Device "dev" gives the alias
    // "dev:DeviceStatus".
    String state = (eibState == 1) ? "C" : "D";
    String alias = new StringBuilder(String.valueOf(deviceName)).append(":DeviceStatus").toString();
    // Seven values, so this row never carries INTVAL.
    postRecord(new Object [] {deviceName,"DeviceStatus", alias,
      new Integer(0), new Float(0.0), "", state });
  }
 }

 public Connection getConnection()
 {
  // Makes up to 3 attempts 2 s apart, about 6 s in all. After the third failure it clears the
  // connection and throws.
  int tries = 0;
  while (tries < 3)
  {
   try
   {
    if (FConnection == null || FConnection.isClosed())
    {
     FConnection = DriverManager.getConnection(FDatabase, FUserName,
       FPassword);
    }
    break;
   }
   catch (Exception e)
   {
    try {
    Thread.sleep(2000); //<-- wait shortly then try again
    } catch (InterruptedException ie) {}
    tries++;
   }
  }
  if (tries >= 3)
  {
    FConnection = null; //<-- ensure that a new connection is established later
    LogUtil.error("[KWh.getConnection]: Cannot establish DB connection.");
    throw new RuntimeException("No Connection to database.");
  }
  return FConnection;
 }

 /**
  * processValue.
  * @param aSender JEibEventSource
  * @param anObject Object
  * @param aFlagInt int
  */
 public synchronized void processValue(JEibEventSource aSender, Object anObject,
                          int aFlagInt)
 {
   if (aSender == null || anObject == null) return;
   if (LogUtil.isDebugLevel())
         LogUtil.debug("[DbDefaultHandler.processValue]: " +
                       aSender.getName() + " -> " + anObject);
   byte dataType = (byte)0;

   // IValue objects are stored as the text of their float value.
   String tGate = "", tName = aSender.getName(),
          tAlias = "",tUnit = "", tValue =
     (anObject instanceof IValue) ?
         String.valueOf(((IValue)anObject).floatValue()) :
         ConvertUtil.valToString(anObject), rw = "";
   if (aSender instanceof JEibPort)
   {
    // Splits at the first colon: "gw1:light" gives gate "gw1" and name "light". A leading colon
    // leaves the name whole and the gate empty.
    int slashIndex = tName.indexOf(":");
    if (slashIndex > 0)
    {
     tGate = tName.substring(0, slashIndex);
     tName = tName.substring(slashIndex + 1);
    }

    tAlias = ((JEibPort) aSender).getAlias();
    tUnit = ((JEibPort) aSender).getUnit();
    try
    {
     INodeAccess node = ((JEibPort)aSender).getEibNode();
     dataType = node.getDataType();
     // map the EIB action to its read/write marker
     switch (node.getEibAction())
     {
      case INodeAccess.ACTION_READ_CONFIRM: rw = "r";break;
      case INodeAccess.ACTION_WRITE_CONFIRM: rw = "w";break;
      case INodeAccess.ACTION_READ_INDICATION: rw = "R";break;
      case INodeAccess.ACTION_WRITE_INDICATION: rw = "W";break;
     }
    }
    catch (Exception ex1){}
  }

  if (FHasRawColumn)
  {
    long lvalue = anObject instanceof IValue ?
                  ((IValue)anObject).longValue() :
                  ConvertUtil.valTolong(anObject);
    postRecord(new Object[]{ tGate, tName, tAlias,
               new Integer(dataType), tValue,  tUnit, rw, new Long(lvalue)});
  }
  else
  {
    postRecord(new Object[]{ tGate, tName, tAlias,
               new Integer(dataType), tValue,  tUnit, rw });
  }
 }

 /**
  * Builds one INSERT placeholder per value. Seven values fill GATE through RW, and an eighth adds
  * INTVAL.
  */
 private void postRecord(Object [] values)
 {
    //If there is no connection established.. do it now!
   if (FConnection == null)
   {
    try
    {
     FConnection = DriverManager.getConnection(FDatabase, FUserName, FPassword);
    }
    catch (SQLException ex2)
    {
     LogUtil.warning("[DbDefaultHandler.connect]: " +
                              ex2.getMessage());
     // Without a connection the record is dropped, and the next record tries again.
     return;
    }
   }
  String sqls = "INSERT INTO EVENTS (GATE, NAME, ALIAS, EIS, VAL, UNIT, RW";
  if (values.length > 7)//<-- include column INTVAL (raw values)
  {
    sqls = new StringBuilder(sqls).append(",INTVAL").toString();
  }
  sqls = new StringBuilder(sqls)
         .append( ") VALUES (")
         .append("?,")  // <GATE>,
         .append("?,")  // <Name>,
         .append("?,")  // <Alias>,
         .append("?,")  // EIS,
         .append("?,")  // VAL,
         .append("?,")  // UNIT,
         .append("?")   // RW
         .toString();

   //Include column INTVAL:
   if (values.length > 7)
   {
     sqls = new StringBuilder(sqls).append(",?").toString();
   }
   sqls = new StringBuilder(sqls).append(")").toString();
   // The action is {sql, params}, the shape DbTalker.run unpacks.
   Object action = new Object[]{ sqls, values };
   if (FDBTalker != null)
   {
     FDBTalker.addAction(action);
   }
   else
   {
     FDBTalker = new DbTalker();
     FDBTalker.addAction(action);
   }
 }

 /**
  * stop.
  */
 public void stop()
 {
  // Stopping the worker also discards any statements still queued.
  FKeepAlive = 0;
  if (FDBTalker != null)
  {
   try
   {
    FDBTalker.stop();
   }
   catch (Exception E)
   {}
   FDBTalker = null;
  }
 }

 //ILicRequestor interface method:
 public void connectAccepted(short service, boolean isAccepted)
 {
  // Disables the parent when the license is refused or the answer is for another service id.
  if (!isAccepted || service != (short) -3839)
  {
   if (FParent != null)
   {
    LogUtil.warning("[DbDefaultHandler.LICENSE]: No sufficient license available.");
    FParent.disconnect();
    FParent.setEnabled(false);
   }
  }
 }

 /**
  * Worker dispatched to the thread pool. It stops its own life cycle after FKeepAlive ms with no
  * work.
  */
 private class DbTalker extends AbstractLifeCycle implements Runnable
 {
   private Vector FIFO = null;
   private boolean FWorking = false;

   public DbTalker()
   {
     super();
     FIFO = new Vector();
     FWorking = false;
   }

   public void addAction(final Object action)
   {
      // Restarts a stopped worker, pausing 1 s first if it is still stopping. Start errors are
      // ignored, and the action is queued anyway.
      if (!isRunning())
      {
          try
          {
              if (isStopping())
                  Thread.sleep(1000);
              start();
          }
          catch (Exception e)
          {
          }
      }
      synchronized (FIFO)
      {
          FIFO.add(action);
          FIFO.notifyAll();
      }
   }

   /* dispatches the worker to the thread pool */
   public void doStart()
   {
       // Skips the dispatch while a worker is still running, so only one drains the queue.
       if (!FWorking)
       {
           ThreadPool.getInstance().dispatch(this);
       }
   }

   /**
    * Discards pending statements and wakes a waiting worker.
    */
   public void doStop()
   {
       // Clearing the queue lets the empty check after the wait end the worker.
       if (FWorking)
       {
           // wake the worker so it can terminate
           synchronized (FIFO)
           {
               FIFO.clear();
               FIFO.notifyAll();
           }
       }
       else if (!FIFO.isEmpty())
       {
           FIFO.clear();
       }
   }

   public void run()
   {
    FWorking = true;

    Connection conn = null;
    Statement st = null;
    String sqls;
    //Get DB connection first; without one the worker ends, and the next action starts it again
    try
    {
     conn = DbDefaultHandler.this.getConnection();
    }
    catch (RuntimeException ex)
    {
    }
    while (conn != null && isRunning())
    {
     // Do as much as possible..
     while (!FIFO.isEmpty())
     {

      try
      {
       Object[] action = (Object[])FIFO.elementAt(0);
       sqls = (String)action[0];
       Object[] params = (Object[])action[1];
       //try to execute stored Insert-Statement
       PreparedStatement ps = conn.prepareStatement(sqls,
           ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
       st = ps;
       for (int i = 0; i < params.length; i++)
       {
        ps.setObject(i + 1, params[i]);
       }
       ps.executeUpdate();
       st.close();
       st = null;
       // Commits per row, so each insert stands alone.
       if (!conn.getAutoCommit()) conn.commit();
       if (LogUtil.isDebugLevel())
        LogUtil.debug("[DbDefaultHandler.executeUpdate]: " + sqls
                      + " " + Arrays.toString(params));
      }
      catch (SQLException sqle)
      {
       LogUtil.error("[DbDefaultHandler.run]: " + sqle.getMessage());
       try
       {
        // The failed row is still removed below, so it is not retried.
        conn.rollback();
       }
       catch (Exception E1)
       {
       }
      }
      catch (Exception ex1)
      {
       LogUtil.error("[DbDefaultHandler.run]: " + ex1.getMessage());
       // Leaves the row at the head, to be retried after the wait.
       break; //<-- leave the batch and wait
      }
      //Remove handled task
      try
      {
         // Uses a guarded removal, because doStop may have cleared the queue already.
         FIFO.removeElementAt(0);
      }
      catch (Exception ex)
      {

      }
    }
    //>>>>> Since there's no more work, wait a view seconds..
    // and die then: However, if a new database operation
    // is being waiting on, do not die, but keep this thread
     //alive!..it has to work still..
    try
    {
     synchronized (FIFO)
     {
      // Waits FKeepAlive ms for new actions, unless one is queued or the worker stops. With 0 it
      // waits until notified.
      if (FIFO.isEmpty() && isRunning())
       FIFO.wait(FKeepAlive);
     }
    }
    catch (InterruptedException Irpt)
    {}
    //..terminate thread if there's no more
    // work to be done:
    if (FIFO.isEmpty())
     break;
   } //<-- end outer while

   //Close things:
   try
   {
    if (conn != null && !conn.isClosed())
    {
     if (st != null)
        st.close();
     conn.close();
    }
   }
   catch (SQLException sqle1)
   {
    LogUtil.error("[DbDefaultHandler.run/close]: " + sqle1.getMessage());
   }
   conn = null;
   //terminate the life cycle
   FWorking = false;
   try
   {
       stop();
   }
   catch (Exception ee)
   {
   }
  } // end run


 }
}

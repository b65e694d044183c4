/*
 * Turns value updates and device on/off changes into database event rows. processValue and
 * notifyDeviceState each pack one update into an Object[] record and queue it through postRecord
 * to an inner talker, which calls the stored procedure INSERT_EVENT once for each record on its
 * own connection. initHandler must run first, because records check the parent component and the
 * talker reads the database name, user, password and keep-alive from the fields it sets.
 * initComponents registers the licence service, and connectAccepted disables the parent when that
 * licence is refused. The talker is created on the first record, and its doStop clears the
 * reference so that a later record starts a new one.
 */
package jeib.builtin.db;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import jeib.core.JEibComponent;
import jeib.core.JEibEventSource;
import jeib.core.JEibPort;
import jeib.core.JEibProperties;
import jeib.core.api.client.CVirtualNode;
import jeib.core.api.client.ClientDaemon;
import jeib.core.api.client.EIBValue;
import jeib.core.api.client.ILicRequestor;
import jeib.core.api.client.INodeAccess;
import jeib.core.types.IValue;
import jeib.util.ConvertUtil;
import jeib.util.LogUtil;

/**
 * Event and device status writer for the database
 */
public class CBSDB implements IDataHandler, ILicRequestor {
  protected JEibComponent FParent = null;    // callback to the core component
  protected String FDatabase = null;         // the database name
  protected String FDriverName = null;       // the driver name
  protected String FUserName = null;         // the db user name
  protected String FPassword = null;         // the db password
  /**
   * Milliseconds once initHandler has run, since it multiplies the configured seconds by 1000;
   * stop sets it to 0.
   */
  protected int FKeepAlive = 0;              // how long to keep an idle connection alive
  protected int FUnitMode = 0;               // the unit mode
  private boolean FInitialized = false;      // initialized flag
  /**
   * It stays 0 until initComponents runs, so until then processValue drops no update.
   */
  private long FInitStamp = 0;               // a time stamp as for initialization, used to filter
                                             // out unwanted group value updates
  private CBSDBTalker FDbTalker = null;

  /**
   * The dbname, user and password keys are looked up first by initHandler, ahead of the shared
   * DBConst keys.
   */
  public static final String PROP_DBNAME = "CBSDB.dbname";
  public static final String PROP_DRIVER = "CBSDB.driver";
  public static final String PROP_DBUSER = "CBSDB.dbuser";
  public static final String PROP_DBPWD = "CBSDB.dbpwd";
  public static final String PROP_KEEPALIVE = "CBSDB.KeepAlive";
  public static final String PROP_UNITMODE = "CBSDB.UnitMode";

  /**
   * Suffix for status records, so device "Pump" gets the id "Pump.DeviceStatus".
   */
  public static final String DEFAULT_STATUSID = "DeviceStatus";

  public CBSDB() {
    FParent = null;
    FDatabase = null;
    FDriverName = null;
    FUserName = null;
    FPassword = null;
    FKeepAlive = 0;
    FUnitMode = 0;
    FInitialized = false;
    FInitStamp = 0;
  }

  @Override
  public String getSectionName() { return null; }
  @Override
  public void initComponents(Object adaemon) {
    if(!FInitialized) {
      ClientDaemon client = (ClientDaemon) adaemon;
      client.addService((short)-3839,this,(short)1);
      FInitialized = true;
      FInitStamp = System.currentTimeMillis();
    }
  }

  @Override
  public void initHandler(JEibComponent parent, String name, Properties props) {
    Properties defps = JEibProperties.getInstance();
    String value;

    FParent = parent;

    //dbname
    value = null;
    if(props.containsKey(PROP_DBNAME)) value = props.getProperty(PROP_DBNAME,DBConst.DEFAULT_DBNAME);
    else if(defps.containsKey(PROP_DBNAME)) value = defps.getProperty(PROP_DBNAME,DBConst.DEFAULT_DBNAME);
    else if(props.containsKey(DBConst.PROP_DBNAME)) value = props.getProperty(DBConst.PROP_DBNAME,DBConst.DEFAULT_DBNAME);
    else value = defps.getProperty(DBConst.PROP_DBNAME,DBConst.DEFAULT_DBNAME);
    FDatabase = value;

    //dbuser
    value = null;
    if(props.containsKey(PROP_DBUSER)) value = props.getProperty(PROP_DBUSER,DBConst.DEFAULT_DBUSER);
    else if(defps.containsKey(PROP_DBUSER)) value = defps.getProperty(PROP_DBUSER,DBConst.DEFAULT_DBUSER);
    else if(props.containsKey(DBConst.PROP_DBUSER)) value = props.getProperty(DBConst.PROP_DBUSER,DBConst.DEFAULT_DBUSER);
    else value = defps.getProperty(DBConst.PROP_DBUSER,DBConst.DEFAULT_DBUSER);
    FUserName = value;

    //dbpwd
    value = null;
    if(props.containsKey(PROP_DBPWD)) value = props.getProperty(PROP_DBPWD,DBConst.DEFAULT_DBPWD);
    else if(defps.containsKey(PROP_DBPWD)) value = defps.getProperty(PROP_DBPWD,DBConst.DEFAULT_DBPWD);
    else if(props.containsKey(DBConst.PROP_DBPWD)) value = props.getProperty(DBConst.PROP_DBPWD,DBConst.DEFAULT_DBPWD);
    else value = defps.getProperty(DBConst.PROP_DBPWD,DBConst.DEFAULT_DBPWD);
    FPassword = value;

    //KeepAlive
    if(props.containsKey(DBConst.PROP_KEEPALIVE))
      FKeepAlive = Integer.parseInt(props.getProperty(DBConst.PROP_KEEPALIVE,DBConst.DEFAULT_KEEPALIVE));
    else
      FKeepAlive = Integer.parseInt(defps.getProperty(DBConst.PROP_KEEPALIVE,DBConst.DEFAULT_KEEPALIVE));

    //UnitMode
    if(props.containsKey(DBConst.PROP_UNITMODE))
      FUnitMode = Integer.parseInt(props.getProperty(DBConst.PROP_UNITMODE,"0"));
    else
      FUnitMode = Integer.parseInt(defps.getProperty(DBConst.PROP_UNITMODE,"0"));

    // Seconds become milliseconds, so the default "15" gives 15000.
    FKeepAlive *= 1000;
  }

  /**
   * FParent must already be set by initHandler. State 1 means on, giving prefix "C" and value 1,
   * and any other state gives "D" and value 0. The 8-slot record leaves slot 7 null and has no
   * slot 8, so the talker binds parameters 9 and 10 as NULL and takes parameter 7 from slot 5.
   * Example: device "Pump" with state 1 gives gid "Pump", id "DeviceStatus", sid
   * "Pump.DeviceStatus", type 1, value 1, "C".
   */
  public synchronized void notifyDeviceState(String device, int state) {
    if(FParent.isEnabled()) {
      String stid = device + "." + DEFAULT_STATUSID;
      boolean st = (state == 1);
      String prefix = st ? "C" : "D";
      IValue val = EIBValue.getInstance(1);
      val.assign(st ? 1 : 0);
      Object[] item = new Object[8];
      // The current time is used, and FInitStamp does not filter status records.
      item[0] = new Long(System.currentTimeMillis());
      item[1] = device;
      item[2] = DEFAULT_STATUSID;
      item[3] = stid;
      item[4] = new Short((short)1);
      item[5] = val;
      item[6] = prefix;
      postRecord(item);
    }
  }

  /**
   * process a EIB value read event
   */
  public synchronized void processValue(JEibEventSource src, Object obj, int type) {
    // A null source or value is ignored.
    if (src != null && obj != null) {
      if (src instanceof JEibComponent) {
        // When a component has terms, a value that matches none of them is dropped.
        if (((JEibComponent)src).hasTerm() &&
            ((JEibComponent)src).getMatchingTerm(obj) == null) {
          return;
        }
      }

      long timestamp = 0l;
      short dtype = 0;
      String id = src.getName();
      String gid = "";
      String sid = src.getDisplayName(true);
      String mid = "";
      String dboard = "eib";
      IValue value = null;

      if (obj instanceof IValue) {
        value = (IValue) obj;
      }

      int p = -1;
      // Only a colon after position 0 splits the name: "grpA:lamp" gives gid "grpA" and id "lamp",
      // while ":lamp" stays whole with an empty gid.
      if ((p = id.indexOf(':')) > 0) {
        gid = id.substring(0, p);
        id = id.substring(p + 1);
      }

      // Only ports supply node data; other sources keep timestamp 0, type 0, an empty mid and
      // board "eib".
      if (src instanceof JEibPort) {
        // If node access throws, the fields keep what was set before the failure and the record is
        // still posted.
        try {
          INodeAccess na = ((JEibPort)src).getEibNode();
          dtype = (short)na.getDataType();
          timestamp = na.getUpdateTime();
          // Updates stamped before initComponents ran are dropped.
          if (timestamp < FInitStamp) return;
          if (na instanceof CVirtualNode) {
            if (((CVirtualNode) na).isModbusNode()) {
              dboard = "modbus";
            } else {
              dboard = "virtual";
            }
          }

          // Any other action leaves mid empty.
          switch (na.getEibAction()) {
            case INodeAccess.ACTION_READ_CONFIRM:
              mid = "r";
              break;

            case INodeAccess.ACTION_WRITE_CONFIRM:
              mid = "w";
              break;

            case INodeAccess.ACTION_READ_INDICATION:
              mid = "R";
              break;

            case INodeAccess.ACTION_WRITE_INDICATION:
              mid = "W";
              break;
          }
        }
        catch (Exception e) {
        }
      }

      // Slot order follows the INSERT_EVENT parameters. Slot 7 null binds parameter 9 as NULL, and
      // slot 8 feeds parameter 10. The value is taken now as float (slot 5) and long (slot 9): the
      // node's value object holds a newer value by the time the writer runs.
      Object[] item = new Object[10];
      item[0] = new Long(timestamp);
      item[1] = gid;
      item[2] = id;
      item[3] = sid;
      item[4] = new Short(dtype);
      item[5] = new Float(ConvertUtil.valTofloat(value));
      item[6] = mid;
      item[7] = null;
      item[8] = dboard;
      item[9] = new Long(ConvertUtil.valTolong(value));
      postRecord(item);
    }
  }

  ///////////////////////////////////////////////////////////////////
  // data table operations

  private void postRecord(Object[] item) {
    // The talker is created on first use. An exception from start is swallowed, and the record is
    // still queued.
    if(FDbTalker == null) {
      FDbTalker = new CBSDBTalker(this);
      try {
        FDbTalker.start();
      }
      catch(Exception ce) {}
    }
    FDbTalker.addAction(item);
  }

  public void stop() {
    FKeepAlive = 0;                 // let the thread stop peacefully
    try {
      // A failure here is ignored, including the NullPointerException when no talker exists.
      FDbTalker.stop();
    }
    catch(Exception ce) {}
    FDbTalker = null;
  }

  /**
   * Implementation of ILicRequestor
   */
  public void connectAccepted(short aservice,boolean alicensed) {
    // The parent is disconnected and disabled when the licence is refused or the answer is for
    // another service code. After that, notifyDeviceState posts nothing.
    if(!alicensed || (aservice != (short)-3839)) {
      if(FParent != null) {
        FParent.disconnect();
        FParent.setEnabled(false);
      }
    }
  }

  //////////////////////////////////////////////////////////////////
  // data talker for the database writer

  /**
   * Database writer data talker class
   */
  class CBSDBTalker extends DBTalker<Object[]> {
    public CBSDBTalker(CBSDB master) {
      super();
    }

    /**
     * do stop the data talker (break up)
     */
    public void doStop() {
      // Clearing the outer reference makes the next postRecord build and start a new talker.
      super.doStop();
      FDbTalker = null;
    }

    /**
     * write queued records to the database
     */
    public void doTalk() {
      // The talker reads the settings through the enclosing CBSDB instance.
      CBSDB master = CBSDB.this;
      Connection con = null;
      CallableStatement callstmt = null;

      try {
        // The connection and statement are prepared once for each doTalk run. If this throws an
        // SQLException, it is logged, the connection is closed and doTalk returns without taking
        // any queued record.
        DBSource ds = DBSource.getResource(master.FDatabase);
        con = ds.getConnection(master.FUserName, master.FPassword);
        callstmt = con.prepareCall("EXECUTE PROCEDURE INSERT_EVENT(?,?,?,?,?,?,?,?,?,?)");
      }
      catch (SQLException e) {
        LogUtil.error("[CBSDB.prepareCall]: " + e.getMessage());
        try {
          if (con != null && !con.isClosed()) {
            con.close();
          }
        }
        catch (Exception e1) {}
        con = null;
        callstmt = null;
        return;
      }

      Object[] item;
    // enter writing loop
      while (isRunning()) {
      // check for any action
        while (hasAction()) {
          try {
            item = getAction();
            // Shorter arrays are skipped. The producers build 8 or 10 slots.
            if (item.length < 8) {
              continue;
            }

          // value updates
            callstmt.setLong(1, ((Long)item[0]).longValue());
            callstmt.setString(2, ((String)item[1]));
            callstmt.setString(3, ((String)item[2]));
            callstmt.setString(4, ((String)item[3]));
            callstmt.setShort(5, ((Short)item[4]).shortValue());
            // The value is bound as a float in parameter 6 and as a long in parameter 7.
            callstmt.setFloat(6, ConvertUtil.valTofloat(item[5]));
            // The ten-slot records from processValue carry a separate long in slot 9, and the
            // eight-slot status records fall back to slot 5.
            callstmt.setLong(7, ConvertUtil.valTolong(item[item.length > 9 ? 9 : 5]));
            callstmt.setString(8, ((String)item[6]));
            if (item[7] == null) {
              callstmt.setNull(9, Types.INTEGER);
            } else {
              // A non-Integer here throws ClassCastException, which the general catch below
              // handles.
              callstmt.setInt(9, ((Integer)item[7]));
            }

            if (item.length > 8 && item[8] != null) {
              callstmt.setString(10, (String)item[8]);
            } else {
              callstmt.setNull(10, Types.VARCHAR);
            }

            callstmt.execute();

            // A commit is needed only when the connection is not in auto-commit mode.
            if (!con.getAutoCommit()) {
              con.commit();
            }
          }
          catch (SQLException e) {
            // The failed record is dropped after the rollback, and writing goes on with the next
            // queued record.
            LogUtil.error("[CBSDB.run]: " + e.getMessage());
            try {
              if (!con.getAutoCommit()) {
                con.rollback();
              }
            }
            catch (Exception e1) {}
          }
          catch (Exception e) {
            // Any other failure, such as a bad cast, drops the record and leaves the inner loop,
            // which leads to the keep-alive wait.
            LogUtil.error("[CBSDB.run]: " + e.getMessage());
            break;
          }
        }

      // waiting for action/timeout
        waitOnAction(master.FKeepAlive);

      // no action on timeout, cancel writing
        if (!hasAction()) {
          // If the queue is still empty after waiting the keep-alive time, writing ends and the
          // connection is closed.
          break;
        }
      }

    // close the connection
      try {
        if (con != null && !con.isClosed()) {
          con.close();
        }
      }
      catch (SQLException e) {
        LogUtil.error("[CBSDB.run/close]: " + e.getMessage());
      }
      con = null;
      callstmt = null;
    }
  }
}

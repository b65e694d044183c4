package jeib.builtin.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import jeib.core.JEibComponent;
import jeib.core.JEibConst;
import jeib.core.JEibEventSource;
import jeib.core.JEibPort;
import jeib.core.JEibProperties;
import jeib.core.JEibTerm;
import jeib.core.api.client.CVirtualNode;
import jeib.core.api.client.ClientDaemon;
import jeib.core.api.client.ILicRequestor;
import jeib.core.api.client.INodeAccess;
import jeib.util.ConvertUtil;
import jeib.util.LogUtil;
import jeib.util.StringUtil;

/**
 * this class is responsible to insert records for device status to a
 * alarm table on a database user is able specifying output of the
 * predefined MessageTemplates, if any record have to be inserted into
 * the database. database location and access information is stored in
 * the property file ".properties" the following entries should be found: <br>
 * <code>
 * jeib.db.dbuser="..."<br>
 * jeib.db.dbname="..."<br>
 * jeib.db.dbpwd="..."
 * </code>
 * <br>
 * 
 */
public class CBSAlarm implements IDataHandler,ILicRequestor
{
    /**
     * database identifier - host address and database name
     */
    public static final String PROP_DBNAME = "CBSAlarm.dbname";
    /**
     * database driver identifier
     */
    public static final String PROP_DRIVER = "CBSAlarm.driver";
    /**
     * database user name identifier
     */
    public static final String PROP_DBUSER = "CBSAlarm.dbuser";
    /**
     * database user password(passphrase) identifier
     */
    public static final String PROP_DBPWD = "CBSAlarm.dbpwd";
    /**
     * database connection keep-alive parameter identifier
     */
    public static final String PROP_KEEPALIVE = "CBSAlarm.KeepAlive";

    /**
     * pointer to the JEibComponent, which is using the CBSAlarm
     */
    protected JEibComponent FParent;
    /**
     * database location and name
     */
    protected String FDatabase = null;
    /**
     * name of the database driver
     */
    protected String FDriverName = null;
    /**
     * username of the database
     */
    protected String FUserName = null;
    /**
     * password of the database-user
     */
    protected String FPassword = null;

    /**
     * time to wait until physical release of connection acquired to access database
     * (configured in seconds, kept in milliseconds)
     */
    protected int FKeepAlive = 0;
    /**
     * unit mode as read from the property jeib.db.UnitMode
     */
    protected int FUnitMode = 0;

    /**
     * shows if we have registered for the license service or not.
     */
    private boolean FInitialized = false;

    /**
     * point in time of initializing handler
     */
    private long FInitStamp = 0;

    /**
     * the dedicated CBSAlarmTalker implementation instance
     */
    private CBSAlarmTalker FDbTalker = null;


    /**
     * constructor - just creates the default instance
     */
    public CBSAlarm()
    {
        super();
    };

    /**
     * @see IDataHandler#getSectionName()
     */
    public String getSectionName()
    {
        return "ALARM";
    }
    ;

    /**
     * @see IDataHandler#initComponents(Object)
     */
    public void initComponents(Object daemon)
    {
        // Also fixes FInitStamp. Until this runs it is 0, so processValue filters no updates by
        // age.
        if(!FInitialized)
        {
            ((ClientDaemon)daemon).addService((short)-3834,this,(short)1);
            FInitialized = true;
            FInitStamp = System.currentTimeMillis();
        }
    }

    /**
     * all parameter settings will be taken over from the given properties
     * source or from the corresponding property-file .properties. the
     * relevant parameters for the datahandler are:<br>
     * <code>
     * ...<br>
     * CBSAlarm.dbname / jeib.db.dbname<br>
     * CBSAlarm.dbuser / jeib.db.dbuser<br>
     * CBSAlarm.dbpwd / jeib.db.dbpwd<br>
     * jeib.db.KeepAlive<br>
     * jeib.db.UnitMode<br>
     * ...<br>
     * </code> <br>
     * the property-file .properties may be used to give default information, if
     * nothing is specified.
     * 
     * @param parent
     *            owner of this datahandler instance
     * @param section
     *            additional properties section
     * @param source
     *            generic definition of properties input source
     */
    public void initHandler(JEibComponent parent,String section,Properties source)
    {
        FParent = parent;
        Properties props = JEibProperties.getInstance();
        // Settings follow the same precedence: handler key in source, handler key globally,
        // generic key in source, generic key globally, then the literal default.
        if(source.containsKey(PROP_DBNAME))
            FDatabase = source.getProperty(PROP_DBNAME,"127.0.0.1/3050:CBSDB");
        else if(props.containsKey(PROP_DBNAME)) FDatabase = props.getProperty(PROP_DBNAME,"127.0.0.1/3050:CBSDB");
        else if(source.containsKey("jeib.db.dbname"))
            FDatabase = source.getProperty("jeib.db.dbname","127.0.0.1/3050:CBSDB");
        else FDatabase = props.getProperty("jeib.db.dbname","127.0.0.1/3050:CBSDB");

        if(source.containsKey(PROP_DBUSER)) FUserName = source.getProperty(PROP_DBUSER,"SYSDBA");
        else if(props.containsKey(PROP_DBUSER)) FUserName = props.getProperty(PROP_DBUSER,"SYSDBA");
        else if(source.containsKey("jeib.db.dbuser")) FUserName = source.getProperty("jeib.db.dbuser","SYSDBA");
        else FUserName = props.getProperty("jeib.db.dbuser","SYSDBA");

        if(source.containsKey(PROP_DBPWD)) FPassword = source.getProperty(PROP_DBPWD,"masterkey");
        else if(props.containsKey(PROP_DBPWD)) FPassword = props.getProperty(PROP_DBPWD,"masterkey");
        else if(source.containsKey("jeib.db.dbpwd")) FPassword = source.getProperty("jeib.db.dbpwd","masterkey");
        else FPassword = props.getProperty("jeib.db.dbpwd","masterkey");

        // A non-numeric KeepAlive or UnitMode throws NumberFormatException out of initHandler.
        if(source.containsKey("jeib.db.KeepAlive"))
            FKeepAlive = Integer.parseInt(source.getProperty("jeib.db.KeepAlive","15"));
        else FKeepAlive = Integer.parseInt(props.getProperty("jeib.db.KeepAlive","15"));

        if(source.containsKey("jeib.db.UnitMode"))
            FUnitMode = Integer.parseInt(source.getProperty("jeib.db.UnitMode","0"));
        else FUnitMode = Integer.parseInt(props.getProperty("jeib.db.UnitMode","0"));
        // Seconds to milliseconds, for example 15 becomes 15000.
        FKeepAlive *= 1000;
    }

    /**
     * called if a device-state notification occured
     * 
     * @param aName
     *            name of the device
     * @param newstate
     *            a value indicating the current state=1 of the device (up and
     *            running) or any other state (down and failed)
     */
    public synchronized void notifyDeviceState(String aName,int newstate)
    {
        // State 1 maps to "C" and any other value to "D".
        String deviceState = ((newstate==1) ? "C" : "D");
        String deviceStateName = aName+":DeviceStatus";
        postRecord(new Object[]{
            new Long(System.currentTimeMillis()),
            null,
            "0",
            aName,
            "DeviceStatus",
            deviceStateName,
            new Short((short)0),
            Integer.toString(newstate),
            deviceState,
            null
        });
    }

    /**
     * called from the core component to process a new value of the given
     * event source.
     * 
     * @param aPort
     *            origin of notification (JEibPort or JForeignPort).
     * @param newValue
     *            actual value of the device port
     * @param state STATE_FOREIGN,STATE_LOCAL or STATE_SYNCHRONIZE
     */
    public synchronized void processValue(JEibEventSource aPort,Object newValue,int state)
    {
        if(aPort==null) return;
        if(newValue==null) return;
        JEibTerm term = null;
        // The term check comes first, so an unmatched value never touches the node.
        if((term = aPort.getMatchingTerm(newValue))==null) return;

        short dataType = 0;
        long stamp = 0;
        String grpAddress = "";
        String objName = aPort.getName();
        String objAlias = "";
        String protocol = "eib";
        String valUnit = null;
        String message = null;
        String valString = null;

        if(aPort instanceof JEibPort)
        {
            /*
             * in case that the virtual execution mode of the eibnode is
             * "readonly" we should ignore the indication of changes, because
             * the only reason for this effect could only be an update through
             * the owning eibcontainer!
             */
            INodeAccess access = ((JEibPort)aPort).getEibNode();
            if(access!=null)
                if((access.getEibAction() & INodeAccess.ACTION_WRITE)==0) return;
            // Protocol is "modbus" or "virtual" for a CVirtualNode, and otherwise stays "eib",
            // including when the node is null.
            if(access instanceof CVirtualNode) protocol= ((CVirtualNode)access).isModbusNode() ? "modbus" : "virtual";
            try
            {
                stamp = access.getUpdateTime();
                // Updates stamped before initComponents are dropped. This return skips the record
                // entirely.
                if(stamp<FInitStamp) return;
                int offset = objName.indexOf(":");
                if(offset>0)
                {
                    grpAddress = objName.substring(0,offset);
                    objName = objName.substring(offset+1);
                }
                objAlias = ((JEibPort)aPort).getAlias();
                valUnit = ((JEibPort)aPort).getUnit();
                // Narrowed to short because the talker binds slot 6 with setShort.
                dataType = (short)access.getDataType();
            }catch(Exception E){}
        }

        // Always stored as a string here. The talker converts it back to both float and long.
        valString = ConvertUtil.valToString(newValue);

        
        // The talker parses this with Short.parseShort. A non-numeric prior ends the talker's
        // current draining pass instead of being rolled back.
        String priority = (String)term.getAttribute("prior","0");
        String templatePath = (String)term.getAttribute("template","DEFAULT");
        if(templatePath!=null)
        {
            templatePath = JEibProperties.getInstance().getProperty("jeib.home",".") +
                File.separator + "tasks" + File.separator + "templates" + 
                File.separator + templatePath + ".db";
            File templateFile = new File(templatePath);
            if(templateFile.isFile() && templateFile.canRead())
            {
                message = "";
                /* read database commands from template file */
                try
                {
                    BufferedReader brt = new BufferedReader(new FileReader(templateFile));
                    String line;
                    while((line = brt.readLine())!=null)
                        message += line + " ";
                    brt.close();
                    brt = null;
                }catch(Exception e){}
                if(message.length()>0)
                {
                    /* replace commands by strings */
                    message = StringUtil.replaceAll(message,"'","");
                    message = StringUtil.replaceAll(message,"$ALIAS",objAlias);
                    message = StringUtil.replaceAll(message,"$OBJECT",aPort.getName());
                    message = StringUtil.replaceAll(message,"$VALUE",valString);
                    message = StringUtil.replaceAll(message,"$CONDITION",JEibConst.compareToString(term.getCondition()));
                    message = StringUtil.replaceAll(message,"$TRIGGER",java.lang.Float.toString(term.getValue()));
                    message = StringUtil.replaceAll(message,"$UNIT",valUnit);
                    message = StringUtil.replaceAll(message,"$HYSTERESE",
                        "["+java.lang.Float.toString(term.getLowerBound())+".."+java.lang.Float.toString(term.getUpperBound())+"]");
                    message = StringUtil.replaceAll(message,"$PRIORITY",priority);
                }
            }
        }
        // Slots: stamp, nullable int, priority text, gate, name, alias, Short type, value text,
        // message, nullable int, protocol. The talker binds them to procedure parameters 1 to 12,
        // and slot 7 fills two of them.
        postRecord(new Object[]{
            new Long(stamp),
            null,
            priority,
            grpAddress,
            objName,
            objAlias,
            new Short(dataType),
            valString,
            message,
            null,
            protocol
        });
    }

    /**
     * the CBSAlarmTalker class serves as concrete adapter class for dedicated
     * database connection maintaining.
     * pushed records will be written into the database via a calling of the
     * corresponding stored procedure described by the SQL statement
     * <code>"EXECUTE PROCEDURE INSERT_ALARM(?,?,?,?,?,?,?,?,?,?,?,?)"</code>.
     * records with less than 10 entries are ignored.
     */
    class CBSAlarmTalker extends DBTalker<Object[]>
    {
        /**
         * constructor - creates dedicated talker instance
         */
        public CBSAlarmTalker(CBSAlarm caller)
        {
        }

        /**
         * called after run loop has been exited on STOP() method activation.<br>
         * reliable stop will be processed. <br>
         */
        @Override
        public void doStop()
        {
            // Clearing the outer reference makes the next postRecord create and start a fresh
            // talker.
            super.doStop();
            FDbTalker = null;
        }

        /**
         * called after calling start method, executes all database connection
         * activities
         */
        @Override
        public void doTalk()
        {
            CallableStatement st = null;
            CBSAlarm caller = CBSAlarm.this;
            Connection conn = null;
            try
            {
                // A connection is opened for each doTalk run. If opening or preparing fails, the
                // method logs and returns without draining the queue.
                conn = DBSource.getResource(caller.FDatabase)
                               .getConnection(caller.FUserName,caller.FPassword);
                st = conn.prepareCall("EXECUTE PROCEDURE INSERT_ALARM(?,?,?,?,?,?,?,?,?,?,?,?)");
            }catch(SQLException x)
            {
                LogUtil.error("[CBSAlarm.prepareCall]: " + x.getMessage());
                try
                {
                    if(conn!=null && !conn.isClosed()) conn.close();
                }catch(Exception e){}
                st = null;
                conn = null;
                return;
            }

            while(isRunning())
            {
                /* first execute single tasks if any */
                while(hasAction())
                {
                    try
                    {
                        Object[] record = getAction();
                        // Records shorter than 10 slots are skipped without a log entry.
                        if(record.length>=10)
                        {
                            st.setLong(1,((Long)record[0]).longValue()); // timestamp
                            // A null in slot 1 or slot 9 is bound as SQL NULL INTEGER.
                            if(record[1]==null)
                                st.setNull(2,java.sql.Types.INTEGER);
                            else st.setInt(2,((Integer)record[1]).intValue());
                            st.setShort(3,Short.parseShort((String)record[2])); // priority
                            st.setString(4,(String)record[3]); // group address
                            st.setString(5,(String)record[4]); // port name
                            st.setString(6,(String)record[5]); // alias
                            st.setShort(7,((Short)record[6]).shortValue()); // data type
                            // The same value slot feeds parameter 8 as a float and parameter 9 as
                            // a long.
                            st.setFloat(8,ConvertUtil.valTofloat(record[7])); // value as floating point
                            st.setLong(9,ConvertUtil.valTolong(record[7])); // value as long
                            if(record[8]==null)
                                st.setNull(10,java.sql.Types.VARCHAR); // display text
                            else st.setString(10,(String)record[8]); // display text
                            if(record[9]==null)
                                st.setNull(11,java.sql.Types.INTEGER);
                            else st.setInt(11,((Integer)record[9]).intValue());
                            // Slot 10 is optional, so 10-slot records are accepted with a NULL
                            // protocol.
                            if(record.length>10 && record[10]!=null) st.setString(12,(String)record[10]); // protocol type
                            else st.setNull(12,java.sql.Types.VARCHAR);
                            st.execute();
                            // Commit and rollback are issued only when the driver is not in
                            // auto-commit mode.
                            if(!conn.getAutoCommit())  conn.commit();
                        }
                        record = null;
                    }catch(SQLException x)
                    {
                        LogUtil.error("[CBSAlarm.run]: " + x.getMessage());
                        try
                        {
                            if(!conn.getAutoCommit()) conn.rollback();
                        }catch(Exception e){}
                    }catch(Exception e)
                    {
                        // Cast or parse errors end this pass, and the loop then waits as after an
                        // empty queue.
                        LogUtil.error("[CBSAlarm.run]: " + e.getMessage());
                        break;
                    }
                }
                // Waits up to the keep-alive time. If nothing is queued afterwards, the loop ends
                // and the connection closes.
                waitOnAction(caller.FKeepAlive);
                if(!hasAction()) break;
            }

            try
            {
                if(conn!=null && !conn.isClosed())
                {
                    conn.close();
                }
            }catch(SQLException ex)
            {
                LogUtil.error("[CBSAlarm.run/close]: " + ex.getMessage());
            }

            st = null;
            conn = null;
        }
    }


    /**
     * stops the database talker
     */
    public void stop()
    {
        // A missing talker is tolerated, and any exception from stopping it is swallowed.
        FKeepAlive = 0;
        try
        {
            FDbTalker.stop();
        }catch(Exception E){}
        FDbTalker = null;
    }


    private void postRecord(Object[] aRecord)
    {
        // The talker is created lazily. A failed start is ignored, and the record is still queued
        // on it.
        if(FDbTalker==null)
        {
            FDbTalker = new CBSAlarmTalker(this);
            try
            {
                FDbTalker.start();
            }catch(Exception e){}
        }
        FDbTalker.addAction(aRecord);
    }


    /**
     * called to signal the result of the license service request.
     * 
     * @param service
     *            identifier of the requested service
     * @param accept
     *            flag indicating success of the request
     */
    public void connectAccepted(short service,boolean accept)
    {
        // A rejection, or a reply for another service id, disconnects and disables the parent, if
        // one is set.
        if(!accept || service!=-3834)
        {
            if(FParent!=null)
            {
                LogUtil.warning("[CBSAlarm.LICENSE]: No sufficient license available.");
                FParent.disconnect();
                FParent.setEnabled(false);
            }
        }
    }

}

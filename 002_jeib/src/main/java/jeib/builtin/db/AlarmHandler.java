package jeib.builtin.db;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import jeib.core.JEibComponent;
import jeib.core.JEibConst;
import jeib.core.JEibEventSource;
import jeib.core.JEibPort;
import jeib.core.JEibProperties;
import jeib.core.JEibTerm;
import jeib.core.api.client.ClientDaemon;
import jeib.core.api.client.ILicRequestor;
import jeib.core.api.client.INodeAccess;
import jeib.core.types.IValue;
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
public class AlarmHandler implements IDataHandler, ILicRequestor, Runnable {

	/**
	 * database identifier - host address and database name
	 */
	public static final String PROP_DBNAME = "AlarmHandler.dbname";
	/**
	 * database driver identifier
	 */
	public static final String PROP_DRIVER = "AlarmHandler.driver";
	/**
	 * database user name identifier
	 */
	public static final String PROP_DBUSER = "AlarmHandler.dbuser";
	/**
	 * database user password(passphrase) identifier
	 */
	public static final String PROP_DBPWD = "AlarmHandler.dbpwd";
	/**
	 * database connection keep-alive parameter identifier
	 */
	public static final String PROP_KEEPALIVE = "AlarmHandler.KeepAlive";

	/**
	 * pointer to the JEibComponent, which is using the AlarmHandler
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
	 * the abstracted physical connection to the database.
	 */
	protected Connection FConnection = null;
	/**
	 * dedicated Thread for processing database activities
	 */
	protected Thread FDBWriteThread = null;
	/**
	 * FIFO reflecting all incoming data records
	 */
	protected Vector FIFO = new Vector();
	/**
	 * shows if we have registered for the license service or not.
	 */
	private boolean FInitialized = false;

	/**
	 * constructor - just creates the default instance
	 */
	public AlarmHandler() {
		super();
	};

	/**
	 * @see IDataHandler#getSectionName()
	 */
	public String getSectionName() {
		return "ALARM";
	};

	/**
	 * @see IDataHandler#initComponents(Object)
	 */
	public void initComponents(Object daemon) {
		// Registers this handler with the daemon's license service only once; repeated calls do
		// nothing. The reply arrives in connectAccepted.
		if (!FInitialized) {
			((ClientDaemon) daemon).addService((short) -3834, this, (short) 1);
			FInitialized = true;
		}
	}

	/**
	 * all parameter settings will be taken over from the given properties
	 * source or from the corresponding property-file .properties. the
	 * relevant parameters for the datahandler are:<br>
	 * <code>
	 * ...<br>
	 * AlarmHandler.dbname / jeib.db.dbname<br>
	 * AlarmHandler.dbuser / jeib.db.dbuser<br>
	 * AlarmHandler.dbpwd / jeib.db.dbpwd<br>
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
	public void initHandler(JEibComponent parent, String section, Properties source) {

		// Each setting is looked up in this order: the handler key in source, the handler key in
		// the global properties, the generic jeib.db key in source, then the generic key globally.
		// The literal default applies only at the last step.
		FParent = parent;
		Properties props = JEibProperties.getInstance();

		if (source.containsKey(PROP_DBNAME)) {
			FDatabase = source.getProperty(PROP_DBNAME, "127.0.0.1/3050:CBSDB");
		} else if (props.containsKey(PROP_DBNAME)) {
			FDatabase = props.getProperty(PROP_DBNAME, "127.0.0.1/3050:CBSDB");
		} else if (source.containsKey("jeib.db.dbname")) {
			FDatabase = source.getProperty("jeib.db.dbname", "127.0.0.1/3050:CBSDB");
		} else {
			FDatabase = props.getProperty("jeib.db.dbname", "127.0.0.1/3050:CBSDB");
		}

		if (source.containsKey(PROP_DBUSER)) {
			FUserName = source.getProperty(PROP_DBUSER, "SYSDBA");
		} else if (props.containsKey(PROP_DBUSER)) {
			FUserName = props.getProperty(PROP_DBUSER, "SYSDBA");
		} else if (source.containsKey("jeib.db.dbuser")) {
			FUserName = source.getProperty("jeib.db.dbuser", "SYSDBA");
		} else {
			FUserName = props.getProperty("jeib.db.dbuser", "SYSDBA");
		}

		if (source.containsKey(PROP_DBPWD)) {
			FPassword = source.getProperty(PROP_DBPWD, "masterkey");
		} else if (props.containsKey(PROP_DBPWD)) {
			FPassword = props.getProperty(PROP_DBPWD, "masterkey");
		} else if (source.containsKey("jeib.db.dbpwd")) {
			FPassword = source.getProperty("jeib.db.dbpwd", "masterkey");
		} else {
			FPassword = props.getProperty("jeib.db.dbpwd", "masterkey");
		}

		// KeepAlive and UnitMode have no handler-specific key. A non-numeric value throws
		// NumberFormatException out of initHandler, and later settings stay unset.
		if (source.containsKey("jeib.db.KeepAlive")) {
			FKeepAlive = Integer.parseInt(source.getProperty("jeib.db.KeepAlive", "15"));
		} else {
			FKeepAlive = Integer.parseInt(props.getProperty("jeib.db.KeepAlive", "15"));
		}

		if (source.containsKey("jeib.db.UnitMode")) {
			FUnitMode = Integer.parseInt(source.getProperty("jeib.db.UnitMode", "0"));
		} else {
			FUnitMode = Integer.parseInt(props.getProperty("jeib.db.UnitMode", "0"));
		}
		// Converts seconds to milliseconds, for example the default 15 becomes 15000. It must come
		// after the parse. Values above 2147483 seconds overflow int.
		FKeepAlive *= 1000;
		FDriverName = source.getProperty(PROP_DRIVER, props.getProperty(PROP_DRIVER, source.getProperty("jeib.db.driver", props.getProperty("jeib.db.driver", "org.firebirdsql.jdbc.FBDriver"))));

		// A driver load failure is only logged, so initHandler returns normally and postRecord
		// still tries to connect.
		try {
			if (LogUtil.isDebugLevel()) {
				LogUtil.debug("[AlarmHandler.initHandler]: Database name: " + FDatabase);
				LogUtil.debug("[AlarmHandler.initHandler]: Loading DB driver class: " + FDriverName);
				LogUtil.debug("[AlarmHandler.initHandler]: User: " + FUserName);
			}
			Class.forName(FDriverName);
		} catch (Exception e) {
			LogUtil.alert("[AlarmHandler.initHandler]: " + e.getMessage());
		}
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
	public synchronized void notifyDeviceState(String aName, int newstate) {
		// State 1 maps to "C" and any other value to "D". The array follows the nine-slot layout
		// bound by bindRecord.
		String deviceState = newstate == 1 ? "C" : "D";
		String deviceStateName = aName + ":DeviceStatus";
		postRecord(new Object[] { new Long(System.currentTimeMillis()), new Integer(0), aName, "DeviceStatus", deviceStateName, new Integer(0), new Integer(newstate),
				"", deviceState });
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
	public synchronized void processValue(JEibEventSource aPort, Object newValue, int state) {
		// A null port or value produces no record.
		if (aPort == null) return;
		if (newValue == null) return;

		byte eisType = 0;
		long stamp = 0;
		String grpAddress = "";
		String objName = aPort.getName();
		String objAlias = "";
		String valUnit = null;
		String message = null;
		String valString = null;

		// Only a JEibPort supplies stamp, gate, alias, unit and type. Other sources post stamp 0,
		// an empty gate and alias, and a null unit.
		if (aPort instanceof JEibPort) {
			/*
			 * in case that the virtual execution mode of the eibnode is
			 * "readonly" we should ignore the indication of changes, because
			 * the only reason for this effect could only be an update through
			 * the owning eibcontainer!
			 */
			INodeAccess access = ((JEibPort) aPort).getEibNode();
			// With a null node this filter is skipped. The block below then keeps its defaults,
			// because every exception there is swallowed.
			if (access != null)
                if ((access.getEibAction() & INodeAccess.ACTION_WRITE) == 0) return;

            try {
				stamp = access.getUpdateTime();
				// A name like "1/2/3:Switch" splits into gate "1/2/3" and name "Switch". With no
				// colon, or a colon at index 0, the name stays whole.
				int offset = objName.indexOf(":");
				if (offset > 0) {
					grpAddress = objName.substring(0, offset);
					objName = objName.substring(offset + 1);
				}
				objAlias = ((JEibPort) aPort).getAlias();
				valUnit = ((JEibPort) aPort).getUnit();
				eisType = access.getDataType();
			} catch (Exception E) {}
		}

		JEibTerm term = null;
		// Values that match no term of the port are not recorded.
		if ((term = aPort.getMatchingTerm(newValue)) == null) return;

		// IValue instances are recorded through floatValue, and everything else through
		// ConvertUtil.
		if (newValue instanceof IValue) {
			valString = String.valueOf(((IValue) newValue).floatValue());
		} else {
			valString = ConvertUtil.valToString(newValue);
		}
		String templatePath;
		BufferedReader brt;
		File templateFile;
		// The template file is <jeib.home>/tasks/templates/<template>.db. With no "template"
		// attribute it is DEFAULT.db.
		String priority = (String) term.getAttribute("prior", "0");
		templatePath = (String) term.getAttribute("template", "DEFAULT");
		if (templatePath != null) {
			templatePath = JEibProperties.getInstance().getProperty("jeib.home", ".") + File.separator + "tasks" + File.separator + "templates" + File.separator + templatePath + ".db";
			templateFile = new File(templatePath);
			// A missing or unreadable file leaves message null for the record.
			if (templateFile.isFile() && templateFile.canRead()) {
				message = "";
				try {
					brt = new BufferedReader(new FileReader(templateFile));
					String line;
					// Lines are joined with one trailing space each, so "A" and "B" become "A B ".
					// A read error keeps whatever was read so far.
					while ((line = brt.readLine()) != null)
						message += line + " ";
					brt.close();
					brt = null;
				} catch (Exception e) {}
				// eventually insert template data into database
				if (message.length() > 0) {
					// Quotes are stripped from the template text only. Substituted values are
					// inserted afterwards unchanged.
					message = StringUtil.replaceAll(message, "'", "");
					message = StringUtil.replaceAll(message, "$ALIAS", objAlias);
					// $OBJECT gets the full port name including any gate prefix, unlike the NAME
					// column.
					message = StringUtil.replaceAll(message, "$OBJECT", aPort.getName());
					message = StringUtil.replaceAll(message, "$VALUE", valString);
					message = StringUtil.replaceAll(message, "$CONDITION", JEibConst.compareToString(term.getCondition()));
					message = StringUtil.replaceAll(message, "$TRIGGER", java.lang.Float.toString(term.getValue()));
					message = StringUtil.replaceAll(message, "$UNIT", valUnit);
					// Renders the bounds as "[lower..upper]", for example "[20.0..25.0]".
					message = StringUtil.replaceAll(message, "$HYSTERESE", "[" + java.lang.Float.toString(term.getLowerBound()) + ".." + java.lang.Float.toString(term.getUpperBound()) + "]");
					message = StringUtil.replaceAll(message, "$PRIORITY", priority);
				}
			}
		}
		// Slot order must match INSERT_SQL: stamp, priority, gate, name, alias, EIS, value, unit,
		// message.
		postRecord(new Object[] { new Long(stamp), priority, grpAddress, objName, objAlias, new Integer(eisType), valString, valUnit, message });
	}

	/**
	 * statement used to insert a single alarm record
	 */
	private static final String INSERT_SQL = "INSERT INTO ALARM (STAMP, PRIORIT, GATE, NAME, ALIAS, EIS, VAL, UNIT, MSG) "
			+ "VALUES (?,?,?,?,?,?,?,?,?)";

	/**
	 * binds the fields of an alarm record to the insert statement
	 */
	private static void bindRecord(PreparedStatement st, Object[] aRecord) throws SQLException {
		// Slots 1, 2, 6 and 7 go through setObject, so the driver maps the Java type. The others
		// pass through String.valueOf, so a null field becomes the text "null".
		st.setObject(1, aRecord[0]);
		st.setObject(2, aRecord[1]);
		st.setString(3, String.valueOf(aRecord[2]));
		st.setString(4, String.valueOf(aRecord[3]));
		st.setString(5, String.valueOf(aRecord[4]));
		st.setObject(6, aRecord[5]);
		st.setObject(7, aRecord[6]);
		st.setString(8, String.valueOf(aRecord[7]));
		st.setString(9, String.valueOf(aRecord[8]));
	}

	private void postRecord(Object[] aRecord) {
		// The connection opens on the first record after the writer has ended. If it fails, the
		// record is logged and dropped, not queued.
		if (FConnection == null) {
			try {
				FConnection = DriverManager.getConnection(FDatabase, FUserName, FPassword);
			} catch (SQLException ex) {
				LogUtil.warning("[AlarmHandler.connect]: " + ex.getMessage());
				return;
			}
		}
		// notify must run while holding the FIFO monitor. It wakes the writer waiting in run.
		synchronized (FIFO) {
			FIFO.addElement(aRecord);
			FIFO.notify();
		}
		// Starts a writer only when none is registered. run clears the field on exit, so the next
		// record starts a new one.
		if (FDBWriteThread == null) {
			FDBWriteThread = new Thread(this);
			FDBWriteThread.start();
		}
	}

	/**
	 * stops the database write thread and waits a short time for its end
	 */
	public void stop() {
		// The interrupt wakes the writer from its wait. join waits at most 1000 ms, and the field
		// is cleared either way, which fails run's outer loop check.
		FKeepAlive = 0;
		if (FDBWriteThread != null) {
			try {
				FDBWriteThread.interrupt();
				FDBWriteThread.join(1000);
			} catch (Exception E) {}
			FDBWriteThread = null;
		}
	}

	/**
	 * runs the timed write process.
	 */
	public void run() {
		Thread ct = Thread.currentThread();
		PreparedStatement st = null;
		// The loop runs only while this thread is still the registered writer.
		while (FDBWriteThread == ct) {
			// The head record stays queued until its insert finishes. After an SQLException it is
			// rolled back and still removed. Any other exception leaves it queued and ends the
			// pass.
			while (!FIFO.isEmpty()) {
				try {
					// Each record gets its own statement and its own commit.
					st = FConnection.prepareStatement(INSERT_SQL, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
					bindRecord(st, (Object[]) FIFO.elementAt(0));
					st.executeUpdate();
					st.close();
					st = null;
					if (!FConnection.getAutoCommit()) FConnection.commit();
				} catch (SQLException x) {
					LogUtil.info("[AlarmHandler.run]: " + x.getMessage());
					try {
						FConnection.rollback();
					} catch (Exception e) {}
				} catch (Exception e) {
					LogUtil.error("[AlarmHandler.run]: " + e.getMessage());
					break;
				}
				synchronized (FIFO) {
					try {
						FIFO.removeElementAt(0);
					} catch (Exception e) {}
				}
			}

			// Waits up to the keep-alive time for new records, unless one is queued already. A
			// keep-alive of 0 makes Object.wait untimed, so only notify or interrupt ends it.
			try {
				synchronized (FIFO) {
					if (FIFO.isEmpty()) FIFO.wait(FKeepAlive);
				}
			} catch (InterruptedException E) {}

			// Nothing arrived within the keep-alive, so the connection is closed and the thread
			// ends. postRecord reconnects later.
			if (FIFO.isEmpty()) break;

		}
		// postRecord runs under this lock. A record it queued after the check above goes to a new
		// writer, and so does the connection; a writer it started after stop keeps it too.
		synchronized (this) {
			if (FDBWriteThread == ct && !FIFO.isEmpty()) {
				FDBWriteThread = new Thread(this);
				FDBWriteThread.start();
			}
			if (FDBWriteThread != null && FDBWriteThread != ct) return;
			try {
				if (FConnection != null && !FConnection.isClosed()) {
					if (st != null) {
						st.close();
					}
					FConnection.close();
				}
			} catch (SQLException ex) {
				LogUtil.error("[AlarmHandler.run/close]: " + ex.getMessage());
			}

			st = null;
			FConnection = null;
			FDBWriteThread = null;
		}
		System.gc();
	}

	/**
	 * called to signal the result of the license service request.
	 * 
	 * @param service
	 *            identifier of the requested service
	 * @param accept
	 *            flag indicating success of the request
	 */
	public void connectAccepted(short service, boolean accept) {
		// A rejection, or a reply for another service id, disconnects and disables the parent. It
		// does nothing before initHandler has set the parent.
		if (!accept || service != -3834) {
			if (FParent != null) {
				LogUtil.warning("[AlarmHandler.LICENSE]: No sufficient license available.");
				FParent.disconnect();
				FParent.setEnabled(false);
			}
		}
	}

}

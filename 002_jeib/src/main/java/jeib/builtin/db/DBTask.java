/*
 * Runs one configured SQL command on a fixed schedule. setProperties reads the database name,
 * user, password, interval and SQL, and it must run before initialize. When initialize receives a
 * ClientDaemon, it schedules a DBTaskTimeHandler on the shared Timer, with the first run aligned
 * to a multiple of the interval. Each run takes a pooled connection from DBSource, executes the
 * command, commits if autocommit is off, and closes the statement and connection.
 */
package jeib.builtin.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import jeib.core.JEibComponent;
import jeib.core.JEibEventSource;
import jeib.core.JEibProperties;
import jeib.core.JEibSimpleComponent;
import jeib.core.api.client.ClientDaemon;
import jeib.thread.Timer;
import jeib.thread.TimerTask;
import jeib.util.LogUtil;

/**
 * Component that executes an SQL command periodically
 */
public class DBTask extends JEibSimpleComponent {

    /**
     * 0 means not configured, and initialize then refuses to schedule.
     */
    private long FInterval = 0; // milliseconds
    @SuppressWarnings("unused")
    private int FPriority = 0;

    private String FSqlCommand = null;

    private String FDatabase;
    private String FUserName;
    private String FPassword;

    public DBTask() {
        this(null, null);
    }

    public DBTask(String name) {
        this(name, null);
    }

    public DBTask(String name, JEibComponent parent) {
        super(name, parent);
    }

    /**
     * Schedule the TimerTask instance to be executed
     */
    @Override
    public void initialize(Object obj) {
        // Only a ClientDaemon triggers scheduling. Without an SQL command or a nonzero interval,
        // nothing is scheduled.
        if (obj instanceof ClientDaemon) {
            if (FSqlCommand == null || FSqlCommand.length() == 0
                    || FInterval == 0l) {
                LogUtil.error("[DBTask.initialize]: "
                        + "Cannot initialize. Insufficient properties.");
                return;
            }
            // align the first run to a multiple of the interval
            long currMillis = System.currentTimeMillis();
            // Delay until the next multiple of the interval since the epoch. For example, with an
            // interval of 600000 and currMillis 1000250000, the remainder is 50000 and adjust is
            // 550000, so the first run falls at 1000800000.
            long adjust = FInterval - currMillis % FInterval;

            Timer.getInstance().scheduleAtFixedRate(new DBTaskTimeHandler(),
                    adjust, FInterval);
        }
    }

    @Override
    public void connectTo(String srcPortName, JEibEventSource destination) {
        // do nothing
    }

    /**
     * Read the database, SQL command and interval settings. The keys
     * interval, dbname, sql and priority are removed from the properties.
     * @param properties the component properties
     */
    @Override
    public void setProperties(Properties properties) {
        try {
            Properties jeibProperties = JEibProperties.getInstance();

            // Each connection setting prefers the component property, then the jeib.db.* entry of
            // the global JEibProperties, then a built-in default.
            if (properties.containsKey("dbname")) {
                FDatabase = properties.getProperty("dbname",
                        "127.0.0.1/3050:CBSDB");
            } else {
                FDatabase = jeibProperties.getProperty("jeib.db.dbname",
                        "127.0.0.1/3050:CBSDB");
            }

            if (properties.containsKey("dbuser")) {
                FUserName = properties.getProperty("dbuser", "SYSDBA");
            } else {
                FUserName = jeibProperties.getProperty("jeib.db.dbuser",
                        "SYSDBA");
            }

            if (properties.containsKey("dbpwd")) {
                FPassword = properties.getProperty("dbpwd", "masterkey");
            } else {
                FPassword = jeibProperties.getProperty("jeib.db.dbpwd",
                        "masterkey");
            }

            if (properties.containsKey("xmlrc")) {
                String xmlResource = properties.getProperty("xmlrc",
                        "taskexec.xen");
                if (xmlResource != null) {
                    xmlResource.length();
                }
            }

            // The key is consumed. An unparseable value yields 0, which leaves the task
            // unscheduled.
            if (properties.containsKey("interval")) {
                FInterval = parseInterval((String) properties.remove("interval"), 0l);
            }

            properties.remove("dbname");
            // When sql is absent, FSqlCommand becomes null. Any exception in this method, such as
            // a non-numeric priority, is swallowed, and fields set before it keep their values.
            FSqlCommand = (String) properties.remove("sql");

            if (properties.containsKey("priority")) {
                FPriority = Integer.parseInt((String) properties.remove("priority"));
            }
        } catch (Exception ex) {
            // ignore
        }
    }

    /**
     * Convert a textual string like 10m, 4h or 2d into a milliseconds value.
     * Default unit is m=minute, h stands for hour, d for day
     *
     * @param definition the textual time representation
     * @param defValue the standard interval if number format is not valid
     * @return the time span in milliseconds
     */
    private long parseInterval(String definition, long defValue) {
        // A trailing h means hours, d means days, and any other letter or no letter means minutes.
        // For example, "10m" gives 600000, "4h" gives 14400000, "2d" gives 172800000 and "15"
        // gives 900000. Null or empty input, or a non-numeric remainder, returns defValue.
        long milli = defValue;
        if (definition != null && definition.length() != 0) {
            try {
                milli = 60000l; // default = 1 minute
                char unit = Character
                        .toLowerCase(definition.charAt(definition.length() - 1));
                if (Character.isLetter(unit)) {
                    if (unit == 'h') { // hour?
                        milli = 3600000l;
                    } else if (unit == 'd') { // day?
                        milli = 86400000l;
                    }
                    definition = definition.substring(0, definition.length() - 1);
                }
                milli *= Long.parseLong(definition);

            } catch (NumberFormatException ex) {
                LogUtil.error("[DBTask.parseInterval]: Invalid interval value "
                        + ex.getMessage());
                milli = defValue;
            }
        }
        return milli;
    }

    /**
     * Timer task that executes the configured SQL command
     */
    class DBTaskTimeHandler extends TimerTask {

        @Override
        public void run() {
            DBTask self = DBTask.this;
            Statement stmt = null;
            Connection conn = null;
            try {
                DBSource dbSource = DBSource.getResource(self.FDatabase);
                // A RuntimeException from exhausted connection retries is not caught by the
                // SQLException handler and propagates out of run after the finally block.
                conn = dbSource.getConnection(self.FUserName, self.FPassword);
                stmt = conn
                        .createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
                                ResultSet.CONCUR_UPDATABLE);
                // execute returns true when the command produced a result set. The cursor is only
                // moved to the first row, and the rows are not read.
                if (stmt.execute(self.FSqlCommand)) {
                    ResultSet rs = stmt.getResultSet();
                    rs.first();
                }
                // JDBC rejects commit while autocommit is on, so only manual-commit connections
                // are committed.
                if (!conn.getAutoCommit()) {
                    conn.commit();
                }
                if (LogUtil.isDebugLevel()) {
                    LogUtil.debug("[DBTask.TimeHandler]: Executing SQL: "
                            + self.FSqlCommand);
                }
            } catch (SQLException ex) {
                LogUtil.error("[DBTask.TimeHandler]: " + ex.getMessage());
            } finally {
                // The statement is closed before the connection. Close failures are ignored, so
                // the connection is still closed and returned to the pool.
                if (stmt != null) {
                    try {
                        stmt.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
                if (conn != null) {
                    try {
                        conn.close();
                    } catch (Exception ex) {
                        // ignore
                    }
                }
                stmt = null;
            }
        }

    }
}

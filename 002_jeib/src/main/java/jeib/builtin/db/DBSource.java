/*
 * Keeps one pooled Firebird data source per database URL in a static synchronized map, so all
 * callers naming the same URL share one pool. getResource builds and configures a pool on first
 * use from system properties. getConnection draws connections from it with a bounded retry and
 * restarts the pool when every attempt fails. execute combines both steps and returns a detached
 * copy of the query result, and finalize shuts the pool down and removes its map entry.
 */
package jeib.builtin.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import jeib.util.LogUtil;

import org.firebirdsql.pool.FBWrappingDataSource;

/**
 * Pooled Firebird data sources, one per database URL
 */
public class DBSource {
    /**
     * Keyed by the resolved URL, which is the default database name when the caller passed null.
     * Entries are added only by getResource after a complete setup and removed only by finalize.
     */
    private static Map<String, DBSource> FMap = Collections
            .synchronizedMap(new HashMap<String, DBSource>());

    private DataSource FDataSource = null;
    private String FUrl = null;

    private DBSource() {
    }

    /**
     * A cached source is reused only if its data source is set. If any setup step throws, the
     * error is logged and the returned DBSource has a null data source and is not registered, so
     * the next call for that URL tries the setup again.
     */
    public static DBSource getResource(String resourceUrl) {
        DBSource dbSource = null;
        String dbUrl = null;

        if (resourceUrl != null) {
            dbUrl = resourceUrl;
        } else {
            dbUrl = DBConst.DEFAULT_DBNAME;
        }

        dbSource = FMap.get(dbUrl);
        if (dbSource == null || dbSource.FDataSource == null) {
            dbSource = new DBSource();

            try {
                String name = "org.firebirdsql.pool.FBWrappingDataSource";
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                FBWrappingDataSource fbWrapper = (FBWrappingDataSource) cl
                        .loadClass(name).newInstance();
                fbWrapper.setDatabase(dbUrl);
                fbWrapper.setLoginTimeout(10);

                String defValue = String.valueOf(DBConst.DEFAULT_TIMEOUT);
                // Each pool limit comes from a jeib.db.* system property with a DBConst default;
                // for example, -Djeib.db.maxsize=20 gives a maximum pool size of 20. A non-numeric
                // value throws NumberFormatException, which ends the setup in the catch below.
                int value = Integer.parseInt(System.getProperty(
                        "jeib.db.timeout", defValue));
                fbWrapper.setBlockingTimeout(value);
                defValue = String.valueOf(DBConst.DEFAULT_MINSIZE);
                value = Integer.parseInt(System.getProperty("jeib.db.minsize",
                        defValue));
                fbWrapper.setMinPoolSize(value);
                defValue = String.valueOf(DBConst.DEFAULT_MAXSIZE);
                value = Integer.parseInt(System.getProperty("jeib.db.maxsize",
                        defValue));
                fbWrapper.setMaxPoolSize(value);
                defValue = String.valueOf(DBConst.DEFAULT_STATEMENTS);
                value = Integer.parseInt(System.getProperty(
                        "jeib.db.statements", defValue));
                fbWrapper.setMaxStatements(value);

                // Registered only after every setter succeeded, so the map holds no
                // half-configured pool.
                dbSource.FDataSource = fbWrapper;
                dbSource.FUrl = dbUrl;
                FMap.put(dbUrl, dbSource);
            } catch (Throwable t) {
                LogUtil.error("[DBSource.getResource]: " + t.getMessage());
            }
        }

        return dbSource;
    }

    /**
     * Synchronized per source, so threads using the same pool take turns here. Null credentials
     * fall back to DBConst defaults. Only attempts that throw count towards DEFAULT_CONNRETRY, and
     * the first non-null connection ends the loop.
     */
    public synchronized Connection getConnection(String user, String password) {
        Connection conn = null;
        int retry = 0;

        while (retry < DBConst.DEFAULT_CONNRETRY) {
            try {
                user = (user == null) ? DBConst.DEFAULT_DBUSER : user;
                password = (password == null) ? DBConst.DEFAULT_DBPWD : password;
                conn = FDataSource.getConnection(user, password);
                if (conn != null) {
                    break;
                }
            } catch (Throwable t) {
                retry++;
                LogUtil.debug("[DBSource.getConnection]: " + t.getMessage());
            }
        }

        // Reached only when every attempt threw; the pool is restarted before the exception is
        // raised.
        if (retry >= DBConst.DEFAULT_CONNRETRY) {
            // force an restart of the resource pool
            ((FBWrappingDataSource) FDataSource).restart();
            throw new RuntimeException(
                    "DBSource max connect retries exceeded. Connection pool restarted.");
        }

        return conn;
    }

    /**
     * Uses the source resolved for url, which need not be this instance. Returns null after an
     * SQLException, which is logged, or after a RuntimeException such as exhausted connection
     * retries, which is not logged.
     */
    public synchronized ResultSet execute(String sql, String url, String user,
            String password) {
        ResultSet resultSet = null;

        try {
            DBSource dbSource = DBSource.getResource(url);
            try (Connection conn = dbSource.getConnection(user, password);
                    Statement stmt = conn.createStatement()) {
                // the rows are copied, so the connection goes back to the pool at once
                CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
                rows.populate(stmt.executeQuery(sql));
                resultSet = rows;
            }
        } catch (SQLException e) {
            LogUtil.warning("[DBSource.execute]: " + e.getMessage());
        } catch (RuntimeException t) {
            // no log
        }

        return resultSet;
    }

    @Override
    protected void finalize() throws Throwable {
        if (FDataSource != null) {
            ((FBWrappingDataSource) FDataSource).shutdown();
        }
        if (FMap != null) {
            FMap.remove(FUrl);
        }
        FDataSource = null;
        FUrl = null;
        super.finalize();
    }
}

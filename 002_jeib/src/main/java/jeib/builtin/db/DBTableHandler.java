package jeib.builtin.db;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jeib.util.LogUtil;

public abstract class DBTableHandler {
    /**
     * Miscellaneous string constants to avoid ugly typos
     */
    final static String SQL_INSERT_SNIPPET = "INSERT INTO ";
    final static String SQL_DELETE_SNIPPET = "DELETE FROM ";
    final static String SQL_SELECT_SNIPPET = "SELECT * FROM ";
    final static String SQL_UPDATE_SNIPPET = "UPDATE ";

    /** DBAction codes and flags */
    static final int DBACTION_NONE = 0;
    static final int DBACTION_CREATE = 1;
    static final int DBACTION_INSERT = 2;
    static final int DBACTION_UPDATE = 3;
    static final int DBACTION_DELETE = 4;
    static final int DBACTION_DROP = 5;
    static final int DBACTION_MASK = 255;
    static final int DBACTION_TRANS = 1 << 8; // transactions active

    /** The data-time seperator */
    public static String DT_SEPARATOR = "'";
    /** The product name of the database as lowercase (muste be set) */
    public static String PRODUCTNAME = "";
    /** The database type is Microsoft Access */
    public static boolean IS_ACCESS = false;

    /** The table name and a vector containing the row attributes */
    public final String TableName;
    protected DBRowVector FDBRowVector;

    /**
     * Set table constants (e.g. date-time separator, etc.) for the underlying
     * database system
     *
     * @param product The product name of the database system
     */
    public static void setDbProperties(String product) {
        PRODUCTNAME = product.toLowerCase();
        if (PRODUCTNAME.compareTo("access") == 0) {
            DT_SEPARATOR = "#";
        }
    }

    /**
     * Look up the table in the database, create it if it is missing and
     * collect the column attributes
     *
     * @param conn database connection, nothing is done if null
     * @param name the table name
     */
    public DBTableHandler(Connection conn, String name) {
        TableName = name;
        FDBRowVector = new DBRowVector();
        if (conn != null) {
            try {
                DatabaseMetaData dbMetaData = conn.getMetaData();
                ResultSet tables = dbMetaData.getTables(null, "", TableName,
                        null);
                if (tables.first()) {
                    boolean found;
                    do {
                        found = TableName.equals(tables.getString("TABLE_NAME"));
                    } while (tables.next() && !found);
                    if (!found) {
                        createTable(conn);
                    }
                } else {
                    createTable(conn);
                }
                tables.close();
                FDBRowVector.removeAllElements();
                ResultSet columns = dbMetaData.getColumns(null, null,
                        TableName, "%");
                while (columns.next()) {
                    DBColAttributes colAttr = FDBRowVector.addColAttributes(
                            columns.getString("COLUMN_NAME"),
                            columns.getInt("DATA_TYPE"));
                    colAttr.setNullable(columns.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls);
                    colAttr.setDefaultValue(columns.getString("COLUMN_DEF"));
                }
                columns.close();
            } catch (SQLException e) {
                // fall back to the metadata of a plain select
                String sqlCmd = SQL_SELECT_SNIPPET + TableName;
                try {
                    Statement stmt = conn.createStatement();
                    ResultSet rSet = stmt.executeQuery(sqlCmd);
                    retrieveMetaData(rSet.getMetaData());
                    rSet.close();
                    stmt.close();
                } catch (SQLException e1) {
                    LogUtil.alert("DBTableHandler: Creating table "
                            + TableName + " automatic.");
                    createTable(conn);
                }
            }
            FDBRowVector.trimToSize();
        }
    }

    /**
     * Create the table in the database
     *
     * @param conn database connection
     */
    public abstract void createTable(Connection conn);

    /**
     * Return the meta-data from a specified RowVector as <b>CLONE
     * !!!</b>
     *
     * @return a clone of the stored row data <b>!!!</b>
     */
    public DBRowVector getRowVector() {
        return (DBRowVector) FDBRowVector.clone();
    }

    /**
     * Prepare the data value-rows for the table
     *
     * @param Rows
     *            String of comma-separated alias-names to modify the default
     *            values for the columns
     */
    public void prepareAliasValues(String Rows) {
        synchronized (FDBRowVector) {
            FDBRowVector.addAliasRowValues(Rows);
        }
    }

    /**
     * Insert a row into the corresponding table
     *
     * @param conn database connection
     * @param insertValues the comma-separated values of the row
     */
    public void insertRow(Connection conn, String insertValues) {
        if (conn != null) {
            String sqlCmd = SQL_INSERT_SNIPPET + TableName + " VALUES("
                    + insertValues + ")";
            try {
                Statement stmt = conn.createStatement(
                        ResultSet.TYPE_SCROLL_SENSITIVE,
                        ResultSet.CONCUR_UPDATABLE);
                stmt.executeUpdate(sqlCmd);
                stmt.close();
                stmt = null;
            } catch (SQLException e) {
                LogUtil.error("DBTableHandler [insertRow]: "
                        + e.getMessage() + "\n[sql-cmd]: " + sqlCmd);
            }
        }
    }

    /**
     * Clear all entries of the given table
     *
     * @param conn database connection
     */
    public void clearTable(Connection conn) {
        String sqlCmd = SQL_DELETE_SNIPPET + TableName;
        try {
            Statement stmt = conn.createStatement(
                    ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            stmt.executeUpdate(sqlCmd);
            stmt.close();
            stmt = null;
            conn.commit();
        } catch (Exception e) {
            LogUtil.debug("DBTableHandler [clearTable]: " + sqlCmd);
            LogUtil.error(e.getMessage());
        }
    }

    /**
     * Transmit all database data from the RowVector to the specific data base
     * table and remove each transmitted row from the vector
     *
     * @param conn database connection
     */
    public synchronized void dumpToTable(Connection conn) {
        if (conn != null) {
            while (FDBRowVector.hasMoreRows()) {
                try {
                    String sValues = FDBRowVector.commaText(0);
                    insertRow(conn, sValues);
                } catch (SQLException e) {
                    LogUtil.error("DBTableHandler [dumpToTable]: "
                            + e.getMessage());
                }
                synchronized (FDBRowVector) {
                    FDBRowVector.removeRow(0);
                }
            }
        }
    }

    /**
     * Delete part or all of the table content
     *
     * @param conn database connection
     * @param whereClause condition string in SQL-syntax to make the selection
     *            more specific
     */
    public void delete(Connection conn, String whereClause) {
        if (conn != null) {
            String sqlCmd = SQL_DELETE_SNIPPET + TableName;
            try {
                Statement stmt = conn.createStatement(
                        ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
                if (whereClause != null && !whereClause.equals("")) {
                    sqlCmd += " WHERE (" + whereClause + ")";
                }
                stmt.executeUpdate(sqlCmd);
                stmt.close();
                stmt = null; // not mandatory
                conn.commit();
            } catch (SQLException e) {
                LogUtil.error("DBTableHandler [delete]: " + e.getMessage());
                LogUtil.debug(sqlCmd);
            }
        }
    }

    /**
     * Move data from one table (the current one) to the supplied client table
     * and delete the data afterwards. Both tables should have the same
     * structure; only the handler classes are compared, so caution is
     * mandatory.
     *
     * @param conn database connection
     * @param client to represent the table which has receive data
     * @param whereClause condition to make the select-condition more specific
     */
    public void moveDataTo(Connection conn, DBTableHandler client,
            String whereClause) {
        if (this.getClass().equals(client.getClass())) {
            whereClause = (whereClause == null) ? ""
                    : " WHERE (" + whereClause + ")";
            String sqlCmd = SQL_INSERT_SNIPPET + client.TableName + " "
                    + SQL_SELECT_SNIPPET + TableName + whereClause;
            try {
                Statement stmt = conn.createStatement(
                        ResultSet.TYPE_SCROLL_SENSITIVE,
                        ResultSet.CONCUR_UPDATABLE);
                stmt.executeUpdate(sqlCmd);
                sqlCmd = SQL_DELETE_SNIPPET + TableName + whereClause;
                stmt.executeUpdate(sqlCmd);
                stmt.close();
                stmt = null; // not mandatory
                // copy and delete commit together, or roll back together
                conn.commit();
            } catch (SQLException e) {
                LogUtil.error("DBTableHandler [moveDataTo]: "
                        + e.getMessage());
                LogUtil.debug(sqlCmd);
                try {
                    conn.rollback();
                } catch (SQLException e1) {
                }
            }
        }
    }

    /**
     * Update or change data columns
     *
     * @param conn database connection
     * @param colName to identify the column
     * @param point to specify which date/time to be taken
     * @param whereClause or condition string in SQL-syntax to make the
     *            selection more specific
     */
    public void update(Connection conn, String colName, int point,
            String whereClause) {
        if (conn != null) {
            String sqlCmd = null;
            int idx = FDBRowVector.indexOfName(colName);
            if (idx >= 0) {
                try {
                    sqlCmd = SQL_UPDATE_SNIPPET + TableName
                            + " SET "
                            + ((DBColAttributes) FDBRowVector.elementAt(idx))
                            .getAssignment(point);
                    Statement stmt = conn.createStatement(
                            ResultSet.TYPE_SCROLL_SENSITIVE,
                            ResultSet.CONCUR_UPDATABLE);
                    sqlCmd += " WHERE (" + whereClause + ")";
                    stmt.executeUpdate(sqlCmd);
                    stmt.close();
                    stmt = null;
                } catch (SQLException e) {
                    LogUtil.error("DBTableHandler [update]: "
                            + e.getMessage());
                    if (sqlCmd != null) {
                        LogUtil.debug(sqlCmd);
                    }
                }
            }
        }
    }

    /**
     * Use the metadata of a ResultSet for building up the column attributes
     *
     * @param rsMetaData the metadata from the current dataset
     */
    protected synchronized void retrieveMetaData(ResultSetMetaData rsMetaData) {
        if (rsMetaData != null) {
            try {
                int count = rsMetaData.getColumnCount();
                for (int i = 1; i <= count; i++) {
                    FDBRowVector.addColAttributes(
                            rsMetaData.getColumnName(i),
                            rsMetaData.getColumnType(i)).setNullable(
                            rsMetaData.isNullable(i) != ResultSetMetaData.columnNoNulls);
                }
            } catch (SQLException e) {
                LogUtil.error("DBTableHandler [retrieveMetaData]: "
                        + e.getMessage());
            }
        }
    }

    /**
     * Set the alias name of the column to allow a better transcoding of the
     * data-field names in different dbi's
     *
     * @param colName to identify the column
     * @param aliasName the alias name to set
     */
    protected void assignColumnAlias(String colName, String aliasName) {
        int colIndex = FDBRowVector.indexOfName(colName);
        if (colIndex >= 0) {
            ((DBColAttributes) FDBRowVector.elementAt(colIndex))
                    .setAlias(aliasName);
        }
    }

    /**
     * Set the alias name of the column to allow a better transcoding of the
     * data-field names in different dbi's
     *
     * @param colIndex to identify the column
     * @param aliasName the alias name to set
     */
    protected void assignColumnAlias(int colIndex, String aliasName) {
        if (colIndex >= 0 && colIndex < FDBRowVector.size()) {
            ((DBColAttributes) FDBRowVector.elementAt(colIndex))
                    .setAlias(aliasName);
        }
    }

    /**
     * Assign the alias names from a string array to ensure a sane order
     *
     * @param fieldNames the alias names in column order
     */
    protected void assignAliasNames(String[] fieldNames) {
        int len = Array.getLength(fieldNames);
        for (int i = 0; i < len; i++) {
            assignColumnAlias(i, fieldNames[i]);
        }
    }

    /**
     * Extract the string value from the named from a string
     *
     * @param propStr a string delimited with space separated "name"="value"
     *            pairs
     * @param propName the name of the value to extract
     * @return the extracted string value, "" if invalid pair or none found
     */
    static String getPropertyValue(String propStr, String propName) {
        int idx = 0;
        int lend = propStr.length();
        boolean quoted = false;
        int start = 0;
        String retVal = ""; // init with "not found"
        // retrieve position behind the equality sign
        idx = propStr.indexOf(propName + "=");
        if (idx >= 0 && idx + propName.length() + 1 < lend) {
            start = idx + (propName.length() + 1);
            idx = start;
            char chr = propStr.charAt(idx++);
            quoted = chr == '"';
            if (idx < lend) {
                while (idx < lend) {
                    chr = propStr.charAt(idx++);
                    if (quoted) {
                        if (chr == '"')
                            break; // end of quoted value found
                    } else {
                        if (" \t\r\n\f".indexOf(chr) >= 0)
                            break; // end of non-quoted value
                    }
                }
                if (quoted) {
                    retVal = propStr.substring(start + 1, chr == '"' ? idx - 1 : idx).trim();
                } else {
                    retVal = propStr.substring(start, idx++).trim();
                }
            }
        }
        return retVal;
    }

    /**
     * Extract and execute a sql batch out of a text file. The file must
     * contain complete sql statements if it is called from this static method.
     *
     * @param sqlFile is the SQL-batch file for the creation of the table
     * @param conn the database connection to work with
     */
    public static void runSqlBatch(File sqlFile, Connection conn) {
        if (sqlFile != null && conn != null && sqlFile.length() > 0) {
            Statement stmt = null;
            StringBuffer sqlCmd = null;
            boolean isSuspended = false;
            boolean lastWasGap = false;
            try {
                sqlCmd = new StringBuffer((int) sqlFile.length());
                stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
                        ResultSet.CONCUR_UPDATABLE);
                FileReader fReader = new FileReader(sqlFile);
                int rc = 0;
                while ((rc = fReader.read()) > 0) {
                    char ch = (char) rc;
                    if (!isSuspended && " \t\r\n\f".indexOf(ch) >= 0) {
                        // ignore all subsequent gaps after the first
                        if (!lastWasGap) {
                            sqlCmd.append(" ");
                        }
                        lastWasGap = true;
                        continue; // while ((rc = fReader.read()) > 0)
                    }
                    lastWasGap = false;
                    // inside a quoted literal a ';' does not end the statement
                    isSuspended = (isSuspended && ch != '\'') ? true : ch == '\''
                            && !isSuspended;
                    if (!isSuspended && ch == ';') {
                        stmt.executeUpdate(sqlCmd.toString());
                        sqlCmd.replace(0, sqlCmd.length(), "");
                        continue;
                    }
                    sqlCmd.append(ch);
                }
                fReader.close();
                stmt.close();
                stmt = null;
                fReader = null;
            } catch (Exception e) {
                LogUtil.alert("DBTableHandler [runSqlBatch]: "
                        + e.getMessage());
            }
            stmt = null;
            sqlCmd = null;
        }
    }
}

/*
 * Creates its table on demand. The DBTableHandler constructor calls createTable when the table is
 * missing, and createTable runs a product-specific SQL batch file, then reads the column
 * attributes from the metadata of a SELECT * on the table.
 */
package jeib.builtin.db;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import jeib.util.LogUtil;

/**
 * Table handler that creates a missing table by running the SQL batch file
 * [PRODUCTNAME]/[TableName].sql and then reads the column metadata.
 */
public class DBTable extends DBTableHandler {

    public DBTable(Connection conn, String name) {
        super(conn, name);
    }

    @Override
    public void createTable(Connection conn) {
        if (conn != null) {
            String sqlCmd = "";
            File sqlFName = null;
            // The path is relative to the working directory; for example, PRODUCTNAME access and
            // TableName EVENTS give access/EVENTS.sql.
            String fName = PRODUCTNAME + File.separator + TableName + ".sql";
            sqlFName = new File(fName);
            try {
                // Without the file the select still runs. If the table still does not exist, the
                // select fails and is logged with its statement.
                if (sqlFName.exists()) {
                    runSqlBatch(sqlFName, conn);
                }
                Statement stmt = null;
                sqlCmd = SQL_SELECT_SNIPPET + TableName;
                stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
                        ResultSet.CONCUR_UPDATABLE);
                ResultSet rSet = stmt.executeQuery(sqlCmd);
                retrieveMetaData(rSet.getMetaData());
                rSet.close();
                stmt.close();
                stmt = null;
            } catch (SQLException e) {
                LogUtil.debug("DBTable [createTable]: " + sqlCmd);
                LogUtil.error(e.getMessage());
            }
        }
    }

}

/*
 * Holds the setting names and defaults shared by the database handlers. The jeib.db keys are the
 * shared fallbacks that CBSDB.initHandler reads after its own component keys, and the DEFAULT
 * values apply when no key is set.
 */
package jeib.builtin.db;

/**
 * Common constants for database handlers
 */
public class DBConst {
  //shorthand property names for default settings
  public static final String SPROP_DBNAME = "dbname";
  public static final String SPROP_DBPWD = "dbpwd";
  public static final String SPROP_DBUSER = "dbuser";
  public static final String SPROP_DRIVER = "driver";
  public static final String SPROP_KEEPALIVE = "KeepAlive";
  public static final String SPROP_UNITMODE = "UnitMode";

  public static final String PROP_DBNAME = "jeib.db.dbname";
  public static final String PROP_DBPWD = "jeib.db.dbpwd";
  public static final String PROP_DBUSER = "jeib.db.dbuser";
  public static final String PROP_DRIVER = "jeib.db.driver";
  public static final String PROP_KEEPALIVE = "jeib.db.KeepAlive";
  public static final String PROP_UNITMODE = "jeib.db.UnitMode";

  public static final String DEFAULT_DBNAME = "127.0.0.1/3050:CBSDB";
  public static final String DEFAULT_DRIVER = "org.firebirdsql.jdbc.FBDriver";
  public static final String DEFAULT_DBUSER = "SYSDBA";
  public static final String DEFAULT_DBPWD = "masterkey";
  /**
   * Seconds, as text, because it serves as a getProperty default before it is parsed. CBSDB turns
   * it into 15000 ms.
   */
  public static final String DEFAULT_KEEPALIVE = "15";
  public static final int DEFAULT_CONNRETRY = 3;

  public static final int DEFAULT_MAXSIZE = 10;
  public static final int DEFAULT_MINSIZE = 3;
  public static final int DEFAULT_STATEMENTS = 3;
  public static final int DEFAULT_TIMEOUT = 5000;
}

package jeib.builtin.db;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import jeib.NetHarness;
import jeib.core.JEibDesign;
import jeib.core.JEibProperties;
import jeib.util.LogUtil;

/**
 * Database logging against the Firebird server of .ci/firebird.sh (127.0.0.1:3050, database
 * /var/lib/firebird/3.0/data/cbsdb.fdb, SYSDBA/masterkey).
 */
class DbTest
{
  static final String PATH = "/var/lib/firebird/3.0/data/cbsdb.fdb";
  static Connection db;

  @BeforeAll
  static void connect() throws Exception
  {
    db = DriverManager.getConnection("jdbc:firebirdsql://127.0.0.1:3050/" + PATH, "SYSDBA", "masterkey");
    JEibProperties.setProperty("jeib.home", NetHarness.HOME.getPath());
  }

  @AfterAll
  static void close() throws Exception
  {
    db.close();
  }

  /** Runs sql with the values as parameters; gives the first column of the first row, or null. */
  static Object query(String sql, Object... values) throws Exception
  {
    try (PreparedStatement ps = db.prepareStatement(sql))
    {
      for (int i = 0; i < values.length; i++)
        ps.setObject(i + 1, values[i]);
      if (!ps.execute())
        return null;
      try (ResultSet rs = ps.getResultSet()) { return rs.next() ? rs.getObject(1) : null; }
    }
  }

  /** Waits up to 5 s for sql to give a row; gives its first column. */
  static Object await(String sql, Object... values) throws Exception
  {
    Object result = null;
    for (long end = System.currentTimeMillis() + 5000; result == null && System.currentTimeMillis() < end; Thread.sleep(50))
      result = query(sql, values);
    assertNotNull(result, sql);
    return result;
  }

  /**
   * The stand-in refuses each connector's licence (-3839, -3834), which disables it and drops its
   * ports. Behind that check the test enables the connector again and reloads its ports as its
   * file watcher would; then a value from the bus and a device state change each land as one row.
   */
  @ParameterizedTest
  @ValueSource(strings = {"DbDefaultHandler", "CBSDB", "CBSAlarm", "AlarmHandler"})
  void valueAndDeviceStateLandAsRows(String handler) throws Exception
  {
    boolean alarm = handler.contains("Alarm");
    String table = alarm ? "ALARM" : "EVENTS";
    query("DELETE FROM " + table + " WHERE NAME IN (?, ?)", "1/5/1", "DeviceStatus");
    try (NetHarness net = new NetHarness())
    {
      net.start("netlists/db.net");
      for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(10))
      {
        boolean refused = true;
        for (String id : new String[] {"DbDefaultHandler", "CBSDB", "CBSAlarm", "AlarmHandler"})
        {
          JEibDbConnector c = (JEibDbConnector)JEibDesign.getInstance().getNodeByName(id);
          refused &= !c.isEnabled() && c.getInputs().isEmpty();
        }
        if (refused)
          break;
        assertTrue(System.currentTimeMillis() < end, "licence refusal not handled");
      }
      JEibDbConnector connector = (JEibDbConnector)JEibDesign.getInstance().getNodeByName(handler);
      connector.setEnabled(true);
      connector.updateItem(new File(NetHarness.HOME, alarm ? "tasks/dbalarm.xen" : "tasks/dbevents.xen").getPath(), 1);

      net.write("1/5/1", 5, "26");
      net.write("1/5/1", 5, "27.5"); // in quick succession: each row keeps the value of its event
      assertEquals("temp", await("SELECT ALIAS FROM " + table + " WHERE NAME = ?", "1/5/1"));
      String values = "SELECT CAST(LIST(CAST(VAL AS NUMERIC(9,1)), ' ') AS VARCHAR(99)) FROM (SELECT VAL FROM " + table + " WHERE NAME = ? ORDER BY VAL)";
      for (long end = System.currentTimeMillis() + 5000; !"26.0 27.5".equals(String.valueOf(query(values, "1/5/1"))); Thread.sleep(50))
        assertTrue(System.currentTimeMillis() < end, "stored: " + query(values, "1/5/1"));
      if (alarm)
        assertEquals("temp above 25.0 C (priority 2)", ((String)query("SELECT MSG FROM ALARM WHERE NAME = ?", "1/5/1")).trim());
      else
        assertEquals("W", query("SELECT RW FROM EVENTS WHERE NAME = ?", "1/5/1"));

      connector.onStateChanged("gw1", 0);
      assertEquals("D", await("SELECT " + (alarm ? "MSG" : "RW") + " FROM " + table + " WHERE GATE = ? AND NAME = ?", "gw1", "DeviceStatus"));
      assertEquals(3, ((Number)query("SELECT COUNT(*) FROM " + table + " WHERE NAME IN (?, ?)", "1/5/1", "DeviceStatus")).intValue());
    }
  }

  /** One run of DBTask's timer task executes its sql (its interval is one minute at least). */
  @Test
  void taskRunsItsStatement() throws Exception
  {
    query("DELETE FROM EVENTS WHERE NAME = ?", "dbtask");
    Properties props = new Properties();
    props.setProperty("dbname", "127.0.0.1/3050:" + PATH);
    props.setProperty("dbuser", "SYSDBA");
    props.setProperty("dbpwd", "masterkey");
    props.setProperty("sql", "INSERT INTO EVENTS (NAME) VALUES ('dbtask')");
    props.setProperty("interval", "1");
    DBTask task = new DBTask("task");
    task.setProperties(props);
    task.new DBTaskTimeHandler().run();
    assertEquals(1, ((Number)query("SELECT COUNT(*) FROM EVENTS WHERE NAME = ?", "dbtask")).intValue());
  }

  /**
   * DBTable creates a missing table from firebird/DBTABLE_TEST.sql and writes a prepared row; a
   * DBTable on the table that exists then updates the row from prepared values and deletes it.
   */
  @Test
  void tableIsCreatedAndWritten() throws Exception
  {
    if (query("SELECT 1 FROM RDB$RELATIONS WHERE RDB$RELATION_NAME = ?", "DBTABLE_TEST") != null)
      try (Statement st = db.createStatement()) { st.executeUpdate("DROP TABLE DBTABLE_TEST"); }
    DBTableHandler.setDbProperties("target/test-classes/home/firebird");
    DBTable created = new DBTable(db, "DBTABLE_TEST");
    created.prepareAliasValues("ID=1 NAME=first");
    created.dumpToTable(db);
    assertEquals("first", query("SELECT NAME FROM DBTABLE_TEST WHERE ID = ?", 1));

    DBTable table = new DBTable(db, "DBTABLE_TEST");
    table.prepareAliasValues("ID=1 NAME=second");
    table.update(db, "NAME", 0, "ID = 1");
    assertEquals("second", query("SELECT NAME FROM DBTABLE_TEST WHERE ID = ?", 1));
    db.setAutoCommit(false);   // delete commits itself
    table.delete(db, "ID = 1");
    db.setAutoCommit(true);
    assertNull(query("SELECT NAME FROM DBTABLE_TEST WHERE ID = ?", 1));
  }

  /** moveDataTo keeps the copy out of the client table when the delete of a still referenced row fails. */
  @Test
  void moveIsUndoneWhenDeleteFails() throws Exception
  {
    DBTableHandler.setDbProperties("target/test-classes/home/firebird");
    DBTable source = new DBTable(db, "DBTABLE_MOVE");   // created with DBTABLE_REF, which refers to it
    DBTable client = new DBTable(db, "DBTABLE_TEST");
    query("DELETE FROM DBTABLE_REF");
    query("DELETE FROM DBTABLE_MOVE");
    query("DELETE FROM DBTABLE_TEST WHERE ID = ?", 10);
    query("INSERT INTO DBTABLE_MOVE VALUES (?, ?)", 10, "moved");
    query("INSERT INTO DBTABLE_REF VALUES (?)", 10);
    db.setAutoCommit(false);
    source.moveDataTo(db, client, "ID = 10");
    db.setAutoCommit(true);
    assertNull(query("SELECT NAME FROM DBTABLE_TEST WHERE ID = ?", 10));
  }

  /** DBWriteThread writes each row once on a connection in auto-commit mode, and the next row too. */
  @Test
  void writeThreadWritesEachRowOnce() throws Exception
  {
    DBTableHandler.setDbProperties("target/test-classes/home/firebird");
    new DBTable(db, "DBTABLE_TEST");   // creates the table where no earlier test did
    query("DELETE FROM DBTABLE_TEST WHERE ID IN (?, ?)", 2, 3);
    DBWriteThread writer = new DBWriteThread("DBTABLE_TEST", "jdbc:firebirdsql://127.0.0.1:3050/" + PATH, "SYSDBA", "masterkey", 100);
    writer.addRow("ID=2 NAME=a");
    writer.addRow("ID=3 NAME=b");
    await("SELECT NAME FROM DBTABLE_TEST WHERE ID = ?", 3);
    assertEquals(1, ((Number)query("SELECT COUNT(*) FROM DBTABLE_TEST WHERE ID = ?", 2)).intValue());
    writer.stop();
  }

  /** A row whose commit fails (the connection is gone) is dropped instead of tried again forever. */
  @Test
  void writeThreadDropsRowThatFails() throws Exception
  {
    DBWriteThread writer = new DBWriteThread(new DBTable(null, "DBTABLE_TEST"), "", "", "", 100);
    writer.FConnection = DriverManager.getConnection("jdbc:firebirdsql://127.0.0.1:3050/" + PATH, "SYSDBA", "masterkey");
    writer.FConnection.close();
    writer.addRow("ID=4 NAME=c");
    for (long end = System.currentTimeMillis() + 5000; !writer.FIFO.isEmpty(); Thread.sleep(50))
      assertTrue(System.currentTimeMillis() < end, "row still queued");
  }

  @Test
  void numericTextIsQuoted() throws Exception
  {
    DBColAttributes col = new DBColAttributes(0, Types.INTEGER, "ID");
    col.addValue("n/a");
    assertEquals("'n/a'", col.valueString(0));
  }

  @Test
  void timestampTextWithoutFraction() throws Exception
  {
    DBColAttributes col = new DBColAttributes(0, Types.TIMESTAMP, "T");
    col.addValue("2024-01-02 10:00:00");
    assertEquals("'2024-01-02 10:00:00'", col.valueString(0));
  }

  @Test
  void bitFromOneIsTrue() throws Exception
  {
    DBColAttributes col = new DBColAttributes(0, Types.BIT, "B");
    col.addValue("1");
    assertEquals("1", col.valueString(0));
  }

  @Test
  void plainDateInDateColumn()
  {
    DBColAttributes col = new DBColAttributes(0, Types.DATE, "D");
    col.addValue(new java.util.Date(0));
    assertInstanceOf(java.sql.Date.class, col.getValue(0));
  }

  @Test
  void rowEndingInKeyWithoutValue()
  {
    DBRowVector rows = new DBRowVector();
    rows.addColAttributes("A", Types.VARCHAR);
    rows.addAliasRowValues("A=");
    rows.addAliasRowValues("A=x B");
    assertNull(rows.getValueOfName("A", 0));
    assertEquals("x", rows.getValueOfName("A", 1));
  }

  @Test
  void columnAddedAfterRowsFillsLaterRows()
  {
    DBRowVector rows = new DBRowVector();
    rows.addRow();
    rows.addRow();
    rows.addColAttributes("B", Types.VARCHAR);
    rows.addAliasRowValues("B=x");
    assertEquals("x", rows.getValueOfName("B", 2));
  }

  @Test
  void propertyValues()
  {
    assertEquals("x y", DBTableHandler.getPropertyValue("a=\"x y\" b=2", "a"));
    assertEquals("", DBTableHandler.getPropertyValue("b=2 a=", "a"));   // nothing after the '='
  }

  /** A DBTalker that works as CBSDB's does: "slow" takes 300 ms, "fail" throws. */
  static class Talker extends DBTalker<String>
  {
    final List<String> done = new CopyOnWriteArrayList<>();
    final AtomicInteger active = new AtomicInteger(), most = new AtomicInteger();

    @Override
    public void doTalk()
    {
      most.accumulateAndGet(active.incrementAndGet(), Math::max);
      while (isRunning())
      {
        while (hasAction())
        {
          String action = getAction();
          if ("fail".equals(action))
            throw new IllegalStateException("database lost");
          if ("slow".equals(action))
            try { Thread.sleep(300); } catch (InterruptedException e) { }
          done.add(action);
        }
        waitOnAction(5000);
        if (!hasAction())
          break;
      }
      active.decrementAndGet();
    }
  }

  /** Waits up to 5 s for the condition. */
  static void await(BooleanSupplier condition) throws Exception
  {
    for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10))
      assertTrue(System.currentTimeMillis() < end);
  }

  @Test
  void talkerLogsFailedWork() throws Exception
  {
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    LogUtil.setLogTrace(new PrintStream(log, true));
    try
    {
      Talker talker = new Talker();
      talker.addAction("fail");
      await(() -> log.toString().contains("database lost"));
    }
    finally
    {
      LogUtil.setLogTrace(null);
    }
  }

  @Test
  void talkerDoesNotWaitWithActionQueued() throws Exception
  {
    Talker talker = new Talker();
    talker.addAction("slow");
    talker.addAction("next");   // queued while the talker is busy
    long start = System.currentTimeMillis();
    talker.waitOnAction(5000);
    assertTrue(System.currentTimeMillis() - start < 1000);
  }

  @Test
  void talkerStoppedWhileBusyTakesNewActionWithOneWorker() throws Exception
  {
    Talker talker = new Talker();
    talker.addAction("slow");
    Thread.sleep(100);
    talker.stop();
    talker.addAction("next");
    await(() -> talker.done.contains("next"));
    assertEquals(1, talker.most.get());
  }

  /** execute gives its connection back to the pool (10 connections at most) before it returns. */
  @Test
  void sourceExecuteReturnsItsConnection() throws Exception
  {
    String url = "localhost/3050:" + PATH;
    for (int i = 0; i < 12; i++)
    {
      ResultSet rs = DBSource.getResource(url).execute("SELECT 1 FROM RDB$DATABASE", url, "SYSDBA", "masterkey");
      assertTrue(rs != null && rs.next(), "query " + i);
    }
  }

  static DbDefaultHandler defaultHandler()
  {
    Properties props = new Properties();
    props.setProperty("jeib.db.dbname", "jdbc:firebirdsql://127.0.0.1:3050/" + PATH);
    props.setProperty("jeib.db.dbuser", "SYSDBA");
    props.setProperty("jeib.db.dbpwd", "masterkey");
    DbDefaultHandler handler = new DbDefaultHandler();
    handler.initHandler(new JEibDbConnector("db"), null, props);
    return handler;
  }

  @Test
  void defaultHandlerStoresPlainNumberWithRawColumn() throws Exception
  {
    query("DELETE FROM EVENTS WHERE NAME = ?", "raw");
    DbDefaultHandler handler = defaultHandler();
    handler.FHasRawColumn = true;
    handler.processValue(new JEibDbConnector("raw"), Float.valueOf(27.5f), 0);
    assertEquals(27L, ((Number)await("SELECT INTVAL FROM EVENTS WHERE NAME = ?", "raw")).longValue());
  }

  /** A worker that cannot reach the database (it tries for 6 s) ends; the next record starts one. */
  @Test
  void defaultHandlerWorkerStartsAgainAfterUnreachableDatabase() throws Exception
  {
    query("DELETE FROM EVENTS WHERE GATE = ?", "down");
    DbDefaultHandler handler = defaultHandler();
    handler.FConnection.close();   // as an idle worker leaves it
    String url = handler.FDatabase;
    handler.FDatabase = "jdbc:firebirdsql://127.0.0.1:1/" + PATH;
    handler.notifyDeviceState("down", 0);
    Thread.sleep(7000);
    handler.FDatabase = url;
    handler.notifyDeviceState("down", 1);
    assertEquals("C", await("SELECT RW FROM EVENTS WHERE GATE = ?", "down"));
  }

  /** A record posted while the alarm writer ends, closing its connection, is still written. */
  @Test
  void alarmRecordPostedAsWriterEndsLands() throws Exception
  {
    query("DELETE FROM ALARM WHERE GATE IN (?, ?)", "gwA", "gwB");
    Properties props = new Properties();
    props.setProperty(AlarmHandler.PROP_DBNAME, "jdbc:firebirdsql://127.0.0.1:3050/" + PATH);
    AlarmHandler handler = new AlarmHandler();
    handler.initHandler(null, null, props);
    handler.FKeepAlive = 50;
    Connection conn = DriverManager.getConnection(handler.FDatabase, "SYSDBA", "masterkey");
    handler.FConnection = (Connection)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class}, (p, m, a) ->
    {
      if (m.getName().equals("close"))
      {
        new Thread(() -> handler.notifyDeviceState("gwB", 1)).start();
        Thread.sleep(300);
      }
      return m.invoke(conn, a);
    });
    handler.notifyDeviceState("gwA", 0);
    assertEquals("D", ((String)await("SELECT MSG FROM ALARM WHERE GATE = ?", "gwA")).trim());
    assertEquals("C", ((String)await("SELECT MSG FROM ALARM WHERE GATE = ?", "gwB")).trim());
  }
}

/*
 * Queues rows and writes them to a database table from one background worker thread. addRow opens
 * the connection on first use, builds the DBTable from its name if only a name was given, appends
 * the row and starts the worker if none is running. The worker takes rows from the head of the
 * queue in order, writes each and commits, then waits FKeepAlive ms for more. It closes the
 * connection and clears its thread field once the queue is empty or it has been replaced, so the
 * next addRow reconnects.
 */
package jeib.builtin.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Vector;

import jeib.util.LogUtil;

class DBWriteThread implements Runnable
{
 protected String FServerUrl,  FUserName,  FPassword,  FTableName;
 protected DBTable FTable;
 protected Connection FConnection;
 protected Thread FDBWriteThread;
 protected Vector FIFO;
 protected int FKeepAlive;

 public DBWriteThread(DBTable DBTableToWriteTo, String AServerUrl,
   String AUserName, String APassword, int AKeepAlive)
 {
  FServerUrl = AServerUrl;
  FUserName = AUserName;
  FPassword = APassword;
  FTable = DBTableToWriteTo;
  FIFO = new Vector();
  FKeepAlive = AKeepAlive;
  if (FTable != null)
   FTableName = FTable.TableName;
 }

 public DBWriteThread(String NameOfDBTableToWriteTo, String AServerUrl,
   String AUserName, String APassword, int AKeepAlive)
 {
  FServerUrl = AServerUrl;
  FUserName = AUserName;
  FPassword = APassword;
  FTableName = NameOfDBTableToWriteTo;
  FTable = null;
  FIFO = new Vector();
  FKeepAlive = AKeepAlive;
 }

 public synchronized void addRow(Object anObject)
 {
  // If the connection cannot be opened, the row is logged and dropped, not queued.
  if (FConnection == null)
  {
   try
   {
    FConnection = DriverManager.getConnection(FServerUrl, FUserName,
      FPassword);
    // A table known only by name needs an open connection to be built, so it is built here.
    if (FTable == null)
     FTable = new DBTable(FConnection, FTableName);
   }
   catch (SQLException E)
   {
    LogUtil.alert("DBWriteThread [connect]: " + E.getMessage());
    return;
   }
  }
  synchronized (FIFO)
  {
   FIFO.addElement(anObject);
   FIFO.notify();
  }
  if (FDBWriteThread == null)
  {
   FDBWriteThread = new Thread(this);
   FDBWriteThread.start();
  }
 }

 public String getTableName()
 {
  return FTableName;
 }

 public void stop()
 {
  // With 0, the worker's wait blocks until notified, so the interrupt below is what wakes it.
  FKeepAlive = 0;
  if (FDBWriteThread != null)
  {
   try
   {
    FDBWriteThread.interrupt();
    FDBWriteThread.join(1000);
   }
   catch (Exception E)
   {
   }
   // The field is cleared even if the join timed out, and the worker leaves its loop once it no
   // longer matches.
   FDBWriteThread = null;
  }
 }

 public void run()
 {
  Thread worker = Thread.currentThread();

  while (FDBWriteThread == worker)
  {
   while (!FIFO.isEmpty())
   {
    try
    {
     // A head that is not a String fails here and is left queued, and the inner loop is abandoned
     // until the next wait ends.
     FTable.prepareAliasValues((String) FIFO.elementAt(0));

     FTable.dumpToTable(FConnection);
     if (!FConnection.getAutoCommit())
      FConnection.commit();
    }
    catch (SQLException E)
    {
     LogUtil.warning("DBWriteThread [run]: " + E.getMessage());
     try
     {
      FConnection.rollback();
     }
     catch (Exception E1)
     {
     }
    }
    catch (Exception E)
    {
     LogUtil.alert("DBWriteThread [run]: " + E.getMessage());
     break;
    }
    synchronized (FIFO)
    {
     // The head is removed after its commit, or after its rollback on an SQLException.
     FIFO.removeElementAt(0);
    }
   }
   try
   {
    synchronized (FIFO)
    {
     FIFO.wait(FKeepAlive);
    }
   }
   catch (InterruptedException Irpt)
   {
   }
   // addRow holds the same lock, so a row it queues is either seen here or finds both fields
   // cleared and starts a new worker on a new connection.
   synchronized (this)
   {
    if (FIFO.isEmpty() || FDBWriteThread != worker)
    {
     try
     {
      if (FConnection != null)
      {
       FConnection.close();
       FConnection = null;
      }
     }
     catch (SQLException E)
     {
      LogUtil.warning("DBWriteThread [run/close]: " + E.getMessage());
     }
     FDBWriteThread = null;
    }
   }
  }
 }
}

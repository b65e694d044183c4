package jeib.core.api.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.LinkedBlockingQueue;

import jeib.core.types.IValue;
import jeib.util.LogUtil;

/**
 * TCP client of the bus gateway server, configured by init("host=", "port=", "uid=").
 * <p>
 * Wire protocol: one UTF-8 line per message, fields separated by TAB; in names and data a
 * backslash, TAB, CR and LF are written as \\, \t, \r and \n.
 * <pre>
 * client to server:  HELLO uid
 *                    SERVICE code count            licence request
 *                    REG name eib|vir|mdb eis flags poll   (flags: CObjectNode.modeToString)
 *                    POST name data                bus: EIBValue.toBinaryString, else plain text
 *                    READ name                     read request (peekValue)
 * server to client:  SERVICE code 0|1              licence answer
 *                    NODE name 0|1                 node connected or not
 *                    VAL name action srcaddr data  value update (actions INodeAccess.ACTION_*)
 *                    DEV device 0|1                device state
 *                    MSG text                      message for the IMessager
 * </pre>
 * Services and registrations are sent on every connect and at once while online. Every callback
 * runs on one dispatcher thread owned by the daemon, never on the socket reader.
 */
public class ClientDaemon implements ICommunicator
{
  private final static long RETRY_MS = 1000;
  private final static int CONNECT_TIMEOUT_MS = 2000;

  private String FHost = "127.0.0.1";
  private int FPort = 3013;
  private String FUid = "";
  private final CNodePool FPool = new CNodePool(this);
  private final DeviceStateAdapter FDevices = new DeviceStateAdapter();
  private final ArrayList<Service> FServices = new ArrayList<>();   // guarded by FLock
  private final Object FLock = new Object();
  private final LinkedBlockingQueue<Runnable> FQueue = new LinkedBlockingQueue<>();
  private volatile IMessager FMessager;
  private volatile boolean FRunning, FOnline, FDestroyed;
  private volatile Socket FSocket;
  private volatile Thread FConnThread, FDispatcher;
  private Writer FOut;

  private static class Service
  {
    final short FCode, FCount;
    final ILicRequestor FRequestor;
    boolean FPending;
    Service(short code, ILicRequestor requestor, short count) { FCode = code; FRequestor = requestor; FCount = count; }
  }

  public ClientDaemon() {}

  /**
   * Takes the key=value arguments host, port and uid; unknown keys are ignored. Fails when the
   * gateway cannot be reached.
   */
  public void init(String[] args)
  {
    for (int i = 0; args != null && i < args.length; i++)
    {
      int pos = args[i] == null ? -1 : args[i].indexOf('=');
      if (pos < 0) continue;
      String key = args[i].substring(0, pos).trim(), val = args[i].substring(pos + 1).trim();
      if (key.equals("host") && val.length() > 0) FHost = val;
      else if (key.equals("port")) FPort = Integer.parseInt(val);
      else if (key.equals("uid")) FUid = val;
    }
    // a gateway that cannot be reached now refuses the daemon
    try (Socket probe = new Socket())
    {
      probe.connect(new InetSocketAddress(FHost, FPort), CONNECT_TIMEOUT_MS);
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Can not connect " + FHost + ":" + FPort, e);
    }
  }

  public void addService(short code, ILicRequestor requestor)
  {
    addService(code, requestor, (short)1);
  }

  /**
   * Requests the licence service code; the answer reaches requestor.connectAccepted with this code.
   */
  public void addService(short code, ILicRequestor requestor, short count)
  {
    synchronized (FLock)
    {
      for (int i = 0; i < FServices.size(); i++)
      {
        Service s = FServices.get(i);
        if (s.FCode == code && s.FRequestor == requestor) return;
      }
      Service s = new Service(code, requestor, count);
      FServices.add(s);
      if (FOnline) requestService(s);
    }
  }

  public void setMessageListener(IMessager messager) { FMessager = messager; }

  /**
   * Starts connecting (and reconnecting until stop); returns false once destroyed.
   */
  public synchronized boolean start()
  {
    if (FDestroyed) return false;
    if (FRunning) return true;
    FRunning = true;
    if (FDispatcher == null)
    {
      FDispatcher = new Thread(this::runDispatcher, "ClientDaemon-dispatch");
      FDispatcher.setDaemon(true);
      FDispatcher.start();
    }
    FConnThread = new Thread(this::runConnection, "ClientDaemon-" + FHost + ":" + FPort);
    FConnThread.setDaemon(true);
    FConnThread.start();
    return true;
  }

  /**
   * Closes the connection; pool, services and listeners are kept for a later start.
   */
  public synchronized void stop()
  {
    FRunning = false;
    Thread t = FConnThread;
    FConnThread = null;
    closeQuietly(FSocket);
    if (t != null && t != Thread.currentThread())
    {
      t.interrupt();
      try { t.join(CONNECT_TIMEOUT_MS + 1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
  }

  public synchronized void destroy()
  {
    stop();
    FDestroyed = true;
    // callbacks already queued (e.g. the disconnects) still run, then the dispatcher ends
    FQueue.add(() -> FDispatcher = null);
  }

  public boolean isOnline() { return FOnline; }

  public INodePool getNodePool() { return FPool; }

  /**
   * Registers the node at the server (at once when online, again on every connect).
   */
  public void registerNode(INodeAccess node)
  {
    if (!CNodePool.isServerNode(node)) return;
    FPool.remNode(node);
  }

  /**
   * Sends the registration line; called by the pool for a new or changed node.
   */
  void sendRegistration(INodeAccess node)
  {
    synchronized (FLock) { if (FOnline) send(regLine(node)); }
  }

  public void postValue(INodeAccess node)
  {
    if (node instanceof CMultiNodes)
    {
      // the multi-node's value is the value object of the element it came from: post to that one
      CMultiNodes multi = (CMultiNodes)node;
      node = null;
      for (int i = 0; i < multi.getNodeCount() && node == null; i++)
        if (multi.nodeAt(i) != null && multi.nodeAt(i).getValue() == multi.getValue()) node = multi.nodeAt(i);
    }
    IValue value = node == null ? null : node.getValue();
    if (value == null) return;
    String data = node instanceof CVirtualNode ? value.toString() : ((EIBValue)value).toBinaryString();
    synchronized (FLock) { send("POST\t" + esc(node.getName()) + "\t" + esc(data)); }
  }

  public void peekValue(INodeAccess node)
  {
    synchronized (FLock) { send("READ\t" + esc(node.getName())); }
  }

  public void addDeviceListener(IDeviceStateListener listener) { FDevices.addListener(listener); }

  public void removeDeviceListener(IDeviceStateListener listener) { FDevices.removeListener(listener); }

  // --- connection -------------------------------------------------------------------------

  private void requestService(Service s)
  {
    s.FPending = true;
    send("SERVICE\t" + s.FCode + "\t" + s.FCount);
  }

  private static String regLine(INodeAccess node)
  {
    if (node instanceof CVirtualNode)
      return "REG\t" + esc(node.getName()) + "\t" + ((CVirtualNode)node).getTagName() + "\t" + node.getDataType() + "\t\t0";
    CObjectNode o = (CObjectNode)node;
    return "REG\t" + esc(o.getName()) + "\teib\t" + o.getDataType() + "\t" + CObjectNode.modeToString(o.getMode()) + "\t" + o.getPollTime();
  }

  // caller holds FLock
  private void send(String line)
  {
    if (!FOnline || FOut == null) return;
    try
    {
      FOut.write(line);
      FOut.write('\n');
      FOut.flush();
    }
    catch (IOException e)
    {
      LogUtil.warning("[ClientDaemon.send]: " + e.getMessage());
      closeQuietly(FSocket);
    }
  }

  private void runConnection()
  {
    while (FRunning && FConnThread == Thread.currentThread())
    {
      Socket socket = new Socket();
      FSocket = socket;
      boolean connected = false;
      try
      {
        if (!FRunning) break;
        socket.connect(new InetSocketAddress(FHost, FPort), CONNECT_TIMEOUT_MS);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        synchronized (FLock)
        {
          FOut = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
          FOnline = connected = true;
          send("HELLO\t" + esc(FUid));
          for (int i = 0; i < FServices.size(); i++) requestService(FServices.get(i));
          for (Enumeration e = FPool.elements(); e.hasMoreElements(); )
          {
            INodeAccess node = (INodeAccess)e.nextElement();
            if (CNodePool.isServerNode(node)) send(regLine(node));
          }
        }
        LogUtil.info("[ClientDaemon]: connected to " + FHost + ":" + FPort);
        for (String line; (line = in.readLine()) != null; ) handle(line);
      }
      catch (IOException e)
      {
        LogUtil.debug("[ClientDaemon]: " + FHost + ":" + FPort + " - " + e.getMessage());
      }
      finally
      {
        synchronized (FLock) { FOnline = false; FOut = null; }
        closeQuietly(socket);
      }
      if (connected)
      {
        LogUtil.info("[ClientDaemon]: disconnected from " + FHost + ":" + FPort);
        for (Enumeration e = FPool.elements(); e.hasMoreElements(); )
        {
          final INodeAccess node = (INodeAccess)e.nextElement();
          if (CNodePool.isServerNode(node)) dispatch(() -> ((CNode)node).updateNode(null, 0, 0));
        }
      }
      try { if (FRunning) Thread.sleep(RETRY_MS); } catch (InterruptedException e) { /* stopped */ }
    }
  }

  private void handle(String line)
  {
    try
    {
      String[] f = line.split("\t", -1);
      if (f[0].equals("SERVICE"))
      {
        final short code = Short.parseShort(f[1]);
        final boolean ok = f[2].equals("1");
        ILicRequestor requestor = null;
        synchronized (FLock)
        {
          for (int i = 0; i < FServices.size() && requestor == null; i++)
          {
            Service s = FServices.get(i);
            if (s.FCode == code && s.FPending) { s.FPending = false; requestor = s.FRequestor; }
          }
        }
        final ILicRequestor r = requestor;
        if (r != null) dispatch(() -> r.connectAccepted(code, ok));
      }
      else if (f[0].equals("NODE") || f[0].equals("VAL"))
      {
        final CNode node = (CNode)FPool.findNode(unesc(f[1]));
        if (node == null) return;
        if (f[0].equals("VAL"))
        {
          final int action = Integer.parseInt(f[2]), src = Integer.parseInt(f[3]);
          final String data = unesc(f[4]);
          dispatch(() -> node.updateNode(data, src, action));
        }
        else if (f[2].equals("1")) dispatch(() -> node.setConnected(true));
        else dispatch(() -> node.updateNode(null, 0, 0));
      }
      else if (f[0].equals("DEV"))
      {
        final String device = unesc(f[1]);
        final int state = Integer.parseInt(f[2]);
        dispatch(() -> FDevices.onStateChanged(device, state));
      }
      else if (f[0].equals("MSG"))
      {
        final IMessager messager = FMessager;
        final String text = unesc(f[1]);
        if (messager != null) dispatch(() -> messager.showMessage(text));
      }
    }
    catch (RuntimeException e)
    {
      LogUtil.warning("[ClientDaemon.handle]: bad line '" + line + "' - " + e);
    }
  }

  // --- dispatcher -------------------------------------------------------------------------

  private void dispatch(Runnable task) { FQueue.add(task); }

  private void runDispatcher()
  {
    while (FDispatcher == Thread.currentThread())
    {
      try
      {
        FQueue.take().run();
      }
      catch (InterruptedException e) { /* go on */ }
      catch (RuntimeException e)
      {
        LogUtil.error("[ClientDaemon.dispatch]: " + e);
      }
    }
  }

  // --- helpers ----------------------------------------------------------------------------

  private static void closeQuietly(Socket socket)
  {
    try { if (socket != null) socket.close(); } catch (IOException e) { /* ignore */ }
  }

  private static String esc(String s)
  {
    return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\r", "\\r").replace("\n", "\\n");
  }

  private static String unesc(String s)
  {
    if (s.indexOf('\\') < 0) return s;
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '\\' && i + 1 < s.length())
      {
        c = s.charAt(++i);
        c = c == 't' ? '\t' : c == 'r' ? '\r' : c == 'n' ? '\n' : c;
      }
      b.append(c);
    }
    return b.toString();
  }
}

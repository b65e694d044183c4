package stubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the bus gateway server (port 3013), which is not rebuilt here. It speaks the
 * line protocol of jeib.core.api.client.ClientDaemon (TAB-separated fields, one message a line):
 * SERVICE code [count] is always refused ("SERVICE code 0"); REG name tag eis flags poll is
 * answered "NODE name 1", plus "VAL name 5 0 data" with the last value when flags hold r or f;
 * READ name answers the same way; POST name data keeps the value and passes it to every client
 * registered on the name: "VAL name 6 0 data" to the sender, "VAL name 10 0 data" to the others.
 * HELLO uid is accepted. Names and data pass through as they come.
 */
public class GatewayStub implements Closeable
{
  private final ServerSocket FServer;
  private final Map<String, String> FValues = new HashMap<>();
  private final CopyOnWriteArrayList<Client> FClients = new CopyOnWriteArrayList<>();
  private Thread FAcceptor;

  /**
   * host null binds every interface; port 0 takes a free port.
   */
  public GatewayStub(String host, int port) throws IOException
  {
    FServer = new ServerSocket();
    FServer.setReuseAddress(true);
    FServer.bind(host == null ? new InetSocketAddress(port) : new InetSocketAddress(host, port));
  }

  public int getPort() { return FServer.getLocalPort(); }

  public GatewayStub start()
  {
    FAcceptor = new Thread(this::accept, "GatewayStub");
    FAcceptor.start();
    return this;
  }

  public void close() throws IOException
  {
    FServer.close();
    // the listening socket is gone only once the accept thread has left accept()
    try { if (FAcceptor != null) FAcceptor.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    for (Client c : FClients) c.close();
  }

  /** Usage: GatewayStub [port [bind-host]] */
  public static void main(String[] args) throws IOException
  {
    GatewayStub stub = new GatewayStub(args.length > 1 ? args[1] : null, args.length > 0 ? Integer.parseInt(args[0]) : 3013);
    System.out.println("GatewayStub (stand-in for the bus gateway) on port " + stub.getPort());
    stub.start();
  }

  private void accept()
  {
    try
    {
      while (true)
      {
        Client c = new Client(FServer.accept());
        FClients.add(c);
        Thread t = new Thread(c, "GatewayStub-client");
        t.setDaemon(true);
        t.start();
      }
    }
    catch (IOException e) { /* closed */ }
  }

  private class Client implements Runnable
  {
    private final Socket FSocket;
    private final Writer FOut;
    private final Set<String> FNames = ConcurrentHashMap.newKeySet();

    Client(Socket socket) throws IOException
    {
      FSocket = socket;
      FOut = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    public void run()
    {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(FSocket.getInputStream(), StandardCharsets.UTF_8)))
      {
        for (String line; (line = in.readLine()) != null; )
        {
          String[] f = line.split("\t", -1);
          if (f[0].equals("SERVICE")) send("SERVICE\t" + f[1] + "\t0");
          else if (f[0].equals("REG") && f.length > 4)
          {
            FNames.add(f[1]);
            send("NODE\t" + f[1] + "\t1");
            if (f[4].contains("r") || f[4].contains("f")) answerRead(f[1]);
          }
          else if (f[0].equals("READ")) answerRead(f[1]);
          else if (f[0].equals("POST") && f.length > 2) post(f[1], f[2]);
        }
      }
      catch (IOException e) { /* client gone */ }
      finally
      {
        FClients.remove(this);
        close();
      }
    }

    private void answerRead(String name)
    {
      String value;
      synchronized (GatewayStub.this) { value = FValues.get(name); }
      if (value != null) send("VAL\t" + name + "\t5\t0\t" + value);
    }

    private void post(String name, String data)
    {
      synchronized (GatewayStub.this)
      {
        FValues.put(name, data);
        for (Client c : FClients)
          if (c.FNames.contains(name)) c.send("VAL\t" + name + "\t" + (c == this ? 6 : 10) + "\t0\t" + data);
      }
    }

    synchronized void send(String line)
    {
      try
      {
        FOut.write(line + "\n");
        FOut.flush();
      }
      catch (IOException e) { close(); }
    }

    void close()
    {
      try { FSocket.close(); } catch (IOException e) { /* ignore */ }
    }
  }
}

package jeib.core;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/** The online channel, started here on a free port, refuses a client and closes its socket. */
class JEibOnlineChannelTest
{
  @Test
  void refusedClientIsClosed() throws Exception
  {
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    JEibOnlineChannel channel = new JEibOnlineChannel();
    channel.init(new String[] {"port=" + port});
    channel.start();
    try (Socket client = new Socket("127.0.0.1", port))
    {
      client.setSoTimeout(5000);
      client.getOutputStream().write("hello\n".getBytes());
      assertEquals(-1, client.getInputStream().read());
    }
    finally
    {
      channel.destroy();
    }
  }
}

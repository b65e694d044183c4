/*
 * Runs jeibnet as a child JVM in a temporary home against a GatewayStub and reads its combined
 * output from a log file. The two tests differ only in jeib.lockpidfile. With it, the process ends
 * and deletes its lock file; without it, the process keeps running after the daemon disconnects.
 */
package jeib.core.main;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.GatewayStub;

/**
 * jeibnet started as a user starts it (its own process, working in a jeib.home with jeib.cfg and a
 * netlist) against the stand-in, which refuses licence -3823.
 */
class JeibnetTest
{
  @TempDir
  Path home;
  private GatewayStub gateway;
  private Process process;

  @BeforeEach
  void setUp() throws Exception
  {
    // Port 0 lets the stub bind a free port, which getPort then writes into jeib.cfg.
    gateway = new GatewayStub("127.0.0.1", 0).start();
    Files.createDirectories(home.resolve("netlists"));
    Files.copy(Path.of("target/test-classes/home/netlists/gates.net"), home.resolve("netlists/gates.net"));
  }

  @AfterEach
  void tearDown() throws Exception
  {
    if (process != null) process.destroyForcibly().waitFor();
    gateway.close();
  }

  private String start(boolean lock) throws Exception
  {
    Files.writeString(home.resolve("jeib.cfg"), "jeib.version=2.0.5\njeib.LogLevel=5\njeib.cbis.host=127.0.0.1\n"
        + "jeib.cbis.port=" + gateway.getPort() + "\njeib.lockpidfile=" + lock + "\njeib.pidfile=jeib.lock\n");
    // Surefire's own test class path, when set, gives the child the same classes as this test;
    // otherwise the current class path is used.
    String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    File log = home.resolve("out.log").toFile();
    // The working directory is the temporary home, so the relative netlist path and jeib.pidfile
    // resolve inside it.
    process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp,
        "jeib.core.main.jeibnet", "netlists/gates.net").directory(home.toFile())
        .redirectErrorStream(true).redirectOutput(log).start();
    return log.getPath();
  }

  private String awaitLog(String log, String text) throws Exception
  {
    // Rereads the whole log every 50 ms for up to 10 s. fail throws, so its return only serves the
    // String result type.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50))
    {
      String out = Files.readString(Path.of(log));
      if (out.contains(text)) return out;
    }
    return fail("no \"" + text + "\" in " + Files.readString(Path.of(log)));
  }

  @Test
  void refusedLicenceWithLockStopsAndRemovesLock() throws Exception
  {
    String log = start(true);
    assertTrue(process.waitFor(10, TimeUnit.SECONDS), "still running");
    assertTrue(Files.readString(Path.of(log)).contains("No sufficient license"));
    assertFalse(Files.exists(home.resolve("jeib.lock")));
  }

  @Test
  void refusedLicenceWithoutLockStopsDaemonOnly() throws Exception
  {
    String log = start(false);
    awaitLog(log, "No sufficient license");
    awaitLog(log, "disconnected from");
    // it waits 12.5 minutes before it starts the daemon again
    assertFalse(process.waitFor(500, TimeUnit.MILLISECONDS));
  }
}

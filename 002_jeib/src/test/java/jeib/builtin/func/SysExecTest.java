package jeib.builtin.func;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import jeib.NetHarness;

/** netlists/sysexec.net runs "mkdir -p target/sysexec/%obj%/v%val%" on each value of 1/0/1. */
class SysExecTest
{
  @Test
  void eachEventRunsTheCommand() throws Exception
  {
    try (NetHarness net = new NetHarness())
    {
      SysExec exec = (SysExec)net.start("netlists/sysexec.net").getComponent("exec");
      for (String value : new String[] {"42", "43"})
      {
        File dir = new File("target/sysexec/1/0/1/v" + value);
        dir.delete();
        net.write("1/0/1", 10, value);
        for (long end = System.currentTimeMillis() + 3000; !dir.isDirectory(); Thread.sleep(10))
          assertTrue(System.currentTimeMillis() < end, "not made: " + dir);
        // one command at a time: a value that comes while the last one runs is skipped
        while (exec.FCrntJob == null || exec.FCrntJob.isAlive())
          Thread.sleep(10);
      }
      // a command that prints more than a pipe holds still ends
      Process last = exec.FCrntJob;
      Properties props = new Properties();
      props.setProperty("cmd", "seq %val%");
      exec.setProperties(props);
      net.write("1/0/1", 10, "30000");
      for (long end = System.currentTimeMillis() + 3000; exec.FCrntJob == last || exec.FCrntJob == null; Thread.sleep(10))
        assertTrue(System.currentTimeMillis() < end, "not started");
      assertTrue(exec.FCrntJob.waitFor(5, TimeUnit.SECONDS), "blocked on its output");
    }
  }
}

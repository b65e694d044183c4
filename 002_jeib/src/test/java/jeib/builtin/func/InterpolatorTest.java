/*
 * Checks both interpolators of interpolator.net against bases read inline and from
 * tasks/interpolator.txt, then rewrites that file and runs the update channel so that ipf rereads
 * it. Input 15 lies halfway between bases 10 and 20, which stand for 20% and 30%, giving 25.
 */
package jeib.builtin.func;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import jeib.NetHarness;
import jeib.core.JEibProperties;
import jeib.core.JEibUpdateChannel;

/**
 * netlists/interpolator.net: bases 0|10|..|90 stand for 10%..100%, inline (ip) and from
 * tasks/interpolator.txt (ipf), which is reread when it changes.
 */
class InterpolatorTest
{
  @Test
  void interpolatesAndRereadsItsFile() throws Exception
  {
    try (NetHarness net = new NetHarness())
    {
      JEibProperties.setProperty("jeib.home", NetHarness.HOME.getPath());
      File bases = new File(NetHarness.HOME, "tasks/interpolator.txt");
      // The bases are written before start, so a second set left over from an earlier run is not
      // loaded.
      Files.writeString(bases.toPath(), "0|10|20|30|40|50|60|70|80|90\n");
      net.start("netlists/interpolator.net");

      net.write("1/0/1", 5, "15");
      assertEquals("25", net.next("1/1/1", 10));
      assertEquals("25", net.next("1/1/2", 10));
      // above the last base a file-loaded interpolator gives 100
      net.write("1/0/1", 5, "95");
      assertEquals("100", net.next("1/1/2", 10));

      Files.writeString(bases.toPath(), "0|20|40|60|80|100|120|140|160|180\n");
      bases.setLastModified(System.currentTimeMillis() - 10000);
      JEibUpdateChannel.executeUpdates();
      net.write("1/0/1", 5, "15");
      // With the new bases, 15 lies between 0 and 20, that is between 10% and 20%, giving 17.5,
      // which is sent as 18.
      assertEquals("18", net.next("1/1/2", 10));
    }
  }
}

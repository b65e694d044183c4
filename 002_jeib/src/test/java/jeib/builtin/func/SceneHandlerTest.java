package jeib.builtin.func;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

import jeib.NetHarness;
import jeib.core.JEibModule;
import jeib.core.JEibProperties;

/** netlists/scenes.net: tasks/scenes/scenes.xml runs scene_1.xml when 5/0/0 becomes 1. */
class SceneHandlerTest
{
  @Test
  void triggerRunsSceneAndANewTriggerInterruptsIt() throws Exception
  {
    try (NetHarness net = new NetHarness())
    {
      JEibProperties.setProperty("jeib.home", NetHarness.HOME.getPath());
      JEibModule top = net.start("netlists/scenes.net");
      SceneHandler scenes = (SceneHandler)top.getComponent("scenes");
      // the stand-in refuses licence -3829: the handler drops its scenes and disables itself
      for (long end = System.currentTimeMillis() + 3000; scenes.isEnabled(); Thread.sleep(10))
        assertTrue(System.currentTimeMillis() < end, "licence answer missing");
      // behind the licence check: enabled again, the scenes file is reloaded as after a change
      scenes.setEnabled(true);
      scenes.updateItem(new File(NetHarness.HOME, "tasks/scenes/scenes.xml").getPath(), 2);
      net.node("5/1/1", 1);
      net.node("5/1/2", 5);
      Thread.sleep(20);

      net.write("5/0/0", 1, "0");
      assertNull(net.next("5/1/1", 1, 200));
      net.write("5/0/0", 1, "1");
      assertEquals("1", net.next("5/1/1", 1));
      net.write("5/0/0", 1, "1");
      assertEquals("1", net.next("5/1/1", 1));
      // the first run stopped in its 1 s delay: the second node comes once
      assertEquals("21.50", net.next("5/1/2", 5));
      assertNull(net.next("5/1/2", 5, 300));
    }
  }
}

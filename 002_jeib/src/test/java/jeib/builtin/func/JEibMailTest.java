/*
 * Tests the two JEibMail components of mail.net against a GreenMail SMTP server on a free loopback
 * port. start sets the jeib.mail properties before the harness is built, then re-enables both
 * components past their licence refusal and waits for their inputs to connect. Each test writes a
 * value as a bus device and checks the received messages or the mail log. stop closes the harness
 * and the server, and drops every property whose key contains "mail" so the settings do not carry
 * over to other tests.
 */
package jeib.builtin.func;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jeib.NetHarness;
import jeib.core.JEibModule;
import jeib.core.JEibPort;
import jeib.core.JEibProperties;
import jeib.core.api.client.INodeAccess;

/**
 * The two JEibMail components of netlists/mail.net, sending through GreenMail on a free loopback
 * port: "mail" with tasks/mail.xen (1/5/1 "boiler", EIS5, greater 60, template BOILER) and "tank"
 * with tasks/mail.def ([PORTS] 1/5/2 "tank", [CBMAIL] lower 100, no template: DEFAULT, whose SQL1
 * asks the Firebird server of .ci/firebird.sh, database alias CBSDB, for the alarms of 1/5/2;
 * greater 5000: COLUMNS, queries of several column types; greater 1000: NOBODY, a subject only).
 */
class JEibMailTest
{
  /**
   * A new directory for each test, so the mail log only ever holds this test's lines.
   */
  @TempDir
  Path dir;
  private GreenMail smtp;
  private NetHarness net;
  private INodeAccess node;
  private Path log;

  @BeforeEach
  void start() throws Exception
  {
    int port;
    // Binding port 0 yields a free port; the socket is closed at once so that GreenMail can bind
    // it.
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) { port = s.getLocalPort(); }
    smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
    smtp.start();
    log = dir.resolve("mail.log");
    JEibProperties.setProperty("jeib.home", NetHarness.HOME.getPath());
    JEibProperties.setProperty("jeib.mail.Server", "127.0.0.1:" + port);
    JEibProperties.setProperty("jeib.mail.From", "jeib@example.net");
    JEibProperties.setProperty("jeib.mail.Log", "1");
    JEibProperties.setProperty("jeib.mail.LogFile", log.toString());
    net = new NetHarness();
    JEibModule top = net.start("netlists/mail.net");
    // The task type passed to updateItem is 1 for the .xen file and 0 for the .def file; the
    // returned node is the input that valueOutsideTheTermSendsNone watches.
    node = behindLicence((JEibMail)top.getComponent("mail"), "mail.xen", 1, "1/5/1");
    behindLicence((JEibMail)top.getComponent("tank"), "mail.def", 0, "1/5/2");
  }

  /**
   * The stand-in refuses licence -3840, so the component drops its inputs and disables itself. The
   * tests begin behind that check: enable it again and reload its task file.
   */
  private static INodeAccess behindLicence(JEibMail mail, String task, int type, String input) throws Exception
  {
    // Waiting for the refusal to disable the component first keeps a late refusal from undoing the
    // setEnabled(true) below.
    for (long end = System.currentTimeMillis() + 5000; mail.isEnabled(); Thread.sleep(10))
      assertTrue(System.currentTimeMillis() < end, "licence -3840 not answered");
    mail.setEnabled(true);
    mail.updateItem(new File(NetHarness.HOME, "tasks/" + task).getPath(), type);
    // The input port is looked up only after updateItem, because the reload replaces the ports,
    // and its node must connect before values are written.
    INodeAccess node = ((JEibPort)mail.FInputs.get(input)).getEibNode();
    for (long end = System.currentTimeMillis() + 5000; !node.isConnected(); Thread.sleep(10))
      assertTrue(System.currentTimeMillis() < end, input + " not connected");
    return node;
  }

  @AfterEach
  void stop() throws Exception
  {
    net.close();
    smtp.stop();
    JEibProperties.getInstance().keySet().removeIf(k -> k.toString().contains("mail"));
  }

  private void awaitLog(String text) throws Exception
  {
    // The log may not exist until the first entry, so its existence is checked before it is read.
    for (long end = System.currentTimeMillis() + 5000; !Files.exists(log) || !Files.readString(log).contains(text); Thread.sleep(20))
      assertTrue(System.currentTimeMillis() < end, "not in the mail log: " + text);
  }

  @Test
  void valueMeetingTheTermSendsOneMailWithTagsAndAttachment() throws Exception
  {
    net.write("1/5/1", 5, "64");
    assertTrue(smtp.waitForIncomingEmail(5000, 1));
    MimeMessage[] got = smtp.getReceivedMessages();
    // One mail with TO, CC and BCC recipients arrives as three received messages.
    assertEquals(3, got.length, "one message for TO, CC and BCC");
    MimeMessage m = got[0];
    assertEquals("jeib@example.net", m.getHeader("From", null));
    assertEquals("ops@example.net", m.getHeader("To", null));
    assertEquals("cc@example.net", m.getHeader("Cc", null));
    assertEquals("boiler at 64.00 C", m.getSubject());
    MimeMultipart parts = (MimeMultipart)m.getContent();
    // 64 is greater than 60, so the BOILER template applies with the value formatted to two
    // decimals.
    assertEquals("1/5/1 is 64.00 C (greater 60.0, band [55.0..60.0]).", parts.getBodyPart(0).getContent());
    assertEquals("boiler.txt", parts.getBodyPart(1).getFileName());
    assertEquals("boiler report\n", parts.getBodyPart(1).getContent().toString().replace("\r", ""));
    awaitLog("BOILER.mail sent --- triggered by 1/5/1");
  }

  @Test
  void configTermWithoutTemplateSendsDefaultMail() throws Exception
  {
    net.write("1/5/2", 5, "96");
    assertTrue(smtp.waitForIncomingEmail(5000, 1));
    MimeMessage m = smtp.getReceivedMessages()[0];
    // 96 is lower than 100, so the DEFAULT template is used, and its SQL1 result fills in the
    // alarm count.
    assertEquals("tank low, 0 alarms logged", m.getSubject());
    assertEquals("tank: 96.00 l (lower 100.0 [100.0..110.0])", m.getContent().toString().trim());
  }

  @Test
  void everySqlMailGivesItsConnectionBack() throws Exception
  {
    // the pool lends at most 10 connections (jeib.db.maxsize)
    for (int i = 1; i <= 12; i++)
    {
      // The values 81 to 92 are each below 100, so each one sends a mail that runs SQL; the 11th
      // and 12th can only go out if earlier mails returned their connections. waitForIncomingEmail
      // counts the total, which is i after write i.
      net.write("1/5/2", 5, String.valueOf(80 + i));
      assertTrue(smtp.waitForIncomingEmail(5000, i), "mail " + i);
    }
  }

  @Test
  void sqlColumnsOfEachTypeBecomeTags() throws Exception
  {
    // a NULL date then a CHAR (both named CAST), a DECIMAL, MAX and MAXVALUE
    net.write("1/5/2", 5, "6000");
    assertTrue(smtp.waitForIncomingEmail(5000, 1));
    MimeMessage m = smtp.getReceivedMessages()[0];
    assertEquals("1 3", m.getSubject());
    assertEquals("ab 12.5", m.getContent().toString().trim());
  }

  @Test
  void templateWithoutBodySendsItsSubject() throws Exception
  {
    // 2000 is greater than 1000 but not 5000, which selects NOBODY, whose mail has only a subject.
    net.write("1/5/2", 5, "2000");
    assertTrue(smtp.waitForIncomingEmail(5000, 1));
    assertTrue(smtp.getReceivedMessages()[0].getSubject().startsWith("tank at 2000"));
  }

  @Test
  void valueOutsideTheTermSendsNone() throws Exception
  {
    net.write("1/5/1", 5, "50");
    // Waits until 50 has reached the component's input, so that the 500 ms without mail is not
    // merely delivery lag.
    for (long end = System.currentTimeMillis() + 3000; !String.valueOf(node.getValue()).startsWith("50"); Thread.sleep(10))
      assertTrue(System.currentTimeMillis() < end, "50 did not arrive");
    assertFalse(smtp.waitForIncomingEmail(500, 1));
  }

  @Test
  void unreachableServerIsLoggedAndNothingThrown() throws Exception
  {
    // The server is stopped before the write, so delivery fails; the expected text must match the
    // logged line exactly as it is spelled.
    smtp.stop();
    net.write("1/5/1", 5, "64");
    awaitLog("ERROR: mail delivery failes");
  }
}

/*
 * Captures what ESFReader.main prints for a small export and parses it as XML. It then checks the
 * export name, the counts of main, middle and node elements, and the attributes of the first two
 * nodes.
 */
package jeib.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import jeib.NetHarness;

/** `java jeib.io.ESFReader home/esf/small.esf` prints the group addresses as XML. */
class ESFReaderTest
{
  @Test
  void printsTheExportAsXml() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // System.out is restored in finally, so a failing main leaves later output of the test run
    // untouched.
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try { ESFReader.main(new String[] {NetHarness.HOME + "/esf/small.esf"}); }
    finally { System.setOut(stdout); }

    // Parsing with a DOM builder also fails the test when the printed text is not well-formed XML.
    Element esf = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new ByteArrayInputStream(out.toByteArray())).getDocumentElement();
    assertEquals("Demo house", esf.getAttribute("name"));
    assertEquals(1, esf.getElementsByTagName("main").getLength());
    assertEquals(2, esf.getElementsByTagName("middle").getLength());
    NodeList nodes = esf.getElementsByTagName("node");
    assertEquals(3, nodes.getLength());
    Element light = (Element)nodes.item(0), dimmer = (Element)nodes.item(1);
    assertEquals("2049", light.getAttribute("id"));
    assertEquals("1/0/1", light.getAttribute("name"));
    assertEquals("Kitchen light", light.getAttribute("alias"));
    assertEquals("1", light.getAttribute("eis"));
    // no EIS column: the smallest EIS type of the size in brackets
    assertEquals("6", dimmer.getAttribute("eis"));
  }
}

/*
 * Drives XmlParser with a Recorder handler and compares the sequence of callbacks. One test shows
 * that startElement comes before the element's attributes, and that a default from the internal
 * subset arrives with spec false. The other shows that an exception thrown from doctypeDecl stops
 * the parse and comes back as an XmlException.
 */
package jeib.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class XmlParserTest
{
  /**
   * The URL of the bundled netlist.dtd, passed as the first argument of every parse.
   */
  private static final String DTD = XmlParserTest.class.getResource("/jeib/core/dtd/netlist.dtd").toString();

  /** Writes every callback into a list; refuses a DOCTYPE other than NETLIST, as JEibNetlist does. */
  static class Recorder extends HandlerBase
  {
    List<String> calls = new ArrayList<>();
    public void startDocument() { calls.add("startDocument"); }
    public void endDocument() { calls.add("endDocument"); }
    public void doctypeDecl(String name, String publicId, String systemId) throws Exception
    {
      calls.add("doctype " + name);
      if (!"NETLIST".equals(name)) throw new Exception("Not a valid JEib netlist!");
    }
    public void startElement(String elem) { calls.add("start " + elem); }
    public void endElement(String elem) { calls.add("end " + elem); }
    public void attribute(String name, String value, boolean spec) { calls.add(name + "=" + value + (spec ? "" : " (default)")); }
  }

  private static List<String> parse(String xml) throws XmlException
  {
    Recorder rec = new Recorder();
    XmlParser parser = new XmlParser();
    parser.setHandler(rec);
    try
    {
      parser.parse(DTD, null, new StringReader(xml));
    }
    finally
    {
      // The marker is added even when parse throws, but the list is then lost. In the passing case
      // it shows that endDocument came before parse returned.
      rec.calls.add("(parse ended)");
    }
    return rec.calls;
  }

  @Test
  void elementStartsBeforeItsAttributesAndDefaultsAreUnspecified() throws Exception
  {
    // the bundled grammar is read for "netlist.dtd"; the internal subset adds a default
    String xml = "<?xml version=\"1.0\"?>\n"
        + "<!DOCTYPE NETLIST SYSTEM \"netlist.dtd\" [ <!ATTLIST PORT dir CDATA \"INOUT\"> ]>\n"
        + "<NETLIST><PORTS><PORT ID=\"p1\" eis=\"5\" extra=\"x\"><PARAM NAME=\"a\" VALUE=\"b\"/></PORT></PORTS></NETLIST>";
    // extra is reported like any other attribute. dir, absent from the element, comes from the
    // default with spec false and so ends in (default).
    assertEquals(List.of("startDocument", "doctype NETLIST",
        "start NETLIST", "start PORTS", "start PORT", "ID=p1", "eis=5", "extra=x", "dir=INOUT (default)",
        "start PARAM", "NAME=a", "VALUE=b", "end PARAM", "end PORT", "end PORTS", "end NETLIST",
        "endDocument", "(parse ended)"), parse(xml));
  }

  @Test
  void refusedDoctypeEndsTheParse()
  {
    Recorder rec = new Recorder();
    XmlParser parser = new XmlParser();
    parser.setHandler(rec);
    XmlException e = assertThrows(XmlException.class, () ->
        parser.parse(DTD, null, new StringReader("<?xml version=\"1.0\"?>\n<!DOCTYPE OTHER SYSTEM \"netlist.dtd\">\n<OTHER><PORTS/></OTHER>")));
    assertEquals("Not a valid JEib netlist!", e.getMessage());
    // The error carries the line of the refused DOCTYPE, the second line of the input, and no
    // element callback followed it.
    assertEquals(2, e.getLine());
    assertEquals(List.of("startDocument", "doctype OTHER"), rec.calls);
  }
}

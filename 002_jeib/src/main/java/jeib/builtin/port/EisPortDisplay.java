/*
 * Drives a 4x40 character display over a multi-node bus link, using a 160-byte text buffer that is
 * sent in 10-character packets. Text comes from setValue, from properties, or from a file named in
 * the properties, which updateItem loads again when it changes. setValue encodes and pads the text
 * and, when the port is idle, beginTransmission raises the start flag on node 0. Each write
 * confirmation on node 0 or node 1 then makes processInternal call sendPacket for the next packet,
 * until the buffer is used up and the start flag is cleared. FState and FCounter hold this
 * progress and are shared by all of these paths.
 */
package jeib.builtin.port;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Properties;

import jeib.core.JEibComponent;
import jeib.core.JEibDesign;
import jeib.core.JEibPort;
import jeib.core.JEibProperties;
import jeib.core.JEibUpdateChannel;
import jeib.core.UpdateableItem;
import jeib.core.api.client.CBISConst;
import jeib.core.api.client.CMultiNodes;
import jeib.core.api.client.EIBValue;
import jeib.core.api.client.IConfigurableNode;
import jeib.core.api.client.INodeAccess;
import jeib.core.api.client.INodePool;
import jeib.core.types.IValue;
import jeib.util.LogUtil;

/**
 * JEIB Port for EIS15 displays.
 */
public class EisPortDisplay extends JEibPort implements UpdateableItem {
  private static final char FILL_CHAR = ' ';
  private static final int MAX_ROWS = 4;
  private static final int ROW_SIZE = 40;
  private static final int MAX_BUFFER = MAX_ROWS*ROW_SIZE; ///< 4x40 characters
  private static final int PACKET_SIZE = 10;
  /**
   * STATE_UNKNOWN holds until initInternal runs, so text set before then is buffered but not sent.
   */
  private static final int STATE_UNKNOWN = -1;
  private static final int STATE_IDLE = 0;
  private static final int STATE_SENDING = 1;

  private int FState = STATE_UNKNOWN;
  /**
   * Number of packets already sent in the current transmission, which is also the 1-based number
   * of the most recent packet.
   */
  private int FCounter = 0;
  private long FDelay = 0;  ///< period of time to wait between sending packets [ms]
  private byte[] FBuffer = new byte[MAX_BUFFER];
  /**
   * Resolved path of the xmlrc or config file. Once it is set, a later setProperties call without
   * either key takes the rows from ROWn properties instead.
   */
  private String FUpdateSource = null;
  
  public EisPortDisplay() {
    this(null, null);
  }

  public EisPortDisplay(String alias) {
    this(alias, null);
  }
	
  public EisPortDisplay(String alias, JEibComponent owner) {
    super(alias, owner);
  }

  @Override
  protected void initInternal() {
    // Until this runs, setValue and updateItem fill the buffer but never start a transmission.
    FState = STATE_IDLE;
  }

  @Override
  protected void processInternal(INodeAccess sender, Object par) {
    try {
      if (sender instanceof CMultiNodes) {
        CMultiNodes node = (CMultiNodes) sender;
        int id = node.getEventIndex();
        // Index 0 is the start/stop node. While idle, a received false starts a new transmission.
        // While sending, a write confirmation on it either starts the packet stream (true) or ends
        // the cycle (false).
        if (id == 0) {
          boolean start = ((IValue)par).booleanValue();
          if (FState != STATE_SENDING) {
            // flag that we want to display something
            if (!start)
              beginTransmission();
          }
          else {
            // flag that is everything displayed
            if (node.getEibAction() == INodeAccess.ACTION_WRITE_CONFIRM) {
              // Packet numbering restarts at 1 for every start confirmation.
              FCounter = 0;
              if (start)
                sendPacket();
              else
                FState = STATE_IDLE;
            }
          }
        }
        else if (id == 1) {
          // Each confirmed packet write on node 1 triggers the next packet, so packets are paced
          // by the bus plus FDelay.
          if (FState == STATE_SENDING && node.getEibAction() == INodeAccess.ACTION_WRITE_CONFIRM)
            sendPacket();
        }
      }
    } catch (Exception e) {
      // Any failure, for example a node of an unexpected type, drops the cycle and goes back to
      // idle so that the next setValue can start again.
      FCounter = 0;
      FState = STATE_IDLE;
    }
  }

  /**
   * Copies value into buffer, clears the unused end of buffer
   */
  public synchronized void setValue(String val) {
    // Text set during a transmission is discarded, so the packets being sent never mix old and new
    // text.
    if (FState == STATE_SENDING)
      return; 

    Arrays.fill(FBuffer, (byte)FILL_CHAR);
    byte[] byte_val = null;
    try {
      // The encoding is tried first as IBM850, then ISO-8859-1, then the platform default. Bytes
      // beyond 160 are dropped, and a shorter text leaves the rest of the buffer as spaces.
      byte_val = val.getBytes("IBM850");
    } catch (UnsupportedEncodingException e) {
      try {
        byte_val = val.getBytes("ISO-8859-1");
      } catch (UnsupportedEncodingException e1) {
        // return default charset
        byte_val = val.getBytes();
      }
    }
    int length = byte_val.length;
    for (int i=0; i<length && i<MAX_BUFFER; i++)
      FBuffer[i] = byte_val[i];
    // In STATE_UNKNOWN the text is only stored. It is sent once the port is idle and a later call
    // or a node event starts a transmission.
    if (FState == STATE_IDLE)
      beginTransmission();
  }
  
  @Override
  public void setProperties(Properties prop, String[] ids) {
    try {
      if (FAlias == null) FAlias = prop.getProperty("alias"); // rows of a .def are keyed <alias>.ROWn
      // set event dispatch delay
      FDelay = Integer.parseInt(prop.getProperty("delay", "0"));
      // The delay is given in milliseconds and is used by sendPacket before each packet.
      if (FDelay < 0) 
        FDelay = 0;

      // read update source
      if (prop.containsKey("xmlrc")) {
        String source = prop.getProperty("xmlrc", "");
        if (source != null && source.length() > 0) {
          // A relative name resolves under <jeib.home>/tasks. A name starting with the separator
          // or with a drive letter such as "C:" is used as it is. For example "disp.txt" becomes
          // <jeib.home>/tasks/disp.txt.
          FUpdateSource = (source.charAt(0) != File.separatorChar && source.charAt(1) != ':') ?
          	JEibProperties.getProperty("jeib.home", "") + File.separator + "tasks" + File.separator + source :
              source;
          updateItem(FUpdateSource, 1); // update value
        }
      }
      else if (prop.containsKey("config")) {
        String source = prop.getProperty("config", "");
        if (source != null && source.length() > 0) {
          FUpdateSource = (source.charAt(0) != File.separatorChar && source.charAt(1) != ':') ?
              JEibProperties.getProperty("jeib.home", "") + File.separator + "tasks" + File.separator + source :
                source;
          // A .def file is loaded once. Any other file is registered with the update channel as
          // type 2, so later changes reach updateItem, and it is also read right away.
          if (source.endsWith(".def")) // definition file
            updateItem(FUpdateSource, 0);
          else {
            JEibUpdateChannel.addUpdateableItem(this, FUpdateSource, 2); // adds item to updatechannel
            updateItem(FUpdateSource, 2); // update value immediately after the task configuration is set
          }
        }
      }
      else if (FUpdateSource != null) { // set display rows from properties
        // A 160-space template is overlaid row by row, and each row starts at i*40. A row longer
        // than 40 characters runs into the next row. For example, a 45-character ROW0 fills
        // positions 0..44, and these last five stay unless ROW1 is set.
        char blanks[] = new char[MAX_BUFFER];
        Arrays.fill(blanks, FILL_CHAR);
        StringBuffer val = new StringBuffer(String.copyValueOf(blanks));
        String row;
        for (int i=0; i<MAX_ROWS; i++) {
          try {
            row = prop.getProperty(FAlias+".ROW"+i, "");
            if (row.length() > 0) {
              val.replace(i*ROW_SIZE, i*ROW_SIZE+row.length(), row);
            }
          } catch (Exception e) {
            // Any failure while reading a row stops the loop, and the rows read so far are still
            // used.
            break;
          }
        }
        // set 4x40 value to the display
        setValue( val.toString() );
      }
    } catch (Exception e) {
      // A failure at any step, such as a delay that is not a number, is logged, and the settings
      // made before it remain.
      LogUtil.error("[EisPortDisplay.setProperties]: "+e.getMessage());
    }
  }

  /**
   * Returns true if the last display value contained any printable characters
   */
  protected boolean hasPrintableChars() {
    for (int i=0; i<MAX_BUFFER; i++) {
      // Java bytes are signed, so characters encoded from 0x80 upward compare as negative and do
      // not count as printable here.
      if (FBuffer[i] > ' ')
        return true;
    }
    return false;
  }
	
  /**
   * Connected string nodes must be in following order:
   * [0]... start/stop node EIS1(2)
   * [1]...response packet node EIS15(0)
   * [2]...response first packet available node EIS1(0)
   */

  private void beginTransmission() {
    // The state is set before anything is transmitted, so a setValue arriving during these calls
    // is ignored. Node 2, the first-packet-available flag, is optional and is sent only when at
    // least three nodes are connected.
    FState = STATE_SENDING;
    FCounter = 0;
    INodeAccess rem_node;
    // send first packet available flag
    if ( ((CMultiNodes)FEibNode).getNodeCount() >= 3) {
      rem_node = ((CMultiNodes)FEibNode).nodeAt(2);
      rem_node.getValue().assign(hasPrintableChars());
      rem_node.transmitValue(JEibDesign.CBClient);
    }
    // send start/stop
    rem_node = ((CMultiNodes)FEibNode).nodeAt(0);
    rem_node.getValue().assign(true);
    rem_node.transmitValue(JEibDesign.CBClient);
  }

  private void sendPacket() {
    // Packet n carries buffer bytes (n-1)*10 to n*10-1. For example, FCounter 4 gives offset 40,
    // and packet 5 carries the first 10 characters of row 1. The 160-byte buffer gives 16 packets,
    // and the 17th call clears the start flag.
    int offset = FCounter*PACKET_SIZE;
    if (offset < MAX_BUFFER) {
      // do wait
      try { Thread.sleep(FDelay, 0); } catch (InterruptedException e) {}
      INodeAccess rem_node = ((CMultiNodes)FEibNode).nodeAt(1);
      // The packet layout is byte 0 for the packet number, bytes 1 to 10 for text and bytes 11 to
      // 13 for spaces. It is written straight into node 1's value buffer before transmitting.
      byte[] val = ((EIBValue)rem_node.getValue()).getBuffer();
      val[0] = (byte) (++FCounter);
      for (int i=1; i<=PACKET_SIZE; i++)
        val[i] = FBuffer[offset++];
      // fill last 3 chars - at position 11,12,13
      val[13] = (byte)' ';
      val[12] = (byte)' ';
      val[11] = (byte)' ';
      rem_node.transmitValue(JEibDesign.CBClient);
    }
    else { // flag to displays, all packets were transmitted
      // Clearing start/stop signals the end of the data. Its confirmation comes back through
      // processInternal and sets the port idle.
      INodeAccess rem_node = ((CMultiNodes)FEibNode).nodeAt(0);
      rem_node.getValue().assign(false);
      rem_node.transmitValue(JEibDesign.CBClient);
      return;
    }
  }
	
  @Override
  public boolean configureNode(CMultiNodes node, IConfigurableNode cfg_node, int idx) {
    try {
      if (idx == 0) { // start/stop
        // Each slot requires a fixed data type: slot 0 EIS1 for start/stop, slot 1 EIS15 for
        // packets, and slot 2 EIS1 for first-packet-available. A mismatch or any other index is
        // rejected with false.
        if (cfg_node.getDataType() != CBISConst.EIS1) {
          LogUtil.error("[EisPortDisplay.configureNode]: " + cfg_node.getName() + " has not expected EIS1 type.");
          return false;
        }
      }
      else if (idx == 1) { // string
        if (cfg_node.getDataType() != CBISConst.EIS15) {
          LogUtil.error("[EisPortDisplay.configureNode]: " + cfg_node.getName() +" has not expected EIS15 type.");
          return false;
        }
      }
      else if (idx == 2) { // first packet available
        if (cfg_node.getDataType() != CBISConst.EIS1) {
          LogUtil.error("[EisPortDisplay.configureNode]: " + cfg_node.getName() +" has not expected EIS1 type.");
          return false;
        }
      }
      else
        return false;
		
      node.setElementAt(cfg_node, idx, (idx == 0) );
      return true;
    } catch (Exception e) {
      // When an exception occurs it is logged and the node is not installed.
      LogUtil.alert("[EisPortDisplay.configureNode]: " + cfg_node.getName() + " failed to configure - " + e.getMessage());
    }
    return false;
  }

  @Override
  public boolean configureNode(CMultiNodes node, String nodeName, int idx) {
    INodeAccess rem_node = null;
    INodePool np = JEibDesign.CBClient.getNodePool();
    try {
      if (idx == 0) { // start/stop
        // Slots 0 and 1 are created with this multi-node passed as the first argument, and slot 0
        // also uses MODE_RDREQUEST. Slot 2 is created with null there.
        rem_node = np.remNode(node, nodeName, CBISConst.EIS1, INodeAccess.MODE_RDREQUEST, 0);
      }
      else if (idx == 1) { // string
        rem_node = np.remNode(node, nodeName, CBISConst.EIS15, 0, 0);
      }
      else if (idx == 2) { // first packet available
        rem_node = np.remNode(null, nodeName, CBISConst.EIS1, 0, 0);
      }
      else
        return false;
		
      node.setElementAt(rem_node, idx, false);
			
      return true;
    } catch (Exception e) {
      LogUtil.alert("[EisPortDisplay.configureNode]: " + nodeName + " failed to configure - " + e.getMessage());
    }
    return false;
  }

  public boolean acceptToken(String tk, int node_cnt) {
    // Returning false means no extra configuration tokens are accepted, so handleToken and
    // addPrivateNode are left empty.
    return false;
  }
  
  public void handleToken(String arg, Properties prop) {
  }

  public void addPrivateNode(Properties prop, String type) {
  }
  
  public synchronized void updateItem(String source, int type) {
    File srcFile = new File(source);
    // Unreadable files and negative types are ignored. Otherwise any running transmission is
    // abandoned and its packet count reset, so that the new text starts a new cycle.
    if (srcFile.canRead() && type >= 0) {
      FCounter = 0; // reset counter
      // sending aborted
      if (FState == STATE_SENDING)
        FState = STATE_IDLE;
      if (type == 0)
        JEibDesign.getInstance().loadDefinition(this, "INT", "PARAMETER", srcFile.getAbsolutePath());
      else if (type == 1)
        JEibDesign.loadFromFile(this, srcFile.getAbsolutePath());
      else if (type == 2) {
      	  char blanks[] = new char[MAX_BUFFER];
          Arrays.fill(blanks, FILL_CHAR);
          StringBuffer val = new StringBuffer(String.copyValueOf(blanks));
          String row;
          // open and read file
          try (BufferedReader reader = new BufferedReader(new FileReader(srcFile))) {
            // At most four lines are read. An empty line leaves its row blank, end of file keeps
            // the rows read so far, and read errors are ignored. The result is still passed to
            // setValue, which starts sending because the state was just set to idle.
            for (int i=0; i<MAX_ROWS; i++) {
              row = reader.readLine();
              if (row != null && row.length() > 0)
                val.replace(i*ROW_SIZE, i*ROW_SIZE+row.length(), row);
              else if (row == null)
                break;
            }
          } catch (Exception e) {}

          // set 4x40 value to the display
          setValue( val.toString() );
      }
    }
  }

  public JEibComponent getComponent() {
    return this;
  }

}

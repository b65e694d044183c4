/*
 * Binds one named signal either to in-process wiring or to a node taken from the client daemon's
 * node pool, and moves values between the two. Port mode (WIRE, VIRTUAL, EIB, EIBLISTEN, MODBUS)
 * and direction decide the flow. Values from connected event sources go through
 * processInternal(JEibEventSource, Object) and are either re-dispatched (WIRE) or transmitted to
 * the node by putValue. Node events arrive through processEvent and are re-dispatched to
 * listeners. Mode, direction and properties must be set before initialize, which reads them once
 * to create the node; after a node is bound, setMode is ignored.
 */
package jeib.core;

import java.util.Properties;

import jeib.core.api.client.CBISConst;
import jeib.core.api.client.CMultiNodes;
import jeib.core.api.client.CVirtualNode;
import jeib.core.api.client.ClientDaemon;
import jeib.core.api.client.IConfigurableNode;
import jeib.core.api.client.INodeAccess;
import jeib.core.api.client.INodeConfigurator;
import jeib.core.api.client.INodeListener;
import jeib.core.api.client.INodePool;
import jeib.core.types.IValue;
import jeib.util.LogUtil;
import jeib.util.StringUtil;

public class JEibPort
  extends JEibComponent
  implements INodeListener, INodeConfigurator
{
  /**
   * Port directions; they share numbers with the mode constants below (IN and WIRE are both 0), so
   * a direction and a mode are told apart only by the field they are stored in.
   */
  public static final int IN = 0;
  public static final int OUT = 1;
  public static final int INOUT = 2;
  public static final int VCC = 3;
  public static final int GND = 4;
  public static final int UNUSED = 5;
  /**
   * Port modes kept in FPortMode. EIBREADER has the same value as EIB, and EIBLISTEN is only
   * reached through rdrequest=0 in setProperties, never from getModeOf.
   */
  public static final int WIRE = 0;
  public static final int VIRTUAL = 1;
  public static final int EIB = 2;
  public static final int EIBREADER = 2;
  public static final int EIBLISTEN = 3;
  public static final int MODBUS = 4;
  public static final int DISCONNECTED = 1;
  public static final int CONNECTED = 2;
  public static final String UNIT_UNKNOWN = "";
  public static final String DIR_IN = "IN";
  public static final String DIR_OUT = "OUT";
  public static final String DIR_INOUT = "INOUT";
  public static final String DIR_VCC = "VCC";
  public static final String DIR_GND = "GND";
  public static final String DIR_UNUSED = "NC";
  public static final Float UNCON_VAL = new Float(0.0D);
  protected int FPortDir = INOUT;
  protected int FPortMode = WIRE;
  protected int FPollTime;
  /**
   * Bit set of INodeAccess MODE_* flags built by setProperties and passed to remNode in
   * initialize.
   */
  protected int FAccessMode;
  protected byte FDataType;
  protected String FAlias = null;
  protected String FUnit;
  protected INodeAccess FEibNode = null;
  protected IValue FValue;
  
  /**
   * Matching ignores case; any other name, null included, gives EIB.
   */
  public static int getModeOf(String modeName)
  {
    if ("wire".equalsIgnoreCase(modeName)) {
      return WIRE;
    }
    if ("virtual".equalsIgnoreCase(modeName)) {
      return VIRTUAL;
    }
    if ("modbus".equalsIgnoreCase(modeName)) {
      return MODBUS;
    }
    return EIB;
  }
  
  /**
   * Matching ignores case; unknown names and null fall back to UNUSED, which is also how "NC" is
   * mapped.
   */
  public static int getPortDirOf(String dirName)
  {
    if (DIR_IN.equalsIgnoreCase(dirName)) {
      return IN;
    }
    if (DIR_OUT.equalsIgnoreCase(dirName)) {
      return OUT;
    }
    if (DIR_INOUT.equalsIgnoreCase(dirName)) {
      return INOUT;
    }
    if (DIR_VCC.equalsIgnoreCase(dirName)) {
      return VCC;
    }
    if (DIR_GND.equalsIgnoreCase(dirName)) {
      return GND;
    }
    return UNUSED;
  }
  
  /**
   * Reverse of the string lookup; any number outside 0 to 4 maps to "NC".
   */
  public static String getPortDirOf(int dir)
  {
    if (dir == IN) {
      return DIR_IN;
    }
    if (dir == OUT) {
      return DIR_OUT;
    }
    if (dir == INOUT) {
      return DIR_INOUT;
    }
    if (dir == VCC) {
      return DIR_VCC;
    }
    if (dir == GND) {
      return DIR_GND;
    }
    return DIR_UNUSED;
  }
  
  public JEibPort()
  {
    this(null);
  }
  
  public JEibPort(String name)
  {
    this(name, null);
  }
  
  public JEibPort(String name, JEibComponent parent)
  {
    super(name, parent);
    // Defaults: data type 1 (the same as the "eis" property default), no access flags, no polling,
    // empty unit.
    this.FDataType = 1;
    this.FAccessMode = 0;
    this.FPollTime = 0;
    this.FUnit = "";
  }
  
  public INodeAccess getEibNode()
  {
    return this.FEibNode;
  }
  
  public String getAlias()
  {
    return this.FAlias == null ? getName() : this.FAlias;
  }
  
  /**
   * With an alias and a parent, the long form joins the parent's full name and the alias, e.g.
   * parent "hall" and alias "lamp" give "hall.lamp"; the short form is the alias alone.
   */
  public String getDisplayName(boolean shortForm)
  {
    if (this.FAlias != null) {
      return (this.FParent != null) && (!shortForm) ? this.FParent.getFullName() + "." + getAlias() : getAlias();
    }
    return super.getDisplayName(shortForm);
  }
  
  public int getPortDir()
  {
    return this.FPortDir;
  }
  
  public String getUnit()
  {
    return this.FUnit;
  }
  
  public Object getValue()
  {
    // A bound node supplies the live value; the cached FValue is returned only when no node is
    // bound, as for WIRE ports or when initialize did not bind one.
    return this.FEibNode != null ? this.FEibNode.getValue() : this.FValue;
  }
  
  public boolean isNamed(String name)
  {
    return (this.FName.equalsIgnoreCase(name)) || ((this.FAlias != null) && (this.FAlias.equalsIgnoreCase(name)));
  }
  
  public void initialize(Object context)
  {
    // Only a ClientDaemon context creates a node; WIRE ports never get one, and the null check
    // stops a second call from binding a new node.
    if (((context instanceof ClientDaemon)) && (this.FPortMode != WIRE) && (this.FEibNode == null))
    {
      INodePool nodePool = ((ClientDaemon)context).getNodePool();
      try
      {
        // The port registers itself as the node's listener. VIRTUAL and MODBUS differ only in the
        // tag, while EIB and EIBLISTEN use remNode with the access flags and poll time set by
        // setProperties.
        if (this.FPortMode == VIRTUAL) {
          this.FEibNode = nodePool.remVirtualNode(this, this.FName, this.FDataType, CVirtualNode.TAG_VIRTUAL);
        } else if (this.FPortMode == MODBUS) {
          this.FEibNode = nodePool.remVirtualNode(this, this.FName, this.FDataType, CVirtualNode.TAG_MODBUS);
        } else {
          this.FEibNode = nodePool.remNode(this, this.FName, this.FDataType, this.FAccessMode, this.FPollTime);
        }
        initInternal();
      }
      catch (Exception e)
      {
        // If the pool call threw, FEibNode stays null and the port then acts as an unbound port.
        LogUtil.error("[JEibPort.initialize]: " + e.getMessage());
      }
    }
  }
  
  public void connectTo(String portName, JEibEventSource source)
  {
    // WIRE ports listen in every direction; node ports listen only when they can transmit, so an
    // IN node port takes values from its node alone.
    if ((this.FPortMode == WIRE) || (this.FPortDir == OUT) || (this.FPortDir == INOUT)) {
      source.addEventListener(this);
    }
  }
  
  public void disconnect()
  {
    // Detaching before dropping the reference stops further node events reaching this port.
    if (this.FEibNode != null)
    {
      this.FEibNode.removeNodeListener(this);
      this.FEibNode = null;
    }
    this.FValue = null;
    super.disconnect();
  }
  
  /**
   * Hook that stores the incoming value; fromNode is true for values from the bound node and false
   * for wire values. Returning false stops the dispatch or transmit that follows.
   */
  protected boolean acceptValue(IValue value, boolean fromNode)
  {
    this.FValue = value;
    return this.FValue != null;
  }
  
  protected void initInternal() {}
  
  /**
   * Uses the same gate as connectTo; a value that is not an IValue fails the cast and is only
   * logged.
   */
  protected void processInternal(JEibEventSource source, Object value)
  {
    if ((value != null) && ((this.FPortMode == WIRE) || (this.FPortDir == OUT) || (this.FPortDir == INOUT))) {
      try
      {
        if (acceptValue((IValue)value, false)) {
          // WIRE ports forward to their own listeners; node ports send the value out and do not
          // re-dispatch it.
          if (this.FPortMode == WIRE) {
            dispatchEvent(this.FValue);
          } else {
            putValue();
          }
        }
      }
      catch (Exception e)
      {
        LogUtil.error("[JEibPort.processInternal]: " + e.getMessage());
      }
    }
  }
  
  protected void processInternal(INodeAccess node, Object value)
  {
    // Events from any node other than the bound one are ignored.
    if ((value != null) && (this.FEibNode != null) && (this.FEibNode.equals(node))) {
      try
      {
        if (acceptValue((IValue)value, true)) {
          dispatchEvent(this.FValue);
        }
      }
      catch (Exception e)
      {
        LogUtil.error("[JEibPort.processInternal]: " + e.getMessage());
      }
    }
  }
  
  protected void putValue()
  {
    // A disabled port keeps the stored value but sends nothing.
    if ((this.FEnabled) && (this.FValue != null) && ((this.FPortDir == OUT) || (this.FPortDir == INOUT))) {
      putValue(this.FValue);
    }
  }
  
  protected void putValue(Object value)
  {
    try
    {
      if (this.FEibNode != null) {
        // The value goes out in string form through the shared JEibDesign.CBClient; with no bound
        // node nothing is sent.
        this.FEibNode.transmitValue(JEibDesign.CBClient, value.toString());
      }
    }
    catch (Exception e)
    {
      LogUtil.error("[JEibPort.putValue]: " + this.FName + "/" + value.getClass().getName() + "/" + e.getMessage());
    }
  }
  
  public void setMode(int mode)
  {
    // Ignored once a node is bound, because initialize chose the node kind from the mode.
    if ((this.FEibNode == null) && (this.FPortMode != mode)) {
      this.FPortMode = mode;
    }
  }
  
  public void setDataType(int dataType)
  {
    // The byte cast keeps only the low 8 bits.
    this.FDataType = ((byte)dataType);
  }
  
  public void setDirection(int direction)
  {
    if (this.FPortDir != direction) {
      this.FPortDir = direction;
    }
  }
  
  public void setAlias(String alias)
  {
    this.FAlias = alias;
  }
  
  public void setProperties(Properties properties)
  {
    setProperties(properties, null);
  }
  
  /**
   * Call after setMode and setDirection: the mode decides which keys are read and the direction
   * decides the read-request flag. Malformed numbers throw NumberFormatException to the caller.
   */
  public void setProperties(Properties properties, String[] termArgs)
  {
    if (properties != null)
    {
      // An alias set earlier through setAlias wins over the "alias" property.
      if (this.FAlias == null) {
        this.FAlias = properties.getProperty("alias");
      }
      if (this.FPortMode != WIRE)
      {
        // Access flags are rebuilt from zero on each call.
        this.FAccessMode = 0;
        this.FDataType = ((byte)Integer.parseInt(properties.getProperty("eis", "1")));
        this.FPollTime = Integer.parseInt(properties.getProperty("poll", "0"));
        String unit = properties.getProperty("unit");
        if (unit != null) {
          this.FUnit = StringUtil.Dequote(unit);
        }
        // The keys below apply only to EIB ports. rdrequest=0 switches the port to EIBLISTEN,
        // which then skips the read-request bit.
        if ((this.FPortMode != VIRTUAL) && (this.FPortMode != MODBUS))
        {
          // Once a port has become EIBLISTEN, a later call with rdrequest=1 does not switch it
          // back to EIB.
          if (Integer.parseInt(properties.getProperty("rdrequest", "1")) == 0) {
            this.FPortMode = EIBLISTEN;
          }
          // OUT ports never request reads; e.g. an EIB IN port with default properties ends with
          // MODE_RDREQUEST and MODE_UNSIGNED.
          if ((this.FPortMode == EIB) && (this.FPortDir != OUT)) {
            this.FAccessMode |= INodeAccess.MODE_RDREQUEST;
          }
          // The unsigned bit is set unless unsigned=0 or signed=1, so a port is unsigned by default.
          if ((Integer.parseInt(properties.getProperty("unsigned", "1")) != 0) && (Integer.parseInt(properties.getProperty("signed", "0")) != 1)) {
            this.FAccessMode |= INodeAccess.MODE_UNSIGNED;
          }
          // Only peek=1 adds MODE_PEEKVAL.
          if (Integer.parseInt(properties.getProperty("peek", "0")) == 1) {
            this.FAccessMode |= INodeAccess.MODE_PEEKVAL;
          }
        }
        // Applies to every non-WIRE mode, VIRTUAL and MODBUS included.
        if (properties.containsKey("condition")) {
          JEibTerm.addTermTo(this, properties, termArgs);
        }
      }
    }
  }
  
  /**
   * Checks that an existing node fits slot index of a multi-node group, then stores it there. EIS2
   * groups take EIS1, EIS2 and EIS6 in slots 0 to 2, slot 2 being the status element; EIS7 groups
   * take EIS1 in slots 0 and 1 and have no status element. Other slots, a wrong type or an
   * exception give false.
   */
  public boolean configureNode(CMultiNodes multiNodes, IConfigurableNode node, int index)
  {
    boolean statusElement = false;
    boolean forceReadable = false;
    try
    {
      switch (multiNodes.getDataType())
      {
      case CBISConst.EIS2: 
        if (index == 0)
        {
          if (node.getDataType() != CBISConst.EIS1)
          {
            LogUtil.error("[JEibPort.configureNode]: " + node.getName() + " has not expected EIS1 type.");
            return false;
          }
        }
        else if (index == 1)
        {
          if (node.getDataType() != CBISConst.EIS2)
          {
            LogUtil.error("[JEibPort.configureNode]: " + node.getName() + " has not expected EIS2 type.");
            return false;
          }
        }
        else if (index == 2)
        {
          if (node.getDataType() != CBISConst.EIS6)
          {
            LogUtil.error("[JEibPort.configureNode]: " + node.getName() + " has not expected EIS6 type.");
            return false;
          }
          // A status node that cannot be read is switched below.
          forceReadable = !node.isReadable();
          statusElement = true;
        }
        else
        {
          return false;
        }
        break;
      case CBISConst.EIS7: 
        if ((index != 0) && (index != 1)) {
          return false;
        }
        if (node.getDataType() != CBISConst.EIS1)
        {
          LogUtil.error("[JEibPort.configureNode]: " + node.getName() + " has not expected EIS1 type.");
          return false;
        }
        break;
      default: 
        // The status slot counts only for a readable group, and -1 matches no slot. Status index 0
        // marks every slot as a status element, but only the status slot is forced readable; e.g.
        // statusIndex 0 and index 3 give statusElement true and forceReadable false.
        int statusIndex = multiNodes.isReadable() ? multiNodes.getStatusIndex() : -1;
        forceReadable = (index == statusIndex) && (!node.isReadable());
        statusElement = (index == statusIndex) || (statusIndex == 0);
      }
      multiNodes.setElementAt(node, index, statusElement);
      // The node is registered again only when changeMode(2) returns true.
      if ((forceReadable) && (node.changeMode(2))) {
        JEibDesign.CBClient.registerNode(node);
      }
      return true;
    }
    catch (Exception e)
    {
      LogUtil.error("[JEibPort.configureNode]: " + node.getName() + " failed to configure - " + e.getMessage());
    }
    return false;
  }
  
  /**
   * Gets or creates the node for slot index by name and stores it as a non-status element. Slots
   * outside EIS2 0-2 or EIS7 0-1 leave node null and return false. Failures are logged at debug
   * level only.
   */
  public boolean configureNode(CMultiNodes multiNodes, String nodeName, int index)
  {
    INodeAccess node = null;
    INodePool nodePool = JEibDesign.CBClient.getNodePool();
    try
    {
      int statusIndex;
      switch (multiNodes.getDataType())
      {
      case CBISConst.EIS2: 
        if (index == 0) {
          node = nodePool.remNode(null, nodeName, CBISConst.EIS1, 0, 0);
        } else if (index == 1) {
          node = nodePool.remNode(null, nodeName, CBISConst.EIS2, 0, 0);
        } else if (index == 2) {
          // The EIS2 status node gets the group as listener, the group's poll time and a read
          // request only when the group is readable.
          node = nodePool.remNode(multiNodes, nodeName, CBISConst.EIS6, multiNodes.isReadable() ? INodeAccess.MODE_RDREQUEST : 0, multiNodes.getPollTime());
        }
        break;
      case CBISConst.EIS7: 
        if ((index == 0) || (index == 1)) {
          node = nodePool.remNode(null, nodeName, CBISConst.EIS1, 0, 0);
        }
        break;
      default: 
        statusIndex = multiNodes.isReadable() ? multiNodes.getStatusIndex() : -1;
        // Example: a readable group with status index 1 gives slot 1 the group as listener, access
        // mode 2 and the group poll time, while slot 0 gets no listener, mode 0 and no polling;
        // with status index 0 every slot gets the group as listener but only slot 0 is polled.
        node = nodePool.remNode(index == statusIndex ? multiNodes : statusIndex == 0 ? multiNodes : null, nodeName, multiNodes.getDataType(), index == statusIndex ? 2 : 0, index == statusIndex ? multiNodes.getPollTime() : 0);
      }
      if (node == null) {
        return false;
      }
      multiNodes.setElementAt(node, index, false);
      return true;
    }
    catch (Exception e)
    {
      LogUtil.debug("[JEibPort.configureNode]: " + nodeName + " failed to configure - " + e.getMessage());
    }
    return false;
  }
  
  public void processEvent(INodeAccess node)
  {
    // OUT ports ignore node events; others pass on the node's current value.
    if ((this.FPortDir == IN) || (this.FPortDir == INOUT)) {
      processInternal(node, node.getValue());
    }
  }
  
  /**
   * Status notifications are ignored.
   */
  public void processStatus(INodeAccess node) {}
}

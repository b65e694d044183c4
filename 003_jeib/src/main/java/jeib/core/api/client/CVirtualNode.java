/*
 * Provides a node whose value lives in memory rather than arriving as EIB binary data. The
 * constructor picks the value class from the EIS code: boolean for EIS1, float for EIS5/EIS9,
 * integer for EIS6/10/11/14, and string otherwise. The tag selects the name that getTagName
 * returns. When the communicator is offline, transmitValue remembers it, and setConnected posts
 * the value as soon as the node becomes connected. updateNode treats null data as a connection
 * signal and any other data as a new textual value.
 */
package jeib.core.api.client;

import jeib.core.types.IValue;
import jeib.core.types.JEibBoolean;
import jeib.core.types.JEibFloat;
import jeib.core.types.JEibInteger;
import jeib.core.types.JEibString;

public class CVirtualNode extends CNode
{
  private final static String STAG_VIRTUAL = "vir";
  private final static String STAG_MODBUS  = "mdb";
  /**
   * Indexed by the TAG_ constants, so TAG_VIRTUAL (0) gives "vir" and TAG_MODBUS (1) gives "mdb".
   */
  private final static String[] SUPPORTED_TAGS = {STAG_VIRTUAL,STAG_MODBUS};

  public final static int TAG_VIRTUAL = 0;
  public final static int TAG_MODBUS = 1;
  public final static int TAG_MAXID = TAG_MODBUS;

  private int FDataType;
  private int FTag;
  private ICommunicator FPostProcessor = null;

  protected CVirtualNode(String name) { this(name,CBISConst.EIS1); }

  protected CVirtualNode(String name, int devDataType)
  {
    this(name,devDataType,TAG_VIRTUAL);
  }

  protected CVirtualNode(String name, int devDataType, int tag)
  {
    super(name);
    FTag = tag;
    FDataType = devDataType;
    switch(FDataType)
    {
      case CBISConst.EIS1:
        FValue = new JEibBoolean();
        break;
      case CBISConst.EIS5:
      case CBISConst.EIS9:
        FValue = new JEibFloat();
        break;
      case CBISConst.EIS6:
      case CBISConst.EIS10:
      case CBISConst.EIS11:
      case CBISConst.EIS14:
        FValue = new JEibInteger();
        break;
      default:
        FValue = new JEibString();
        break;
    }
  }

  public String getTagName() { return SUPPORTED_TAGS[FTag]; }

  /**
   * A tag outside TAG_VIRTUAL..TAG_MAXID is ignored and the current tag is kept.
   */
  public void setTag(int tag)
  {
    if (tag >= TAG_VIRTUAL && tag <= TAG_MAXID)
      FTag = tag;
  }

  public void assignValue(String sVal)
  {
    FValue.assign(sVal); 
  }

  public void assignValue(IValue newVal)
  {
    FValue.assign(newVal); 
  }

  /**
   * Post the value to the communicator, or defer it until the node is connected.
   */
  public void transmitValue(ICommunicator comm)
  {
    // A null communicator falls through to the else branch and clears any deferred post.
    if (comm != null && comm.isOnline()) comm.postValue(this);
    else FPostProcessor = comm;
  }

  protected synchronized void setConnected(boolean isConnected)
  {
    super.setConnected(isConnected);
    // The check has to follow the super call, because that call updates FIsConnected. The deferred
    // post is sent only once and then dropped.
    if (FIsConnected && FPostProcessor != null)
    {
      FPostProcessor.postValue(this);
      FPostProcessor = null;
    }
  }

  public byte getDataType() { return (byte)FDataType; }

  protected synchronized void updateNode(String data, int devAddr, int action,
                                         long time)
  {
    FUpdateTime = time;
    if (data == null)
    {
      // Null data with action 0 means the node went offline. Listeners are told first, and the
      // update time is reset to 0 afterwards; any other action marks the node connected.
      if (action == 0)
      {
        FIsConnected = false;
        FIsDataValid = false;
        if (FRefCount > 0) fireStatus();
        FUpdateTime = 0;
      }
      else setConnected(true);
    }
    else
    {
      FEibAction = action;
      // Data is assigned as text, unlike CObjectNode, which decodes it as a binary string.
      FValue.assign(data);
      FIsConnected = true;
      FIsDataValid = true;
      if (FRefCount > 0) fireEvent();
    }
  }
}

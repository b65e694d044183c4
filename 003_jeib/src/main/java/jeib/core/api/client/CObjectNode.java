package jeib.core.api.client;

import jeib.core.api.util.EIBPhysicalAddr;
import jeib.core.types.IValue;

/**
 * The implementation access to the EIB communication object.
 * The object implements the interface {@link INodeAccess} to connect it with
 * the communicator and other abstract objects.
 *
 */
public class CObjectNode extends CNode implements IConfigurableNode
{
  protected int FMode;
  private int FNodeAddress;
  private int FPollTime;

  protected CObjectNode(String name, int valueType)
  {
    this(name,valueType,1,0);
  }

  protected CObjectNode(String name, int valueType, int mode)
  {
    this(name,valueType,mode,0);
  }

  protected CObjectNode(String name, int valueType, int mode, int pollTime)
  {
    super(name);
    FMode = mode;
    //if valueType is 0 the type is explicit defined when the program acquires the access
    FValue = valueType > 0 ? EIBValue.getInstance(valueType,(FMode&MODE_UNSIGNED)==0) : null;
    FNodeAddress = 0;
    FPollTime = pollTime;
    FEibAction = 0;
  }

  @Override
  public void assignValue(String sVal)
  { 
   if (FValue != null) FValue.assign(sVal);
  }
 
  @Override
  public void assignValue(IValue newVal)
  { 
   if (FValue != null) FValue.assign(newVal);
  }

  /**
   * Get a list of set mode flags as character string.
   * @param mode int accepted  mode
   * @return String encoded mode holder
   */
  public static String modeToString(int mode)
  {
    StringBuffer result = new StringBuffer();
    // Only flags 0x02 ("r") and 0x04 ("f") are shown; all other bits are ignored.
    if ((mode & MODE_RDREQUEST) != 0) result.append("r");
    if ((mode & MODE_PEEKVAL) != 0) result.append("f");
    return result.toString();
  }

  public byte getDataType()
  {
    return FValue != null && FValue instanceof EIBValue ?
                                 ((EIBValue)FValue).getDataType() : 0;
  }

  /**
   * Get setting of the object mode. The modes are used for definition of global
   * EIB node object behavior.
   *
   * @return int active mode
   */
  public int getMode() { return FMode; }

  /**
   * Sets the flags of active modes for this object.
   * @param mode int mode flags
   * @return boolean true if the mode for this object is changed
   */
  public boolean changeMode(int mode)
  {
    boolean isSet = false;

    // Flags are only added, never cleared. Example: FMode 0x02 and mode 0x06 give 0x04, so 0x04 is
    // set and true is returned.
    int newFlag = ((FMode ^ mode) & MODE_RQMASK) & mode;
    if ((newFlag & MODE_RDREQUEST) != 0)
    {
      isSet = true;
      FMode |= MODE_RDREQUEST;
    }
    if ((newFlag & MODE_PEEKVAL) != 0)
    {
      isSet = true;
      FMode |= MODE_PEEKVAL;
    }
    return isSet;
  }

  public synchronized boolean isActive()
  {
    if (FRefCount > 0) return true;
    else return false;
  }

  /**
   * Checks if object is a connector node.
   * @return boolean true, the object is an EIB node
   */
  public boolean isEibNode() { return true; }

  /**
   * Verify if object is readable from EIB.
   * @return boolean true if read is enabled
   */
  public boolean isReadable()
  {
    // Readable when either flag 0x02 or 0x04 is set.
    if ((FMode & MODE_RQMASK) != 0)
      return true;
    else
      return false;
  }

  /**
   * Returns the network address of EIB node object.
   * @return int network address of object
   */
  public int getNodeAddress() { return FNodeAddress; }

  /**
   * Returns the poll interval of the EIB node object.
   *
   * @return int poll interval value
   */
  public int getPollTime() { return FPollTime; }

  public long getUpdateTime() { return FUpdateTime; }

  /**
   * Set value type of object node.
   * @param valueType int type of data for this object
   * @param signed boolean true if the value is signed
   */
  public synchronized void setDataType(int valueType, boolean signed)
  { 
    // The type can be set only once; later calls are ignored while a value exists.
    if (FValue == null)
        FValue = valueType > 0 ? EIBValue.getInstance(valueType,signed) : null; 
  }

  /**
   * Set not specific generic data type (e.g. scale 8 byte independent on data type).
   * @param genericType int representation of data type in byte form
   */
  public synchronized void setGenericType(int genericType)
  {
    if (FValue == null && genericType > 0)
    {
     FValue = EIBValue.getInstance(0,(byte)genericType); 
    }
  }

  /**
   * Set poll interval for this EIB node object.
   * @param newTime int poll interval
   */
  public synchronized void setPollTime(int newTime)
  {
    FPollTime = newTime;
  }

 /**
  * Set the EIB address of the network node this object was received from.
  * @param sVal String EIB physical address
  */
  protected synchronized void setNodeAddress(String sVal)
  {
    FNodeAddress = EIBPhysicalAddr.valueOf(sVal);
  }

  protected synchronized void updateNode(String data, int devAddr, int action,
                                         long time)
  {
    FUpdateTime = time;
    // Null data with action 0 means a disconnect. Other null actions change nothing here, unlike
    // in CVirtualNode.
    if (data == null)
    {
      if (action == 0)
      {
        FIsConnected = false;
        FIsDataValid = false;
        if (FRefCount > 0) fireStatus();
        // Reset after the status is fired, so listeners still see the disconnect time.
        FUpdateTime = 0;
      }
    }
    else if (FValue != null)
    {
      // Data arriving before a type is set is dropped, although its update time is still recorded.
      FNodeAddress = devAddr;
      FEibAction = action;
      ((EIBValue)FValue).fromBinaryString(data);
      FIsConnected = true;
      FIsDataValid = true;
      if (FRefCount > 0) fireEvent();
    }
  }
}

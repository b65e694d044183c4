package jeib.core.api.client;

import java.util.ArrayList;

import jeib.core.types.IValue;
import jeib.util.LogUtil;

/**
 * Function block for grouping connector node objects and object nodes in one container, to
 * control a multiway event dependent on state.
 * Values received from the EIB shortly after a transmit are ignored.
 *
 */
public class CNodesContainer extends CVirtualNode implements INodeListener
{
  /**
   * Duplicates are not checked, and indexOf reports the first match.
   */
  private ArrayList FNodes = new ArrayList(); 
  private int FEventIndex = -1;
  private int FStatusIndex;
  private long FLastUpdate = 0, FLastTransmit = 0;

  /**
   * Protected ctor used by client controller
   *
   * @param name String name of the container
   * @param devDataType int EIS standard type of data
   */
  protected CNodesContainer(String name, int devDataType)
  {
	super(name,devDataType,CVirtualNode.TAG_VIRTUAL);
	// -1 means no status node is chosen, so events from any member are taken.
	FStatusIndex = -1;
  }

  /**
   * Lock all nodes in the container.
   */
  protected void lock()
  {
    super.lock();
    for (int i=0; i < FNodes.size(); i++)
    {
      CNode node = (CNode)FNodes.get(i);
      if (node != null) node.lock();
    }
  }

  /**
   * Unlock all nodes in the container.
   */
  protected void unlock()
  {
    super.unlock();
    for (int i=0; i < FNodes.size(); i++)
    {
      CNode node = (CNode)FNodes.get(i);
      if (node != null) node.unlock();
    }
  }

  /**
   * Empty container creator.
   * @param name String container name
   * @param dataType int EIS standard type of data
   * @return CNodesContainer container object
   */
  public static CNodesContainer createContainer(String name, int dataType)
  {
    return new CNodesContainer(name, dataType);
  }

 /**
  * Add node object to the container. Optionally, automatically register
  * the container as listener of the node. 
  * @param node INodeAccess object
  * @param addListener boolean true the container is registered as listener
  */
 public void addNode(INodeAccess node, boolean addListener)
 {
   if (node != null)
   {
     FNodes.add(node);
     if (addListener) node.addNodeListener(this);
   }
 }

 @Override
 public boolean isEibNode() { return true; }

 @Override
 public byte getDataType() { return super.getDataType();}

 /**
  * Get the event position in array of processed events.
  * @return int index of processed event
  */
 public int getEventIndex() { return FEventIndex; }

 /**
  * Get number of attached nodes.
  * @return int number of enabled nodes in container
  */
 public int getNodeCount() { return FNodes.size(); }

 /**
  * Get the index of specified node to the container.
  * @param node INodeAccess object
  * @return int position of node in array or -1
  */
 public int indexOf(INodeAccess node)
 {
   return FNodes.indexOf(node);
 }

 /**
  * Get the node object from the specified position.
  * @param index int index of container array
  * @return INodeAccess object
  */
 public INodeAccess nodeAt(int index)
 {
   if (index >= 0 && index < FNodes.size())
     return (INodeAccess)FNodes.get(index);
   else
     return null;
 }

 /**
  * Get the status node position in container.
  * @return int status node position
  */
 public int getStatusIndex() { return FStatusIndex; }

 /**
  * Set the specified node to provide the connection status reference.
  * @param index int status node position
  */
 public void setStatusIndex(int index)
 {
   if (index < 0) index = 0;
   // Clamped like the index; with an empty list this yields -1, which again accepts events from
   // all members.
   FStatusIndex = index < FNodes.size() ? index : FNodes.size()-1;
 }

 @Override
 public void processEvent(INodeAccess node)
 {
   // Events raised by the container itself are ignored.
   if (!this.equals(node))
   {
     FEventIndex = indexOf(node);
     if (FEventIndex >= 0 && (FStatusIndex < 0 || FEventIndex == FStatusIndex))
     {
       long time = node.getUpdateTime();
       long tolerance = System.currentTimeMillis()+60000;
       // Same future-timestamp tolerance as CMultiNodes: a FLastUpdate more than a minute ahead
       // lets older times through.
       if ((time > FLastUpdate || (time < tolerance && FLastUpdate > tolerance)))
       {
         FIsDataValid = node.isDataValid();
         FEibAction = node.getEibAction();
         FValue = node.getValue();
         FLastUpdate = time;
         if (LogUtil.isDebugLevel())
           LogUtil.debug("[CNodesContainer.processEvent]: "+node.getName()+"@"+time+
                       " -> "+FValue);
         fireEvent();
       }
     }
   }
 }

 @Override
 public void processStatus(INodeAccess node)
 {
   FEventIndex = indexOf(node);
   if (FEventIndex >= 0)
   {
     if (FStatusIndex < 0 || FEventIndex == FStatusIndex) FIsDataValid = node.isDataValid();
     FValue = node.getValue();
     fireStatus();
   }
   else if (node == this)
   {
     if (LogUtil.isDebugLevel())
       LogUtil.debug("[CNodesContainer.processStatus]: Reset update time of "+getName());
     FLastUpdate = 0;
   }
 }

 @Override
 public void assignValue(String sVal)
 { 
    // The container value is set first, then the same value goes to every member. Members must be
    // CNode instances.
    FValue.assign(sVal);
    for (int i=0; i < FNodes.size(); i++)
      ((CNode)FNodes.get(i)).assignValue(sVal);
 }
 
 @Override
 public void assignValue(IValue newVal)
 { 
    FValue.assign(newVal);
    for (int i=0; i < FNodes.size(); i++)
       ((CNode)FNodes.get(i)).assignValue(newVal);
 }

 @Override
 public void transmitValue(ICommunicator comm, IValue value) 
 { 
	 // Recorded before sending, so that updateNode can drop echoes arriving within 500 ms.
	 FLastTransmit = System.currentTimeMillis();
	 for (int i=0; i < FNodes.size(); i++)
	   ((CNode)FNodes.get(i)).transmitValue(comm,value);
 }
	
 /**
  * Post the container value directly to the communicator.
  */
 @Override
 public void transmitValue(ICommunicator comm)
 {
   // Unlike CNode, this posts without checking isOnline and without deferring.
   if (comm != null) comm.postValue(this);
 }

 @Override
 protected synchronized void updateNode(String data, int devAddr, int action,
                                        long time)
 {
   FUpdateTime = time;
   if (data == null)
   {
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
     // ignore values arriving within 500 ms after the last transmit
     long now = System.currentTimeMillis();
     // Example: with a transmit at t, data at t+300 ms is ignored and data at t+600 ms is applied.
     // Before any transmit, FLastTransmit is 0 and everything passes.
     if (now > FLastTransmit && now - FLastTransmit > 500)
     {
       // -1 marks that the value came to the container directly, not from a member.
       FEventIndex = -1;
       FEibAction = action;
       FValue.assign(data);
       FIsConnected = true;
       FIsDataValid = true;
       if (FRefCount > 0) fireEvent();
     }
   }
 }

}

package jeib.core.api.client;

import jeib.util.LogUtil;

/**
* Class for grouping connector node objects and object nodes in one container, to
* control a multiway switch with only one object node instead of many.
*
*/
public class CMultiNodes extends CObjectNode implements INodeListener
{
 /**
  * Slots stay null until setElementAt fills them, and lock/unlock skip null slots. Those loops
  * cast every element to CObjectNode, so stored nodes must be CObjectNode instances.
  */
 private Object[] FNodes;
 private byte FDataType;
 private int FEventIndex;
 private int FStatusIndex;
 private long FLastUpdate;

 protected CMultiNodes(String name, int dataType, int nodeCount)
 {
   this(name,dataType,1,0,nodeCount);
 }

 protected CMultiNodes(String name, int dataType, int mode, int nodeCount)
 {
   this(name,dataType,mode,0,nodeCount);
 }

 protected CMultiNodes(String name, int dataType, int mode, int pollTime,
                       int nodeCount)
 {
   super(name,0,mode,pollTime);
   FDataType = (byte)dataType;
   FNodes = new Object[nodeCount];
   FEventIndex = -1;
   FLastUpdate = 0;
   // For EIS2 the status node is fixed at position 2, and setStatusIndex leaves it unchanged for
   // that type.
   FStatusIndex = FDataType==CBISConst.EIS2 ? 2 : 0;
 }

 protected void lock()
 {
   super.lock();
   for (int i=0; i < FNodes.length; i++)
   {
     CObjectNode node = (CObjectNode)FNodes[i];
     if (node != null) node.lock();
   }
 }

 protected void unlock()
 {
   super.unlock();
   for (int i=0; i < FNodes.length; i++)
   {
     CObjectNode node = (CObjectNode)FNodes[i];
     if (node != null) node.unlock();
   }
 }

 /**
  * Empty container creator.
  * @param name String container name
  * @param nodeCount int maximum nodes in container
  * @return CMultiNodes container object
  */
 public static CMultiNodes createContainer(String name, int nodeCount)
 {
   return new CMultiNodes(name,0,nodeCount);
 }

 /**
  * Set an EIB node access into the specified position of the container.
  * Register a multinode as listener of EIB node enables communication
  * and status update event from this node.
  * @param node INodeAccess object
  * @param index int position of node in the container
  * @param addListener boolean true the container is registered as listener
  */
 public void setElementAt(INodeAccess node, int index, boolean addListener)
 {
   if (node != null && index >= 0 && index < FNodes.length)
   {
     FNodes[index] = node;
     if (addListener) node.addNodeListener(this);

     long time = node.getUpdateTime();
     // Only a node newer than the last update replaces the value. For EIS2 this further requires
     // that the last processed event came from position 2.
     if (time > FLastUpdate && (FDataType != CBISConst.EIS2 || FEventIndex == 2))
     {
       // Position 0 decides validity on its own; a later position also keeps validity that the
       // container already had.
       FIsDataValid = node.isDataValid() || (FIsDataValid && index > 0);
       FEibAction = node.getEibAction();
       FValue = node.getValue();
       FLastUpdate = time;
       fireEvent();
     }
   }
 }

 public boolean isEibNode() { return false; }

 public byte getDataType() { return FDataType; }

 /**
  * Get the event position in array of processed events.
  * @return int index of proccessed event
  */
 public int getEventIndex() { return FEventIndex; }

 /**
  * Get number of attached nodes.
  * @return int number of enabled nodes in container
  */
 public int getNodeCount() { return FNodes.length; }

 /**
  * Get the index of specified node to the container. 
  * @param node INodeAccess object
  * @return int position of node in array or -1
  */
 public int indexOf(INodeAccess node)
 {
   for (int i=0; i < FNodes.length; i++)
   {
     if (node == FNodes[i]) return i;
   }
   return -1;
 }

 /**
  * Get the node object from the specified position.
  * @param index int index of container array
  * @return INodeAccess object
  */
 public INodeAccess nodeAt(int index)
 {
   if (index >= 0 && index < FNodes.length)
     return (INodeAccess)FNodes[index];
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
   if (FDataType != CBISConst.EIS2)
   {
     if (index < 0) index = 0;
     // Clamped into 0..length-1, e.g. 3 slots and index 7 gives 2; with no slots the result is -1.
     FStatusIndex = index < FNodes.length ? index : FNodes.length-1;
   }
 }

 public void processEvent(INodeAccess node)
 {
   // Overwritten on every event, and set to -1 for nodes that are not in the container.
   FEventIndex = indexOf(node);
   if (FEventIndex >= 0)
   {
     long time = node.getUpdateTime();
     // If FLastUpdate lies more than a minute ahead of now (e.g. the clock was set back), an older
     // timestamp is accepted so the container does not stall until the clock catches up.
     long tolerance = System.currentTimeMillis()+60000;
     if ((time >= FLastUpdate || (time < tolerance && FLastUpdate > tolerance)) &&
         (FDataType != CBISConst.EIS2 || FEventIndex == 2))
     {
       FIsDataValid = node.isDataValid();
       FEibAction = node.getEibAction();
       FValue = node.getValue();
       FLastUpdate = time;
       if (LogUtil.isDebugLevel())
         LogUtil.debug("[CMultiNodes.processEvent]: "+node.getName()+"@"+time+
                       " -> "+FValue);
       fireEvent();
     }
   }
 }

 public void processStatus(INodeAccess node)
 {
   FEventIndex = indexOf(node);
   if (FEventIndex >= 0)
   {
     // Only the status node changes validity, but every member's status updates the value.
     if (FEventIndex == FStatusIndex) FIsDataValid = node.isDataValid();
     FValue = node.getValue();
     fireStatus();
   }
   else if (node == this)
   {
     if (LogUtil.isDebugLevel())
       LogUtil.debug("[CMultiNodes.processStatus]: Reset update time of "+getName());
     // A status call carrying the container itself clears the last update time, so the next member
     // event always passes the time check.
     FLastUpdate = 0;
   }
 }
}

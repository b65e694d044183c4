package jeib.core.api.client;

import jeib.core.types.IValue;
import jeib.util.Attributes;

/**
 * The implementation access to the EIB communication node.
 * The object implements the interface {@link INodeAccess} to connect it with
 * the communicator and other abstract objects.
 * <p>
 */
abstract class CNode implements INodeAccess
{
 protected String FTagName;
 protected String FName;
 protected String FAlias;
 protected IValue FValue;
 protected boolean FIsConnected;
 protected boolean FIsDataValid;
 protected long FUpdateTime;
 protected int FRefCount;
 protected int FEibAction;
 /**
  * Null means no listener is registered, and fireStatus/fireEvent then do nothing.
  */
 private INodeListener FListenerChain;
 private Object FUserObject;
 private Attributes FAttributes;

 protected CNode(String name)
 {
   FName = name;
   FAlias = null;      // no external name
   FListenerChain = null;
   // Starts at 1 so a new node is active. Once unlock brings it to 0, events and status
   // notifications are suppressed.
   FRefCount = 1;      // register 1x in the session
   FIsDataValid = false;
   FIsConnected = false;
   FUpdateTime = 0;
 }

 /**
  * Assign a new value provided as string to value holder. The new value is not
  * transmitted automatically to the communicator and has not the any effect on
  * value of called node object.
  * @param sVal string presentation of new value
  */
 public abstract void assignValue(String sVal);

 /**
  * Assign a new value provided as value object to value holder. The new value
  * is not
  * transmitted automatically to the communicator and has not the any effect on
  * value of called node object.
  * @param newVal IValue object with new value
  */
 public abstract void assignValue(IValue newVal);

 /**
  * Checks
  * whether the node has received valid data from the EIB.
  * @return true, if data is valid, false otherwise
  */
 public boolean isDataValid() { return FIsDataValid; }

 /**
  * Checks if the node is connected to EIB.
  * @return boolean if connection is online
  */
 public boolean isConnected() { return FIsConnected; }

 /**
  * Get value type of EIB node object. The data type is defined by vendor and
  * depends on EIB installation.
  * @return int code of data type
  */
 public abstract byte getDataType();

 /**
  * Returns "" rather than null when no alias is set.
  */
 public String getAlias() { return FAlias==null ? "" : FAlias; }

 /**
  * Get code of last action for EIB node. The action code is submitted by application
  * on state change event from EIB node object.
  * @return int action code
  */
 public int getEibAction() { return FEibAction; }

 public String getName() { return FName; }

 /**
  * Get the value object of EIB node. Changes to value object not has any effect
  * on value of node. The value is for read only.
  * @return IValue object of EIB node
  */
 public IValue getValue() { return FValue; }

 /**
  * Checks
  * whether a node is active, that means used by program.
  * @return boolean if node is active
  */
 public synchronized boolean isActive()
 {
   if (FRefCount > 0) return true;
   else return false;
 }

 /**
  * Checks if object is a connector node.
  * @return boolean if the object is EIB connector node
  */
 public boolean isEibNode() { return true; }

 public long getUpdateTime() { return FUpdateTime; }

 protected synchronized void lock() { FRefCount++; }

 protected synchronized void unlock()
 {
   // Never drops below zero, so extra unlock calls have no effect.
   if (FRefCount > 0) FRefCount--;
 }

 /**
  * Set alias name of node object. The setting of external name not has any
  * effect on EIB node name.
  * @param newAlias String alias name
  */
 public void setAlias(String newAlias) { FAlias = newAlias; }

 /**
  * Set flag if the EIB subsystem is online or not.
  * @param isConnected boolean flag showing the status
  */
 protected synchronized void setConnected(boolean isConnected)
 {
   if (FIsConnected != isConnected)
   {
     FIsConnected = isConnected;
     // Fires only on an actual change and only while the node is active.
     if (FRefCount > 0) fireStatus();
   }
 }

 /**
  * Assign the new value and send it immediately to the communicator.
  *
  * @param comm ICommunicator object
  * @param newValue String with value expression
  */
 public void transmitValue(ICommunicator comm,String newValue)
 {
   // The value is assigned before transmitting so the communicator posts the new value.
   assignValue(newValue);
   transmitValue(comm);
 }

 /**
  * Assign the new value and send it immediately to the communicator.
  *
  * @param comm ICommunicator object
  * @param newValue IValue object with value expression
  */
 public void transmitValue(ICommunicator comm, IValue newValue)
 {
   assignValue(newValue);
   transmitValue(comm);
 }

/**
  * Make a request to send the value of object immediately from communicator.
  *
  * @param comm ICommunicator object or null if the controller is
  *             offline
  */
 public void transmitValue(ICommunicator comm)
 {
   // When comm is null or offline the value is not posted; CVirtualNode overrides this to defer
   // the post.
   if (comm != null && comm.isOnline()) comm.postValue(this);
 }

 /**
  * Set newly received the value to node object (invoked by communicator).
  * @param data String data received from the EIB
  * @param devAddr int EIB address of remote node
  * @param action int event code received from the EIB for this node
  */
 protected synchronized void updateNode(String data, int devAddr, int action)
 {
   // The update is stamped with the time of receipt.
   updateNode(data,devAddr,action,System.currentTimeMillis());
 }

 protected abstract void updateNode(String data, int devAddr, int action,
                                    long time);

 /**
  * Register a node listener.
  * @param listener INodeListener object
  */
 public void addNodeListener(INodeListener listener)
 {
   // A listener that is already registered is not added twice.
   if (listener != null && !existNodeListener(listener))
   { 
     // The existing chain object is locked while it is replaced. The first listener is added
     // without a lock because no chain object exists yet.
     if (FListenerChain != null)
       synchronized(FListenerChain)
       {
         FListenerChain = ClientMulticaster.add(FListenerChain, listener);
       }
     else FListenerChain = ClientMulticaster.add(FListenerChain, listener);
   }
 }

 /**
  * Unregister the node listener.
  * @param listener INodeListener object
  */
 public void removeNodeListener(INodeListener listener)
 {
   if (listener != null && FListenerChain != null)
   {
     synchronized(FListenerChain)
     {
        FListenerChain = ClientMulticaster.remove(FListenerChain, listener);
     }
   }
 }

 /**
  * Checks the existence of registered node listener to this node object.
  * @param listener INodeListener object
  * @return true if the listener is attached to this node object
  */
 public boolean existNodeListener(INodeListener listener)
 {
   if (listener != null && FListenerChain != null)
   {
     return ClientMulticaster.exist(FListenerChain, listener);
   }
   else return false;
 }

 /**
  * Force event with actual value of object to the node listeners.
  */
 public void dispatchValue()
 { 
   if (FRefCount > 0) fireEvent();
 }

 protected void fireStatus()
 {
   if (FListenerChain != null)
     FListenerChain.processStatus(this);
 }

 protected void fireEvent()
 {
   if (FListenerChain != null)
     FListenerChain.processEvent(this);
 }

 /**
  * Set user object. This object can be set at any time for any purpose.
  * @param userObject Object user object
  */
 public synchronized void setUserObject(Object userObject)
 {
   FUserObject =userObject;
 }

 /**
  * Get user object of connector.
  * @return Object user object
  */
 public Object getUserObject() { return FUserObject; }

 //Attributes

 /**
  * Get the attributes list.
  *
  * @return Attributes Attributes list.
  */
 public Attributes getAttributes()
 {
   // The list is created on first access, so this never returns null.
   if (FAttributes == null) FAttributes= new Attributes();
   return FAttributes;
 }

 /**
  * Set an attributes list.
  *
  * @param attrs Attributes Attributes list.
  */
 public void setAttributes(Attributes attrs)
 {
   if (FAttributes != null)
   {
     // The previous list is cleared before being replaced, so callers still holding it see it
     // emptied.
     FAttributes.clearAttributes();
     FAttributes = null;
   }
   FAttributes = attrs;
 }

 /**
  * Set value of an attribute.
  *
  * @param name String the key name of attribute.
  * @param value Object the value of attribute.
  */
 public void setAttribute(String name, Object value)
 {
   if (FAttributes == null)FAttributes= new Attributes();
   FAttributes.setAttribute(name,value);
 }

 /**
  * Get value of an attribute.
  *
  * @param name String the key name of attribute.
  * @return Object value of attribute, null if the attribute does not exist.
  */
 public Object getAttribute(String name)
 {
   // Returns null both when no list exists and when the name is absent.
   if (FAttributes != null) return FAttributes.getAttribute(name);
   else return null;
 }

 /**
  * Check whether a non-empty attribute list exists.
  *
  * @return boolean true if the attribute list exists and is not empty.
  */
 public boolean hasAttributes()
 {
   if (FAttributes != null)
   {
     if (FAttributes.size() > 0) return true;
   }
   return false;
 }

 /**
  * Remove an attribute from the attribute list.
  *
  * @param name String the key name of attribute.
  */
 public void removeAttribute(String name)
 {
   if (FAttributes != null)
   {
     FAttributes.removeAttribute(name);
   }
 }
}

package jeib.core.api.client;

import java.util.ArrayList;

import jeib.core.types.IValue;
import jeib.util.LogUtil;

//---------------------------------------------------------------------------
// Unit			: CNodesContainer
// File			: CNodesContainer.java
// Contents		: This file contains all the implementation of the CNodesContainer class.
//---------------------------------------------------------------------------

/**
 *	Class which implements a grouping of nodes into a virtual node
 */
public class CNodesContainer extends CVirtualNode implements INodeListener
{
	
/***** Instance fields *****/

	private ArrayList FNodes			= new ArrayList();
	/**
	 * -1 marks an event raised by the container itself in updateNode, or no event yet.
	 */
	private int FEventIndex			= -1;
	/**
	 * -1 means an event from any member updates the container.
	 */
	private int FStatusIndex;
	
	/**
	 * This holds the timestamp of the last member update that was accepted. It is reset to 0 when
	 * the container reports status to itself.
	 */
	private long FLastUpdate		= 0;
	/**
	 * Updates that arrive within 500 ms of this time are treated as the echo of our own transmit.
	 */
	private long FLastTransmit		= 0;

	
/***** Implementation of access methods  *****/


	/**
	 *	Protected constructor used to create nodescontainer objects.
	 */
	protected CNodesContainer(String name, int dataType)
	{
		super(name, dataType);
		FStatusIndex = -1;
	}
	
	@Override
	protected void lock()
	{
		// The container is locked first, then each member in list order; unlock uses the same
		// order. Members are cast to CNode, so every node added must be a CNode.
		super.lock();
		
		CNode node;
		for (int i = 0; i < FNodes.size(); i++) {
			if ((node = (CNode)FNodes.get(i)) != null)
			{
				node.lock();
			}
		}
	}
	
	
	@Override
	protected void unlock()
	{
		super.unlock();
		
		CNode node;
		for (int i = 0; i < FNodes.size(); i++) {
			if ((node = (CNode)FNodes.get(i)) != null)
			{
				node.unlock();
			}
		}
	}

	/**
	 *	Static construction and initialisation method 
	 */
	public static CNodesContainer createContainer(String name, int type)
	{
		return new CNodesContainer(name, type);
	}

	
/***** OVERLOADED methods of parent *****/


	/**
	 * 	Add a node to the container, optionally registering the container as its listener.
	 */
	public void addNode(INodeAccess node, boolean forwardStatus)
	{
		if (node != null) {
			// Duplicates are allowed, and indexOf finds the first one. With forwardStatus false,
			// the container never hears about that member's events.
			FNodes.add(node);
			if (forwardStatus == true) {
				node.addNodeListener(this);
			}
		}
	}
	
	
	/**
	 * 	A node container always reports itself as an EIB node.
	 */
	@Override
	public boolean isEibNode()
	{
		return true;
	}
	
	
	/**
	 * 	Return one of the EIS or RAW datatypes
	 */
	@Override
	public byte getDataType()
	{
		return super.getDataType();
	}
	
	
	/**
	 * 	Return the node index which caused the node to be updated. For node containers all events
	 * 	bubble up to the container which notifies all attached listeners by raising a
	 * 	nodeevent or nodestatus. If this field is different from the current index which
	 * 	identifies an entry in the container, the event or status update can be ignored. Else the
	 * 	listener must update itself and process the new or actual status.
	 */
	public int getEventIndex()
	{
		return FEventIndex;
	}

	
	/**
	 * 	return number of nodes in container
	 */
	public int getNodeCount()
	{
		return FNodes.size();
	}
	
	
	/**
	 * 	return the index of a node given by value
	 */
	public int indexOf(INodeAccess node)
	{
		return FNodes.indexOf(node);
	}
	
	
	/**
	 * 	Return node given by index or null if the index is out of range.
	 */
	public INodeAccess nodeAt(int index)
	{
		if ((index >= 0) && (index < FNodes.size())) {
			return (INodeAccess)FNodes.get(index);
		} 
		
		return null;
	}
	
	
	/**
	 * 	Return STATUS index identifier which defines member of nodegroup used
	 * 	 to update the container
	 */
	public int getStatusIndex()
	{
		return FStatusIndex;
	}
	
	
	/**
	 * 	Set the index of the member node used to update the container,
	 * 	clamped to the range of contained nodes
	 */
	public void setStatusIndex(int statusIndex)
	{
		if (statusIndex < 0) {
			statusIndex = 0;
		}
		// With 3 nodes, 5 becomes 2 and -2 becomes 0. In an empty container the result is -1,
		// which lets any member update the container.
		FStatusIndex = (statusIndex < FNodes.size()) ? statusIndex : FNodes.size() - 1;
	}
	

	/**
	 * 	requires notification when one of the grouped nodes changes state
	 */
	public void processEvent(INodeAccess sender)
	{
		// Events the container raised itself are ignored.
		if (!equals(sender))
		{
			FEventIndex = indexOf(sender);
			
			// check if sender is member of grouped nodes
			if ((FEventIndex >= 0) && ((FStatusIndex < 0) || (FEventIndex == FStatusIndex)))
			{
				long stamp = sender.getUpdateTime();
				// tolerance is one minute ahead of now.
				long tolerance = System.currentTimeMillis() + 60000L;
				
				// A newer stamp is accepted. So is any stamp that is not in the future, when the
				// stored one lies more than a minute ahead. For example, FLastUpdate = now+2h and
				// stamp = now is accepted.
				if ((stamp > FLastUpdate) || ((stamp < tolerance) && (FLastUpdate > tolerance)))
				{
					FIsDataValid = sender.isDataValid();
					FEibAction = sender.getEibAction();
					
					FValue = sender.getValue();
					FLastUpdate = stamp;
					FUpdateTime = stamp;
				
					if (LogUtil.isDebugLevel()) LogUtil.debug("[CNodesContainer.processEvent]: " + sender.getName() + "@" + stamp + " -> " + FValue);
					fireEvent();
				}
			}
		}
	}


	/**
	 * 	requires notification when one of the grouped nodes changes status
	 */
	public void processStatus(INodeAccess sender)
	{
		FEventIndex = indexOf(sender);
		
		if (FEventIndex >= 0)
		{
			// Validity comes from the status member, or from any member when there is none (-1),
			// but the value is forwarded from any member.
			if ((FStatusIndex < 0) || (FEventIndex == FStatusIndex))
			{
				FIsDataValid = sender.isDataValid();
			}
			
			FValue = sender.getValue();
			fireStatus();
		}
		else if (sender == this)
		{
			if (LogUtil.isDebugLevel()) LogUtil.debug("[CNodesContainer.processStatus]: Reset update time of " + getName());
			// This lets the next member event pass the timestamp check in processEvent.
			FLastUpdate = 0;
		}
	}


/***** ACCESS methods for datatransfer *****/


	/**
	 * 	Assign a non-prefixed string value to the nodes IValue object which must
	 * 	be interpreted as the initial or temporary value.
	 *	ATTENTION : assign methods send same value to all full container nodes
	 */
	@Override
	public void assignValue(String newValue)
	{
		// The value is assigned to the container first, then to every member. An empty container
		// only updates itself.
		FValue.assign(newValue);
		for (int i = 0; i < FNodes.size(); i++) {
			((CNode)FNodes.get(i)).assignValue(newValue);
		}
	}
	
	
	/**
	 * 	Assign a non-textual binary value to the nodes IValue object
	 *	ATTENTION : assign methodes send same value to all full container nodes
	 */
	@Override
	public void assignValue(IValue binaryValue)
	{
		FValue.assign(binaryValue);
		for (int i = 0; i < FNodes.size(); i++) {
			((CNode)FNodes.get(i)).assignValue(binaryValue);
		}
	}
	
	
	/**
	 * 	Transmit the given value through all contained nodes and remember the
	 * 	transmission time, so that the echo of this transmission is ignored.
	 * 	NOTE: this method is useful to hold identical values in all concerned nodes.
	 */
	@Override
	public void transmitValue(ICommunicator comm, IValue newValue)
	{
		// The time is stamped before sending, so the echo arriving through updateNode within 500
		// ms is dropped.
		FLastTransmit = System.currentTimeMillis();
		for (int i = 0; i < FNodes.size(); i++)
		{
			((CNode)FNodes.get(i)).transmitValue(comm, newValue);
		}
	}
	
	
	/**
	 * 	Send the current value of the node's record to the cbis gateway.
	 * 	NOTE: All concerned objects are updated by receiving this value again !
	 */
	@Override
	public void transmitValue(ICommunicator comm)
	{
		// This posts the container itself and does not set FLastTransmit, so its echo is
		// processed.
		comm.postValue(this);
	}
		
		
	/**
	 * 	Get eventinfo from notifier and update internal state to 
	 * 	remain up to date.
	 */
	@Override
	protected synchronized void updateNode(String data, int address, int action, long when)
	{
		// The update time is set even when the notification is later dropped as an echo.
		FUpdateTime = when;
		
		if (data == null)
		{
			if (action == 0)
			{
				FIsConnected = false;
				FIsDataValid = false;
				if (FRefCount > 0)
				{
					fireStatus();
				}
				// This is cleared only after listeners have seen the disconnect time.
				FUpdateTime = 0;
			}
			else
			{
				setConnected(true);
			}			
		}
		else
		{
			long now = System.currentTimeMillis();
			// Updates are dropped within 500 ms of a transmit, and also when the clock reads
			// earlier than the last transmit.
			if ((now > FLastTransmit) && ((now - FLastTransmit) > 500)) { // not self-transmitted ?
				// -1 tells listeners this event came from the container and not from a member.
				FEventIndex = -1;
				FEibAction = action;
				FValue.assign(data);
				FIsConnected = true;
				FIsDataValid = true;
	
				if (FRefCount > 0)
				{
					fireEvent();
				}
			}
		}
	}

// eo CNodesContainer		
}

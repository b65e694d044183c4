package jeib.core.api.client;

import jeib.core.types.IValue;
import jeib.core.types.JEibBoolean;
import jeib.core.types.JEibDate;
import jeib.core.types.JEibFloat;
import jeib.core.types.JEibInteger;
import jeib.core.types.JEibString;
import jeib.core.types.JEibTime;

//---------------------------------------------------------------------------
// Unit			: CVirtualNode
// File			: CVirtualNode.java
// Contents		: This file contains all the implementation of the CVirtualNode class.
//---------------------------------------------------------------------------

/**
 *	Class which implements a virtual (pseudo-EIB) node, e.g. a virtual or modbus node,
 *	holding a value whose type is chosen by the EIS data type.
 *
 *	SEE ALSO: INodeAccess, ICommunicator
 */
public class CVirtualNode extends CNode
{


/***** Definition of EIS tags and constants *****/
	
	private static final String STAG_VIRTUAL = "vir";
	private static final String STAG_MODBUS = "mdb";
	
	/**
	 * The order must match the TAG_xxx values, and TAG_MAXID must be the last index.
	 */
	private static final String[] SUPPORTED_TAGS = { STAG_VIRTUAL, STAG_MODBUS };
	
	
	public static final int TAG_VIRTUAL 	= 0;
	public static final int TAG_MODBUS 		= 1;
	public static final int TAG_MAXID		= 1;


	
/***** Instance fields *****/

	private int FDataType;
	private int FTag;
	
	// Communicator to post the value to once the node is connected
	private ICommunicator FPostProcessor = null;
	

	
/***** Implementation of access methods *****/


	/**
	 *	Protected constructor used to create virtual nodes.
	 */
	protected CVirtualNode(String name)
	{
		// The defaults are EIS1, which holds a boolean, and TAG_VIRTUAL.
		this( name, CBISConst.EIS1, TAG_VIRTUAL);
	}
	
	
	protected CVirtualNode(String name, int dataType)
	{
		this( name, dataType, TAG_VIRTUAL);
	}

	
	protected CVirtualNode(String name, int dataType, int tag)
	{
		super(name);
		// Callers must pass a TAG_xxx value. Unlike setTag, there is no range check here, and
		// getTagName indexes SUPPORTED_TAGS with it.
		FTag = tag;
		FDataType = dataType;
		
		// setting proper JEibtype
		switch (FDataType)
		{
			case CBISConst.EIS1:
				FValue = new JEibBoolean();
				break;
			case CBISConst.EIS6:
			case CBISConst.EIS10:
			case CBISConst.EIS11:
			case CBISConst.EIS14:
				FValue = new JEibInteger();
				break;
			case CBISConst.EIS5:
			case CBISConst.EIS9:
				FValue = new JEibFloat();
				break;
			case CBISConst.EIS3:
				FValue = new JEibTime();
				break;
			case CBISConst.EIS4:
				FValue = new JEibDate();
				break;
			// all other datatypes use a JEibString
			case CBISConst.EIS2:
			case CBISConst.EIS7:
			case CBISConst.EIS8:
			case CBISConst.EIS12:
			case CBISConst.EIS13:
			case CBISConst.EIS15:
			default:
				FValue = new JEibString();
				break;
		}
	}
	
	
	/**
	 * 	Get the type (name) of our pseudo-EIB node (MODBUS? VIRTUAL?)
	 */
	public String getTagName()
	{
		return SUPPORTED_TAGS[FTag];
	}
	
	
	/**
	 * 	Set the tag according to the given TAG_xxx values.
	 */
	public void setTag(int newTag)
	{
		// Values out of range are ignored and the old tag is kept.
		if ((newTag >= 0) && (newTag <= CVirtualNode.TAG_MAXID))
		{
			FTag = newTag;
		}
	}
	
	
	/**
	 * 	Return true if this pseudo-EIB node is a modbus node
	 */
	public boolean isModbusNode()
	{
		return (FTag == CVirtualNode.TAG_MODBUS);
	}
	
	
/***** ACCESS methods for datatransfer *****/


	/**
	 * 	Assign a non-prefixed string value to the nodes IValue object which must
	 * 	be interpreted as the initial or temporary value.
	 */
	@Override
	public void assignValue(String newValue)
	{
		FValue.assign(newValue);
	}
	
	
	/**
	 * 	Assign a non-textual binary value to the nodes IValue object
	 */
	@Override
	public void assignValue(IValue binaryValue)
	{
		FValue.assign(binaryValue);
	}
	
	
	/**
	 * 	Send the current value of the node's record to the cbis gateway.
	 * 	If the communicator is not online, the value is posted once the
	 * 	node gets connected.
	 */
	@Override
	public void transmitValue(ICommunicator comm)
	{
		// When offline, only the last communicator is kept, and it is posted at the next connect.
		// A null comm clears any pending post.
		if ((comm != null) && comm.isOnline())
		{
			comm.postValue(this);
		}
		else
		{
			FPostProcessor = comm;
		}
	}

	
	/**
	 * 	Change connection status of node and schedule processing of postponed actions.
	 */
	@Override
	protected synchronized void setConnected(boolean bConnect)
	{
		super.setConnected(bConnect);
		// A postponed value is posted once, then dropped.
		if (FIsConnected && (FPostProcessor != null))
		{
			FPostProcessor.postValue(this);
			FPostProcessor = null;
		}
	}

	
	/**
	 * 	Return one of the EIS or RAW datatypes
	 */
	@Override
	public byte getDataType()
	{
		return (byte)FDataType;
	}

	
	/**
	 * 	Update the node state from a notification.
	 */
	@Override
	protected synchronized void updateNode(String data, int address, int action, long when)
	{
		FUpdateTime = when;
		
		// no value: connection status only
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
				FUpdateTime = 0;
			}
			else
			{
				setConnected(true);
			}			
		}
		else
		{
			// Unlike CNodesContainer, no echo filtering is done here; every value is applied.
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

// eo CVirtualNode		
}

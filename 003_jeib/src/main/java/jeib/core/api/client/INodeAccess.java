package jeib.core.api.client;

import jeib.core.types.IValue;
import jeib.util.Attributes;

/**
 * This interface is the interface to a EIB node
 *
 */
public interface INodeAccess {

    //
    // constants
    //
    // action flags
    public final static int ACTION_READ = 1;
    /**
     * The basic actions are single bits: READ 1, WRITE 2, CONFIRM 4, INDICATION 8.
     */
    public final static int ACTION_WRITE = 2;
    public final static int ACTION_CONFIRM = 4;
    public final static int ACTION_INDICATION = 0x08;
    /**
     * Combined actions are ORs of those bits: 5 = READ|CONFIRM, 9 = READ|INDICATION, 6 =
     * WRITE|CONFIRM, 10 = WRITE|INDICATION, so a combined value passes an & test for each of its
     * bits.
     */
    public final static int ACTION_READ_CONFIRM = 5;
    public final static int ACTION_READ_INDICATION = 9;
    public final static int ACTION_WRITE_CONFIRM = 6;
    public final static int ACTION_WRITE_INDICATION = 10;
    // modes
    public final static int MODE_UNSIGNED = 1;
    /**
     * Mode values are single bits that can be combined.
     */
    public final static int MODE_RDREQUEST = 2;
    public final static int MODE_PEEKVAL = 4;
    /**
     * Equals 6; mode & MODE_RQMASK is non-zero when either request bit is set.
     */
    public final static int MODE_RQMASK = MODE_RDREQUEST | MODE_PEEKVAL;

    /**
     * Get name of node
     * @return name of this node
     */
    public String getName();

    /**
     * Check if object is active or not
     * @return true if object is active otherwise false
     */
    public boolean isActive();

    /**
     * Check if object is connected
     * @return true if object is connected
     */
    public boolean isConnected();

    /**
     * Check if data are valid
     * @return true if data are valid
     */
    public boolean isDataValid();

    /**
     * Check if node is EIB node
     * @return true if node is EIB node
     */
    public boolean isEibNode();

    /**
     * Dispatch the value of this node
     */
    public void dispatchValue();

    /**
     * Get name of node
     * @return name of node
     */
    public String getAlias();

    /**
     * Get datatype of node
     * @return datatype of this node
     */
    public byte getDataType();

    /**
     * Return action of node
     * @return flag of action
     */
    public int getEibAction();

    /**
     * Return the time of last update
     * @return time of last update
     */
    public long getUpdateTime();

    /**
     * Get value of node
     * @return value of this node
     */
    public IValue getValue();

    /**
     * Set name of node
     * @param name name of this node
     */
    public void setAlias(String name);

    /**
     * Send a value of node
     * @param communicator communicator to use
     */
    public void transmitValue(ICommunicator communicator);

    /**
     * Transmit a value via communicator
     * @param communicator communicator to use
     * @param data value of this node
     */
    public void transmitValue(ICommunicator communicator, String data);

    /**
     * Transmit a value via communicator
     * @param communicator communicator to use
     * @param value value of this node
     */
    public void transmitValue(ICommunicator communicator, IValue value);

    /**
     * Get attributes of this node
     * @return attributes of this node
     */
    public Attributes getAttributes();

    /**
     * Set attributes of this node
     * @param attribs new attributes of this node
     */
    public void setAttributes(Attributes attribs);

    /**
     * Set an attribute of this node
     * @param name name of the attribute
     * @param value value of the attribute
     */
    public void setAttribute(String name, Object value);

    /**
     * Get an attribute of a node
     * @param name name of the attribute
     * @return value of the attribute or null
     */
    public Object getAttribute(String name);

    /**
     * Check attribute existence
     * @return true if attributes exist
     */
    public boolean hasAttributes();

    /**
     * Remove attribute from this node by name
     * @param name name of the attribute to remove
     */
    public void removeAttribute(String name);

    /**
     * Add a node listener
     * @param listener listener to add
     */
    public void addNodeListener(INodeListener listener);

    /**
     * Check if listener exists
     * @param listener listener to search for
     * @return true if listener exists
     */
    public boolean existNodeListener(INodeListener listener);

    /**
     * Remove a node listener
     * @param listener listener to remove
     */
    public void removeNodeListener(INodeListener listener);

}

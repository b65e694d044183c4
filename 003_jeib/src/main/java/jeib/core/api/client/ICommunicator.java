package jeib.core.api.client;

import java.util.EventListener;

/**
 * This interface is for communication between clients and servers
 *
 */
public interface ICommunicator extends EventListener {

    /**
     * Check server availability
     * @return true if server is available
     */
    public boolean isOnline();

    /**
     * Return a reference to corresponding NodePool
     * @return reference to a node pool
     */
    public INodePool getNodePool();

    /**
     * Register a node to server
     * @param node node to register
     */
    public void registerNode(INodeAccess node);

    /**
     * Post value
     * @param node object to post
     */
    public void postValue(INodeAccess node);

    /**
     * Peek for value
     * @param node object to peek a value
     */
    public void peekValue(INodeAccess node);

    /**
     * Add device listener for getting device information
     * @param listener listener to add
     */
    public void addDeviceListener(IDeviceStateListener listener);

    /**
     * Remove listener
     * @param listener listener to remove
     */
    public void removeDeviceListener(IDeviceStateListener listener);

}

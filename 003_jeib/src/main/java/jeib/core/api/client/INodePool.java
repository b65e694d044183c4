package jeib.core.api.client;

import java.util.Enumeration;

/**
 * This interface administrates a list of nodes a client has access to
 *
 */
public interface INodePool {

    public INodeAccess remVirtualNode(final INodeListener list, final String alias, final int plugid);

    public INodeAccess remVirtualNode(final INodeListener list, final String alias, final int plugid, final int address);

    /**
     * Register a node by its alias; mode takes the INodeAccess.MODE_ bits, eis 0 leaves the type open.
     */
    public INodeAccess remNode(final INodeListener list, final String alias, final int eis, final int mode, final int poll);

    public INodeAccess remNode(final INodeListener list, final String alias, final int plugid, final int line, final int zone, final int address);

    public INodeAccess remNode(final INodeListener list, final String alias, final int plugid, final int line, final int zone, final int address, final int extraaddr);

    public void remNode(final INodeAccess node);

    public void lockNode(final INodeAccess node);

    /**
     * A node can be unlocked by its alias or by the node itself.
     */
    public void unlockNode(final String alias);

    public void unlockNode(final INodeAccess node);

    public INodeAccess getNode(final String alias);

    public INodeAccess findNode(final String alias);

    public Enumeration elements();

    public int size();

}

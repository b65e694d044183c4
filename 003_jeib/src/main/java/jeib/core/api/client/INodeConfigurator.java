/*
 * Configures a node in a CMultiNodes network, given either the node itself or a string token, plus
 * flags.
 */
package jeib.core.api.client;

/**
 * This interface configures a node
 *
 */
public interface INodeConfigurator {
    public boolean configureNode(final CMultiNodes network, final IConfigurableNode node, final int flags);
    public boolean configureNode(final CMultiNodes network, final String token, final int flags);
}

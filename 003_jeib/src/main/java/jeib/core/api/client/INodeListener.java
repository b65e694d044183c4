/*
 * Listener receiving the affected node through separate status and event callbacks.
 */
package jeib.core.api.client;

import java.util.EventListener;

/**
 * Interface NodeListener
 *
 */
public interface INodeListener extends EventListener {
    void processStatus(final INodeAccess node);
    void processEvent(final INodeAccess node);
}

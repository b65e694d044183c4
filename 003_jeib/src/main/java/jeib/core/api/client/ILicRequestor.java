package jeib.core.api.client;

import java.util.EventListener;

/**
 * This interface notifies about new license status
 *
 */
public interface ILicRequestor extends EventListener {
    public abstract void connectAccepted(final short id, final boolean status);
}

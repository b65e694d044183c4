package jeib.core.api.client;

import java.util.EventListener;

/**
 * This interface displays a message
 *
 */
public interface IMessager extends EventListener {
    public abstract void showMessage(String message);
}

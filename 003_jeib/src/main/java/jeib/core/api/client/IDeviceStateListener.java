package jeib.core.api.client;

import java.util.EventListener;

/**
 * This interface is to get notified about device state changes
 *
 */
public interface IDeviceStateListener extends EventListener {
    public final static int DEVICE_DISCONNECTED = 0;
    public final static int DEVICE_CONNECTED = 1;
    /**
     * currentState takes one of the DEVICE_ constants above.
     */
    public void onStateChanged(String name, int currentState);
}

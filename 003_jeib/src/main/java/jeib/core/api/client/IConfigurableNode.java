/*
 * Extends node access with settings a configurator can read or change: node address, poll time,
 * mode, readability and data type with signedness.
 */
package jeib.core.api.client;

/**
 * This interface allows the configuration of a node
 *
 */
public interface IConfigurableNode extends INodeAccess {

    public boolean changeMode(final int mode);

    public int getNodeAddress();

    public int getPollTime();

    public int getMode();

    public boolean isReadable();

    public void setDataType(final int valueType, final boolean signed);

    public void setPollTime(final int time);

}

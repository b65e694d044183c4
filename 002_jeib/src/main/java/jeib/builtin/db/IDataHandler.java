package jeib.builtin.db;

import java.util.Properties;

import jeib.core.JEibComponent;
import jeib.core.JEibEventSource;

/**
 * Handler that receives values and device states for storage.
 */
public interface IDataHandler
{
 /**
  * getSectionName: if this State Handler targets a specific
  * configuration section, then return the name of the section.
  * @return String
  */
 public String getSectionName();

 /**
  * @param parentComp JEibComponent
  * @param aConfigSection String
  * @param moduleprops Properties
  */
 public void initHandler(JEibComponent parentComp, String aConfigSection,
                         Properties moduleprops);

 /**
  * initComponents: initializes components that depend on the daemon.
  * @param jeibDaemon Object typically a ClientDaemon object.
  */

 public void initComponents(Object jeibDaemon);

 /**
  * processValue.
  * @param aSender JEibEventSource
  * @param anObject Object
  * @param aFlagInt int
  */
 public void processValue(final JEibEventSource aSender, Object anObject,
                          int aFlagInt);


 /**
  * Receives a device name and its EIB state. DbDefaultHandler records state 1 as "C", any other as
  * "D", and only while its parent is enabled.
  */
 public void notifyDeviceState(String deviceName, int eibState);
}

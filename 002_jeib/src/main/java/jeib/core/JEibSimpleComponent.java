/*
 * Base for components with an optional enable input: a source connected as "EN" sets the inherited
 * FEnabled flag, and FEnableState picks which boolean level enables. The component keeps its
 * output in FValue and sends it on through dispatchEvent().
 */
package jeib.core;

import java.io.Reader;
import java.util.Properties;

import jeib.core.types.IValue;

public class JEibSimpleComponent
  extends JEibComponent
{
  protected JEibEventSource FEnablePort = null;
  protected boolean FEnableState;
  protected IValue FValue = null;
  
  public JEibSimpleComponent(String name)
  {
    this(name, null);
  }
  
  public JEibSimpleComponent(String name, JEibComponent parent)
  {
    super(name, parent);
    this.FEnableState = true;
  }
  
  protected void processInternal(JEibEventSource source, Object value)
  {
    if ((source.equals(this.FEnablePort)) && (value != null))
    {
      boolean state = ((IValue)value).booleanValue();
      // Enabled when the input matches the configured level; e.g. with EnableState 0 a false input
      // enables. Events from other sources are ignored here.
      this.FEnabled = (state == this.FEnableState);
    }
  }
  
  public void initialize(Object context) {}
  
  public Object getValue()
  {
    return this.FValue;
  }
  
  public void setProperties(Properties properties)
  {
    String setting = properties.getProperty("EnableState", "1");
    // Only the exact string "1" enables on true; any other string, such as "true", enables on
    // false.
    this.FEnableState = ((setting == null) || (setting.equals("1")));
  }
  
  public void setProperties(Reader reader) {}
  
  public void connectTo(String portName, JEibEventSource source)
  {
    if (source == null) {
      return;
    }
    // The name matches "EN" in any case, and the enable source is still passed to the parent class
    // like any other port.
    if (portName.equalsIgnoreCase("EN")) {
      this.FEnablePort = source;
    }
    super.connectTo(portName, source);
  }
  
  protected void dispatchEvent()
  {
    super.dispatchEvent(this.FValue);
  }
}

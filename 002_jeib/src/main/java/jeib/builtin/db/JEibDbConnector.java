package jeib.builtin.db;

import java.io.File;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import jeib.core.JEibComponent;
import jeib.core.JEibDesign;
import jeib.core.JEibEventSource;
import jeib.core.JEibPort;
import jeib.core.JEibProperties;
import jeib.core.JEibSimpleComponent;
import jeib.core.JEibTerm;
import jeib.core.UpdateableItem;
import jeib.core.api.client.ClientDaemon;
import jeib.core.api.client.IDeviceStateListener;
import jeib.io.FileClassLoader;
import jeib.util.Attributes;
import jeib.util.LogUtil;
import jeib.util.StringUtil;

/**
 * JEibDbConnector -- Allows data logging to JEiB database.
 *                    Values of connected inputs are passed to a data handler.
 *
 *@see       jeib.core.UpdateableItem
 *@see       jeib.core.JEibDesign
 *@see       jeib.core.JEibEventSource
 *@see       jeib.core.api.client.ClientDaemon
 */
public class JEibDbConnector extends JEibSimpleComponent implements UpdateableItem, IDeviceStateListener {

  // -------------------------------------
  // instance data fields (instance scope)
  // -------------------------------------
  protected Hashtable FInputs = new Hashtable();       // registered inputs

  /**
   * Created once, by the first setProperties call. While it is null, processInternal and
   * onStateChanged drop what they receive.
   */
  protected IDataHandler FDataHandler = null;          // data handler receiving the values
  /**
   * Replaced by the handler's section name in setProperties. A null or empty name falls back to
   * DEFAULT_SECTION.
   */
  private String FSectionName = DEFAULT_SECTION;
  /**
   * Becomes true only after every initialize step succeeds. Until then disconnect does nothing,
   * and a reload in mode 1 does not re-run initialize.
   */
  private boolean FInitialized = false;

  // --------------------------------------
  // construction
  // --------------------------------------

  public JEibDbConnector() {
    this(null);
  }

  public JEibDbConnector(String name) {
    this(name, null);
  }

  public JEibDbConnector(String name, JEibComponent owner) {
    super(name, owner);
  }

  // --------------------------------------
  // public functions
  // --------------------------------------

  /**
   * This method is used to connect an event source to the component.
   * Sources connected on the INT event are registered as inputs.
   * @param eventname the listener event name to be notified on.
   * @param src the event source.
   */
  public void connectTo(String eventname, JEibEventSource src) {
    try {
      if ((src != null) && (eventname != null)) {
        if (eventname.equalsIgnoreCase("INT")) {
          // Inputs are keyed by source name, so a later source with the same name replaces the
          // earlier map entry. Every event name, INT or not, still reaches super.connectTo.
          FInputs.put(src.getName(), src);
          ((JEibComponent)src).setParent(this);
        }
        super.connectTo(eventname, src);
      }
    }
    catch(Exception e) {
      LogUtil.alert("[JEibDbConnector.connectTo]: "+e.getMessage());
    }
  }

  /**
   * This method is the second initialisation step after connect. It is called
   * from the client.
   */
  public void initialize(Object caller) {
    try {
      // initialize components
      for(JEibComponent component : (Collection<JEibComponent>)FInputs.values())
        component.initialize(caller);

      // Handler components are initialized after the inputs, so the inputs are ready first.
      if (FDataHandler != null)
        FDataHandler.initComponents(caller);

      // register device listener
      ((ClientDaemon)caller).addDeviceListener(this);
      // This is skipped when any earlier step throws, which leaves the flag false.
      FInitialized = true;
    }
    catch(Exception e) {
      LogUtil.alert("[JEibDbConnector]: "+e.getMessage());
    }
  }

  /**
   * This method is used to disconnect the component.
   */
  public synchronized void disconnect() {
    // Before the first successful initialize, the inputs are kept. A later reload then adds to
    // them instead of replacing them.
    if (FInitialized) {
      JEibDesign.CBClient.removeDeviceListener(this);
      // disconnect components
      for(JEibComponent component : (Collection<JEibComponent>)FInputs.values())
        component.disconnect();
      FInputs.clear();
    }
  }

  public synchronized Vector getInputs() {
    // Returns a copy, so callers can iterate without holding this object's lock.
    return new Vector(FInputs.values());
  }

  /**
   * check if xml file token is accepted
   *
   * @param token the xml file token
   * @param mode mode of the xml parser
   *             mode>1 inside a toplevel token
   *
   * @return <code>true</code> if token accepted, otherwise <code>false</code>.
   */
  public boolean acceptToken(String token, int mode) {
    // Only tokens nested inside a top-level element (mode above 1) are accepted. Top-level tokens
    // are refused.
    if(mode>1)
      return true;
    return false;
  }

  public void handleToken(String token, Properties params){}

  /**
   * add a list of private nodes with their properties.
   *
   * @param prop the list of properties.
   * @param typ  the typ.
   */
  public void addPrivateNode(Properties prop, String typ) {
    try {
      String name = prop.getProperty("name");
      JEibPort input = (JEibPort)FInputs.get(name);
      // An unknown name creates and registers a new port. A known name only gets an extra term,
      // and only when a condition is given.
      if (input == null) {
        connectTo("INT", JEibDesign.getInstance().createPort(prop, DB_ATTRIBUTES));
      }
      else if (input != null) {
        if (prop.containsKey("condition"))
          JEibTerm.addTermTo(input, prop, DB_ATTRIBUTES);
      }
    }
    catch(Exception e) {
      LogUtil.error("[JEibDbConnector.addPrivateNode]: "+e.getMessage());
    }
  }

  /**
   * reload the xml file.
   *
   * @param path the path of the xml file.
   * @param mode 0 for a definition file, 1 for an xml file.
   */
  public synchronized void updateItem(String path, int mode) {
    // don't do anything if component is not enabled
    disconnect();
    // disconnect has already run, so a disabled component still loses its inputs.
    if (!isEnabled())
      return;
    // A negative mode only disconnects. So does any mode other than 0 or 1.
    if (mode < 0)
      return;

    File f = new File(path);
    if (mode == 0)
      JEibDesign.getInstance().loadDefinition(this, "INT", FSectionName, f.getAbsolutePath());
    else if (mode == 1) {
      JEibDesign.loadFromFile(this, f.getAbsolutePath());
      // Only mode 1 re-initializes, using the global client, and only if this component was
      // initialized before.
      if (FInitialized)
        initialize(JEibDesign.CBClient);
    }
  }

  /**
   * return this component instance.
   *
   * @return the component added (this).
   */
  public JEibComponent getComponent() {
    return this;
  }

  // implementation of IDeviceStateListener
  /**
   * called by the client daemon when state of device changes
   */
  public void onStateChanged(String name, int state) {
    if (FDataHandler != null)
      FDataHandler.notifyDeviceState(name, state);
  }
  // -------------------------------------
  // implementation of JEibEventDest
  // -------------------------------------

  /** 
   * process an internal event (connected item has notified).
   */
  public void processInternal(JEibEventSource src, Object value) {
    if (LogUtil.isDebugLevel())
      LogUtil.debug("[JEibDbConnector.processInternal]: processing value:"+src.getName()+" -> "+value+" for "+FDataHandler);
    
    if (FDataHandler != null)
      FDataHandler.processValue(src, value, 0);
  }

  /**
   * set properties (if present)
   * @param prop the list of properties.
   *
   * properties:
   *   [handler]     >>> class name of the data handler [DbDefaultHandler]
   *   [xmlrc]       >>> xml file in the tasks directory [db.xen]
   *   [config]      >>> definition file in the tasks directory [db.def]
   */
  public synchronized void setProperties(Properties prop) {
    if (prop != null) {
      // The handler is chosen only once. Later calls keep it and skip the password handling below.
      if (FDataHandler == null) {
        // check if data handler is assigned
        String handler = prop.getProperty("handler");
        if ((handler != null) && (handler.length() > 0)) {
          try {
            // If loading or casting fails, the error is logged and the handler stays null, so the
            // next call tries again.
            FDataHandler = (IDataHandler)FileClassLoader.getLoader().loadClass(handler).newInstance();
          }
          catch(Exception e) {
            LogUtil.emergency("[JEibDbConnector.setProperties]: "+e.getMessage());
          }
        }
        else {
          FDataHandler = new DbDefaultHandler();
        }
    
        if (FDataHandler != null) {
          Properties iprop = JEibProperties.getInstance();
          String dbpwd = iprop.getProperty("jeib.db.dbpwd");
          boolean nocrypt = iprop.getProperty("jeib.dbpwd.nocrypt", "false").equals("true");
          // Only a 64-character value is decoded, and only when jeib.dbpwd.nocrypt is not "true".
          // The decoded value overwrites the global property.
          if ((dbpwd != null) && !nocrypt && (dbpwd.length() == 64)) {
            StringBuffer sb = new StringBuffer(dbpwd).reverse();
            // After reversal, characters 30-31 hold a hex count n, and the first 2*n hex
            // characters are converted. For example, "0a" gives 10, so 20 hex characters are used.
            int dbpos = Integer.parseInt(sb.substring(30, 32), 16);
            iprop.setProperty("jeib.db.dbpwd", StringUtil.Hex2BinString(sb.substring(0, 2*dbpos)));
          }

          FDataHandler.initHandler(this, null, prop);
          // This must be set before the branches below, because the last branch looks up its entry
          // count under this section name.
          FSectionName = FDataHandler.getSectionName();
          if ((FSectionName == null) || (FSectionName.length() == 0))
            FSectionName = DEFAULT_SECTION;
        }
      }

      // check if definition file is set
      if (prop.containsKey("xmlrc")) {
        String file = prop.getProperty("xmlrc", "db.xen");
        if ((file != null) && (file.length() > 0))
          updateItem(JEibProperties.getProperty("jeib.home", "")+File.separator+"tasks"+File.separator+file, 1);
      }
      else if (prop.containsKey("config")) {
        String file = prop.getProperty("config", "db.def");
        if ((file != null) && (file.length() > 0))
          updateItem(JEibProperties.getProperty("jeib.home", "")+File.separator+"tasks"+File.separator+file, 0);
      }
      // terms defined in the section of this component
      else if (prop.containsKey(FSectionName)) {
        try {
          // The section key holds the entry count. Entries are keyed "1" to count, each as
          // "name|key=value|key=value". "bounds" and "hysterese" both set the range, so the later
          // one wins. Unknown keys become attributes.
          int cnt = Integer.parseInt(prop.getProperty(FSectionName, "0"));
          for(int i=1; i<=cnt; i++) {
            String entry = prop.getProperty(Integer.toString(i));
            if ((entry != null) && (entry.length() > 0)) {
              int pos = entry.indexOf("|");
              // The name before '|' must not be empty. Names not registered as inputs are skipped.
              if (pos > 0) {
                String inputName = entry.substring(0, pos).trim();
                JEibEventSource input = (JEibEventSource)FInputs.get(inputName);
                if (input != null) {
                  String cond = null, value = null, range = null, run = null;
                  Attributes attr = null;
                  // A key without a value throws here. The catch below then stops all remaining
                  // entries.
                  for(StringTokenizer st = new StringTokenizer(entry.substring(pos+1), "=|"); st.hasMoreTokens();) {
                    String tok = st.nextToken();
                    if (tok.equalsIgnoreCase("condition"))
                      cond = st.nextToken();
                    else if (tok.equalsIgnoreCase("value"))
                      value = st.nextToken();
                    else if (tok.equalsIgnoreCase("bounds"))
                      range = st.nextToken();
                    else if (tok.equalsIgnoreCase("run"))
                      run = st.nextToken();
                    else if (tok.equalsIgnoreCase("hysterese"))
                      range = st.nextToken();
                    else {
                      if (attr == null)
                        attr = new Attributes();
                      attr.setAttribute(tok, st.nextToken());
                    }
                  }
                  JEibTerm term = new JEibTerm(cond, value, range, run);
                  if (attr != null)
                    term.setAttributes(attr);
                  input.addTerm(term);
                }
              }
            }
          }
        }
        catch(Exception e) {
          LogUtil.alert("JEibDbConnector.setProperties] "+e.getMessage());
        }
      }
      // Runs last, after the handler and the inputs are set up.
      super.setProperties(prop);
    }
  }
  
  public static final String DEFAULT_SECTION = "DB";
  public final static String DB_ATTRIBUTES[] = { "template", "prior" };

  protected void finalize() throws Throwable {
    FInputs.clear();
    FInputs = null;
    FDataHandler = null;
    super.finalize();
  }
}

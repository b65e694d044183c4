package jeib.builtin.func;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import jeib.core.JEibComponent;
import jeib.core.JEibDesign;
import jeib.core.JEibEvent;
import jeib.core.JEibEventSource;
import jeib.core.JEibPort;
import jeib.core.JEibProperties;
import jeib.core.JEibSimpleComponent;
import jeib.core.UpdateableItem;
import jeib.core.api.client.ClientDaemon;
import jeib.core.api.client.ILicRequestor;
import jeib.core.api.client.INodeAccess;
import jeib.core.api.client.INodeListener;
import jeib.core.api.client.INodePool;
import jeib.core.types.JEibString;
import jeib.thread.TimerTask;
import jeib.util.LogUtil;
import jeib.util.StringUtil;

/**
 * AbsenceHandler -- Plays a weekly absence table.
 *
 * A control node switches between stop, play and record. While playing,
 * the handler creates a time table of all events ordered by their time of
 * execution and calculates the time offset between the current and the next
 * event. The offset is adjusted on daylight saving time switches.
 *
 * This handler is following this rules:
 * <ol>
 * <li>The tables use week time offsets</li>
 * <li>Allow a range of variance to each time offset</li>
 * </ol>
 *
 * @see       jeib.core.JEibEventSource
 * @see       jeib.core.api.client.ClientDaemon
 * @see       jeib.thread.Timer
 *
 */
public class AbsenceHandler extends JEibSimpleComponent implements UpdateableItem, ILicRequestor, INodeListener {

  // -------------------------------------
  // instance data fields (instance scope)
  // -------------------------------------
  private static String CTRL_NODEID = "__Absence.Control";
  /**
   * Static, so ctrl.name or ctrl.target set on one instance applies to every instance.
   */
  private static String CTRL_TARGET = "virtual";  // any other value uses a physical node

  private static final int CTRL_EIS = 14;  // Control node EIS id

  private static final int CTRL_STOP   = 0;
  private static final int CTRL_PLAY   = 1;
  private static final int CTRL_REC    = 2;

  private static final String XEN_INPUT = "absence.xen";

  private boolean FInitialized;
  private long FStartupTime;
  private int FCtrlState;
  private String FXenSource;
  private INodeAccess FCtrlNode;

  protected volatile TimerTask FTimerTask = null;

  protected volatile String FPersistantTable;
  protected volatile Hashtable FOutputs = new Hashtable();       // registered outputs
  protected volatile Object[] FTimeTable; // time table arrray

  protected volatile Vector FItems = new Vector();    // absence data for persistant table
  protected volatile int FCrntPos;        // current position in table

  // --------------------------------------
  // construction
  // --------------------------------------
  public AbsenceHandler() {
    this(null, null);
  }

  public AbsenceHandler(String name) {
    this(name, null);
  }

  public AbsenceHandler(String name, JEibComponent owner) {
    super(name, owner);
    FTimeTable = null;
    // Integer.MIN_VALUE means there is no table position, so getDelta searches for the next entry
    // by the current time.
    FCrntPos = Integer.MIN_VALUE;
    FInitialized = false;
    FCtrlState = CTRL_STOP;
    FStartupTime = 0;
  }

  // --------------------------------------
  // public functions
  // --------------------------------------

  /**
   * This method is the second volatile initialisation step after connect. It is
   * called from the client.
   */
  public void initialize(Object caller) {
    try {
      // The service is registered only once. Its id must equal the one checked in connectAccepted.
      if (!FInitialized) {
        // register for the absence license
        ((ClientDaemon)caller).addService((short)-3838, this, (short)1);
        FInitialized = true;
      }
      // create control node
      INodePool pool = ((ClientDaemon)caller).getNodePool();
      // The control node is fetched again on every initialize call.
      if ("virtual".equalsIgnoreCase(CTRL_TARGET))
        FCtrlNode = pool.remVirtualNode(this, CTRL_NODEID, CTRL_EIS);
      else // physical node
        FCtrlNode = pool.remNode(this, CTRL_NODEID, CTRL_EIS, INodeAccess.MODE_RDREQUEST, 0);     
    } catch (Exception e) {
      LogUtil.error("[Schedule]: "+e.getMessage());
    }
  }

  /**
   * This method is used to connect an event source to the component.
   * Sources connected on the INT event are registered as outputs.
   * @param eventname the listener event name to be notified on.
   * @param src the event source.
   */
  public void connectTo(String eventname, JEibEventSource src) {
    if ((src != null) && (eventname != null)) {
      if (eventname.equalsIgnoreCase("INT")) {
        FOutputs.put(src.getName(), src);
        ((JEibComponent)src).setParent(this);
      }
    }
  }

  /**
   * set properties (if present)
   *@param prop the list of properties.
   */
  public void setProperties(Properties prop) {
    try {
      if (prop.containsKey("ctrl.name"))
        CTRL_NODEID = prop.getProperty("ctrl.name", CTRL_NODEID);
      if (prop.containsKey("ctrl.target"))
        CTRL_TARGET = prop.getProperty("ctrl.target", CTRL_TARGET);
      // check if definition file is set
      String file = prop.getProperty("xmlrc", XEN_INPUT);
      if ((file != null) && (file.length() > 0)) {
        File f = new File(file);
        // Relative paths are resolved under jeib.home/tasks.
        if (!f.isAbsolute())
          f = new File(JEibProperties.getProperty("jeib.home", "")+File.separator+"tasks"+File.separator+file);
        FXenSource = f.getAbsolutePath();
        // updateItem acts only while playing. In any other state this just records the path.
        updateItem(FXenSource, 1);
      }
    } catch (Exception e) {
      LogUtil.error("[AbsenceHandler.setProperties]: Error:"+e.getMessage());
    }
  }

  /**
   * start absence table playing.
   */
  protected void startPlay() {
    // A nonzero startup time marks play as active. A repeated play request is ignored until
    // disconnect resets it.
    if (FStartupTime == 0 && isEnabled()) {      // play not active, licence not refused
      //reload XEN file and connect up for execution
      JEibDesign.loadFromFile(this, new File(FXenSource).getAbsolutePath());
      //save system absolute time
      FStartupTime = System.currentTimeMillis();
      FCrntPos = Integer.MIN_VALUE;

      //start triggering outputs
      for(JEibComponent component : (Collection<JEibComponent>)FOutputs.values())
        component.initialize(JEibDesign.CBClient);

      //create TimeTable for sorting
      if (FItems.size() > 0) {
        //regenerate randomized offsets
        for (int i=0; i<FItems.size(); i++)
          ((AbsenceTableItem)FItems.elementAt(i)).randomize();
        // sort the table first; FItems differs from FTimeTable order now
        FTimeTable = FItems.toArray();
        // Sorting by the randomized offsets, so randomize must run before this.
        Arrays.sort(FTimeTable);

        if (LogUtil.isDebugLevel())
          for(int z=0; z<FTimeTable.length; z++)
            LogUtil.debug("TimeTable["+z+"]: "+FTimeTable[z].toString());
        // execute setup actions
        trigger(false);
      }
    }
  }

  /**
   * start absence recording.
   */
  protected void startRecording() {
  }

  /**
   * stop absence table playing.
   */
  protected void stopPlay() {
    if (FStartupTime != 0) {      // play active, with or without entries
      disconnect();
    }
  }

  /**
   * stop absence table recording.
   */
  protected void stopRecording() {
  }
  
  /**
   * Executes the current table entry if next is set and schedules the timer
   * for the following entry.
   */
  protected void trigger(boolean next) {
    try {
      //execute last
      if (next) {
        // Executes the entry the previous getDelta call selected. getDelta then moves to the
        // following entry.
        if ((FCrntPos >= 0) && (FCrntPos < FTimeTable.length)) {
          Object value = ((AbsenceTableItem)FTimeTable[FCrntPos]).getValue();
          JEibComponent target = ((AbsenceTableItem)FTimeTable[FCrntPos]).getTarget();

          if (LogUtil.isDebugLevel())
            LogUtil.debug("[AbsenceHandler.trigger]: Processing event " +target.getName()+" -> "+value);
            // This runs whether or not debug logging is on.
            target.processEvent(new JEibEvent(this, value));
        }
      }
      //calculate next time table position
      // calculate new time offset
      long delta = getDelta();
      // -1 means there is no table. No timer is scheduled, so playing stops here.
      if (delta >= 0) {
        if (LogUtil.isDebugLevel())
          LogUtil.debug("[AbsenceHandler.trigger]: Waiting "+delta+" ms.");
        // setup new timer task
        FTimerTask = new AbsenceTimeAction();
        jeib.thread.Timer.getInstance().schedule(FTimerTask, delta);
      }
    } catch (Exception e) {
      LogUtil.error("[AbsenceHandler.trigger]: Error:"+e.getMessage());
    }
  }

  /**
   * add a list of private nodes with their properties.
   *@param prop the list of properties.
   *@param typ the properties type.
   */
  public void addPrivateNode(Properties prop, String typ) {
    if ("schedule".equalsIgnoreCase(typ)) {
      try {
        List time = StringUtil.split(prop.getProperty("time"), ':');
        // The time needs both hours and minutes. Entries with enabled other than "1" are skipped.
        if ((time != null) && (time.size() > 1) && "1".equals(prop.getProperty("enabled", "1"))) {
          String name = prop.getProperty("name");
          JEibString value = new JEibString(prop.getProperty("value"));
          String days = prop.getProperty("dow"); // day of week property
          // Range is in minutes of random delay added in randomize.
          int range = Integer.parseInt(prop.getProperty("range", "0"));
          // scheduler events can only be connected to the same source event (INT)
          JEibPort source = (JEibPort)FOutputs.get(name);
          if (source == null) {
            // The schedule keys are removed so that the port is built only from the remaining
            // properties.
            prop.remove("time");
            prop.remove("value");
            prop.remove("dow");
            prop.remove("enabled");
            prop.remove("range");
            source = JEibDesign.getInstance().createPort(prop);
            connectTo("INT", source);
          }
          long hour = Long.parseLong((String)time.get(0));
          long minute = Long.parseLong((String)time.get(1));

          // now calculate hour*[60*60*1000]+minute*[60*1000] (in msec)
          long time_offset = hour*60*60*1000+minute*60*1000;
          // "0:00" is midnight, an offset of 0 within its day.
          if ((days != null) && (value != null) && (time_offset >= 0)) {
            // dow has one character per day, index 0 is Monday, and characters after the seventh
            // are ignored. For example, "1000001" adds Monday and Sunday, with Sunday at
            // 6*86,400,000 ms.
            for (int z=0; z<days.length() && z<7; z++) {
              if (days.charAt(z) == '1') {
                AbsenceTableItem elm = new AbsenceTableItem(source, z*24*60*60*1000+time_offset, value, range);
                FItems.addElement(elm);
              }
            }
          }
        }
      } catch (Exception e) {
        LogUtil.error("[AbsenceHandler.addPrivateNode]: "+e.getMessage());
      }
    }
  }

  /**
   * reload the xml file.
   *@param path the path of the xml file.
   */
  public synchronized void updateItem(String path, int mode) {
    // A reload takes effect only while playing. Otherwise nothing happens.
    if (FCtrlState == CTRL_PLAY) {
      // restart playing only if component is enabled
      disconnect();
      if (isEnabled()) {
        startPlay();
        FCtrlState = CTRL_PLAY;
      }
    }
  }

  /**
   * return this component instance.
   *@return the component added (this).
   */
  public JEibComponent getComponent() {
    return this;
  }

  /**
   * This method is used to disconnect the component.
   */
  public synchronized void disconnect() {
    if (FTimerTask != null) {
      try {
        FTimerTask.cancel();
      } catch (Exception e) {
      }
      FTimerTask = null;
    }
    // disconnect all components
    for (JEibComponent component : (Collection<JEibComponent>)FOutputs.values())
      component.disconnect();
    // clear list of objects
    FItems.clear();
    FOutputs.clear();
    FCrntPos = Integer.MIN_VALUE;
    FStartupTime = 0;
    FTimeTable = null;
    // After this, FCtrlState is STOP, even when called from stopPlay.
    FCtrlState = CTRL_STOP;
  }

  // -------------------------------------
  // implementation of INodeListener
  // -------------------------------------
  public void processStatus(INodeAccess node) {
  }

  public void processEvent(INodeAccess node) {
    // if control node changes state
    if (node == FCtrlNode) {
      // The node value is taken as the new state. A value other than 0, 1 or 2 starts or stops
      // nothing, but it is still stored as the state.
      int state = (int)(FCtrlNode.getValue().longValue());
      if (state != FCtrlState) {
        // execute state change
        if (state == CTRL_STOP) {
          if (FCtrlState == CTRL_REC)
            stopRecording();
          else if (FCtrlState == CTRL_PLAY)
            stopPlay();
        }
        else if (state == CTRL_PLAY) {
          if (FCtrlState == CTRL_REC)
            stopRecording();
          startPlay();
        }
        else if (state == CTRL_REC) {
          if (FCtrlState == CTRL_PLAY)
            stopPlay();
          startRecording();
        }
        FCtrlState = state;
      }
    }
    // if state is recording and any other event has notified
    else if (FCtrlState == CTRL_REC) {
      // Only events from names registered as outputs are recorded.
      JEibPort target = (JEibPort)FOutputs.get(node.getName());
      if (target != null) {
        // get week offset and value from node data
        Calendar now = new GregorianCalendar();
        now.setFirstDayOfWeek(Calendar.MONDAY);
        // Gives Monday=0 to Sunday=6. For example, Tuesday has DAY_OF_WEEK 3, so (7+3-2)%7 = 1.
        int dw = (7+(now.get(Calendar.DAY_OF_WEEK)-now.getFirstDayOfWeek()))%7;
        int h = now.get(Calendar.HOUR_OF_DAY);
        int m = now.get(Calendar.MINUTE);
        int s = now.get(Calendar.SECOND);

        JEibString value = new JEibString(node.getValue().toString());
        // The maximum is 604,799,000 ms, which still fits in an int. A range of 0 means recorded
        // entries get no random shift.
        AbsenceTableItem elm = new AbsenceTableItem(target, (((dw*24+h)*60+m)*60+s)*1000, value, 0);
        FItems.addElement(elm);
      }
    }
  }

  public void connectAccepted(short sid, boolean succ) {
    // A refused license, or a reply for another service id, disables and disconnects this
    // component.
    if (!succ || (sid != -3838)) {
      LogUtil.warning("[AbsenceHandler.LICENSE]: No sufficient scheduler license available.");
      setEnabled(false);
      disconnect();
    }
  }

  /**
   * check if xml file token is accepted
   *@param token the xml file token
   *@param mode mode of the xml parser
   */
  public boolean acceptToken(String token, int mode) {
    return "schedule".equalsIgnoreCase(token);
  }

  public void handleToken(String token, Properties params){}

  /**
   * Returns the wait in ms until the entry at FCrntPos, or -1 without a table. Each call advances
   * FCrntPos.
   */
  public long getDelta() {
    long res = -1;
    if (FTimeTable != null && FTimeTable.length > 0) {
      // get actual time
      Calendar now = new GregorianCalendar();
      now.setFirstDayOfWeek(Calendar.MONDAY);

      // calculate actual week offset
      long woffset = ((7+(now.get(Calendar.DAY_OF_WEEK)-now.getFirstDayOfWeek()))%7)*24*60*60*1000
                   + now.get(Calendar.HOUR_OF_DAY)*60*60*1000
                   + now.get(Calendar.MINUTE)*60*1000
                   + now.get(Calendar.SECOND)*1000;

      // A fresh search picks the first entry at or after now. If none is left this week, it wraps
      // to the first entry of next week.
      if (FCrntPos < 0) {
        //find array index for position
        for(int i=0; i<FTimeTable.length; i++) {
          if (((AbsenceTableItem)FTimeTable[i]).getActionOffset() >= woffset) {
            FCrntPos = i;
            break;
          }
        }
        // if found
        if (FCrntPos >= 0) {
          // calculate new offset for next actor action
          res = ((AbsenceTableItem)FTimeTable[FCrntPos]).getActionOffset() - woffset;
        }
        // next one at the beginning of next week
        else {
          // calculate new offset for next actor action
          res = 24*60*60*1000*7 + ((AbsenceTableItem)FTimeTable[0]).getActionOffset() - woffset;
          FCrntPos = 0;
        }
      }
      else if (FCrntPos+1 >= FTimeTable.length) {
        // After the last entry, wait for the first entry of next week.
        FCrntPos = 0;
        res = 24*60*60*1000*7 + ((AbsenceTableItem)FTimeTable[0]).getActionOffset() - woffset;
      }
      else {
        FCrntPos = (FCrntPos+1)%FTimeTable.length;
        // This can be negative when the entry time has already passed. It is clamped to 0 below.
        res = ((AbsenceTableItem)FTimeTable[FCrntPos]).getActionOffset() - woffset;
      }

      // if time adjusting has to be done
      //   1. avoid bare minimum && 2. only if DST is used
      if ((res > 30*60*1000) && TimeZone.getDefault().useDaylightTime()) {
        // The table holds wall-clock offsets. The wait is corrected by the change in total UTC
        // offset between now and the target. When clocks spring forward one hour, dsto-nsto =
        // -3,600,000, so the wait shrinks by an hour.
        long start = now.getTimeInMillis();
        // get current and future DST adjustment
        int dsto = now.get(Calendar.DST_OFFSET)+now.get(Calendar.ZONE_OFFSET);
        now.setTimeInMillis(start+res);
        int nsto = now.get(Calendar.DST_OFFSET)+now.get(Calendar.ZONE_OFFSET);
        // adjust time to DST if present
        if (dsto != nsto) {
          if (LogUtil.isDebugLevel())
            LogUtil.debug("[Schedule.getDelta]: Adjusting DST "+res+" by "+(dsto-nsto));
          res += dsto - nsto;
        }
      }
      // Late entries run immediately instead of being skipped.
      if (res < 0)
        res = 0;
    }
    return res;
  }

  /**
   * timer task triggering the next table entry
   * @see TimerTask
   */
  final class AbsenceTimeAction extends TimerTask {

    public void run() {
      // Cleared before trigger, so trigger can store the next task.
      FTimerTask = null;
      // With a valid position, the due entry is executed. Otherwise the position is searched again
      // without executing anything.
      if (FCrntPos >= 0)
        trigger(true);
      else {
        FCrntPos = Integer.MIN_VALUE;
        trigger(false);
      }
    }

    protected long getPreviousTime(long sequence) {
      FTimerTask = null;
      // Resets the position and reschedules from the current time without executing any entry.
      FCrntPos = Integer.MIN_VALUE;
      trigger(false);
      return -1;
    }

    /**
     * Restarts the table position and schedules a new task.
     *@param sequence the sequence number of the act run
     * @return -1, the task is not repeated
     */
    protected long getNextTime(long sequence) {
      // Resets the position and reschedules from the current time without executing any entry.
      FTimerTask = null;
      FCrntPos = Integer.MIN_VALUE;
      trigger(false);
      return -1;
    }
  }
}

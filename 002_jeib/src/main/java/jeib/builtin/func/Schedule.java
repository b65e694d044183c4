/*
 * Runs a repeating weekly timetable that sends fixed values to named output ports at set times on
 * flagged weekdays. Entries come from an inline SCHEDULES property block, a definition file or a
 * resource file, and collect in FItems; initialize sorts them into FTimeTable and starts the
 * cycle. trigger fires the entry at FCrntPos, and getDelta then moves FCrntPos on and returns the
 * wait until the next entry. A TimeAction timer waits out that delay and calls trigger again.
 * Times are milliseconds since Monday 00:00, so the table wraps every 604,800,000 ms, and
 * updateItem and disconnect reset timer, outputs and position before any reload.
 */
package jeib.builtin.func;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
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
import jeib.core.types.JEibString;
import jeib.thread.TimerTask;
import jeib.util.LogUtil;
import jeib.util.StringUtil;

public class Schedule extends JEibSimpleComponent implements UpdateableItem, ILicRequestor {
    /**
     * Pending timer that will call trigger next; a new one is created on every reschedule, and
     * disconnect cancels it.
     */
    protected TimerTask FTimerTask = null;
    protected String FPersistantTable;
    /**
     * Output ports by name. Only ports connected with type INT land here, and a schedule entry can
     * only address a port already in this map.
     */
    protected Hashtable FOutputs = new Hashtable();
    /**
     * Sorted entries. getDelta scans for the first entry whose week offset is not earlier than
     * now, so it relies on this order ascending by week offset.
     */
    protected Object[] FTimeTable = null;
    /**
     * Staging list for parsed entries until initialize copies and sorts them, after which it is
     * emptied.
     */
    protected Vector FItems = new Vector();
    /**
     * Index of the entry the pending timer will fire. Any negative value means there is no
     * position yet, and getDelta then seeks from the current time.
     */
    protected int FCrntPos = Integer.MIN_VALUE;
    /**
     * Inline properties kept so they can be parsed again once the outputs exist.
     */
    protected Properties FInline = null;

    private boolean FInitialized = false;

    public Schedule() {
        this(null, null);
    }

    public Schedule(String sName) {
        this(sName, null);
    }

    public Schedule(String sName, JEibComponent oParent) {
        super(sName, oParent);
    }

    /**
     * Registers the service with the client once, initializes each output, then turns staged
     * entries into the sorted table and arms the timer without firing anything.
     */
    public void initialize(Object oClient) {
        try {
            if (!FInitialized) {
                // Register the schedules service
                ((ClientDaemon) oClient).addService((short) -3838, this, (short) 1);
                FInitialized = true;
            }

            // Initialize outputs
            Iterator it = FOutputs.values().iterator();
            while (it.hasNext()) {
                ((JEibComponent) it.next()).initialize(oClient);
            }

            // Inline entries of a netlist: read now that its wires have connected the outputs
            if (FItems.isEmpty() && FInline != null) {
                setProperties(FInline);
            }

            // Trigger timer
            if (FItems.size() > 0) {
                FTimeTable = FItems.toArray();
                Arrays.sort(FTimeTable);
                if (LogUtil.isDebugLevel()) {
                    TimeTableItem item;
                    for (int i = 0; i < FTimeTable.length; i++) {
                        item = (TimeTableItem) FTimeTable[i];
                        LogUtil.debug("[Schedule.TimeTable]: " + item.toString());
                    }
                }

                // Emptying the staging list makes a later call with nothing new staged skip this
                // block, leaving the running timer alone.
                FItems.clear();
                // false only computes the first wait and arms the timer, so nothing fires at
                // start-up.
                trigger(false);
            }
        } catch (Exception e) {
            LogUtil.error("[Schedule]: " + e.getMessage());
        }
    }

    /**
     * Only INT connections become outputs. The port is keyed by its name, so a second port with
     * the same name replaces the first, and it is reparented to this schedule.
     */
    public void connectTo(String sType, JEibEventSource oPort) {
        if (oPort != null && "INT".equalsIgnoreCase(sType)) {
            FOutputs.put(oPort.getName(), oPort);
            ((JEibComponent) oPort).setParent(this);
        }
    }

    /**
     * Exactly one source is used, checked in the order xmlrc, config, SCHEDULES. File names
     * resolve under jeib.home/tasks, and the two file modes go through updateItem, which resets
     * all state first.
     */
    public void setProperties(Properties oProperties) {
        try {
            // Load schedule items from a definition file
            if (oProperties.containsKey("xmlrc")) {
                String sDef = oProperties.getProperty("xmlrc", "schedule.xen");
                if (sDef != null && sDef.length() > 0) {
                    updateItem(JEibProperties.getProperty("jeib.home", "") + File.separator + "tasks" + File.separator + sDef, 1);
                }
            }
            else if (oProperties.containsKey("config")) {
                String sDef = oProperties.getProperty("config", "schedule.def");
                if (sDef != null && sDef.length() > 0) {
                    updateItem(JEibProperties.getProperty("jeib.home", "") + File.separator + "tasks" + File.separator + sDef, 0);
                }
            }

            // Load internal
            else if (oProperties.containsKey("SCHEDULES")) {
                String sEntry = null;
                FInline = oProperties;
                FItems.clear();
                int iCount = Integer.parseInt(oProperties.getProperty("SCHEDULES", "0"));

                for (int i = 1; i <= iCount; i++) {
                    sEntry = oProperties.getProperty(Integer.toString(i));

                    if (sEntry != null && sEntry.length() > 0) {
                        int iPos = sEntry.indexOf("|");

                        // Requires a non-empty object name before the first bar.
                        if (iPos > 0) {
                            String sObject = sEntry.substring(0, iPos).trim();
                            JEibEventSource oChild = (JEibEventSource) FOutputs.get(sObject);

                            if (oChild != null) {
                                long lCrntTime = -1L;
                                String sCrntValue = null;
                                String sDOW = null;

                                // Splitting on both = and | makes keys and values alternate, for
                                // example time, 07:30, value, 1, dow, 1111100.
                                StringTokenizer oParser = new StringTokenizer(sEntry.substring(iPos + 1), "=|");
                                while (oParser.hasMoreTokens()) {
                                    String sToken = oParser.nextToken();
                                    if (sToken.equalsIgnoreCase("time")) {
                                        String sTime = oParser.nextToken();

                                        lCrntTime = -1L; // no hh:mm, no entry
                                        List oValues = StringUtil.split(sTime, ':');
                                        if (oValues.size() > 1) {
                                            // For example, 07:30 gives 7 * 3,600,000 + 30 * 60,000
                                            // = 27,000,000 ms; seconds are not read.
                                            lCrntTime = Long.parseLong((String) oValues.get(0)) * 60L * 60L * 1000L + Long.parseLong((String) oValues.get(1)) * 60L * 1000L;
                                        }
                                        oValues = null;
                                    }
                                    else if (sToken.equalsIgnoreCase("value")) {
                                        sCrntValue = oParser.nextToken();
                                    }
                                    else if (sToken.equalsIgnoreCase("dow")) {
                                        sDOW = oParser.nextToken();
                                    }
                                }

                                // All three parts must be present. A missing or malformed time
                                // leaves -1 and drops the entry.
                                if (sDOW != null && sCrntValue != null && lCrntTime >= 0L) {
                                    // One entry per flagged day, offset from the start of the week
                                    for (int j = 0; j < sDOW.length() && j < 7; j++) {
                                        if (sDOW.charAt(j) == '1') {
                                            FItems.addElement(new TimeTableItem((JEibComponent) oChild, j * 24 * 60 * 60 * 1000 + lCrntTime, new JEibString(sCrntValue)));
                                        }
                                    }
                                }
                                oChild = null;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A number that does not parse, or a key with no value after it, ends the whole load,
            // so entries after it are not read.
            LogUtil.error("[Schedule.setProperties]: Error:" + e.getMessage());
        }
    }

    /**
     * With bAction set, sends the value of the entry at FCrntPos to its target as an event from
     * this schedule. In every case it then asks getDelta for the next wait, which also moves
     * FCrntPos, and arms a new TimeAction. With no table, getDelta returns -1, no timer is armed
     * and the cycle ends.
     */
    protected void trigger(boolean bAction) {
        try {
            long lDelta = 0L;

            // The position test comes first, so FTimeTable is only read while a position is set.
            if (bAction && FCrntPos >= 0 && FCrntPos < FTimeTable.length) {
                Object oValue = ((TimeTableItem) FTimeTable[FCrntPos]).getValue();
                JEibComponent oTarget = ((TimeTableItem) FTimeTable[FCrntPos]).getTarget();

                if (LogUtil.isDebugLevel()) {
                    LogUtil.debug("[Schedule.trigger]: Processing event " + oTarget.getName() + " -> " + oValue);
                }
                oTarget.processEvent(new JEibEvent(this, oValue));
                oValue = null;
            }

            lDelta = getDelta();
            if (lDelta >= 0L) {    // execute this task again
                if (LogUtil.isDebugLevel()) {
                    LogUtil.debug("[Schedule.trigger]: Waiting " + lDelta + " ms.");
                }
                FTimerTask = new TimeAction();
                jeib.thread.Timer.getInstance().schedule(FTimerTask, lDelta);
            }
        } catch (Exception e) {
            LogUtil.error("[Schedule.trigger]: Error:" + e.getMessage());
        }
    }

    /**
     * Returns the milliseconds to wait until the next entry, or -1 when there is no table. It also
     * moves FCrntPos to that entry, so each call advances the schedule by one.
     */
    public long getDelta() {
        long lDelta = -1L, lCurrent;

        // Calculate delta
        if (FTimeTable != null && FTimeTable.length > 0) {

            Calendar oCalender = new GregorianCalendar();
            oCalender.setFirstDayOfWeek(Calendar.MONDAY);
            // Week offset of now from Monday 00:00, with milliseconds dropped. Calendar numbers
            // Sunday 1 and Monday 2, so Sunday gives (7+1-2)%7 = 6, and Wednesday 10:15:30 gives
            // 2*86,400,000 + 36,000,000 + 900,000 + 30,000 = 209,730,000.
            lCurrent = (7 + oCalender.get(Calendar.DAY_OF_WEEK) - oCalender.getFirstDayOfWeek()) % 7 * 24 * 60 * 60 * 1000L +
                       oCalender.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000L +
                       oCalender.get(Calendar.MINUTE) * 60 * 1000L +
                       oCalender.get(Calendar.SECOND) * 1000L;

            // Check current position - 1st time data
            if (FCrntPos < 0) {
                // First call: seek the first entry not earlier than now. An entry at exactly now
                // is chosen and fires at once.
                for (int i = 0; i < FTimeTable.length; i++) {
                    if (((TimeTableItem) FTimeTable[i]).getWeekOffset() >= lCurrent) {
                        FCrntPos = i;
                        break;
                    }
                }

                if (FCrntPos >= 0) {
                    lDelta = (((TimeTableItem) FTimeTable[FCrntPos]).getWeekOffset() - lCurrent);
                }
                else { // Go to 1st element of next week
                    // When every entry has already passed this week, wait for the first one next
                    // week. For example, Sunday 23:00 (601,200,000) and a first entry at Monday
                    // 07:00 (25,200,000) give 604,800,000 + 25,200,000 - 601,200,000 = 28,800,000
                    // ms, eight hours.
                    lDelta = 604800000L + ((TimeTableItem) FTimeTable[0]).getWeekOffset() - lCurrent;
                    FCrntPos = 0;
                }
            }
            else {                // Shift to next position

                 // Week rollover
                 if (FCrntPos+1 >= FTimeTable.length) {
                     FCrntPos = 0;
                     lDelta = 604800000L + ((TimeTableItem) FTimeTable[0]).getWeekOffset() - lCurrent;
                 }
                 else {
                     FCrntPos = (FCrntPos + 1) % FTimeTable.length;
                     // The next entry may share the fired entry's time, or lie in the past after a
                     // late wake-up. The negative wait is clamped to zero below, so that entry
                     // fires at once.
                     lDelta = ((TimeTableItem) FTimeTable[FCrntPos]).getWeekOffset() - lCurrent;
                 }
            }

            // Compensate a daylight saving change within the waiting period
            if (lDelta > 1800000L && TimeZone.getDefault().useDaylightTime()) {
                long lPresent = oCalender.getTimeInMillis();
                int iPre = oCalender.get(Calendar.DST_OFFSET) + oCalender.get(Calendar.ZONE_OFFSET);
                int iPost = 0;
                oCalender.setTimeInMillis(lPresent + lDelta);
                iPost = oCalender.get(Calendar.DST_OFFSET) + oCalender.get(Calendar.ZONE_OFFSET);
                if (iPre != iPost) {
                    if (LogUtil.isDebugLevel()) {
                        LogUtil.debug("[Schedule.getDelta]: Adjusting DST " + lDelta + " by " + (iPre - iPost));
                    }

                     lDelta += iPre - iPost;
                }
            }
            if (lDelta < 0) {
                lDelta = 0;
            }

            oCalender = null;
        }

        return lDelta;
    }

    /**
     * Cancels the pending timer, disconnects every output, and drops the outputs, staged entries,
     * table and position, while FInline is kept. Until a reload and initialize rebuild the table,
     * trigger arms no timer.
     */
    public synchronized void disconnect() {
        if (FTimerTask != null) {
            try {
                FTimerTask.cancel();
            } catch (Exception e) {}
            FTimerTask = null;
        }

        Iterator it = FOutputs.values().iterator();
        while (it.hasNext()) {
            ((JEibComponent) it.next()).disconnect();
        }

        FItems.clear();
        FOutputs.clear();
        FCrntPos = Integer.MIN_VALUE;
        FTimeTable = null;
    }

    /**
     * Answer to the service request sent in initialize. A refusal, or an answer for another
     * service type, disables the component and tears it down.
     */
    public void connectAccepted(short nType, boolean bOK) {
        if (!bOK || nType != -3838) {
            LogUtil.warning("[Schedule.connectAccepted]: No sufficient <weekly schedules> license available.");
            setEnabled(false);
            disconnect();
        }
    }

    /**
     * Claims only the token schedule, matched without regard to case.
     */
    public boolean acceptToken(String sToken, int nProp) {
        return ("schedule".equalsIgnoreCase(sToken));
    }

    public void handleToken(String sToken, Properties oProp) {
        return;
    }

    /**
     * Builds entries from a schedule node with the attributes name, time, value and dow. A name
     * not yet among the outputs gets a new port created from the node's other attributes, and that
     * port is connected as INT. The three schedule keys are removed first so they do not reach the
     * port. A time without a colon skips the node.
     */
    public void addPrivateNode(Properties oProp, String sNodeName) {
        if ("schedule".equalsIgnoreCase(sNodeName)) {

            try {
                JEibPort oPort = null;

                List oValues = StringUtil.split(oProp.getProperty("time"), ':');
                if (oValues != null && oValues.size() > 1) {
                    String pName = oProp.getProperty("name");
                    JEibString oValue = new JEibString(oProp.getProperty("value"));
                    String sDOW = oProp.getProperty("dow");
                    oPort = (JEibPort) FOutputs.get(pName);

                    // create a new port...
                    if (oPort == null) {
                        oProp.remove("time");
                        oProp.remove("value");
                        oProp.remove("dow");
                        oPort = JEibDesign.getInstance().createPort(oProp);
                        connectTo("INT", oPort);
                    }

                    // Hours and minutes to milliseconds, as in setProperties: 18:45 gives
                    // 64,800,000 + 2,700,000 = 67,500,000.
                    long lCrntTime = Long.parseLong((String) oValues.get(0)) * 60L * 60L * 1000L + Long.parseLong((String) oValues.get(1)) * 60L * 1000L;

                    if (sDOW != null && oValue != null && lCrntTime >= 0L) {
                        // One entry per flagged day, offset from the start of the week
                        for (int j = 0; j < sDOW.length() && j < 7; j++) {
                            if (sDOW.charAt(j) == '1') {
                                FItems.addElement(new TimeTableItem(oPort, j * 24 * 60 * 60 * 1000 + lCrntTime, oValue));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil.error("[Schedule.addPrivateNode]: " + e.getMessage());
            }
        }
    }

    /**
     * Mode 0 reads a definition file of INT ports with a SCHEDULES block, and mode 1 reads a
     * resource file through JEibDesign.loadFromFile; negative modes only reset. Once initialize
     * has run, it is called again here to rebuild the table and restart the timer; before that,
     * the later initialize does it.
     */
    public synchronized void updateItem(String sPath, int iMode) {
        disconnect();
        // A disabled component, as after a refused connectAccepted, stays empty.
        if (isEnabled() && iMode >= 0) {
            File oFile = new File(sPath);
            if (oFile.canRead()) {
                if (iMode == 0) {
                    JEibDesign.getInstance().loadDefinition(this, "INT", "SCHEDULES", oFile.getAbsolutePath());
                }
                else {
                    JEibDesign.loadFromFile(this, oFile.getAbsolutePath());
                }
                if (FInitialized) {
                    initialize(JEibDesign.CBClient);
                }
            }
            else if (LogUtil.isDebugLevel()) {
                try {
                    LogUtil.debug("[Schedule.updateItem]: Schedules module cannot read/parse items in " + oFile.getCanonicalPath());
                } catch (Exception e) {}
            }
            oFile = null;
        }
        else if (LogUtil.isDebugLevel()) {
            LogUtil.debug("[Schedule.updateItem]: Schedules module is not enabled.");
        }
    }

    public JEibComponent getComponent() {
        return this;
    }

    /**
     * Timer callback bound to this schedule. run clears the spent task reference, then fires and
     * advances when a position is set, or seeks afresh otherwise.
     */
    final class TimeAction extends TimerTask {
        public void run() {
            FTimerTask = null;

            if (FCrntPos >= 0) {
                trigger(true);
            }
            else {
                FCrntPos = Integer.MIN_VALUE;
                trigger(false);
            }
        }

        /**
         * Resets the position so that getDelta seeks from the current clock, arms a fresh task and
         * returns -1.
         */
        protected long getPreviousTime(long nExecTime) {
            FTimerTask = null;
            FCrntPos = Integer.MIN_VALUE;
            trigger(false);
            return -1;
        }

        /**
         * Same reset and rescheduling as getPreviousTime.
         */
        protected long getNextTime(long nExecTime) {
            FTimerTask = null;
            FCrntPos = Integer.MIN_VALUE;
            trigger(false);
            return -1;
        }
    }
}

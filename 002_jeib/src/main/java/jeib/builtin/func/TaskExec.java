/*
 * Runs a one-shot list of timed actions from a resource file, sending each action's value to a
 * client node when its time comes. addPrivateNode builds a linked list of Planner.ActionEntry
 * records timed from the load time. initialize resolves each record's node through the client's
 * node pool, buildTimeTable turns the list into a sorted array of Planner.ScheduledEntry, and
 * trigger walks that array. Due entries are sent at once, and the next future one goes to a
 * TaskAction timer whose run calls trigger again. After the last entry the table is dropped, and
 * nothing repeats until updateItem loads the file again.
 */
package jeib.builtin.func;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import jeib.core.JEibComponent;
import jeib.core.JEibDesign;
import jeib.core.JEibEventSource;
import jeib.core.JEibProperties;
import jeib.core.JEibSimpleComponent;
import jeib.core.UpdateableItem;
import jeib.core.api.client.ClientDaemon;
import jeib.core.api.client.INodeAccess;
import jeib.core.api.client.INodePool;
import jeib.thread.TimerTask;
import jeib.util.CalendarEx;
import jeib.util.LogUtil;

public class TaskExec extends JEibSimpleComponent implements UpdateableItem {
    /**
     * Set once a ClientDaemon has been seen, so updateItem knows to run initialize again after a
     * reload.
     */
    private boolean FInitialized = false;

    /**
     * Pending timer for the entry at FCrntPos; null while trigger runs and once nothing is left.
     */
    protected TaskAction FScheduleTask = null;
    protected Object[] FTimeTable = null;
    /**
     * Index of the last entry sent or handed to the timer; -1 before the first.
     */
    protected int FCrntPos;
    /**
     * Must equal the length of FActionEntries, because buildTimeTable sizes its array from it.
     */
    protected int FActionCount;
    /**
     * Time of the last load, rounded down to whole seconds; the base for every action time.
     */
    protected long FLoadTime;
    /**
     * Head of the action list. addPrivateNode prepends, so the list holds entries in reverse file
     * order until buildTimeTable sorts them.
     */
    protected Planner.ActionEntry FActionEntries = null;

    public TaskExec() {
        this(null, null);
    }

    public TaskExec(String sName) {
        this(sName, null);
    }

    public TaskExec(String sName, JEibComponent oParent) {
        super(sName, oParent);
        FCrntPos = -1;
        FLoadTime = 0L;
        FActionCount = 0;
    }

    public void initialize(Object oClient) {
        FInitialized |= oClient instanceof ClientDaemon; // a file without actions yet may get some
        if (oClient instanceof ClientDaemon && FActionEntries != null) {
            INodePool oPool = ((ClientDaemon) oClient).getNodePool();
            Planner.ActionEntry oEntry = FActionEntries;
            try {
                while (oEntry != null) {
                    // Each node is looked up by name, EIS type and access mode. The access mode is
                    // 0 for signed actions and 1 otherwise.
                    oEntry.LNode = oPool.remNode(null, oEntry.LName, oEntry.LEisType, oEntry.LAccessMode, 0);
                    oEntry = oEntry.Next;
                }
                // Entries whose time has already passed come out as due, and the trigger below
                // sends them at once.
                buildTimeTable(System.currentTimeMillis());
                trigger();
            } catch (Exception e) {
                LogUtil.error("[TaskExec.initialize]: " + e.getMessage());
            }
        }
    }

    public void connectTo(String sType, JEibEventSource oPort) {
        return;
    }

    public void setProperties(Properties oProperties) {
        try {
            // Load schedule items from a definition file
            if (oProperties.containsKey("xmlrc")) {
                String sDef = oProperties.getProperty("xmlrc", "taskexec.xen");
                if (sDef != null && sDef.length() > 0) {
                    updateItem(JEibProperties.getProperty("jeib.home", "") + File.separator + "tasks" + File.separator + sDef, 1);
                }
            }
        } catch (Exception e) {}
    }

    protected synchronized void trigger() {
        FScheduleTask = null;
        try {
            // Get next item to process
            long lDelta = -1L, lCurrent = System.currentTimeMillis();
            Planner.ScheduledEntry oEntry = null;
            do {
                lDelta = -1L;
                oEntry = null;
                // FCrntPos advances before each read. Once it passes the end, lDelta stays -1 and
                // the loop stops.
                if (FTimeTable != null && FTimeTable.length > 0 && ((FCrntPos = (FCrntPos + 1)) < FTimeTable.length)) {
                    oEntry = (Planner.ScheduledEntry) FTimeTable[FCrntPos];
                    lDelta = oEntry.EActionTime - lCurrent;

                    if (lDelta < 0) {
                        lDelta = 0;
                    }

                    // A due entry is only sent to a connected node; otherwise it is skipped
                    // without retry.
                    if (lDelta == 0) {
                        INodeAccess oNode = oEntry.EAction.LNode;
                        if (oNode != null && oNode.isConnected()) {
                            if (LogUtil.isDebugLevel()) {
                                LogUtil.debug("[TaskExec.trigger]: Transmitting " + oNode.getName() + " -> " + oEntry.EAction.LValue);
                            }
                            oNode.transmitValue(JEibDesign.CBClient, oEntry.EAction.LValue);
                        }
                        else if (oNode != null && LogUtil.isDebugLevel()) {
                            LogUtil.debug("[TaskExec.trigger]: Node " + oNode.getName() + " not connected. Skipped.");
                        }
                    }
                }
            } while (lDelta == 0); // due entries are processed at once

            // The future entry stays at FCrntPos, and TaskAction.run sends it; that run's call to
            // trigger then moves past it.
            if (lDelta > 0) {
                FScheduleTask = new TaskAction(this, oEntry);
                jeib.thread.Timer.getInstance().schedule(FScheduleTask, lDelta);
            }
            else {
                // No future entry is left, so the table is dropped and the position reset.
                clearTimeTable();
            }
        } catch (Exception e) {
            LogUtil.error("[TaskExec.trigger]: " + e.getMessage());
        }
    }

    /**
     * Each action's absolute time is its offset base plus its event time. trigger stops at the
     * first entry still in the future, so it relies on the sort putting the entries in time order.
     */
    protected synchronized void buildTimeTable(long lStartTime) {
        clearTimeTable();

        if (FActionCount > 0) {
            FTimeTable = new Object[FActionCount];
            Planner.ActionEntry oEntry = FActionEntries;
            long lTime = 0L;
            int i = 0;
            try {
                while (oEntry != null) {
                    lTime = oEntry.LOffsetTime + oEntry.LEventTime;
                    FTimeTable[i++] = new Planner.ScheduledEntry(lTime, false, oEntry);
                    oEntry = oEntry.Next;
                }
            } finally {
                Arrays.sort(FTimeTable);

                if (LogUtil.isDebugLevel()) {
                    Planner.ScheduledEntry oEventRec;
                    for (i = 0; i < FTimeTable.length; i++) {
                        oEventRec = (Planner.ScheduledEntry) FTimeTable[i];
                        LogUtil.debug("[TimeTable]:  " + (new Date(oEventRec.EActionTime)) + ": " + oEventRec.EAction.LNode.getName() + " -> " + oEventRec.EAction.LValue);
                    }
                }
            }
        }
    }

    protected synchronized void clearTimeTable() {
        if (FTimeTable != null) {
            for (int i = 0; i < FTimeTable.length; i++) {
                FTimeTable[i] = null;
            }
            FTimeTable = null;
        }
        FCrntPos = -1;
    }

    /**
     * Stops the pending timer and forgets the table and the actions, leaving the component empty
     * before a reload.
     */
    protected synchronized void clear() {
        if (FScheduleTask != null) {
            FScheduleTask.cancel();
            FScheduleTask = null;
        }
        clearTimeTable();
        FActionEntries = null;
        FActionCount = 0;
    }

    public boolean acceptToken(String sToken, int nProp) {
        return false;
    }

    public void handleToken(String sToken, Properties oProp) {
        return;
    }

    /**
     * Turns an action node into an entry from the attributes name, value, eis, allday, priority,
     * time and signed. A missing or non-numeric eis throws, and that node is skipped.
     */
    public void addPrivateNode(Properties oProp, String sNodeName) {
        if ("action".equalsIgnoreCase(sNodeName)) {
            // Add an entry
            try {
                long lDate = CalendarEx.beginOfDay(FLoadTime);
                String oNameEntry = oProp.getProperty("name");
                String oValEntry = oProp.getProperty("value");
                byte nEISEntry = (byte) Integer.parseInt(oProp.getProperty("eis"));
                boolean bRepeatAD = "1".equals(oProp.getProperty("allday"));
                int nPriority = Integer.parseInt(oProp.getProperty("priority", "0"));
                // Seconds to milliseconds: time=28800 gives 28,800,000, eight hours after the
                // base.
                long lTimeEvent = Long.parseLong(oProp.getProperty("time", "0")) * 1000;
                int nAccessMode = 1;

                if ("1".equals(oProp.getProperty("signed"))) {
                    nAccessMode = 0;
                }

                FActionEntries = new Planner.ActionEntry(0, oNameEntry, oValEntry, nEISEntry, nAccessMode, FActionEntries);
                FActionCount++;
                // An allday entry is timed from CalendarEx.beginOfDay of the load time, any other
                // from one second after the load. For example, time=60 without allday fires 61,000
                // ms after the load.
                FActionEntries.LOffsetTime = (bRepeatAD ? lDate : (FLoadTime + 1000));
                FActionEntries.LPriority = nPriority;
                FActionEntries.LPostProcess = false;
                FActionEntries.LRepeatCode = 0;
                FActionEntries.LEventTime = lTimeEvent;
            } catch (Exception e) {
                LogUtil.error("[TaskExec.addPrivateNode]: " + e.getMessage());
            }
        }
    }

    /**
     * Only mode 1 is handled; other modes leave the state untouched. The load time is set before
     * loading because addPrivateNode reads it for each entry; for example, 1,234,567 ms becomes
     * 1,234,000.
     */
    public synchronized void updateItem(String sPath, int nMode) {
        if (nMode == 1) {
            clear();
            FLoadTime = (System.currentTimeMillis() / 1000) * 1000;
            // After a successful load, an already initialized component resolves its nodes and
            // starts at once; otherwise the next initialize does it. A failed load drops the list
            // read so far.
            if (JEibDesign.loadFromFile(this, sPath)) {
                if (FInitialized) {
                    initialize(JEibDesign.CBClient);
                }
            }
            else {
                FActionEntries = null;
            }
        }
        else {
            return;
        }
    }

    public JEibComponent getComponent() {
        return this;
    }

    /**
     * Timer task for one scheduled entry. run sends the entry's value if its node is connected,
     * then calls trigger on the planner to send or schedule the entries after it. It then drops
     * both references so a spent task holds nothing.
     */
    public static class TaskAction extends TimerTask {
        TaskExec LPlanner;
        Planner.ScheduledEntry LEntry;

        public TaskAction(TaskExec oPlanner, Planner.ScheduledEntry oEntry) {
            LPlanner = oPlanner;
            LEntry = oEntry;
        }

        public void run() {
            if (LEntry != null) {
                Planner.ActionEntry oActionEntry = LEntry.EAction;
                INodeAccess oNode = oActionEntry.LNode;
                if (oNode != null && oNode.isConnected()) {
                    if (LogUtil.isDebugLevel()) {
                        LogUtil.debug("[TaskAction.run]: Transmitting " + oNode.getName() + " -> " + oActionEntry.LValue);
                    }
                    oNode.transmitValue(JEibDesign.CBClient, oActionEntry.LValue);
                }
                else if (oNode != null && LogUtil.isDebugLevel()) {
                    LogUtil.debug("[TaskAction.run]: Node " + oNode.getName() + " not connected. Action skipped.");
                }
            }

            LEntry = null;
            // Schedule the next entry
            LPlanner.trigger();
            LPlanner = null;
        }
    }
}

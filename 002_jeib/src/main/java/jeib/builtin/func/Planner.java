/*
 * Schedules timed value transmissions to nodes from plan and exception definitions read out of a
 * task file. addPrivateNode turns each plan token into one or two ActionEntry records and
 * handleToken turns each except token into ExceptEntry records, both prepended onto linked lists.
 * initialize then resolves each action's node in the client's node pool, sorts the exceptions into
 * an array and builds the day's sorted ScheduledEntry array. trigger walks that array with
 * FCrntPos, sends every entry that is due and arms one PlannerAction timer for the next one, which
 * calls trigger again when it fires. A DailyUpdate task rebuilds the table, and actions that could
 * not be sent while offline are kept in FPostProcessList and replayed by run when their device
 * reports state 1.
 */
package jeib.builtin.func;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import jeib.core.JEibComponent;
import jeib.core.JEibDesign;
import jeib.core.JEibEventSource;
import jeib.core.JEibPort;
import jeib.core.JEibProperties;
import jeib.core.JEibSimpleComponent;
import jeib.core.UpdateableItem;
import jeib.core.api.client.CVirtualNode;
import jeib.core.api.client.ClientDaemon;
import jeib.core.api.client.IDeviceStateListener;
import jeib.core.api.client.ILicRequestor;
import jeib.core.api.client.INodeAccess;
import jeib.core.api.client.INodePool;
import jeib.thread.DailyTask;
import jeib.thread.ThreadPool;
import jeib.thread.TimerTask;
import jeib.util.CalendarEx;
import jeib.util.LogUtil;

/**
 * Serves as component, updateable item, device-state listener, license requestor and Runnable at
 * once; its run method is the replay of postponed actions, not the scheduling loop.
 */
public class Planner extends JEibSimpleComponent implements UpdateableItem,IDeviceStateListener,ILicRequestor,Runnable
{
    /**
     * One configured job: node name and value to send, the EIS type and access mode used to
     * resolve the node, a time of day plus a fixed offset, the validity interval, and a repeat
     * code with its parameter in LDeltaTime. Entries form a singly linked list through Next,
     * newest first.
     */
    public static class ActionEntry {
        /**
         * Event number that ties the action to ExceptEntry records with the same number;
         * addPrivateNode rejects values of 0 or less.
         */
        protected int		LEvent;
        protected int		LTask;
        /**
         * Resolved in initialize and null until then; both send paths skip an entry whose node is
         * still null.
         */
        protected INodeAccess	LNode;
        protected String	LValue;
        protected String	LName;
        protected byte		LEisType;
        protected int		LAccessMode;
        /**
         * Milliseconds after the start of the day at which the action fires.
         */
        protected long		LEventTime;
        /**
         * Extra shift in ms that addSchedules adds to every scheduled instant of this action.
         */
        protected long		LOffsetTime;
        /**
         * Repeat parameter whose unit depends on LRepeatCode: period in ms for codes 9 and 10, a
         * day count for 11, a weekday set for 12, and 0 for every other code.
         */
        protected long		LDeltaTime;
        /**
         * Validity window in ms since 1970, parsed from the begin and end attributes; for a single
         * occurrence LIntervalBegin also supplies the date.
         */
        protected long		LIntervalBegin;
        protected long		LIntervalEnd;
        protected byte		LOverwrite;
        /**
         * 0 single occurrence, 2 workdays, 3 weekend, 4 to 8 date matches, 9 and 10 minute or hour
         * recurrence, 11 every N days, 12 selected weekdays; any other code only has to pass the
         * day's range test.
         */
        protected int		LRepeatCode;
        /**
         * Breaks ties between ScheduledEntry items with equal times; the lower value sorts first.
         */
        protected int		LPriority;
        /**
         * Chooses how initialize resolves the node: virtual node, Modbus-tagged virtual node, or
         * EIB node.
         */
        protected int		LTarget;
        /**
         * Whether a send that fails for lack of a connection is queued for replay; a matching
         * exception can override it.
         */
        protected boolean	LPostProcess;
        protected boolean	LProcessed;
        protected boolean	LTerminated;
        protected ActionEntry	Next;

        /**
         * Prepends the new entry to fnext; timing fields start at 0 and are filled in by
         * addPrivateNode right after construction.
         */
        protected ActionEntry(int fevent, String fname, String fvalue, byte feisType, int faccessMode, ActionEntry fnext)
        {
            super();
            LEvent	 = fevent;
            LName	 = fname;
            LValue	 = fvalue;
            LEisType	 = feisType;
            LAccessMode	 = faccessMode;
            LTask	 = 0;
            LEventTime   = 0;
            LOffsetTime  = 0;
            LDeltaTime   = 0;
            LPriority	 = 0;
            LIntervalBegin= 0;
            LIntervalEnd = 0;
            LRepeatCode	 = 0;
            LOverwrite	 = 0;
            // An EIB target is the default. initialize resolves it through remNode with the access
            // mode.
            LTarget      = JEibPort.EIB;
            LPostProcess = false;
            LProcessed	 = false;
            LTerminated  = true;
            Next	 = fnext;
        }

        @Override
		public String toString()
        {
            return LName + ": " + LEventTime;
        }
    }

    /**
     * Timer task that rebuilds the planner's time table when it runs, and through its time getters
     * lets the planner realign itself whenever a new execution time is computed.
     */
    public static class DailyUpdate extends DailyTask
    {
        Planner LPlanner;

        public DailyUpdate(Planner cb)
        {
            super();
            LPlanner = cb;
        }

        /**
         * The action to be performed by this timer task.
         */
        @Override
		public void run()
        {
            // Builds from the current moment, so instants already past on the new day are left
            // out.
            LPlanner.buildTimeTable(System.currentTimeMillis());
        }

        /**
         * Getter for the previous execution time of this task.
         * @param newTime the new task execution time in milliseconds since 1970-01-01.
         */
        @Override
		protected long getPreviousTime(long newTime)
        {
            // Each time the base class computes a run time, updateTime re-seeks FCrntPos or
            // rebuilds the table; updateTime reads the clock itself, so only the call matters
            // here, not newTime.
            newTime = super.getPreviousTime(newTime);
            LPlanner.updateTime(newTime);
            return newTime;
        }

        /**
         * Getter for the next execution time of this task.
         * @param newTime the new task execution time in milliseconds since 1970-01-01.
         */
        @Override
		protected long getNextTime(long newTime)
        {
            newTime = super.getNextTime(newTime);
            LPlanner.updateTime(newTime);
            return newTime;
        }

    }

    /**
     * Per-occurrence override for the actions with the same event number: LTime is the base
     * instant matched against an action's scheduled instant, LOffsetTime shifts it, and LEnabled
     * false suspends that occurrence.
     */
    public static class ExceptEntry implements Comparable
    {
        /**
         * The length of the list from this entry on.
         */
        protected int Count; // Used by planner to determine allocation size of exception table

        protected int		LEvent;
        protected long		LTime;
        protected long		LOffsetTime;
        protected long		LExTime;
        protected boolean	LEnabled;
        protected boolean	LPostProcess;
        protected ExceptEntry	Next;

        protected ExceptEntry(int fevent, long ftime, long foffset, boolean fenabled, boolean fprocess, ExceptEntry fnext)
        {
            // Counts from the tail: with two entries already linked, the new head gets Count 3, so
            // the head always carries the list length.
            Count = ( fnext == null ? 1 : fnext.Count+1 );
            LEvent	   = fevent;
            LTime	   = ftime;
            // Offset arrives in seconds; 90 becomes 90000 ms, so LExTime is the effective instant
            // in ms.
            LOffsetTime = foffset*1000;
            LExTime	 = LTime + LOffsetTime;
            LEnabled    = fenabled;
            LPostProcess= fprocess;
            Next	 = fnext;
        }

        /**
         * Orders by effective time LExTime, then by event number, and returns 0 when both are
         * equal; any other type throws ClassCastException, so the except table may hold only
         * ExceptEntry items.
         */
        public int compareTo(Object o) throws ClassCastException
        {
            int result = 0;

            if( o instanceof ExceptEntry )
            {
                ExceptEntry other = (ExceptEntry)o;

                if( LExTime < other.LExTime ) result = -1;
                else if(LExTime > other.LExTime ) result = 1;
                else if( LEvent < other.LEvent ) result = -1;
                else if(LEvent > other.LEvent ) result = 1;
            }
            else throw new ClassCastException();

            return result;
        }

        @Override
		public String toString()
        {
            // Writes an XML-like except element; the offset is printed in ms, not in the seconds
            // the input used.
            StringBuffer result = new StringBuffer();
            result.append("<except ");
            result.append("event=\""+LEvent+"\" ");
            result.append("time=\""+LTime+"\" ");
            result.append("offset=\""+LOffsetTime+"\" ");
            result.append("enabled=\""+( LEnabled ? "1" : "0" )+"\" ");
            result.append("postprocess=\""+( LPostProcess ? "1" : "0" )+"\" ");
            result.append("/>");

            return result.toString();
        }
    }

    /**
     * One-shot timer task that sends a single ScheduledEntry and then asks the planner to schedule
     * what follows.
     */
    public static class PlannerAction extends TimerTask
    {
        Planner LPlanner;
        ScheduledEntry LEntry;


        public PlannerAction(Planner cb, ScheduledEntry entry)
        {
            super();
            LPlanner = cb;
            LEntry   = entry;
        }

        /**
         * The action to be performed by this timer task.
         */
        @Override
		public void run()
        {
            INodeAccess aNode;

            // Drops the planner's pending-task reference only while it still points here, so the
            // trigger call below does not cancel this task as it runs and a newer task is left in
            // place.
            if( this == LPlanner.FScheduleTask ) LPlanner.FScheduleTask = null;

            // An action whose node could not be resolved is skipped, as in processAction.
            if( LEntry != null && LEntry.EAction.LNode != null )
            {
                aNode = LEntry.EAction.LNode;

                // Unlike processAction, which checks the client's online state, this path checks
                // the node's own connection.
                if( aNode.isConnected() ) {
                    if( LogUtil.isDebugLevel() ) LogUtil.debug("[PlannerAction.run]: Transmitting "+aNode.getName()+" -> "+LEntry.EAction.LValue);
                    aNode.transmitValue(JEibDesign.CBClient,LEntry.EAction.LValue);
                } else {
                    if( LEntry.EPostProcess ) {
                        if( LogUtil.isDebugLevel() ) LogUtil.debug("[PlannerAction.run]: Node "+aNode.getName()+" not connected. Put to postprocess list.");
                        LPlanner.FPostProcessList.addElement(LEntry);
                    } else if( LogUtil.isDebugLevel() ) LogUtil.debug("[PlannerAction.run]: Node "+aNode.getName()+" not processed.");
                }

                LEntry = null;
            }

            // trigger moves FCrntPos past this entry and sends or schedules what follows; the
            // planner reference is dropped afterwards so the finished task holds none.
            LPlanner.trigger();
            LPlanner = null;
        }
    }

    /**
     * One concrete firing of an ActionEntry at EActionTime in ms since 1970, with the post-process
     * flag taken from the action or from a matching exception.
     */
    static final class ScheduledEntry implements java.lang.Comparable
    {
        protected long EActionTime;
        protected boolean EPostProcess;
        protected ActionEntry EAction;

        public ScheduledEntry( long ftime, boolean fpostprocess, ActionEntry faction )
        {
            super();
            EActionTime  = ftime;
            EPostProcess = fpostprocess;
            EAction      = faction;
        }

        /**
         * Sorts by time, then by the action's priority, so among equal times trigger sends the
         * lower priority value first.
         */
        public int compareTo(Object o) throws ClassCastException
        {
            int result = 0;

            if( o instanceof ScheduledEntry )
            {
                ScheduledEntry other = (ScheduledEntry)o;

                if( EActionTime < other.EActionTime ) result = -1;
                else if( EActionTime > other.EActionTime ) result = 1;
                else if( EAction.LPriority < other.EAction.LPriority ) result = -1;
                else if( EAction.LPriority > other.EAction.LPriority ) result = 1;
            }
            else throw new ClassCastException();

            return result;
        }

        @Override
		public String toString()
        {
            return "("+String.valueOf(EActionTime)+","+EAction.LNode.getName()+")";
        }
    }

    // Instance attributes

    private boolean	    FInitialized;
    /**
     * Device prefix, the node name plus ':', whose queued entries run replays; it is also the
     * monitor run synchronizes on and notifies.
     */
    private String	    FDevice;
    /**
     * Serializes replays so FDevice is not reassigned while run is still working through the
     * queue.
     */
    private final Object    FReplayLock = new Object();

    /**
     * The single pending PlannerAction; trigger cancels and replaces it.
     */
    protected PlannerAction FScheduleTask;
    protected DailyUpdate   FDailyUpdateTask;
    protected String	    FPersistantTable;
    protected long	    FTimeZoneOffset;
    /**
     * Instant on the build day after which FDSTOffset is added to scheduled times; 0 when no
     * switch was found.
     */
    protected long	    FWallTime;
    /**
     * Offset at midnight minus offset at the day's end, in ms; a spring switch from +1 h to +2 h
     * gives -3600000, and a day without a switch gives 0.
     */
    protected long	    FDSTOffset;
    /**
     * The after value of the last buildTimeTable; updateTime reuses the table only if this lies on
     * the current day and not in the future.
     */
    protected long	    FBuildTime;
    protected ActionEntry   FActionEntries;
    protected ExceptEntry   FExceptEntries;
    /**
     * ScheduledEntry items that could not be sent while offline; filled by PlannerAction and
     * processAction, drained by run, and cleared within the first minute of a new day.
     */
    protected Vector	    FPostProcessList;
    /**
     * Parses the begin, end and date attributes in the default time zone and formats times for log
     * output.
     */
    protected SimpleDateFormat FIsoDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * The build day's entries sorted by time and priority; FCrntPos is the index of the last entry
     * handed out, -1 before the first.
     */
    protected volatile Object[] FTimeTable;
    /**
     * Exception entries as an array sorted by effective time and event number, read by
     * addSchedules.
     */
    protected volatile Object[] FExceptTable;
    protected volatile int	    FCrntPos;

    public Planner()
    {
        this(null,null);
    }

    public Planner(String name)
    {
        this(name,null);
    }

    /**
     * All tables start empty and FCrntPos at -1; nothing is scheduled until initialize runs with
     * loaded actions.
     */
    public Planner(String name, JEibComponent parent)
    {
        super(name,parent);

        // Initialize Instance attributes

        FInitialized	 = false;
        FDailyUpdateTask = null;
        FScheduleTask	 = null;
        FActionEntries	 = null;
        FExceptEntries	 = null;
        FTimeTable	 = null;
        FCrntPos	 = -1;
        FTimeZoneOffset	 = 0;
        FDSTOffset	 = 0;
        FBuildTime	 = 0;
        FWallTime	 = 0;
        FPostProcessList = new Vector();
        FDevice = new String("");
    }

    /**
     * Registers the service and the device listener once, then, if actions were loaded, starts the
     * daily task, resolves each action's node and builds both tables. updateItem calls it again
     * after each reload, so only registration is guarded by FInitialized. Arguments other than a
     * ClientDaemon are ignored.
     */
    @Override
	public void  initialize(Object socket)
    {
        if( socket instanceof ClientDaemon )
        {
            if( !FInitialized )
            {
                ((ClientDaemon)socket).addService((short)-3833, this, (short)1);
                ((ClientDaemon)socket).addDeviceListener(this);
                FInitialized = true;
            }

            if( FActionEntries != null )
            {
                // Determine the time offset to UTC

                FTimeZoneOffset = TimeZone.getDefault().getRawOffset();

                // Create daily trigger thread for initialization of time table

                FDailyUpdateTask = new DailyUpdate(this);
                // First run one second from now; later runs are left to DailyTask.
                jeib.thread.Timer.getInstance().schedule(FDailyUpdateTask,1000);

                // Insert all job nodes in EIB node pool

                ActionEntry action;
                INodePool nodePool = ((ClientDaemon)socket).getNodePool();

                try
                {
                    action = FActionEntries;
                    while( action != null )
                    {
                        // An exception from any lookup jumps to the catch, so neither table is
                        // built for this load.
                        if( action.LTarget == JEibPort.VIRTUAL )
                            action.LNode = nodePool.remVirtualNode(null,action.LName, action.LEisType, CVirtualNode.TAG_VIRTUAL );
                        else if( action.LTarget == JEibPort.MODBUS )
                            action.LNode = nodePool.remVirtualNode(null,action.LName, action.LEisType, CVirtualNode.TAG_MODBUS );
                        else
                            action.LNode = nodePool.remNode(null,action.LName, action.LEisType, action.LAccessMode, 0);

                        action = action.Next;
                    }

                    // Create action time table
                    buildExceptTable();
                    buildTimeTable(System.currentTimeMillis());
                }
                catch( Exception ex )
                {
                    LogUtil.error("[Planner.initialize]: "+ex.getMessage());
                }
            }
        }
    }

    @Override
	public void connectTo(String linkname, JEibEventSource source)
    {
    	// empty implementation
    }

    /**
     * Loads only when the xmlrc key is present with a non-empty value; the file is taken from
     * jeib.home/tasks and loaded through updateItem with operation 1.
     */
    @Override
	public void setProperties(Properties newProperties)
    {
        try
	{
            String xmlrc;

            if( newProperties.containsKey("xmlrc") )
            {
                xmlrc = newProperties.getProperty("xmlrc", "planner.xen");

                if( xmlrc != null && xmlrc.length() > 0 )
                    updateItem(JEibProperties.getProperty("jeib.home","")+File.separator+"tasks"+File.separator+xmlrc,1);
            }
        }
	catch( Exception e )
        {
            LogUtil.error("[Planner.setProperties]: "+e.getMessage());
        }
    }

    // Timeout handling
    protected synchronized void trigger()
    {
        // A task still pending (the table was rebuilt or re-read before it ran) is cancelled, so
        // each entry goes out once.
        if( FScheduleTask != null ) FScheduleTask.cancel();
        FScheduleTask = null;

        long delta;
        long now;

        ScheduledEntry action = null;

        try
        {
            now = System.currentTimeMillis();

            // Each pass advances FCrntPos one step: entries due now or already past, with delta
            // clamped to 0, are sent at once, and the loop stops at the first future entry or at
            // the end of the table. Example: with entries at now-500, now and now+2000, the first
            // two are sent and a timer is armed for 2000 ms.
            do
            {
                delta = -1;
                action= null;

                if( FTimeTable != null && FTimeTable.length > 0 )
                {
                    if( ++FCrntPos >= 0 && FCrntPos < FTimeTable.length )
                    {
                        delta   = ((ScheduledEntry)FTimeTable[FCrntPos]).EActionTime - now;

                        if( delta < 0 ) delta = 0; // Take care of potential time leak in the immediate past

                        action = (ScheduledEntry)FTimeTable[FCrntPos];

                        if( action != null && delta == 0 ) processAction(action);
                    }
                }
            }
            while( delta == 0 ); // Process all actions scheduled for now

            // The entry at FCrntPos is not sent here; PlannerAction sends it when the timer fires
            // and then calls trigger, which moves past it.
            if( delta > 0 )
            {
                if( LogUtil.isDebugLevel() ) LogUtil.debug("[Planner.trigger]: Waiting "+delta+"ms for next action on "+action.EAction.LName);
                FScheduleTask = new PlannerAction(this,action);
                jeib.thread.Timer.getInstance().schedule(FScheduleTask,delta);
            }
            else
            {
                if( LogUtil.isDebugLevel() ) LogUtil.debug("[Planner.trigger]: Clearing TimeTable (delta="+delta+").");
                // Reached when no entry is left (delta stays -1); the table stays empty until the
                // next buildTimeTable, which updateTime also calls when it finds no table.
                clearTimeTable();
            }
        }
        catch( Exception ex )
        {
            LogUtil.error("[Planner.trigger]: "+ex.getMessage());
        }
    }

    /**
     * Sends one due entry from within trigger. It checks the client's global connection rather
     * than the node, queues the entry for replay when offline and post-processing was requested,
     * and otherwise only logs; an entry without a resolved node is passed over.
     */
    private void processAction(ScheduledEntry action)
    {
        INodeAccess aNode;

        aNode = action.EAction.LNode;

        if( aNode != null ) {
            if( JEibDesign.CBClient.isOnline() ) {
                if( LogUtil.isDebugLevel() ) LogUtil.debug("[Planner.trigger]: Transmitting "+aNode.getName()+" -> "+action.EAction.LValue);
                aNode.transmitValue(JEibDesign.CBClient,action.EAction.LValue);
            } else {
                if( action.EPostProcess ) {
                    if( LogUtil.isDebugLevel() ) LogUtil.debug("[Planner.trigger]: Node "+aNode.getName()+" not connected. Put to postprocess list.");
                    FPostProcessList.addElement(action);
                } else {
		    LogUtil.info("[Planner.trigger]: Node action "+aNode.getName() + " -> " + action.EAction.LValue + " ignored. No connection established and no post-processing required.");
		}
            }
        }
    }

    // Build the sorted exception table
    protected synchronized void buildExceptTable()
    {
        ExceptEntry except;
        int index = 0;

        // Free old table

        clearExceptTable();

        // The table size comes from the Count of the list's head, the length of this planner's list.
        if( FExceptEntries != null && FExceptEntries.Count > 0 )
        {
            // Prepare new table

            FExceptTable = new Object[FExceptEntries.Count];

            // Fill In Entries

            except = FExceptEntries;

            while( except != null && index < FExceptTable.length )
            {
                FExceptTable[index++] = except;
                except = except.Next; // Next element
            }

            // Now its time to sort the table

            if( index > 1 )
            {
                // Orders the array by effective time, then event number, using
                // ExceptEntry.compareTo.
                Arrays.sort(FExceptTable);

                if( LogUtil.isDebugLevel() )
                    for(int i=0; i<FExceptTable.length; ++i )
                    {
                        except = (ExceptEntry)FExceptTable[i];
                        LogUtil.debug("[Planner.ExceptTable]:  "+FIsoDate.format(new Date(except.LTime))+" > Offset="+except.LOffsetTime+" Enabled="+except.LEnabled);
                    }
            }

            // The linked list is released once copied, so the array is the only copy from here on
            // and a later call without a new load leaves no exception table.
            FExceptEntries = null;
        }
    }

    // Build a time table starting at given time
    protected synchronized void buildTimeTable(long after)
    {
        long atime;
        long itime;
        long timeOffset;

        ActionEntry action;

        Vector itemList;

        itemList 	 = new Vector(4096,1024);
        timeOffset 	 = CalendarEx.beginOfDay(after);
        long dayComplete = CalendarEx.endOfDay(timeOffset+60000);

        // Keep remaining entries of the old table scheduled within the last minute before today's begin

        if( FTimeTable != null && FCrntPos >= 0 && FCrntPos < FTimeTable.length && FBuildTime <= after )
        {
            // Carries over unsent entries of the old table that fell within the minute before the
            // new day's start, such as a 23:59:30 entry when the build runs just after midnight;
            // they are sorted in with the new day's entries.
            while( ++FCrntPos < FTimeTable.length )
            {
                ScheduledEntry entry = (ScheduledEntry)FTimeTable[FCrntPos];
                if( timeOffset > entry.EActionTime && timeOffset-entry.EActionTime < 60000 ) itemList.addElement(entry);
            }
        }

        FBuildTime = after;

        // Within the first minute of the day the previous day's replay queue is discarded.
        if( after-timeOffset < 60000 ) FPostProcessList.clear();

        // Also resets FCrntPos to -1, so trigger starts from the first entry of the new table.
        clearTimeTable();

        try
	{
            if( LogUtil.isDebugLevel() ) LogUtil.debug("[Planner.buildTimeTable]: Building new time table "+FIsoDate.format(new Date(FBuildTime)));

            FDSTOffset = 0;

            TimeZone tz = TimeZone.getDefault();

            // On a day with a DST switch, FDSTOffset becomes the offset at midnight minus the
            // offset at the day's end, and FWallTime the switching instant. Example in a +1 h zone
            // in spring: offsets 3600000 and 7200000 give FDSTOffset -3600000.
            if( tz.useDaylightTime() )
            {
                // Determine today's DST offset and the day complete time

                Calendar calendar = CalendarEx.getInstance();
                calendar.setTimeInMillis(timeOffset);

                int startOffset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);

                calendar.setTimeInMillis(dayComplete);

                int endOffset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);

                if( startOffset != endOffset )
                {
                    FDSTOffset = startOffset-endOffset;

                    // Determine DST wall time

                    FWallTime = timeOffset;
                    boolean dstSet = tz.inDaylightTime(new Date(FWallTime));

                    // Steps in whole hours from midnight until the DST state flips; if no flip is
                    // found before dayComplete, both values are reset to 0 and no adjustment is
                    // made.
                    do
                    {
                        FWallTime += 3600000;
                        if( FWallTime > dayComplete )
                        {
                            FDSTOffset = 0;
                            FWallTime  = 0;
                            break;
                        }
                    }
                    while( dstSet == tz.inDaylightTime(new Date(FWallTime)) );

                    // Subtracting FDSTOffset moves the instant by the switch amount; with -3600000
                    // it moves one hour later.
                    FWallTime -= FDSTOffset;

                    if( LogUtil.isDebugLevel() ) LogUtil.debug("[Planner.buildTimeTable]: DST wall time set to "+(new Date(FWallTime)));
                }
            }

            action = FActionEntries;

            while( action != null )
            {
                // Time frame must intersect with time frame [after:dayComplete]
                if( action.LIntervalBegin < dayComplete && action.LIntervalEnd > after )
                {
                    // Default instant: midnight of the build day plus the action's time of day.
                    atime = timeOffset + action.LEventTime;

                    if( LogUtil.isDebugLevel() ) LogUtil.debug("[Planner.ActionTime ("+(action.LName)+")]: "+FIsoDate.format(new Date(atime)));

                    // Action set and start time in requested interval ?
                    boolean dateRule = (atime < dayComplete );

                    // dateRule starts true only for instants before the day's end; each case below
                    // replaces it with its own day test.
                    if( dateRule )
                    {
                        // Add schedule for given repeat code
                        switch( action.LRepeatCode )
                        {
                        // Codes without a case here keep the range test; codes 9 and 10 are
                        // handled after the switch.
                        default:
                        	break;

                        case 0: // Single occurrence

                            // A single occurrence fires on its begin date: LIntervalBegin plus the
                            // time of day, accepted only inside [after, dayComplete].
                            atime = action.LIntervalBegin + action.LEventTime;
                            dateRule = ( atime >= after && atime <= dayComplete );
                            break;

                        case 2: // Workdays

                            dateRule = CalendarEx.isWorkday(timeOffset);
                            break;

                        case 3: // Weekend

                            dateRule = CalendarEx.isWeekend(timeOffset);
                            break;

                        case 4: // Every same day of week

                            dateRule = CalendarEx.isSameWeekday(action.LIntervalBegin,timeOffset);
                            break;

                        case 5: // Every same day of month

                            dateRule = CalendarEx.isSameDayInMonth(action.LIntervalBegin,timeOffset);
                            break;

                        case 6: // Every month (day of month based)

                            dateRule = ( CalendarEx.getDayOfMonth(action.LIntervalBegin) == CalendarEx.getDayOfMonth(timeOffset) );
                            break;

                        case 7: // Every year (same day of year)

                            dateRule = CalendarEx.isSameDayInYear(action.LIntervalBegin,timeOffset);
                            break;

                        case 8: // First two decoded date fields must match

                            int[] adate = CalendarEx.decodeDate(action.LIntervalBegin);
                            int[] bdate = CalendarEx.decodeDate(timeOffset);

                            dateRule = ( adate[0] == bdate[0] && adate[1] == bdate[1] );
                            break;

                        // Fires when CalendarEx.daysBetween from the begin date to today is a
                        // multiple of LDeltaTime; addPrivateNode rejects 0 for this code, so the
                        // remainder is always defined.
                        case 11: // Every N days

                            // Make sure that we're only checking for whole days
                            dateRule = (( CalendarEx.daysBetween( action.LIntervalBegin, timeOffset ) % action.LDeltaTime) == 0 );
                            break;

                        case 12: // Selected weekdays

                            // LDeltaTime holds the seven bits addPrivateNode took from bits 24 to
                            // 30 of the delta attribute.
                            dateRule = CalendarEx.isWeekDayInSet(timeOffset, action.LDeltaTime);
                            break;
                        }
                    }

                    // Codes 9 and 10 repeat every LDeltaTime ms within the day whatever dateRule
                    // says, bounded by the interval end or the day's end, whichever comes first.
                    if( action.LRepeatCode == 9 || action.LRepeatCode == 10 )   // Recurrence within the day
                    {
                        if( action.LIntervalBegin  < timeOffset )
                        {
                            // For an interval begun before today, aligns the first instant to the
                            // period counted from the begin day's midnight. Example: hourly
                            // period, time of day 00:30, begin two days earlier: (2 days + 30 min)
                            // mod 1 h = 30 min, so atime is today's 00:30.
                            atime = timeOffset + (( timeOffset - CalendarEx.beginOfDay(action.LIntervalBegin) + action.LEventTime ) % action.LDeltaTime);
                        }

                        itime = action.LIntervalEnd;

                        if( itime >= dayComplete ) itime = dayComplete;

                        // Move to start time of planning period
                        while( atime < after )      atime += action.LDeltaTime;
                        // Every instant from the first at or after after up to itime inclusive
                        // gets its own schedule; hourly from 00:30 with after at 10:10 yields
                        // 10:30, 11:30 and so on up to 23:30.
                        while( atime <= itime ) { addSchedules(itemList, atime, after, dayComplete, action ); atime += action.LDeltaTime; }
                    }
                    else if( dateRule ) // Checking daily constraints
                    {
                        addSchedules(itemList, atime, after, dayComplete, action );
                    }
                    else if( LogUtil.isDebugLevel() )
                    {
                        LogUtil.debug("[Planner.buildTimeTable]: Action "+action.LName+" at "+(new Date(atime))+" refused.");
                    }
                }

                action = action.Next;
            }
        }
        finally
        {
            // Runs even if the build threw, so entries gathered so far are still published and
            // trigger is still called; with no entries FTimeTable stays null and trigger finds
            // nothing.
            if( itemList.size() > 0 )
            {
                itemList.trimToSize();

                FTimeTable = itemList.toArray();

                // Entries were inserted at the front in loop order; sorting gives trigger its
                // order by time and priority.
                Arrays.sort(FTimeTable);

                if( LogUtil.isDebugLevel() )
                {
                    ScheduledEntry entry;
                    for(int i=0; i<FTimeTable.length; ++i ) {
                        entry = (ScheduledEntry)FTimeTable[i];
                        LogUtil.debug("[Planner.TimeTable]:  "+FIsoDate.format(new Date(entry.EActionTime))+" > "+entry.EAction.LName+" -> "+entry.EAction.LValue);
                    }
                }
            }

            trigger(); // start timer signal
        }
    }

    // Add schedule to the given vector
    protected synchronized void addSchedules(Vector itemList, long atime, long after, long dayComplete, ActionEntry action )
    {
        // Turns one candidate instant into ScheduledEntry items. Exceptions with the same event
        // number whose LTime is within 2.5 s of the instant replace the plain entry, each adding
        // its own offset and post-process flag, and a disabled match suspends the occurrence;
        // without a match the action's own offset is added. Instants before after are dropped.
        ExceptEntry except;

        int index = 0;
        boolean found = false;
        boolean postProcess = action.LPostProcess;
        long timeOffset = atime;

        if( FExceptTable != null )
        {
            for(index=0;index<FExceptTable.length; ++index )
            {
                except = (ExceptEntry)FExceptTable[index];

                // Example: an instant at 08:00:00.000 and an exception LTime of 08:00:02.000
                // differ by 2000 ms and match, 08:00:03 would not; the scan also ends at the first
                // exception whose LTime lies past the day's end.
                if( except.LEvent == action.LEvent && Math.abs(except.LTime-timeOffset) < 2500 )   // 2,5sec acceptance time
                {
                    found = true;
                    // A disabled match ends the scan and, since found is set, no plain entry is
                    // added; entries from earlier matches in the table are kept.
                    if( !except.LEnabled ) break; // Job is suspended for this given day.

                    atime = timeOffset + except.LOffsetTime + action.LOffsetTime;
                    postProcess = except.LPostProcess;

                    if( atime >= after )
                    {
                        // Adapt timer trigger to eventually set or reset DST
                        if( FDSTOffset != 0 && atime > FWallTime )  atime += FDSTOffset;

                        itemList.insertElementAt(new ScheduledEntry(atime,postProcess,action),0); // Put it to the beginning of the list
                    }
                }
                else if( except.LTime > dayComplete ) break;
            }
        }

        if( !found )
        {
            atime = timeOffset + action.LOffsetTime;

            // After the day's DST switch the instant is moved by FDSTOffset, one hour earlier when
            // FDSTOffset is -3600000; insertion at the front is fine because buildTimeTable sorts
            // the list.
            if( atime >= after )
            {
                // Adapt timer trigger to eventually set or reset DST
                if( FDSTOffset != 0 && atime > FWallTime )  atime += FDSTOffset;

                itemList.insertElementAt(new ScheduledEntry(atime,postProcess,action),0); // Put it to the beginning of the list
            }
        }
    }

    protected synchronized void clearTimeTable()
    {
        if( FTimeTable != null )
        {
            for ( int i = 0; i < FTimeTable.length; i++ ) FTimeTable[i] = null;
            FTimeTable = null;
        }

        // trigger pre-increments FCrntPos, so -1 makes it start at index 0.
        FCrntPos = -1;
    }

    protected synchronized void clearExceptTable()
    {
        if( FExceptTable != null )
        {
            for ( int i = 0; i < FExceptTable.length; i++ ) FExceptTable[i] = null;
            FExceptTable = null;
        }
    }

    /**
     * Cancels both timers and drops the loaded entries.
     */
    protected synchronized void clear()
    {
        if( FScheduleTask != null )
        {
            FScheduleTask.cancel();
            FScheduleTask = null;
        }

        if( FDailyUpdateTask != null )
        {
            FDailyUpdateTask.cancel();
            FDailyUpdateTask = null;
        }

        clearTimeTable();
        clearExceptTable();

        // Queued replays are discarded too, so a reload loses actions still waiting for their
        // device.
        FPostProcessList.clear();
        FActionEntries = null;
        FExceptEntries = null;
    }

    /**
     * Removes the device listener and stops all scheduling; FInitialized stays true, so a later
     * initialize does not register the service again.
     */
    @Override
	public synchronized void disconnect()
    {
        JEibDesign.CBClient.removeDeviceListener(this);
        clear();
    }

    /**
     * Realigns scheduling to the current clock. If the table was built today and not in the
     * future, FCrntPos is set just before the first entry still ahead and trigger arms it;
     * otherwise the table is rebuilt. If every entry is already past, nothing is scheduled and
     * FCrntPos stays -1. The argument is replaced by the clock.
     */
    protected void updateTime(long timeOffset)
    {
        FCrntPos = -1;

        if( FScheduleTask != null )
        {
            FScheduleTask.cancel();
            FScheduleTask = null;
        }

        // Adapt time table to changing time offset

        timeOffset = System.currentTimeMillis();

        if( FTimeTable != null && FTimeTable.length != 0 && FBuildTime <= timeOffset && CalendarEx.beginOfDay(FBuildTime) == CalendarEx.beginOfDay(timeOffset) )
        {
            for ( int i=0; i < FTimeTable.length; i++ )
            {
                if( ((ScheduledEntry)FTimeTable[i]).EActionTime > timeOffset )
                {
                    // Example: entries at 09:00, 12:00 and 18:00 and a clock at 10:00 give i 1 and
                    // FCrntPos 0, so trigger's increment lands on 12:00; past entries are not
                    // sent.
                    FCrntPos = i - 1;
                    trigger();
                    return;
                }
            }
        }
        else buildTimeTable(timeOffset);
    }

    /**
     * Replays queued entries for the device in FDevice: each entry whose node name starts with
     * that prefix is sent, removed and followed by a 150 ms pause, while others are kept. Sends
     * here do not recheck the connection.
     */
    public void run()
    {
        INodeAccess aNode;
        ScheduledEntry entry;

        synchronized (FDevice)
        {
            int index = 0;

            while( index < FPostProcessList.size() )
            {
                try
                {
                    entry = (ScheduledEntry)FPostProcessList.elementAt(index);

                    if( entry.EAction.LNode.getName().startsWith(FDevice) )
                    {
                        aNode = entry.EAction.LNode;
                        aNode.transmitValue(JEibDesign.CBClient,entry.EAction.LValue);
                        // Removal shifts the next element to index, so index advances only for
                        // entries that are kept.
                        FPostProcessList.remove(index);
                        // An interrupt during the pause goes back to the loop test at the same
                        // index; the sent entry is already removed, so the next one is examined.
                        Thread.sleep(150,0);
                    }
                    else index++;
                }
                catch( InterruptedException e ) { continue; }
                catch( Exception ex )
                {
                    LogUtil.error("[Planner.onStateChanged]: "+ex.getMessage());
                    // On any other failure the entry at index is dropped so the loop cannot repeat
                    // on it; if even that fails, the loop ends.
                    try { FPostProcessList.remove(index); } catch( Exception e ) { break; }
                }
            }

            FDevice.notifyAll();
        }
    }

    // Callback methods for license verification
    @Override
	public void connectAccepted(short bit,boolean ok)
    {
        // Disables the planner and stops scheduling when the answer is negative or names another
        // service number.
        if( !ok || bit != -3833 )
        {
            LogUtil.warning("[Planner.LICENSE]: No sufficient license available.");
            setEnabled(false);
            disconnect();
        }
    }

    // Device came online: replay postponed actions for it
    @Override
	public void onStateChanged(String nodeName, int state)
    {
        if( isEnabled() )
        {
            if(state == 1 && FPostProcessList.size() > 0 )
            {
                // Only state 1 with queued entries starts a replay; the ':' suffix keeps run's
                // prefix match to nodes of this device, so device A matches A:x but not AB:x.
                final String device = nodeName + ":";
                // The replay runs on a pool thread, not on the caller's. Replays run one at a time,
                // each for the device it was started for.
                ThreadPool.getInstance().dispatch(() -> { synchronized (FReplayLock) { FDevice = device; run(); } },4);
            }
        }
    }

    // Configuration and handling
    @Override
	public boolean acceptToken(String token, int initState)
    {
        // Accepts both tokens in any letter case, whatever initState is.
        if( "plan".equalsIgnoreCase(token) || "except".equalsIgnoreCase(token) ) return true;
        return false;
    }

    @Override
	public void handleToken(String token, Properties attributes)
    {
        // Builds exception entries from an except token; each failure, including the deliberate
        // skip of past dates, is only logged.
        if( "except".equalsIgnoreCase(token) && attributes.size() > 0 )
        try
        {
            // Reference instant: entries whose effective time is already past are dropped unless
            // postNow holds.
            long past  = System.currentTimeMillis();
            int  event = Integer.parseInt(attributes.getProperty("event","0"));
            // Base date of exception
            long date  = FIsoDate.parse(attributes.getProperty("date")).getTime();
            // Offset to base date in seconds; with cdata set, low and high 16 bits are separate offsets
            long offset= Long.parseLong(attributes.getProperty("offset","0"));
            // Low 20 bits: shift of the base date in seconds
            long change= Long.parseLong(attributes.getProperty("cdata","0"));
            boolean enabled = "1".equals(attributes.getProperty("enable","0"));
            boolean postProcess = "1".equals(attributes.getProperty("postprocess","0"));
            // Keeps a past exception when it lies on the current day and post-processing is
            // requested.
            boolean postNow = ( postProcess && CalendarEx.daysBetween(date,past) == 0 );

            if( event <= 0 ) throw new RuntimeException("Illegal event number in except definition.");

            // Add future entrees to change table first
            if( change != 0 )
            {
                // Example: offset 0x0005000A gives 10 s for the first entry and 10 + 5 = 15 s for
                // the second, and cdata 86400 moves the second entry's date one day ahead.
                long caddr = (short)(offset & 0x0000ffff);

                if( date + caddr*1000 > past || postNow ) FExceptEntries = new ExceptEntry(event,date,caddr,enabled,postProcess,FExceptEntries);

                offset = caddr + (short)((offset >> 16) & 0x0000ffff);
                date += (change & 0x000fffff)*1000;
            }

            // Add default entry last
            if( date + offset*1000 > past || postNow ) FExceptEntries = new ExceptEntry(event,date,offset,enabled,postProcess,FExceptEntries);
            else throw new RuntimeException("Except definition @"+attributes.getProperty("date")+" skipped (real EventTime: "+(new Date(date+offset*1000))+").");
	}
        catch( Exception ex )
        {
            // Parse errors, a missing date and the skip above all end here at info level, so one
            // bad except line does not stop the load.
            LogUtil.info("[Planner.handleToken]: "+ex.getMessage());
        }
    }

    @Override
	public void addPrivateNode(Properties attributes, String token)
    {
        // Builds one ActionEntry from a plan token, or two for patterns 3 and 4, prepended to
        // FActionEntries; only the plan token is handled.
        if( "plan".equalsIgnoreCase(token) )
        try
        {
            String	nodeName   = attributes.getProperty("name");
            String	nodeValue  = attributes.getProperty("value");
            // A missing eis, begin or end attribute throws, and the catch below logs and skips the
            // token.
            byte	eisType    = (byte)Integer.parseInt(attributes.getProperty("eis"));
            boolean	signed     = "1".equals(attributes.getProperty("signed"));
            boolean	typeAllDay = "1".equals(attributes.getProperty("allday"));
            boolean	postProcess= "1".equals(attributes.getProperty("postprocess"));
            int		jobType	   = JEibPort.getModeOf(attributes.getProperty("type","eib"));
            int		repeatTime = Integer.parseInt(attributes.getProperty("interval","0"));
            int		deltaTime  = Integer.parseInt(attributes.getProperty("delta","0"));
            int		priority   = Integer.parseInt(attributes.getProperty("priority","0"));
            long	eventTime  = Long.parseLong(attributes.getProperty("time","0"))*1000; // s -> ms
            long	offsetTime = Long.parseLong(attributes.getProperty("offset","0"))*1000; // s -> ms
            long	timeframeA = FIsoDate.parse(attributes.getProperty("begin")).getTime();
            long	timeframeB = FIsoDate.parse(attributes.getProperty("end")).getTime();
            int		event      = Integer.parseInt(attributes.getProperty("event","0"));
            int		accessMode;
            int		pattern	   = 0;
            long        jobslope   = 0;


            if( event <= 0 ) {
                LogUtil.info("[Planner.addPrivateNode]: Node "+nodeName+" skipped due to illegal event number.");
                return;
            }

            // Set access mode for EIB nodes
            if( signed ) accessMode = 0;
            else accessMode = 1;

            // If valid set action entries
            if( timeframeB > System.currentTimeMillis() ) {
                // Interpret repeat code
                switch( repeatTime )
	        {
                // Codes without a conversion discard the delta, so LDeltaTime is 0 for them.
                default:
                    deltaTime = 0;
                    break;

                case 9:
                    if( deltaTime == 0 ) {
                        LogUtil.info("[Planner.addPrivateNode]: Node "+nodeName+" skipped due to 0 recurrency time.");
                        return;
                    }
                    deltaTime *= 60000; // minutes -> msec
                    break;

                case 10:
                    // deltaTime is an int, so the product wraps for values above 596 hours; the
                    // zero check then sees the wrapped result.
                    deltaTime *= 3600000; // hours -> msec
                    if( deltaTime == 0 ) {
                        LogUtil.info("[Planner.addPrivateNode]: Node "+nodeName+" skipped due to 0 recurrency time.");
                        return;
                    }
                    break;

                case 11:
                    if( deltaTime == 0 ) {
                        LogUtil.info("[Planner.addPrivateNode]: Node "+nodeName+" skipped due to 0 recurrency time.");
                        return;
                    }
                    break;

                case 12:
                    // The delta attribute packs three fields: bits 24 to 30 the weekday set, bits
                    // 20 to 23 a pattern and the low 20 bits a slope in seconds. Example:
                    // 0x0130000A gives weekday bits 1, pattern 3 and a 10 s slope; an empty
                    // weekday set rejects the token.
                    if( (deltaTime & 0x7f000000) == 0 ) {
                        LogUtil.info("[Planner.addPrivateNode]: Node "+nodeName+" skipped due to invalid recurrency time.");
                        return;
                    }
                    jobslope = (deltaTime & 0x000fffff)*1000L;
                    pattern  = (deltaTime >> 20) & 0x0000000f;
                    deltaTime = (deltaTime >> 24) & 0x0000007f;
                    break;
                }

                // Each new entry becomes the list head, so the list ends up in reverse token
                // order; buildTimeTable sorts later.
                FActionEntries = new ActionEntry(event,nodeName,nodeValue,eisType,accessMode,FActionEntries);
                FActionEntries.LEventTime   = eventTime;
                FActionEntries.LOffsetTime  = offsetTime;
                FActionEntries.LDeltaTime   = deltaTime;
                FActionEntries.LPriority    = priority;
                FActionEntries.LPostProcess = postProcess;
                FActionEntries.LRepeatCode  = repeatTime;
                FActionEntries.LIntervalBegin= timeframeA;
                FActionEntries.LIntervalEnd = timeframeB;
                FActionEntries.LTarget      = jobType;

                // Patterns are only set for code 12; for every other code pattern stays 0 and the
                // value attribute is used as given.
                switch( pattern )
                {
                default:
                    break;

                case 1: // ON
                    FActionEntries.LValue = "1";
                    break;

              	case 2: // OFF
                    FActionEntries.LValue = "0";
                    break;

                case 3: // ON, then OFF after the slope time
                    FActionEntries.LValue = "1";
                    // The second entry repeats all settings but fires jobslope ms later; 07:00
                    // with a 600 s slope sends the OFF at 07:10.
                    FActionEntries = new ActionEntry(event,nodeName,"0",eisType,accessMode,FActionEntries);
                    FActionEntries.LEventTime   = eventTime+jobslope;
                    FActionEntries.LOffsetTime  = offsetTime;
                    FActionEntries.LDeltaTime   = deltaTime;
                    FActionEntries.LPriority    = priority;
                    FActionEntries.LPostProcess = postProcess;
                    FActionEntries.LRepeatCode  = repeatTime;
                    FActionEntries.LIntervalBegin= timeframeA;
                    FActionEntries.LIntervalEnd = timeframeB;
                    FActionEntries.LTarget      = jobType;
                    break;

                case 4: // OFF, then ON after the slope time
                    FActionEntries.LValue = "0";
                    // Mirror of pattern 3 with the values swapped: OFF at the event time, ON
                    // jobslope ms later.
                    FActionEntries = new ActionEntry(event,nodeName,"1",eisType,accessMode,FActionEntries);
                    FActionEntries.LEventTime   = eventTime+jobslope;
                    FActionEntries.LOffsetTime  = offsetTime;
                    FActionEntries.LDeltaTime   = deltaTime;
                    FActionEntries.LPriority    = priority;
                    FActionEntries.LPostProcess = postProcess;
                    FActionEntries.LRepeatCode  = repeatTime;
                    FActionEntries.LIntervalBegin= timeframeA;
                    FActionEntries.LIntervalEnd = timeframeB;
                    FActionEntries.LTarget      = jobType;
                    break;
                }
            } else LogUtil.info("[Planner.addPrivateNode]: Node "+nodeName+" skipped due to end time passed.");
        }
        catch( Exception ex )
        {
            LogUtil.error("[Planner.addPrivateNode]: "+ex.getMessage());
        }
    }

    public synchronized void updateItem(String filename, int operation)
    {
        // Everything loaded before is dropped first. A file is read only when enabled and operation
        // is 1.
        clear();

        if( this.isEnabled() && operation == 1 )
        {
            if( JEibDesign.loadFromFile(this,filename) )
            {
                // Before the first initialize the loaded entries just wait; after it they are
                // activated at once with the global client.
                if( FInitialized ) initialize(JEibDesign.CBClient);
            } else FActionEntries = null; // loading failed
        }
    }

    // Attribute access methods
    @Override
	public JEibComponent getComponent() { return this; }
}

/*
 * Holds a time of day as three raw bytes, hours in the low five bits of the first and minutes and
 * seconds in the low six bits of the next two. Values arrive as milliseconds, a Date or an "h:m:s"
 * string, and each is split into the hour, minute and second fields and the matching bytes;
 * internalAssign rebuilds the fields from raw bytes. longValue keeps the date the calendar
 * instance holds and replaces its time of day with the stored one.
 */
package jeib.core.api.client;

import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import jeib.core.types.IValue;
import jeib.util.CalendarEx;

/**
 * This class is compliant to the Time datatype
 */
public class EISTime extends EIBValue {
    //
    // members
    //
    // temporary
    private int FHours;
    private int FMinutes;
    private int FSeconds;

    /**
     * Default constructor for EISTime
     */
    public EISTime() {
        super(CBISConst.EIS3);
    }
    public boolean booleanValue() {
        return false;
    }
    public long longValue() {
        // calendar object
        CalendarEx calendar = (CalendarEx) CalendarEx.getInstance();
        // synchronize access, because calendar not thread safe
        synchronized (calendar) {
            // set elements
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                         FHours, FMinutes, FSeconds);
            return calendar.getTimeMillis();
        }
    }
    public float floatValue() {
        return (float)longValue();
    }

    /**
     * Internal assignment for raw data contents
     */
    protected void internalAssign() {
        FHours = (FRaw[0] & 0x1F);
        FMinutes = (FRaw[1] & 0x3F);
        FSeconds = (FRaw[2] & 0x3F);
    }

    public void assign(boolean value) {
        throw new IllegalArgumentException(CAST_ERROR);
    }
    public synchronized void assign(long value) {
        // get daytime
        value %= 86400000;
        value /= 1000;
        // split into hours, minutes and seconds
        int diff = (int)value;
        FHours = diff / 3600;
        diff -= (FHours * 3600);
        FMinutes = diff / 60;
        diff -= (FMinutes * 60);
        FSeconds = diff;
        // assign data to raw data
        FRaw[0] = (byte)(FHours & 0x1F);
        FRaw[1] = (byte)(FMinutes & 0x3F);
        FRaw[2] = (byte)(FSeconds & 0x3F);
    }
    public void assign(float value) {
        assign((long)value);
    }
    public synchronized void assign(String value) {
        // prepare string
        if (value != null && value.length() > 0) {
            StringTokenizer tokenizer = new StringTokenizer(value, ":");
            // Fields and bytes are cleared first, so missing trailing parts become zero: "8:5"
            // gives 8:05:00. A token that is not an integer makes parseInt throw after this reset.
            FSeconds = FMinutes = FHours = 0;
            FRaw[0] = FRaw[1] = FRaw[2] = 0;
            // assign parts
            int count = 0;
            while (tokenizer.hasMoreTokens() && count < 3) {
                value = tokenizer.nextToken();
                FRaw[count++] = (byte)(Integer.parseInt(value) & 0x3F);
            }
            // restrict the values
            FRaw[0] &= 0x1F;
            // assign
            FHours = FRaw[0];
            FMinutes = FRaw[1];
            FSeconds = FRaw[2];
        }
    }
    public void assign(IValue value) {
        assign(value.longValue());
    }
    public void assign(Date value) {
        assign(value.getTime());
    }
    /**
     * Hours are not padded, giving forms such as 8:05:00.
     */
    public String toString() {
        // format the message display
        return String.valueOf(FHours) + ":" +
            ((FMinutes < 10) ? "0" + String.valueOf(FMinutes) : String.valueOf(FMinutes)) + ":" +
            ((FSeconds < 10) ? "0" + String.valueOf(FSeconds) : String.valueOf(FSeconds));
    }

}

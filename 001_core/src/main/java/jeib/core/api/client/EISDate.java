package jeib.core.api.client;

import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import jeib.core.types.IValue;
import jeib.util.CalendarEx;

/**
 * EISDate provides the EIS type F3 - 24bit Date
 * Months are numbered from 1 to 12.
 * Range is provided between 2000-2255.
 */
public class EISDate extends EIBValue {
	
	/**
	 * The masks give 5 bits for the day (0-31), 4 bits for the month (0-15) and 7 bits for the
	 * year offset (0-127).
	 */
	private static byte XMask[] = {0x1F, 0xF, 0x7F};
	
	/** The internal numeric day value of this instance */
	private int FDay;
	/** The internal numeric month of this instance. */
	private int FMonth;
	/** The internal numeric year of this instance. */
	private int FYear;
	
	/**
	 * Default Constructor operating with
	 * the default plain byte implementation with: 
	 * // year = 2000; month = 0; day = 0;
	 */
	public EISDate() {
		super(CBISConst.EIS4);
	}
	
	public boolean booleanValue() {
		throw new IllegalArgumentException(CAST_ERROR);
	}
	
	public synchronized long longValue() {
		CalendarEx cx = (CalendarEx)CalendarEx.getInstance();
		synchronized (cx) {
			// Calendar months are 0-based, while FMonth is 1-based. The result is the time at
			// midnight.
			cx.set(FYear, FMonth - 1, FDay, 0, 0 , 0);
			cx.set(Calendar.MILLISECOND, 0);
			return cx.getTimeMillis();
		}
	}
	
	public float floatValue() {
		return longValue();
	}
	
	protected void internalAssign() {
		FDay = FRaw[0] & XMask[0];
		FMonth = FRaw[1] & XMask[1];
		// The year is stored as an offset from 2000, e.g. raw 24 gives 2024.
		FYear = (FRaw[2] & XMask[2]) + 2000;
	}
	
	public void assign(boolean newValue) {
		throw new IllegalArgumentException(CAST_ERROR);
	}
	
	public synchronized void assign(long newValue) {
		CalendarEx cx = (CalendarEx)CalendarEx.getInstance();
		synchronized (cx) {
			cx.setTimeMillis(newValue);
			FYear = cx.get(Calendar.YEAR);
			FMonth = cx.get(Calendar.MONTH) + 1;
			FDay = cx.get(Calendar.DAY_OF_MONTH);
		}
		// Only the low 7 bits of the year offset reach the buffer.
		FRaw[2] = (byte)((FYear - 2000) & XMask[2]);
		FRaw[1] = (byte)(FMonth & XMask[1]);
		FRaw[0] = (byte)(FDay & XMask[0]);
	}
	
	public void assign(float newValue) {
		assign((long)newValue);
	}
	
	public void assign(IValue newValue) {
		assign(newValue.longValue());
	}
	
	public synchronized void assign(String newValue) {
		// A null or empty string leaves the value unchanged. A "0x" prefix is read as hex
		// milliseconds. Otherwise the form is year-month-day, and any other token count is
		// ignored. Non-numeric parts throw NumberFormatException.
		if (newValue == null || newValue.length() <= 0) return;
		if (newValue.startsWith("0x")) assign(Long.parseLong(newValue.substring(2), 16));
		else {
			StringTokenizer st = new StringTokenizer(newValue, "-");
			if (st.countTokens() == 3) {
				FYear = Integer.parseInt(st.nextToken());
				FMonth = Integer.parseInt(st.nextToken());
				FDay = Integer.parseInt(st.nextToken());

				FRaw[2] = (byte)((FYear - 2000) & XMask[2]);
				FRaw[1] = (byte)(FMonth & XMask[1]);
				FRaw[0] = (byte)(FDay & XMask[0]);
			}
		}
	}
	
	public void assign(Date newDate) {
		assign(newDate.getTime());
	}

	public String toString() {
		// Month and day are padded to two digits, e.g. "2024-03-07".
		return String.valueOf(FYear) + "-" 
				+ ((FMonth < 10) ? "0" + FMonth : String.valueOf(FMonth)) + "-"
				+ ((FDay < 10) ? "0" + FDay : String.valueOf(FDay));
	}
	
}

package jeib.builtin.func;

import jeib.core.JEibComponent;

/**
 * TimeTable internal used item
 */
class TimeTableItem implements Comparable {
	/**
	 * Sort key for ordering items.
	 */
	private long FWeekOffset;
	private Object FValue;
	private JEibComponent FTarget;

	/**
	 * Creates a time table item with the supplied parameters.
	 * 
	 * @param target - Target component
	 * @param weekoffset - When to call method
	 * @param value - Value to be called
	 */
	public TimeTableItem(JEibComponent target, long weekoffset, Object value) {
		FTarget = target;
		FWeekOffset = weekoffset;
		FValue = value;
	}

	/**
	 * Returns the value to be called.
	 * 
	 * @return the value
	 */
	public Object getValue() {
		return FValue;
	}

	/**
	 * Returns the target component of this item.
	 * 
	 * @return the target
	 */
	public JEibComponent getTarget() {
		return FTarget;
	}

	/**
	 * Returns the weekoffset of this item.
	 * 
	 * @return the weekoffset
	 */
	public long getWeekOffset() {
		return FWeekOffset;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Requires a non-null target.
		builder.append("name=").append(FTarget.getName()).append("|value=").append(FValue);
		builder.append("|weekoffset=").append(FWeekOffset);
		return builder.toString();
	}

	/**
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object obj) throws ClassCastException {
		if (obj instanceof TimeTableItem) {
			long otherWeekOffset = ((TimeTableItem)obj).getWeekOffset();
			// Explicit comparisons avoid casting a long difference to int, which could overflow
			// and flip the sign.
			if (FWeekOffset < otherWeekOffset)
				return -1;
			else if (FWeekOffset > otherWeekOffset)
				return 1;
			else
				return 0;
		} else {
			// Comparing with any other type throws.
			throw new ClassCastException();
		}
	}
}

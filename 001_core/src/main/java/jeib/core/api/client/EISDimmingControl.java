/*
 * Holds a 4-bit dimming command in one raw byte: bit 3 is the direction and bits 0 to 2 are the
 * step code, where 0 means break. The setters and internalAssign keep FDirection, FStepcode and
 * FRaw[0] in step.
 */
package jeib.core.api.client;

import jeib.core.types.IValue;

public class EISDimmingControl extends EIBValue {

	public static final byte MAX_STEPCODE = 7;
	public static final byte MIN_STEPCODE = 1;
	public static final byte STEPBREAK = 0;

	public static final boolean INCREASING = true;
	public static final boolean DECREASING = false;
	
	private boolean FDirection;
	private byte FStepcode;
	
	public EISDimmingControl() {
		super(CBISConst.EIS2);
	}

	public byte getStepcode() {
		return FStepcode;
	}
	
	/**
	 * Masks the code to 3 bits and rebuilds the byte with the current direction, e.g. 9 with
	 * increasing direction gives code 1 and raw 9.
	 */
	public void setStepcode(int newStepCode) {
		FStepcode = (byte)(newStepCode & 7);
		FRaw[0] = (byte)(FStepcode | ((FDirection) ? 8 : 0));
	}
	
	public boolean booleanValue() {
		if (FStepcode != STEPBREAK) return true;
		else return false;
	}
	
	public long longValue() {
		return FRaw[0];
	}
	
	public float floatValue() {
		return Float.parseFloat(toString());
	}
	
	protected void internalAssign() {
		FDirection = ((FRaw[0] & 8) != 0);
		FStepcode = (byte)(FRaw[0] & 7);
	}
	
	public void assign(boolean newValue) {
		setStepcode((newValue) ? 0x1 : 0x0);
	}
	
	public void assign(long newValue) {
		FDirection = ((newValue & 8) != 0);
		FStepcode =   (byte)(newValue & 7);
		FRaw[0] = (byte)(newValue & 0xF);
	}
	
	public void assign(float newValue) {
		FDirection = ((int)newValue != 0);
		// The integer part sets the direction and the first decimal digit sets the step code, e.g.
		// 1.5 gives code 5 and raw 13.
		FStepcode = (byte)(((int)(newValue * 10)) % 10);
		FRaw[0] = (byte)((FDirection ? (byte)0x8 : (byte)0x0) | FStepcode);
	}
	
	public void assign(String newValue) {
		if (newValue.startsWith("0x")) assign(Long.parseLong(newValue.substring(2), 16));
		else if (newValue.endsWith("b")) assign(Long.parseLong(newValue.substring(0, newValue.length() - 1), 2));
		else assign(Long.parseLong(newValue));
	}
	
	public void assign(IValue newValue) {
		assign(newValue.longValue());
	}
	
	public String toString() {
		return String.valueOf(FRaw[0]);
	}

}

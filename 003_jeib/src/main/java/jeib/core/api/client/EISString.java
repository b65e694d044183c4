package jeib.core.api.client;

import jeib.core.types.IValue;

/**
 * This class is compliant to the String datatype
 */
public class EISString extends EIBValue {

    /**
     * Default constructor for EISString
     */
    public EISString() {
        super(CBISConst.EIS15);
    }
    public boolean booleanValue() {
        // The text "false" that assign(false) stores reads back as false.
        return (FRaw[0] != 0 && !toString().trim().equals(String.valueOf(false)) ? true : false);
    }
    public long longValue() {
        // Non-numeric content throws NumberFormatException, unlike floatValue, which falls back to
        // NaN.
        return Long.parseLong(new String(FRaw));
    }
    public float floatValue() {
        try {
            // Any parse failure gives NaN.
            return Float.valueOf(new String(FRaw));
        }
        catch (Exception e) {
            return Float.NaN;
        }
    }

    /**
     * Internal assignment for raw data contents
     */
    protected void internalAssign() {
    }

    public void assign(boolean value) {
        // Stored as the text "true" or "false".
        super.assign(String.valueOf(value).getBytes());
    }
    public void assign(long value) {
        super.assign(String.valueOf(value).getBytes());
    }
    public void assign(float value) {
        super.assign(String.valueOf(value).getBytes());
    }
    public void assign(String value) {
        // try to interpret binary string first
        if (!fromBinaryString(value)) {
            // write text string
            super.assign(value.getBytes());
        }
    }
    public void assign(IValue value) {
        assign(value.toString());
    }
    public String toString() {
        // Decoded with the platform default charset.
        return new String(FRaw);
    }

}

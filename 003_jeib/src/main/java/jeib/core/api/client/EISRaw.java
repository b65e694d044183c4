/*
 * Holds an untyped block of bytes sized in bits, 112 unless given otherwise. Each assign overload
 * turns its input into a byte array and hands it to the inherited byte-array assign, and the
 * readers interpret the leading bytes of FRaw as a byte, short or int.
 */
package jeib.core.api.client;

import jeib.core.api.util.ArrayUtil;
import jeib.core.types.IValue;

/**
 * This class implements non-primitive EIS data values.
 *
 * The constructor expects the bit size of the value as input.
 */
public class EISRaw extends EIBValue {

    public EISRaw() {
        this((byte)112);
    }

    public EISRaw(byte bitSize) {
        // verify bit size
        super(0, (bitSize <= 0 ? 112 : bitSize));
    }

    protected void internalAssign() {
    }

    public boolean booleanValue() {
        return (FRaw[0] != 0 ? true : false);
    }

    public byte byteValue() {
        return FRaw[0];
    }

    public short shortValue() {
        return ArrayUtil.getShort(FRaw);
    }

    public int intValue() {
        return ArrayUtil.getInt(FRaw);
    }

    public long longValue() {
        return intValue() & 0xffffffffL;
    }

    public float floatValue() {
        // Yields the unsigned integer reading as a float, not the float whose bits assign(float)
        // stored.
        return longValue();
    }

    public void assign(boolean value) {
        byte[] data = new byte[1];
        data[0] = (value ? (byte)1 : (byte)0);
        assign(data);
    }

    public void assign(long value) {
        byte[] data = new byte[4];
        // Only the low 32 bits of the long are kept.
        ArrayUtil.setInt((int)value, data, 0);
        assign(data);
    }

    public void assign(float value) {
        byte[] data = new byte[4];
        ArrayUtil.setInt(Float.floatToIntBits(value), data, 0);
        assign(data);
    }

    @Override
    public void assign(String value) {
        assign(value.getBytes());
    }

    @Override
    public void assign(IValue value) {
        assign(value.toString());
    }

}

/*
 * Holds the constants shared by the client nodes: EIS data type codes 1 to 15, the size of each
 * data type in bits and in bytes, and the service numbers. BITSIZE_OF links the first two groups
 * by mapping an EIS code to its bit width. CVirtualNode chooses its value class from these EIS
 * codes, and CMultiNodes gives EIS2 special handling.
 */
package jeib.core.api.client;

/**
* 
* Constants are used for:
* - EIS data type codes,
* - data type sizes and,
* - service numbers.
*
*/
public final class CBISConst 
{
    /**
     * The code value doubles as the index into BITSIZE_OF, e.g. EIS3 = 3 gives BITSIZE_OF[3] =
     * DTYPE_3BYTE_BITS = 24; slot 0 of that table is 0 because no EIS0 exists.
     */
    public final static byte EIS1  = 0x01;
    /**
     * CMultiNodes gives EIS2 containers node index 2 as the fixed status node and only takes
     * events from that index.
     */
    public final static byte EIS2  = 0x02;
    public final static byte EIS3  = 0x03;
    public final static byte EIS4  = 0x04;
    public final static byte EIS5  = 0x05;
    public final static byte EIS6  = 0x06;
    public final static byte EIS7  = 0x07;
    public final static byte EIS8  = 0x08;
    public final static byte EIS9  = 0x09;
    public final static byte EIS10 = 0x0A;
    public final static byte EIS11 = 0x0B;
    public final static byte EIS12 = 0x0C;
    public final static byte EIS13 = 0x0D;
    public final static byte EIS14 = 0x0E;
    public final static byte EIS15 = 0x0F;

// EIB bit data type sizes in bits
    public final static byte DTYPE_1BIT_BITS   = 0x01;
    /**
     * For the sub-byte types the bit size equals the type's number of bits.
     */
    public final static byte DTYPE_2BIT_BITS   = 0x02;
    public final static byte DTYPE_3BIT_BITS   = 0x03;
    public final static byte DTYPE_4BIT_BITS   = 0x04;
    public final static byte DTYPE_5BIT_BITS   = 0x05;
    public final static byte DTYPE_6BIT_BITS   = 0x06;
    public final static byte DTYPE_7BIT_BITS   = 0x07;
// EIB byte/word data type sizes in bits
    public final static byte DTYPE_1BYTE_BITS  = 0x08;
    /**
     * Bit counts are byte counts times eight, e.g. 0x10 = 16 for two bytes and 0x70 = 112 for
     * fourteen bytes.
     */
    public final static byte DTYPE_2BYTE_BITS  = 0x10;
    public final static byte DTYPE_3BYTE_BITS  = 0x18;
    public final static byte DTYPE_4BYTE_BITS  = 0x20;
    public final static byte DTYPE_6BYTE_BITS  = 0x30;
    public final static byte DTYPE_8BYTE_BITS  = 0x40;
    public final static byte DTYPE_10BYTE_BITS = 0x50;
    public final static byte DTYPE_14BYTE_BITS = 0x70;

// EIB bit data type sizes in bytes
    public final static byte DTYPE_1BIT_SIZE   = 0x01;
    /**
     * Every sub-byte type still takes up one whole byte of storage.
     */
    public final static byte DTYPE_2BIT_SIZE   = 0x01;
    public final static byte DTYPE_3BIT_SIZE   = 0x01;
    public final static byte DTYPE_4BIT_SIZE   = 0x01;
    public final static byte DTYPE_5BIT_SIZE   = 0x01;
    public final static byte DTYPE_6BIT_SIZE   = 0x01;
    public final static byte DTYPE_7BIT_SIZE   = 0x01;
// EIB byte/word data type sizes in bytes
    public final static byte DTYPE_1BYTE_SIZE  = 0x01;
    /**
     * Each byte size is the matching BITS constant divided by eight, e.g. 0x50 / 8 = 10 = 0x0A.
     */
    public final static byte DTYPE_2BYTE_SIZE  = 0x02;
    public final static byte DTYPE_3BYTE_SIZE  = 0x03;
    public final static byte DTYPE_4BYTE_SIZE  = 0x04;
    public final static byte DTYPE_6BYTE_SIZE  = 0x06;
    public final static byte DTYPE_8BYTE_SIZE  = 0x08;
    public final static byte DTYPE_10BYTE_SIZE = 0x0A;
    public final static byte DTYPE_14BYTE_SIZE = 0x0E;

    /**
    * Size in bits of the EIS data types, indexed by EIS type code.
    */
    public final static byte[] BITSIZE_OF = new byte[]
    {
        0,DTYPE_1BIT_BITS,DTYPE_4BIT_BITS,DTYPE_3BYTE_BITS,DTYPE_3BYTE_BITS,DTYPE_2BYTE_BITS,DTYPE_1BYTE_BITS,
        DTYPE_1BIT_BITS,DTYPE_2BIT_BITS,DTYPE_4BYTE_BITS,DTYPE_2BYTE_BITS,DTYPE_4BYTE_BITS,DTYPE_4BYTE_BITS,
        DTYPE_1BYTE_BITS,DTYPE_1BYTE_BITS,DTYPE_14BYTE_BITS
    };

    /**
     * All service numbers share the high byte 0xF1 and differ only in the low byte. The cast is
     * needed because 0xF100 exceeds Short.MAX_VALUE, so the stored value is negative (-3840).
     */
    protected final static short SERVICE_MASK = (short)0xF100; 
    /**
     * The email service is the mask itself, with low byte 0.
     */
    public final static short SERVICE_EMAIL = SERVICE_MASK;
    public final static short SERVICE_DB = (short)(SERVICE_MASK | 0x01);
    public final static short SERVICE_SCHEDULER = (short)(SERVICE_MASK | 0x02);
    public final static short SERVICE_WEBACCESS = (short)(SERVICE_MASK | 0x03);
    public final static short SERVICE_OPC = (short)(SERVICE_MASK | 0x04);
    public final static short SERVICE_VISUALD = (short)(SERVICE_MASK | 0x05);
    public final static short SERVICE_ALARM = (short)(SERVICE_MASK | 0x06);
    public final static short SERVICE_PLANNER = (short)(SERVICE_MASK | 0x07);
    public final static short SERVICE_GENXML = (short)(SERVICE_MASK | 0x08);
    public final static short SERVICE_LOGIC = (short)(SERVICE_MASK | 0x09);
    public final static short SERVICE_AXESSO = (short)(SERVICE_MASK | 0x0A);
    public final static short SERVICE_SCENES = (short)(SERVICE_MASK | 0x0B);
    public final static short SERVICE_CAM = (short)(SERVICE_MASK | 0x0C);
    public final static short SERVICE_OPCCLIENT = (short)(SERVICE_MASK | 0x0D);
    public final static short SERVICE_JAVAAPI = (short)(SERVICE_MASK | 0x0E);
    public final static short SERVICE_NETAPI = (short)(SERVICE_MASK | 0x0F);
    public final static short SERVICE_MCE= (short)(SERVICE_MASK | 0x10);
    public final static short SERVICE_JEIB = (short)(SERVICE_MASK | 0x11);
    /**
     * The services run from mask|0x00 to mask|0x11. As signed shorts they are -3840 to -3823, so
     * ordinary numeric comparison keeps them in order.
     */
    public final static short SERVICE_MAX = SERVICE_JEIB;
}

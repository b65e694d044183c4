/*
 * Holds the constants that describe data on the gateway side: the EIS type numbers, the bit width
 * and byte size of each data type, a table from EIS type to bit width, and the microservice codes.
 * The bit and size constants exist in pairs: one gives the width in bits and the other gives the
 * whole bytes that width takes. CVirtualNode switches on the EIS numbers to pick the value class
 * for a node.
 */
package jeib.core.api.client;

//----------------------------------------------------------------------------
// Unit        : Unit CBISConst
// File        : CBISConst.java
// Contents    : Implementation of cbis constants
//----------------------------------------------------------------------------


/**
 * EIS : Class representing constants defined for cbis
 */
public final class CBISConst
{
    /* cbis eis types */
    public static final byte EIS1 = (byte)1;
    /**
     * Each EIS type number equals its own digit, so EIS2 through EIS15 can index BITSIZE_OF
     * directly.
     */
    public static final byte EIS2 = (byte)2;
    public static final byte EIS3 = (byte)3;
    public static final byte EIS4 = (byte)4;
    public static final byte EIS5 = (byte)5;
    public static final byte EIS6 = (byte)6;
    public static final byte EIS7 = (byte)7;
    public static final byte EIS8 = (byte)8;
    public static final byte EIS9 = (byte)9;
    public static final byte EIS10 = (byte)10;
    public static final byte EIS11 = (byte)11;
    public static final byte EIS12 = (byte)12;
    public static final byte EIS13 = (byte)13;
    public static final byte EIS14 = (byte)14;
    public static final byte EIS15 = (byte)15;
    /**
     * The raw type is 0, and BITSIZE_OF[0] is 0, so raw data has no fixed width in the table.
     */
    public static final byte EISRAW = (byte)0;
    /**
     * Types below one byte give their bit count directly (1 to 7). From one byte up the value is
     * bytes times 8: 0x10 is 16, 0x18 is 24, 0x30 is 48, 0x50 is 80 and 0x70 is 112.
     */
    public static final byte DTYPE_1BIT_BITS = (byte)0x01;
    public static final byte DTYPE_2BIT_BITS = (byte)0x02;
    public static final byte DTYPE_3BIT_BITS = (byte)0x03;
    public static final byte DTYPE_4BIT_BITS = (byte)0x04;
    public static final byte DTYPE_5BIT_BITS = (byte)0x05;
    public static final byte DTYPE_6BIT_BITS = (byte)0x06;
    public static final byte DTYPE_7BIT_BITS = (byte)0x07;
    public static final byte DTYPE_1BYTE_BITS = (byte)0x08;
    public static final byte DTYPE_2BYTE_BITS = (byte)0x10;
    public static final byte DTYPE_3BYTE_BITS = (byte)0x18;
    public static final byte DTYPE_4BYTE_BITS = (byte)0x20;
    public static final byte DTYPE_6BYTE_BITS = (byte)0x30;
    public static final byte DTYPE_8BYTE_BITS = (byte)0x40;
    public static final byte DTYPE_10BYTE_BITS = (byte)0x50;
    public static final byte DTYPE_14BYTE_BITS = (byte)0x70;
    /**
     * These are byte counts, so every type of 1 to 7 bits still takes one whole byte. For the
     * others the size is the bit width divided by 8; for example, 0x70 = 112 bits gives 14.
     */
    public static final byte DTYPE_1BIT_SIZE = (byte)1;
    public static final byte DTYPE_2BIT_SIZE = (byte)1;
    public static final byte DTYPE_3BIT_SIZE = (byte)1;
    public static final byte DTYPE_4BIT_SIZE = (byte)1;
    public static final byte DTYPE_5BIT_SIZE = (byte)1;
    public static final byte DTYPE_6BIT_SIZE = (byte)1;
    public static final byte DTYPE_7BIT_SIZE = (byte)1;
    public static final byte DTYPE_1BYTE_SIZE = (byte)1;
    public static final byte DTYPE_2BYTE_SIZE = (byte)2;
    public static final byte DTYPE_3BYTE_SIZE = (byte)3;
    public static final byte DTYPE_4BYTE_SIZE = (byte)4;
    public static final byte DTYPE_6BYTE_SIZE = (byte)6;
    public static final byte DTYPE_8BYTE_SIZE = (byte)8;
    public static final byte DTYPE_10BYTE_SIZE = (byte)10;
    public static final byte DTYPE_14BYTE_SIZE = (byte)14;
    /**
     * The table is indexed by EIS number 0 to 15. For example, BITSIZE_OF[EIS5] is
     * DTYPE_2BYTE_BITS = 16, BITSIZE_OF[EIS1] is 1 and BITSIZE_OF[EIS15] is 112. An index outside
     * 0 to 15 throws ArrayIndexOutOfBoundsException.
     */
    public static final byte[] BITSIZE_OF = { 0, 
                                            DTYPE_1BIT_BITS, 
                                            DTYPE_4BIT_BITS, 
                                            DTYPE_3BYTE_BITS, 
                                            DTYPE_3BYTE_BITS, 
                                            DTYPE_2BYTE_BITS, 
                                            DTYPE_1BYTE_BITS, 
                                            DTYPE_1BIT_BITS, 
                                            DTYPE_2BIT_BITS, 
                                            DTYPE_4BYTE_BITS, 
                                            DTYPE_2BYTE_BITS, 
                                            DTYPE_4BYTE_BITS, 
											DTYPE_4BYTE_BITS, 
                                            DTYPE_1BYTE_BITS, 
                                            DTYPE_1BYTE_BITS, 
											DTYPE_14BYTE_BITS };

    /* cbis microservices */
    protected static final short SERVICE_MASK = (short)0xf100;
    /**
     * The service codes run one after another from 0xf100, which is also SERVICE_MASK, so every
     * code keeps all the bits of 0xf100. Because of the short cast, each code is negative: 0xf100
     * is 61696, which becomes -3840. An int that holds 61696 only matches after it is cast to
     * short, or after the short is masked with 0xffff.
     */
    public static final short SERVICE_EMAIL = (short)0xf100;
    public static final short SERVICE_DB = (short)0xf101;
    public static final short SERVICE_SCHEDULER = (short)0xf102;
    public static final short SERVICE_WEBACCESS = (short)0xf103;
    public static final short SERVICE_OPC = (short)0xf104;
    public static final short SERVICE_VISUALD = (short)0xf105;
    public static final short SERVICE_ALARM = (short)0xf106;
    public static final short SERVICE_PLANNER = (short)0xf107;
    public static final short SERVICE_GENXML = (short)0xf108;
    public static final short SERVICE_LOGIC = (short)0xf109;
    public static final short SERVICE_AXESSO = (short)0xf10a;
    public static final short SERVICE_SCENES = (short)0xf10b;
    public static final short SERVICE_CAM = (short)0xf10c;
    public static final short SERVICE_OPCCLIENT = (short)0xf10d;
    public static final short SERVICE_JAVAAPI = (short)0xf10e;
    public static final short SERVICE_NETAPI = (short)0xf10f;
    public static final short SERVICE_MCE = (short)0xf110;
    public static final short SERVICE_JEIB = (short)0xf111;
    /**
     * The maximum is the same as SERVICE_JEIB. The range from SERVICE_EMAIL to SERVICE_MAX covers
     * 18 codes, -3840 to -3823 as shorts, and keeps their order.
     */
    public static final short SERVICE_MAX = (short)0xf111;

// eo CBISConst
}

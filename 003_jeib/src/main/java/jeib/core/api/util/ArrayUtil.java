/*
 * Static helpers that convert between byte arrays or streams and short, int, string and hex
 * values. The offset-based get and set methods use big-endian order, with the high byte first.
 * They call rangeCheck first, which throws IndexOutOfBoundsException for a span outside the array.
 * The LE methods use little-endian order and do no range check of their own. The boolean-flag
 * getters build a value from the end or start of the whole array. The reverse methods copy bytes
 * between arrays. The class holds no state.
 */
package jeib.core.api.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ArrayUtil {

    /**
     * Returns true when the r bytes starting at s fit inside length l, and otherwise throws. For
     * example, l=4, s=2 and r=2 passes, but s=3 with r=2 throws.
     */
    private static boolean rangeCheck ( int l , int s , int r ) {
        if ( s >= 0 && s + r <= l ) return true;
        throw new IndexOutOfBoundsException( );
    }

    /**
     * Reads the two bytes at s as a big-endian short. For example, {0x12,0x34} at 0 gives 0x1234.
     */
    public static short getShort ( byte[] b , int s ) {
        short result = 0;
        if ( rangeCheck( b.length , s , 2 ) ) {
            result = ( short ) ( ( b[ s++ ] & 0xFF ) << 8 | ( b[ s ] & 0xFF ) );
        }
        return result;
    }

    public static short getShort ( byte[] b ) {
        return getShort( b , true );
    }

    /**
     * With little set, the last byte is shifted 0 and the one before it 8, so {0x12,0x34} gives
     * 0x1234. Otherwise b[0] is the low byte, giving 0x3412. Only two bytes are used, and an empty
     * array gives 0.
     */
    public static short getShort ( byte[] b , boolean little ) {
        short result = 0;
        int bits = 0;
        if ( little ) {
            for ( int i = b.length - 1 ; bits < 16 && i >= 0 ; i-- , bits += 8 )
                result |= ( short ) ( ( b[ i ] & 0xFF ) << bits );
        } else {
            for ( int i = 0 ; bits < 16 && i < b.length ; i++ , bits += 8 )
                result |= ( short ) ( ( b[ i ] & 0xFF ) << bits );
        }
        return result;
    }

    /**
     * Reads four bytes from s as a big-endian int. {0x00,0x00,0x01,0x02} gives 258.
     */
    public static int getInt ( byte[] b , int s ) {
        int result = 0;
        if ( rangeCheck( b.length , s , 4 ) ) {
            result = ( b[ s++ ] & 0xFF ) << 24;
            result |= ( b[ s++ ] & 0xFF ) << 16;
            result |= ( b[ s++ ] & 0xFF ) << 8;
            result |=  b[ s ] & 0xFF;
        }
        return result;
    }

    public static int getInt ( byte[] b ) {
        return getInt( b , true );
    }

    /**
     * Works the same way as the short version over 32 bits. With little set, the last four bytes
     * are used and the final byte is the lowest. Otherwise the first four are used and b[0] is the
     * lowest.
     */
    public static int getInt ( byte[] b , boolean little ) {
        int result = 0;
        int bits = 0;
        if ( little ) {
            for ( int i = b.length - 1 ; bits < 32 && i >= 0 ; i-- , bits += 8 )
                result |= ( b[ i ] & 0xFF ) << bits;
        } else {
            for ( int i = 0 ; bits < 32 && i < b.length ; i++ , bits += 8 )
                result |= ( b[ i ] & 0xFF ) << bits;
        }
        return result;
    }

    /**
     * Needs 2*l bytes from s and decodes l big-endian shorts in sequence.
     */
    public static short[] getShorts ( byte[] b , int s , int l ) {
        if ( rangeCheck( b.length , s , l * 2 ) ) {
            short[] result = new short[ l ];
            for ( int i = 0 ; i < l ; i++ ) {
                result[ i ] =  ( short ) ( ( b[ s++ ] & 0xFF ) << 8 );
                result[ i ] |= ( short ) ( b[ s++ ] & 0xFF );
            }
            return result;
        }
        return null;
    }

    /**
     * Copies l bytes from s and decodes them with the platform default charset.
     */
    public static String getString ( byte[] b , int s , int l ) {
        if ( rangeCheck( b.length , s , l ) ) {
            byte[] res = new byte[ l ];
            for ( int i = 0 ; i < l ; i++ ) {
                res[ i ] = b[ s++ ];
            }
            return new String( res );
        }
        return null;
    }

    /**
     * Emits two uppercase hex digits per byte. Masking with 0xF after the shift removes sign
     * extension, so byte 0xAB gives the high nibble 10, which becomes 'A', and the output is "AB".
     */
    public static String getHexString ( byte[] b , int s , int l ) {
        if ( rangeCheck( b.length , s , l ) ) {
            byte[] res = new byte[ 2 * l ];
            int index = 0;
            for ( int i = 0 ; i < l ; i++ ) {
                byte by = b[ s++ ];
                byte fnib = ( byte ) ( ( by >> 4 ) & 0xF );
                if ( fnib >= 10 )
                    res[ index++ ] = ( byte ) ( 'A' + ( fnib - 10 ) );
                else res[ index++ ] = ( byte ) ( '0' + fnib );
                byte lnib = ( byte ) ( by & 0xF );
                if ( lnib >= 10 )
                    res[ index++ ] = ( byte ) ( 'A' + ( lnib - 10 ) );
                else res[ index++ ] = ( byte ) ( '0' + lnib );
            }
            return new String( res );
        }
        return null;
    }

    /**
     * Returns a new reversed copy. An empty array is returned as the same instance.
     */
    public static byte[] reverse ( byte[] b ) {
        int length;
        if ( ( length = b.length ) > 0 ) {
            byte[] res = new byte[ length ];
            for ( int i = 0 , j = length - 1 ; j >= 0 ; i++ , j-- ) {
                res [ i ] = b[ j ];
            }
            return res;
        }
        return b;
    }

    /**
     * Copies source[0..m] into target in reverse order, where m is the smaller of the two last
     * indices, then fills the rest of target with zeros. Source {1,2,3} into a length-5 target
     * gives {3,2,1,0,0}. Source {1,2,3,4} into a length-2 target gives {2,1}.
     */
    public static void reverse ( byte[] source , byte[] target ) {
        int srcLen = source.length - 1;
        int trgLen = target.length - 1;
        if ( srcLen > 0 && trgLen > 0 ) {
            int max_i = Math.min( srcLen , trgLen );
            for ( int i = 0 , j = max_i ; j >= 0 ; i++ , j-- )
                target[ i ] = source [ j ];
            // pad the remainder of the target with zeros
            for ( int pos = max_i + 1 ; pos <= trgLen ; ) {
                target[ pos++ ] = 0;
            }
        } else if ( srcLen >= 0 && trgLen >= 0 ) {
            target[ 0 ] = source [ 0 ];
        }
    }

    /**
     * Copies the trailing bytes of source in their original order, ending at target index
     * min(lengths) - 1 when aligned, or else at the last target index. {1,2,3} into a length-2
     * target gives {2,3}, and {1,2} into a length-4 target gives {_,_,1,2}, leaving the first two
     * target bytes as they were.
     */
    public static void reverseCopy ( byte[] source , byte[] target , boolean aligned ) {
        int srcIndx = source.length - 1;
        int trgIndx = target.length - 1;
        if ( srcIndx > 0 || trgIndx > 0 ) {
            int len = Math.min( srcIndx , trgIndx );
            // When not aligned, the count starts at the last target index, so a shorter source
            // lands at the right end of the target. The loop stops once either array's front has
            // been passed.
            for ( int cnt = aligned ? len : trgIndx ; cnt >= 0 && srcIndx >= 0 ; cnt-- ) {
                target[ cnt ] = source [ srcIndx-- ];
            }
        } else if ( srcIndx == 0 && trgIndx == 0 ) {
            target[ 0 ] = source [ 0 ];
        }
    }

    /**
     * Little-endian read in which bv[i] is the low byte. {0x34,0x12} gives 0x1234.
     */
    public static short LEshort ( byte[] bv , int i ) {
        return ( short ) ( ( bv[ i++ ] & 0xFF ) | ( ( bv[ i ] & 0xFF ) << 8 ) );
    }

    /**
     * The first byte read from the stream is the low byte and the second is the high byte. The
     * cast keeps 16 bits.
     */
    public static short LEshort ( InputStream bis ) throws IOException {
        return ( short ) ( ( bis.read( ) & 0xFF ) | ( bis.read( ) << 8 ) );
    }

    /**
     * Reads four bytes from i with the lowest byte first.
     */
    public static int LEint ( byte[] bv , int i ) {
        return ( ( bv[ i++ ] & 0xFF ) | ( ( bv[ i++ ] & 0xFF ) << 8 ) | ( ( bv[ i++ ] & 0xFF ) << 16 ) | ( ( bv[ i ] & 0xFF ) << 24 ) );
    }

    public static int LEint ( InputStream bis ) throws IOException { 
        return ( bis.read( ) & 0xFF ) | ( ( bis.read( ) & 0xFF ) << 8 ) | ( ( bis.read( ) & 0xFF ) << 16 ) | ( ( bis.read( ) & 0xFF ) << 24 );
    }

    /**
     * Writes the low byte at i and the high byte at i+1.
     */
    public static void short2LE ( short value , byte[] bv , int i ) {
        bv[ i++ ] = ( byte ) ( value & 0xFF );
        bv[ i ] = ( byte ) ( ( value >> 8 ) & 0xFF ); 
    }

    /**
     * OutputStream.write(int) writes only the low 8 bits of its argument, so the low byte goes out
     * first, then the high byte.
     */
    public static void short2LE ( short value , OutputStream bos ) throws IOException {
        bos.write( ( byte ) ( value & 0xFF ) );
        bos.write( ( byte ) ( ( value >> 8 ) & 0xFF ) );
    }

    public static void int2LE ( int value , byte[] bv , int i ) {
        bv[ i++ ] = ( byte ) ( value & 0xFF );
        bv[ i++ ] = ( byte ) ( ( value >> 8 ) & 0xFF );
        bv[ i++ ] = ( byte ) ( ( value >> 16 ) & 0xFF );
        bv[ i ] = ( byte ) ( ( value >> 24 ) & 0xFF );
    }

    public static void int2LE ( int value , OutputStream bos ) throws IOException {
        bos.write( ( byte ) ( value & 0xFF ) );
        bos.write( ( byte ) ( ( value >> 8 ) & 0xFF ) );
        bos.write( ( byte ) ( ( value >> 16 ) & 0xFF ) );
        bos.write( ( byte ) ( ( value >> 24 ) & 0xFF ) );
    }

    /**
     * Big-endian write that mirrors getShort(byte[], int). The range check throws when offset+2
     * exceeds the buffer.
     */
    public static void setShort ( short value , byte[] buf , int offset ) {
        if ( rangeCheck( buf.length , offset , 2 ) ) {
            buf[ offset++ ] = ( byte ) ( ( value >> 8 ) & 0xFF );
            buf[ offset ] = ( byte ) ( value & 0xFF );
        }
    }

    /**
     * Big-endian write of four bytes that mirrors getInt(byte[], int).
     */
    public static void setInt ( int value , byte[] buf , int offset ) {
        if ( rangeCheck( buf.length , offset , 4 ) ) {
            buf[ offset++ ] = ( byte ) ( ( value >> 24 ) & 0xFF );
            buf[ offset++ ] = ( byte ) ( ( value >> 16 ) & 0xFF );
            buf[ offset++ ] = ( byte ) ( ( value >> 8  ) & 0xFF );
            buf[ offset ] = ( byte ) ( value & 0xFF );
        }
    }

}

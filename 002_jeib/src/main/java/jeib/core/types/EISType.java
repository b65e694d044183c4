/*
 * Describes each EIS data type with its width in bits, and derives a byte size from that width by
 * rounding up. It also turns numeric type codes into constants, one at a time or as a set, and
 * groups constants into sets by width. Unknown codes fall back to EISRAW for single lookups and
 * are dropped for set lookups.
 */
package jeib.core.types;

import java.util.EnumSet;

public enum EISType
{
    // Raw data
   EISRAW(0), 
      
   EIS1(1),  
   EIS2(4),  
   EIS3(24),  
   EIS4(24),  
   EIS5(16),  
   EIS6(8),  
   EIS7(1),  
   EIS8(8),  
   EIS9(32),  
   EIS10(16), 
   EIS11(32), 
   EIS12(8), 
   EIS13(8), 
   EIS14(8),
   EIS15(112);

    // The corresponding size in bits 
    private int FBitSize;

    EISType(int ABitSize)
    {
        FBitSize = ABitSize;
    }

    public int getBitSize()
    {
        return FBitSize;
    }

    /**
     * Rounds up to whole bytes: EIS1 with 1 bit gives (1+7)/8 = 1, EIS15 with 112 bits gives 14,
     * and EISRAW with 0 bits gives 0.
     */
    public int getByteSize()
    {
        return (FBitSize+7) / 8;
    }

    /**
     * Each of these set getters builds a new EnumSet on every call, so a caller may change the
     * result without affecting later calls.
     */
    public static EnumSet<EISType> get1BitSet()
    {
      return EnumSet.of(EIS1, EIS7);
    }

    public static EnumSet<EISType> get4BitSet()
    {
      return EnumSet.of(EIS2);
    }

    public static EnumSet<EISType> get1ByteSet()
    {
      return EnumSet.of(EIS6, EIS13, EIS14);
    }

    public static EnumSet<EISType> get2ByteSet()
    {
      return EnumSet.of(EIS5, EIS10);
    }

    public static EnumSet<EISType> get3ByteSet()
    {
      return EnumSet.of(EIS3, EIS4);
    }

    public static EnumSet<EISType> get4ByteSet()
    {
      return EnumSet.of(EIS9, EIS11);
    }

   /**
    * Overloads the compiler-generated valueOf(String). Codes 1 to 15 map to the constant with the
    * same number, and any other code, including 0 or negatives, yields EISRAW rather than an
    * error.
    */
   public static EISType valueOf(int dpt)
   {
      EISType t;
      switch(dpt)
      {
         case 1:
            t = EISType.EIS1;
            break;
         case 2:
            t = EISType.EIS2;
            break;
         case 3:
            t = EISType.EIS3;
            break;
         case 4:
            t = EISType.EIS4;
            break;
         case 5:
            t = EISType.EIS5;
            break;
         case 6:
            t = EISType.EIS6;
            break;
         case 7:
            t = EISType.EIS7;
            break;
         case 8:
            t = EISType.EIS8;
            break;
         case 9:
            t = EISType.EIS9;
            break;
         case 10:
            t = EISType.EIS10;
            break;
         case 11:
            t = EISType.EIS11;
            break;
         case 12:
            t = EISType.EIS12;
            break;
         case 13:
            t = EISType.EIS13;
            break;
         case 14:
            t = EISType.EIS14;
            break;
         case 15:
            t = EISType.EIS15;
            break;
         default:
            t = EISType.EISRAW;
            break;
      }
      return t;
   }

   /**
    * Codes outside 1 to 15 are skipped rather than mapped to EISRAW, and repeated codes give one
    * member. An empty array gives an empty set, and a null array throws NullPointerException from
    * the loop.
    */
   public static EnumSet<EISType> getSetOf(int[] dpts)
   {
      EnumSet<EISType> set = EnumSet.noneOf(EISType.class);

      for (int dpt : dpts)
      {
         switch(dpt)
         {
            case 1:
               set.add(EIS1);
               break;
            case 2:
               set.add(EIS2);
               break;
            case 3:
               set.add(EIS3);
               break;
            case 4:
               set.add(EIS4);
               break;
            case 5:
               set.add(EIS5);
               break;
            case 6:
               set.add(EIS6);
               break;
            case 7:
               set.add(EIS7);
               break;
            case 8:
               set.add(EIS8);
               break;
            case 9:
               set.add(EIS9);
               break;
            case 10:
               set.add(EIS10);
               break;
            case 11:
               set.add(EIS11);
               break;
            case 12:
               set.add(EIS12);
               break;
            case 13:
               set.add(EIS13);
               break;
            case 14:
               set.add(EIS14);
               break;
            case 15:
            	set.add(EIS15);
            	break;
         }
      }

      return set;
   }
}

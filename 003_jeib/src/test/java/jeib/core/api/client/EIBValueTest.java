/*
 * Checks how EIBValue and its EIS types convert between text, numbers, flags and bus data strings.
 * Most checks use roundTrip: it assigns text, compares the bus string, then parses that string
 * into a second value. Other tests cover values read back right after assignment, refused bus data
 * and raw bits of packed values. The last test checks that ArrayUtil.reverseCopy places bytes at
 * the end of its target.
 */
package jeib.core.api.client;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.ZoneId;

import jeib.core.api.util.ArrayUtil;
import org.junit.jupiter.api.Test;

class EIBValueTest
{
  /** Assigns text, sends it as bus data and reads it back into a fresh value of the same type. */
  private static EIBValue roundTrip(int eis, boolean signed, String text, String expectedBus)
  {
    EIBValue out = EIBValue.getInstance(eis, signed);
    out.assign(text);
    assertEquals(expectedBus, out.toBinaryString());
    EIBValue in = EIBValue.getInstance(eis, signed);
    assertTrue(in.fromBinaryString(out.toBinaryString()));
    return in;
  }

  @Test
  void valuesTravelAsBusDataAndBack()
  {
    assertTrue(roundTrip(CBISConst.EIS1, false, "1", "1b").booleanValue());
    // Each field takes one byte: 12:34:56 gives 0x0c, 0x22, 0x38; the date below is day, month,
    // two-digit year, so 17, 12, 26 give 0x11, 0x0c, 0x1a.
    assertEquals("12:34:56", roundTrip(CBISConst.EIS3, false, "12:34:56", "0x0c2238").toString());
    assertEquals("2026-12-17", roundTrip(CBISConst.EIS4, false, "2026-12-17", "0x110c1a").toString());
    // 0x86c0 holds exponent 0 and a signed mantissa of -320, and -320 × 0.01 gives -3.2.
    assertEquals(-3.2f, roundTrip(CBISConst.EIS5, false, "-3.2", "0x86c0").floatValue(), 0.001f);
    // Signed -1234 as 16-bit two's complement is 65536 - 1234 = 64302 = 0xfb2e; the unsigned 65000
    // below stays positive as 0xfde8.
    assertEquals(-1234, roundTrip(CBISConst.EIS10, true, "-1234", "0xfb2e").longValue());
    assertEquals(65000, roundTrip(CBISConst.EIS10, false, "65000", "0xfde8").longValue());
    // The five ASCII bytes are padded with zeros to 14 bytes; trim drops the padding before the
    // compare.
    assertEquals("hello", roundTrip(CBISConst.EIS15, false, "hello", "0x68656c6c6f000000000000000000").toString().trim());
  }

  @Test
  void assignedValuesReadBackAtOnce()
  {
    EIBValue scale = EIBValue.getInstance(CBISConst.EIS6);
    scale.assign("50");
    assertEquals(50, scale.longValue());
    EIBValue date = EIBValue.getInstance(CBISConst.EIS4);
    date.assign(roundTrip(CBISConst.EIS4, false, "2026-12-17", "0x110c1a").longValue());
    assertEquals("2026-12-17", date.toString());
  }

  @Test
  void float16KeepsTheHundredthAndTheTopMantissa()
  {
    EISFloat16 value = new EISFloat16();
    value.assign(12.34f);
    assertEquals("12.34", value.toString());
    value.assign("12.34");
    assertEquals("12.34", value.toString());
    // The test expects 4095 to come back from the 16-bit encoding as 4096.
    assertEquals(4096, EISFloat16.bitsToInt(EISFloat16.intToFloatBits(4095)));
  }

  @Test
  void unsignedInt32PrintsItsUnsignedValue()
  {
    EISInt32 value = new EISInt32();
    value.assign(4294967295L);
    assertEquals("4294967295", value.toString());
  }

  @Test
  void dimmingBreakReachesTheRawByte()
  {
    EISDimmingControl value = new EISDimmingControl();
    value.assign(0x0BL);
    // Assigning false clears the three low bits of 0x0B (binary 1011) and keeps bit 3, so the raw
    // value reads 8.
    value.assign(false);
    assertEquals(8, value.longValue());
  }

  @Test
  void badBusDataIsRefusedAndKeepsTheValue()
  {
    EIBValue value = EIBValue.getInstance(CBISConst.EIS5);
    value.assign("21.5");
    // Non-hex digits and data without the 0x prefix both return false, and the value assigned
    // before must stay 21.5.
    assertFalse(value.fromBinaryString("0xzz12"));
    assertFalse(value.fromBinaryString("12"));
    assertEquals(21.5f, value.floatValue(), 0.001f);
    assertThrows(NumberFormatException.class, () -> value.assign("abc"));
  }

  @Test
  void dateIsMidnightOfItsDay()
  {
    EIBValue date = EIBValue.getInstance(CBISConst.EIS4);
    date.assign("2026-12-17");
    assertEquals(LocalDate.of(2026, 12, 17).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), date.longValue());
  }

  @Test
  void accessValueReadsItsOwnFields()
  {
    assertEquals("000000.0-0000", EIBValue.getInstance(CBISConst.EIS12).toString());
    // Expected nibbles: the digits 123456 first, then 4 from the binary field 0100, then the digit
    // 3.
    assertEquals(0x12345643L, new EISAccess("123456.3-0100").longValue());
  }

  @Test
  void flagsReadBackAsAssigned()
  {
    EIBValue letter = EIBValue.getInstance(CBISConst.EIS13);
    letter.assign(true);
    assertTrue(letter.booleanValue());
    EIBValue text = EIBValue.getInstance(CBISConst.EIS15);
    text.assign(false);
    assertFalse(text.booleanValue());
    EISPriorityControl priority = new EISPriorityControl(true, false);
    priority.getRawData();
    priority.setEnable(false);
    assertEquals(0, priority.getRawData()[0]);
  }

  @Test
  void priorityTakesTwoBitsOfAPackedTelegram()
  {
    EIBValue priority = EIBValue.getInstance(CBISConst.EIS8);
    assertTrue(priority.copyFrom(new byte[] {0x40}, 7));
    assertEquals(1, priority.longValue());
  }

  @Test
  void shortSourcesAndTargetsAreCopiedToTheEnd()
  {
    byte[] target = {9, 9, 9, 9};
    ArrayUtil.reverseCopy(new byte[] {1, 2}, target, false);
    // A short source lands in the last bytes of the target in source order, leaving the leading
    // 9s; a one-byte source replaces only the last byte.
    assertArrayEquals(new byte[] {9, 9, 1, 2}, target);
    ArrayUtil.reverseCopy(new byte[] {5}, target, false);
    assertArrayEquals(new byte[] {9, 9, 1, 5}, target);
    byte[] one = {0};
    // With a source longer than the target and true, only the last source byte fits, giving {2}.
    ArrayUtil.reverseCopy(new byte[] {1, 2}, one, true);
    assertArrayEquals(new byte[] {2}, one);
  }
}

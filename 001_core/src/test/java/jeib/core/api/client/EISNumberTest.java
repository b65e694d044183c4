/*
 * Assigns each number type a value and reads it back straight away, through longValue, toString or
 * byteValue.
 */
package jeib.core.api.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The viewer's own copies of the number types (001_core is loaded first). */
class EISNumberTest {

	@Test
	void float16KeepsTheHundredthAndTheSign() {
		EISFloat16 value = new EISFloat16();
		value.assign(0.1f);
		// 0.1f shows as "0.10", with exactly two decimals and no float noise.
		assertEquals("0.10", value.toString());
		value.assign("22.1");
		assertEquals("22.10", value.toString());
		value.assign(-0.5f);
		assertEquals("-0.50", value.toString());
	}

	@Test
	void assignedValuesReadBackAtOnce() {
		EISScale scale = new EISScale();
		scale.assign(75);
		assertEquals(75, scale.longValue());
		EISInt32 unsigned = new EISInt32();
		unsigned.assign(4294967295L);
		// 4294967295 is 2^32 - 1; it reads back unsigned instead of as -1.
		assertEquals("4294967295", unsigned.toString());
		EISDimmingControl dimming = new EISDimmingControl();
		dimming.assign(0x0BL);
		dimming.assign(false);
		// 0x0B is 11; after assign(false) only 8 is left.
		assertEquals(8, dimming.longValue());
	}

	@Test
	void rawTakesATimeAsText() {
		EISTime time = new EISTime();
		time.assign("12:34:56");
		EISRaw raw = new EISRaw();
		raw.assign(time);
		// The first byte of the raw value is the character '1' of the text "12:34:56".
		assertEquals('1', raw.byteValue());
	}
}

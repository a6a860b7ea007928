package com.pelviza.workbench.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * The flasher's address and word text: unsigned 32-bit hexadecimal without prefix.
 */
class HexadecimalTest {

	@Test
	void addressesAboveTheSignBitRoundTrip() {
		assertEquals(0xA0902074, Hexadecimal.parseInt("A0902074"));
		assertEquals("a0902074", Hexadecimal.valueOf(Hexadecimal.parseInt("A0902074")));
		assertEquals("ffffffff", Hexadecimal.valueOf(-1));
		assertEquals(0x1008, Hexadecimal.parseInt("1008"));
	}

	@Test
	void refusesMoreThan32Bits() {
		assertThrows(NumberFormatException.class, () -> Hexadecimal.parseInt("100000000"));
	}
}

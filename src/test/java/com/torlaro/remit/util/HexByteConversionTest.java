/*
 * Pins the behaviour of HexByteConversion. getHexString must match HexFormat's upper-case output,
 * and getHexByteArray must invert it. getHexByteArray must also accept lower case, skip non-hex
 * characters, pad an odd trailing digit with zero, and throw ConversionException for input with no
 * digits or more than 256 bytes.
 */
package com.torlaro.remit.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class HexByteConversionTest {

  @Test
  void convertsBytesToUpperCaseHexAndBack() throws ConversionException {
    // Covers both nibble ranges and the sign boundary (0x7F against 0x80 and 0xFF), so a
    // signed-byte mistake would show.
    byte[] bytes = {0x00, 0x09, 0x7F, (byte) 0x80, (byte) 0xA0, (byte) 0xCD, (byte) 0xFF};

    String hex = HexByteConversion.getHexString(bytes);

    assertEquals(HexFormat.of().withUpperCase().formatHex(bytes), hex);
    assertArrayEquals(bytes, HexByteConversion.getHexByteArray(hex));
  }

  @Test
  void readsLowerCaseSkipsSeparatorsAndPadsAnOddLastDigit() throws ConversionException {
    assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0xCD, (byte) 0xEF},
        HexByteConversion.getHexByteArray("ab cd-Ef"));
    // Three digits give 0xAB and then a lone C, which the trailing zero turns into 0xC0.
    assertArrayEquals(new byte[] {(byte) 0xAB, (byte) 0xC0}, HexByteConversion.getHexByteArray("ABC"));
  }

  @Test
  void refusesEmptyDigitlessAndOversizedStrings() throws ConversionException {
    assertThrows(ConversionException.class, () -> HexByteConversion.getHexByteArray(""));
    assertThrows(ConversionException.class, () -> HexByteConversion.getHexByteArray("xyz -:"));
    // 512 digits, which make 256 bytes, are accepted. One more digit needs a 257th byte and must
    // throw.
    assertEquals(256, HexByteConversion.getHexByteArray("00".repeat(256)).length);
    assertThrows(ConversionException.class, () -> HexByteConversion.getHexByteArray("00".repeat(256) + "1"));
  }
}

/*
 * Checks that both CipherImpl.encrypt and OneClassImpl.encrypt give hex that decrypts back to the
 * input under AES/ECB/PKCS5Padding with the fixed key used in decrypt.
 */
package com.torlaro.remit.cipher.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlaro.remit.pki.impl.OneClassImpl;

import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class CipherImplTest {

  private static String decrypt(String hex) throws Exception {
    Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
    aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec("REPLACE_ME_KEY16".getBytes(), "AES"));
    return new String(aes.doFinal(HexFormat.of().parseHex(hex)));
  }

  @Test
  void encryptsToUpperCaseHexThatTheKeyDecrypts() throws Exception {
    String text = "Remit 1500.00 to ACC-7731";

    for (String hex : new String[] {CipherImpl.encrypt(text), OneClassImpl.encrypt(text)}) {
      // Each 16-byte padded block becomes 32 hex digits. The 25-character input pads to 32 bytes,
      // so it must yield exactly 64 digits, and lower case fails the pattern.
      assertTrue(hex.matches("([0-9A-F]{32})+"), hex);
      assertEquals(text, decrypt(hex));
    }
  }
}

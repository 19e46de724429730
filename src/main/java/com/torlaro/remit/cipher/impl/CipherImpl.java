/*
 * Encrypts strings with AES using a key and a SunJCE cipher built once at class load; any failure
 * during that setup aborts class initialization.
 */
package com.torlaro.remit.cipher.impl;

import com.torlaro.remit.util.HexByteConversion;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CipherImpl {
	private static String secret = "REPLACE_ME_KEY16";
	private static SecretKey key;
	private static Cipher cipher;

	static {
		try {
			// create a binding between the given key and the cipher to be used
			key = new SecretKeySpec(secret.getBytes(), "AES");
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding","SunJCE");
		} catch (Exception ex) {
			System.err
					.println("Initial Variable Creation Failed." + ex);
			throw new ExceptionInInitializerError(ex);
		}
	}

	/**
	 * Synchronized because each call re-inits the one shared cipher; padding rounds up to whole
	 * 16-byte blocks, so 16 input bytes give 32.
	 */
	public synchronized static String encrypt(String plainText)
			throws Exception {
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] cipherText = cipher.doFinal(plainText.getBytes());
			return HexByteConversion.getHexString(cipherText);
	}
}

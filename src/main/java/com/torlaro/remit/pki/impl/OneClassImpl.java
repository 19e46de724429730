/*
 * Produces hex strings of two kinds: AES ciphertext made with one fixed key, and SHA1withDSA
 * signatures made with a private key read from a keystore file. The transaction and status
 * variants join their fields, take an MD5 digest, hex-encode it with HexByteConversion, and sign
 * the bytes of that hex text, while generateSignedData signs caller bytes directly. Ciphertext and
 * signatures go out through the local getHexString. Only encrypt uses the shared static key and
 * cipher; the signing methods reload the keystore on each call and keep no state.
 */
package com.torlaro.remit.pki.impl;

import com.torlaro.remit.util.HexByteConversion;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class OneClassImpl {
    private static String secret = "REPLACE_ME_KEY16";
    private static SecretKey key;
    private static Cipher cipher;
    
    static {
        // Key bytes come from the secret in the platform default charset; a failure here becomes
        // ExceptionInInitializerError, so the class cannot be used afterwards.
        try {
            // create a binding between the given key and the cipher to be used
            key = new SecretKeySpec(secret.getBytes(), "AES");
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding", "SunJCE");
        } catch(Exception ex) {
            System.err.println("Initial Variable Creation Failed." + ex);
            throw new ExceptionInInitializerError(ex);
        }
    }
    
    /**
     * The class lock keeps concurrent calls from interleaving init and doFinal on the shared
     * cipher.
     */
    public synchronized static String encrypt(String plainText) throws Exception {
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] cipherText = cipher.doFinal(plainText.getBytes());        
        return getHexString(cipherText);
    }
    
    public static String getTxnSignedData(String password, 
                                          String refNo, 
                                          String amount,
                                          String date,
                                          String accountNo,
                                          String keystore, 
                                          String keystorePwd, 
                                          String key, 
                                          String keyPwd) throws KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, InvalidKeyException, SignatureException {
		// The keystore file is opened and read on every call as the JVM default keystore type, and
		// try-with-resources closes the stream even when load fails.
		File ksFile = new File(keystore);
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (BufferedInputStream ksIn = new BufferedInputStream(new FileInputStream(ksFile))) {
			ks.load(ksIn, keystorePwd.toCharArray());
		}
		// Reads the entry under alias key with keyPwd; the cast throws ClassCastException if that
		// entry is not a private key.
		PrivateKey pKey = (PrivateKey)ks.getKey(key, keyPwd.toCharArray());
		Signature sig = Signature.getInstance("SHA1withDSA");
		sig.initSign(pKey);
		// Signs the bytes of the hex digest text, not the raw digest bytes, so a verifier must
		// rebuild the same fields joined in the same order.
		sig.update(computeTxnHash(password, refNo, amount, date, accountNo).getBytes());
		// DSA uses a fresh random value per signature, so signing the same input twice gives
		// different hex.
		String signedData = getHexString(sig.sign());
		return signedData;
    }
    
    /**
     * Same keystore and signing steps as getTxnSignedData, but the digest covers only password
     * followed by refNo.
     */
    public static String getStsSignedData(String password, 
                                          String refNo, 
                                          String keystore, 
                                          String keystorePwd, 
                                          String key, 
                                          String keyPwd) throws KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, InvalidKeyException, SignatureException {
		File ksFile = new File(keystore);
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (BufferedInputStream ksIn = new BufferedInputStream(new FileInputStream(ksFile))) {
			ks.load(ksIn, keystorePwd.toCharArray());
		}
		PrivateKey pKey = (PrivateKey)ks.getKey(key, keyPwd.toCharArray());
		Signature sig = Signature.getInstance("SHA1withDSA");
		sig.initSign(pKey);
		sig.update(computeStsHash(password, refNo).getBytes());
		String signedData = getHexString(sig.sign());
		return signedData;
    }
    
    public static String generateSignedData(byte[] unsigned, 
                                            String keystore, 
                                            String keystorePwd, 
                                            String key, 
                                            String keyPwd) throws KeyStoreException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, InvalidKeyException, SignatureException {
		File ksFile = new File(keystore);
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (BufferedInputStream ksIn = new BufferedInputStream(new FileInputStream(ksFile))) {
			ks.load(ksIn, keystorePwd.toCharArray());
		}
		PrivateKey pKey = (PrivateKey)ks.getKey(key, keyPwd.toCharArray());
		Signature sig = Signature.getInstance("SHA1withDSA");
		sig.initSign(pKey);
		// The caller's bytes are signed as given, with no digest step ahead of SHA1withDSA.
		sig.update(unsigned);
		String signed = getHexString(sig.sign());
		return signed;
    }
	
    /**
     * Joins the five fields with no separator, MD5-hashes their default-charset bytes and returns
     * the digest as hex; any exception yields the literal text "false" instead.
     */
    private static String computeTxnHash(String password, 
                                         String refNo, 
                                         String amount, 
                                         String date, 
                                         String accountNo) {
        String reply = "false";
		try {
			String clearText = password + refNo + amount + date + accountNo;
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");        
            messageDigest.update(clearText.getBytes());
            reply = HexByteConversion.getHexString(messageDigest.digest());
		} catch(Exception e) {
			reply = "false";
		}
		return reply;
    }
    
    private static String computeStsHash(String password, 
                                         String refNo) {
        String reply = "false";
		try {
			String clearText = password + refNo;
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");        
            messageDigest.update(clearText.getBytes());
            reply = HexByteConversion.getHexString(messageDigest.digest());
		} catch(Exception e) {
			reply = "false";
		}
		return reply;
    }
	
	/**
	 * Writes each byte as two uppercase hex digits, high nibble first, so n bytes give 2n
	 * characters; 128 is only the starting capacity.
	 */
	private static String getHexString(byte[] byteArray) {
		StringBuffer hexStrBuff = new StringBuffer(128);
		int byteArrayLen = byteArray.length;
		
		for(int byteSub = 0; byteSub < byteArrayLen; byteSub++) {
			byte nibble;
			byte byteVal = byteArray[byteSub];
			
			for(short nibbleSub = 0; nibbleSub < 2; nibbleSub++) {
                nibble = 0;
				if(nibbleSub == 0) {  // get most significant nibble
					// The cast keeps the sign bit and the byte shift is arithmetic: 0xA5 gives
					// -96, then -6, and the mask with 0xf restores 0xA.
					nibble = (byte)(byteVal & 0xf0);
					nibble >>= 4;  // shift bits right 4 positions
					nibble &= 0xf; 
				} else {  // get least significant nibble
					nibble = (byte)(byteVal & 0xf); 
				}
				// The nibble is at most 0xF, so OR with 0x30 adds 0x30: 5 becomes '5' (0x35), and
				// 0xA becomes 0x3A, which the next step lifts by 7 to 'A' (0x41).
				nibble |= 0x30;   // change nibble to ASCII digit
				if(nibble > 0x39) // if nibble is not a digit
					nibble += 0x7;   // convert nibble to ASCII letter
				hexStrBuff.append((char)nibble);       
			} 
		} 

		String hexStr = hexStrBuff.toString();
		return hexStr;
	}  
    
	/**
	 * Parses hex text into at most 256 bytes: an empty string throws, letters are uppercased, and
	 * non-hex characters such as spaces or colons are skipped.
	 */
	private static byte[] getHexByteArray(String hexString) throws Exception {
		int BYTEBUFFSIZEMAX = 256;
		byte CHAR0 = 0x30, CHAR9 = 0x39, CHARA = 0x41, CHARF = 0x46;
        boolean isHexChar;
		byte[] hexByteArr = null;
		byte[] hexByteBuff = new byte[BYTEBUFFSIZEMAX];
		byte hexDigit, charByte;
		byte[] hexCharArr = null;
		int hexByteBuffSub, hexByteLen;
		boolean setMSNibble;

		 // Check hex string length.
		if(hexString.length() == 0)
			throw new Exception("Null hex string not allowed.");

		hexString = hexString.toUpperCase();

		try {
			hexCharArr = hexString.getBytes("US-ASCII");
			// The index is incremented as each high nibble starts a new byte; an odd digit count
			// leaves the last low nibble zero, so "0a:1" gives 0x0A, 0x10.
			hexByteBuffSub = -1;  // -1 to accommodate increments before access
			setMSNibble = true;
			for(short charSub = 0; charSub < hexCharArr.length; charSub++) {
				charByte = hexCharArr[charSub];
				isHexChar = ((CHAR0 <= charByte) && (charByte <= CHAR9) ||
						(CHARA <= charByte) && (charByte <= CHARF));
				if(isHexChar) {
					hexDigit = charByte;
					// Subtracting 7 and masking maps 'A' (0x41) to 0xA, and '7' (0x37) to 7 by the
					// mask alone.
					if(hexDigit >= CHARA)
						hexDigit -= 0x7;
					hexDigit &= 0xf;
					if(setMSNibble) {  // set most significant nibble
						if(hexByteBuffSub == BYTEBUFFSIZEMAX - 1)
							throw new Exception("Exceeded maximum hex byte " +
									"buffer size of " + BYTEBUFFSIZEMAX + 
									" bytes.");
						hexByteBuffSub++;
						// The left shift narrows back to byte, so 0xA becomes -96 but keeps the
						// bit pattern 0xA0 for the later OR.
						hexDigit <<= 4;
						hexByteBuff[hexByteBuffSub] = hexDigit;
						setMSNibble = false;
					} else {  // set least significant nibble
						hexByteBuff[hexByteBuffSub] |= hexDigit;
						setMSNibble = true;
					}
				} 
			} 
		} catch(UnsupportedEncodingException ueexcept) {
			throw new Exception("Unable to convert hex string to character " +
					"array.");
		}

		// Copies only the filled part of the buffer; a string with no hex digits throws.
		hexByteLen = hexByteBuffSub + 1;
		if(hexByteLen == 0)
			throw new Exception("Error: No hex digit found in the hex string.");
		hexByteArr = new byte[hexByteLen];
		for(int i = 0; i < hexByteLen; i++)
			hexByteArr[i] = hexByteBuff[i];

		return hexByteArr;
	} 
}

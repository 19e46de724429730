/*
 * Signs data with SHA1withDSA using a private key loaded from a keystore file on every call, and
 * returns signatures as hex from HexByteConversion. The transaction and status variants first
 * build an MD5 hex digest of their joined fields and sign the bytes of that text;
 * generateSignedData signs caller bytes as they are. No state is shared between calls.
 */
package com.torlaro.remit.pki.impl;

import com.torlaro.remit.util.HexByteConversion;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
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

public class PKIImpl {
	
	/**
	 * Loads a keystore of the JVM default type from the file path with keystorePwd, closing the
	 * stream afterwards, then casts the entry under alias key, read with keyPwd, to PrivateKey; an
	 * entry that is not a private key throws ClassCastException.
	 */
	public static String getTxnSignedData(String password, 
                                          String refNo, 
                                          String amount,
                                          String date,
                                          String accountNo,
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
		// The signed input is the default-charset bytes of the hex digest text, so verifiers must
		// rebuild password, refNo, amount, date and accountNo joined in this order.
		sig.update(computeTxnHash(password, refNo, amount, date, accountNo).getBytes());
		// DSA draws a new random value per signature, so repeat calls on the same input return
		// different hex.
		String signedData = HexByteConversion.getHexString(sig.sign());
		return signedData;
    }
    
    /**
     * Same steps as getTxnSignedData, with a digest of only password and refNo.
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
		String signedData = HexByteConversion.getHexString(sig.sign());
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
		// No digest step is added here; SHA1withDSA hashes these bytes itself.
		sig.update(unsigned);
		String signed = HexByteConversion.getHexString(sig.sign());
		return signed;
    }
	
    /**
     * Joins the fields with no separator, hashes their default-charset bytes with MD5 and
     * hex-encodes the digest; any exception yields the literal text "false" instead.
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
    
    /**
     * Digest of password followed by refNo, built the same way, with "false" on any exception.
     */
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
	
}

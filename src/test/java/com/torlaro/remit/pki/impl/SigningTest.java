/*
 * Checks that PKIImpl and OneClassImpl sign with the private key of a keystore entry. Once, before
 * all tests, keytool creates a PKCS12 keystore holding a DSA key pair in a temporary directory,
 * and the certificate's public key is kept. Each test then verifies the returned hex with
 * SHA1withDSA against that key. The transaction and status signatures must cover the upper-case
 * hex text of an MD5 digest of the joined fields, not the raw digest. Other tests require the
 * keystore file to be closed after every call and a wrong store password to raise IOException.
 */
package com.torlaro.remit.pki.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.util.HexFormat;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Signs with a 1024-bit DSA key that keytool puts into a new PKCS12 keystore, and verifies with its certificate. */
class SigningTest {
  private static final String PASS = "storepass1";
  private static final String ALIAS = "remit";

  /**
   * On a static field this gives one directory shared by all tests, so the keystore built once in
   * makeKeystore serves every test.
   */
  @TempDir
  static Path dir;
  private static String keystore;
  private static PublicKey publicKey;

  @BeforeAll
  static void makeKeystore() throws Exception {
    keystore = dir.resolve("remit.p12").toString();
    // Uses the keytool of the running JDK, so nothing is needed on PATH. Store and key share PASS,
    // and stderr is merged so that a failure message shows keytool's output.
    Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
        "-genkeypair", "-keyalg", "DSA", "-keysize", "1024", "-alias", ALIAS, "-dname", "CN=Remit Test",
        "-validity", "2", "-keystore", keystore, "-storepass", PASS, "-keypass", PASS)
        .redirectErrorStream(true).start();
    // The output is read to the end before waitFor, so a full pipe buffer cannot block keytool.
    String output = new String(keytool.getInputStream().readAllBytes());
    assertEquals(0, keytool.waitFor(), output);

    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystore)) {
      ks.load(in, PASS.toCharArray());
    }
    publicKey = ks.getCertificate(ALIAS).getPublicKey();
  }

  private static void assertSigns(byte[] data, String signatureHex) throws Exception {
    // Only upper-case hex passes, so lower-case output fails here even when the signature itself
    // is valid.
    assertTrue(signatureHex.matches("[0-9A-F]+"), signatureHex);
    Signature dsa = Signature.getInstance("SHA1withDSA");
    dsa.initVerify(publicKey);
    dsa.update(data);
    assertTrue(dsa.verify(HexFormat.of().parseHex(signatureHex)), "signature does not verify");
  }

  private static byte[] md5Hex(String text) throws Exception {
    byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
    // The signature must cover the bytes of this hex string rather than the digest itself, so the
    // 16 digest bytes become 32 upper-case characters.
    return HexFormat.of().withUpperCase().formatHex(digest).getBytes();
  }

  @Test
  void signsTheTransactionHash() throws Exception {
    // The fields are joined with no separator in the order password, reference, amount, date,
    // account, which matches the argument order of getTxnSignedData.
    byte[] hash = md5Hex("secret" + "TX-0042" + "1500.00" + "20261216" + "ACC-7731");

    assertSigns(hash, PKIImpl.getTxnSignedData("secret", "TX-0042", "1500.00", "20261216", "ACC-7731",
        keystore, PASS, ALIAS, PASS));
    assertSigns(hash, OneClassImpl.getTxnSignedData("secret", "TX-0042", "1500.00", "20261216", "ACC-7731",
        keystore, PASS, ALIAS, PASS));
  }

  @Test
  void signsTheStatusHash() throws Exception {
    byte[] hash = md5Hex("secret" + "TX-0042");

    assertSigns(hash, PKIImpl.getStsSignedData("secret", "TX-0042", keystore, PASS, ALIAS, PASS));
    assertSigns(hash, OneClassImpl.getStsSignedData("secret", "TX-0042", keystore, PASS, ALIAS, PASS));
  }

  @Test
  void signsGivenBytes() throws Exception {
    // Includes 0x00, 0x80 and 0xFF, so generateSignedData must sign the bytes as given rather than
    // a text or hex form of them.
    byte[] data = {0, 1, (byte) 0x80, (byte) 0xFF, 'r', 'e', 'm', 'i', 't'};

    assertSigns(data, PKIImpl.generateSignedData(data, keystore, PASS, ALIAS, PASS));
    assertSigns(data, OneClassImpl.generateSignedData(data, keystore, PASS, ALIAS, PASS));
  }

  /** Counts this process's open file descriptors (Linux /proc) that point at the keystore. */
  private static long openKeystoreHandles() throws IOException {
    // toRealPath resolves the path the way /proc/self/fd links show it, so the equals test below
    // can match.
    Path target = Path.of(keystore).toRealPath();
    try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
      return fds.filter(fd -> {
        try {
          return Files.readSymbolicLink(fd).equals(target);
        } catch (IOException closed) {
          return false;
        }
      }).count();
    }
  }

  @Test
  void closesTheKeystoreAfterSigning() throws Exception {
    byte[] data = {1, 2, 3};
    PKIImpl.getTxnSignedData("secret", "TX-0042", "1500.00", "20261216", "ACC-7731", keystore, PASS, ALIAS, PASS);
    PKIImpl.getStsSignedData("secret", "TX-0042", keystore, PASS, ALIAS, PASS);
    PKIImpl.generateSignedData(data, keystore, PASS, ALIAS, PASS);
    OneClassImpl.getTxnSignedData("secret", "TX-0042", "1500.00", "20261216", "ACC-7731", keystore, PASS, ALIAS, PASS);
    OneClassImpl.getStsSignedData("secret", "TX-0042", keystore, PASS, ALIAS, PASS);
    OneClassImpl.generateSignedData(data, keystore, PASS, ALIAS, PASS);

    // All six signing calls run first, so a stream left open by any of them shows up in this
    // count. The check depends on Linux /proc.
    assertEquals(0, openKeystoreHandles(), "keystore left open");
  }

  @Test
  void refusesAWrongKeystorePassword() {
    byte[] data = {1, 2, 3};

    // A wrong store password must fail while loading the keystore, before any signing, for both
    // the generic path and the transaction path.
    assertThrows(IOException.class, () -> PKIImpl.generateSignedData(data, keystore, "wrong", ALIAS, PASS));
    assertThrows(IOException.class, () -> OneClassImpl.getTxnSignedData("secret", "TX-0042", "1500.00",
        "20261216", "ACC-7731", keystore, "wrong", ALIAS, PASS));
  }
}

/*
 * Runs each public entry point once on command-line values and prints the results. It encrypts
 * TEXT, signs a transaction record, a status record and the raw bytes of TEXT with the key under
 * ALIAS in KEYSTORE, and then round-trips TEXT through hex.
 */
import com.torlaro.remit.cipher.impl.CipherImpl;
import com.torlaro.remit.pki.impl.PKIImpl;
import com.torlaro.remit.util.HexByteConversion;

/**
 * Calls each job of the library on the values given on the command line:
 * java -cp target/classes examples/Example.java KEYSTORE STOREPASS ALIAS KEYPASS TEXT PASSWORD REFNO AMOUNT DATE ACCOUNTNO
 */
public class Example {
  public static void main(String[] args) throws Exception {
    // Exactly ten arguments are required, and exit status 2 marks a usage error before any
    // keystore is opened.
    if (args.length != 10) {
      System.err.println("usage: Example KEYSTORE STOREPASS ALIAS KEYPASS TEXT PASSWORD REFNO AMOUNT DATE ACCOUNTNO");
      System.exit(2);
    }
    String keystore = args[0], storePass = args[1], alias = args[2], keyPass = args[3];
    String text = args[4], password = args[5], refNo = args[6], amount = args[7], date = args[8], accountNo = args[9];

    System.out.println("encrypted text:   " + CipherImpl.encrypt(text));
    System.out.println("txn signature:    "
        + PKIImpl.getTxnSignedData(password, refNo, amount, date, accountNo, keystore, storePass, alias, keyPass));
    System.out.println("status signature: "
        + PKIImpl.getStsSignedData(password, refNo, keystore, storePass, alias, keyPass));
    System.out.println("text signature:   "
        + PKIImpl.generateSignedData(text.getBytes(), keystore, storePass, alias, keyPass));

    // Both getBytes() here and new String(...) below use the platform default charset, so the last
    // line reproduces TEXT only when that charset can encode it.
    String hex = HexByteConversion.getHexString(text.getBytes());
    System.out.println("text as hex:      " + hex);
    System.out.println("hex back to text: " + new String(HexByteConversion.getHexByteArray(hex)));
  }
}

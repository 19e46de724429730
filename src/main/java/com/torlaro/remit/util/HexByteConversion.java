package com.torlaro.remit.util;

import java.io.UnsupportedEncodingException;

/*
 * Class used to convert a byte array to a hexadecimal representation, and
 * to convert hexadecimal (in ASCII character form) to a byte array.
 */

/**
 * Contains utility to convert a byte array into a hexadecimal representation,
 * and to convert a hexadecimal (in ASCII character form) into a byte array.
 * 
 */
public class HexByteConversion {

  
  /**
   * Returns a hexadecimal representation of the specified byte array.
   * @param byteArray Array of bytes to be converted into a hexadecimal string.
   * @return A hexadecimal representation of the specified byte array.
   */
  public static String getHexString(byte[] byteArray) {
    StringBuffer hexStrBuff = new StringBuffer(128);
    
    // Each byte becomes two upper-case digits, high nibble first; an empty array returns an empty
    // string.
    int byteArrayLen = byteArray.length;
    
    for (int byteIndex = 0; byteIndex < byteArrayLen; byteIndex++) {
      byte byteVal = byteArray[byteIndex];
      short nibbleIndex = 0;
      
      while (nibbleIndex < 2) {
        byte nibble = 0;
        
        if (nibbleIndex == 0) {
          // Most Significant Nibble
          nibble = (byte) (byteVal & 0xF0);
          
          // A set top bit makes the masked byte negative and >> sign-extends, e.g. 0xA0 is -96 and
          // shifts to -6, so the next mask is needed to get 10.
          nibble = (byte) (nibble >> 4);
          nibble = (byte) (nibble & 0x0F);
          
        } else {
          // Least Significant Nibble
          nibble = (byte) (byteVal & 0x0F);
        } // end if

        // Adding 0x30 maps 0-9 onto '0'-'9'; 10-15 land on 0x3A-0x3F, and the extra 7 moves them
        // to 'A'-'F', e.g. 10 gives 0x3A, then 0x41.
        nibble |= 0x30;
        
        if (nibble > 0x39) {
          nibble += 7;
          
        } // end if
       
        hexStrBuff.append((char) nibble);

        nibbleIndex++;
      } // end while
      
    } // end for
    
    String hexStr = hexStrBuff.toString();
    
    return hexStr;
  }
  
  
  /**
   * Converts a string of hex digits into a byte array. 
   * 
   * @param hexString A string of hex digits (0-9 A-F) that will be converted to a
   * byte array. Lower case hex digits are converted to upper case.
   * @return A byte array containing the values that are represented by 
   *         the string of hex characters.
   * @throws ConversionException Thrown when the conversion cannot be made.
   */
  public static byte[] getHexByteArray(String hexString) throws ConversionException {
    final int BYTEBUFFSIZEMAX = 256;
    final byte CHAR0 = 0x30;   // ASCII '0'
    final byte CHAR9 = 0x39;   // ASCII '9'
    final byte CHARA = 0x41;   // ASCII 'A'
    final byte CHARF = 0x46;   // ASCII 'F'
    
    byte[] hexByteArr = null;
    byte[] hexByteBuff = new byte[BYTEBUFFSIZEMAX];
    
    if (hexString.length() == 0) {
      throw new ConversionException("Null hex string not allowed.");
    } // end if
    
    // Upper-casing lets a-f pass the range check below.
    hexString = hexString.toUpperCase();
    
    byte[] hexCharArr = null;
    
    try {
      hexCharArr = hexString.getBytes("US-ASCII");
    } catch (UnsupportedEncodingException ueexcept) {
      ueexcept.printStackTrace();
      throw new ConversionException("Unable to convert hex string to character array.");
    } // end try/catch
    
    int hexByteBuffSub = -1;
    boolean setMSNibble = true;
    
    // Characters outside 0-9 and A-F are skipped, so separators such as spaces are ignored; digits
    // pair up in order.
    for (short charSub = 0; charSub < hexCharArr.length; charSub++) {
      byte charByte = hexCharArr[charSub];
      
      boolean isHexChar = ((CHAR0 <= charByte && charByte <= CHAR9) ||
                           (CHARA <= charByte && charByte <= CHARF));
      
      if (isHexChar) {
        byte hexDigit = charByte;
        
        // 'A' (0x41) minus 7 is 0x3A, whose low nibble is 10.
        if (hexDigit >= CHARA) {
          // It's A-F. Adjust the value so that A maps to 10, etc.
          hexDigit -= 7;
       
        } // end if
        
        hexDigit = (byte) (hexDigit & 0x0F);
        
        if (setMSNibble) {
          // Hex digit is Most Significant Nibble of the byte.
          
          if (hexByteBuffSub == BYTEBUFFSIZEMAX - 1) {
            // Reached the limit on size of the hex byte buffer.
            throw new ConversionException("Exceeded maximum hex byte buffer size of " + BYTEBUFFSIZEMAX + " bytes.");
          
          } // end if
          
          // At most 256 bytes (512 digits) fit; the next high nibble throws above.
          hexByteBuffSub++;
          hexDigit = (byte) (hexDigit << 4);
          
          hexByteBuff[hexByteBuffSub] = hexDigit;
          setMSNibble = false;
       
        } else {
          // Hex digit is Least Significant Nibble of the byte.
          
          hexByteBuff[hexByteBuffSub] = (byte) (hexByteBuff[hexByteBuffSub] | hexDigit);
          setMSNibble = true;
          
        } // end if
        
      } // end if (isHexChar)
      
    } // end for
    
    // An odd digit count leaves the last byte's low nibble zero, e.g. "ABC" gives AB C0.
    int hexByteLen = hexByteBuffSub + 1;
    
    if (hexByteLen == 0) {
      throw new ConversionException("Error: No hex digit found in the hex string.");
        
    } // end if
    
    // Copies only the filled part of the fixed buffer.
    hexByteArr = new byte[hexByteLen];
    
    for (int i = 0; i < hexByteLen; i++) {
      hexByteArr[i] = hexByteBuff[i];
      
    } // end for
    
    return hexByteArr;
  }

}

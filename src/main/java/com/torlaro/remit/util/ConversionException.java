package com.torlaro.remit.util;

/*
 * Thrown by the Hexadecimal to Byte conversion methods.
 */

/**
 * Exception thrown by failures to convert between numeric representations.
 * 
 */
public class ConversionException extends Exception {

  /**
   * @param msg Message to be displayed when the exception occurs.
   */
  public ConversionException (String msg) {
    super(msg);
  }
  
  /**
   * Leaves the message null, so getMessage() returns null.
   */
  public ConversionException () {
    
  }
}

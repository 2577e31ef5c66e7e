/*
 * Unchecked exception for a column or table name that cannot be resolved.
 */
package com.adventnet.mickey3.np;

public class NoSuchColumnException extends RuntimeException {

  public NoSuchColumnException(String msg) {
    super(msg);
  }
}

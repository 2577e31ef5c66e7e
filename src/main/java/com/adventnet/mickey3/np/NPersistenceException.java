/*
 * Checked exception raised by the persistence calls, optionally wrapping the cause.
 */
package com.adventnet.mickey3.np;

public class NPersistenceException extends Exception {

  public NPersistenceException(String msg) {
    super(msg);
  }

  public NPersistenceException(String msg, Throwable cause) {
    super(msg, cause);
  }
}

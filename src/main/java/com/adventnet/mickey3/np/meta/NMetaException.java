/*
 * Signals a definition that cannot be used, such as an entity SQL or join condition.
 */
package com.adventnet.mickey3.np.meta;

import com.adventnet.mickey3.np.NPersistenceException;

public class NMetaException extends NPersistenceException {

  public NMetaException(String msg) {
    super(msg);
  }

  public NMetaException(String msg, Throwable cause) {
    super(msg, cause);
  }
}

/*
 * Unchecked exception that carries only a detail message.
 */
package com.dorvimex.tool.media.engine;

public class InvalidOutputFormatException extends RuntimeException {

  public InvalidOutputFormatException(String detailMessage) {
    super(detailMessage);
  }

}

/*
 * Unchecked exception holding just the message given to its constructor.
 */
package com.dorvimex.tool.media.format;

public class OutputFormatUnavailableException extends RuntimeException {

    public OutputFormatUnavailableException(String detailMessage) {
        super(detailMessage);
    }

}

/*
 * Unchecked exception for library errors; each constructor only passes the message and cause
 * through to RuntimeException.
 */
package com.melritia.libcentric8.util;

/**
 * Runtime exception raised by LibCentric8.
 *
 */

public class CentricException extends RuntimeException{
    public CentricException() {
    }

    public CentricException(String detailMessage) {
        super(detailMessage);
    }

    public CentricException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public CentricException(Throwable throwable) {
        super(throwable);
    }
}

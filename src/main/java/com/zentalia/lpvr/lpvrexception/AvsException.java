package com.zentalia.lpvr.lpvrexception;

/**
 * Unchecked, so directive parsing can throw it without a throws clause.
 */
public class AvsException extends RuntimeException {

    public AvsException(String message, Throwable cause) {
        super(message, cause);
    }
}

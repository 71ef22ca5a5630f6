/*
 * A checked exception holding only its message, so callers must catch or declare it.
 */
package com.evdenor.manager;

/**
 * Thrown when a custom attribute's key, label, type or value is not valid.
 */
public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}

/*
 * Callers implement both methods; which one fires depends on the operation's outcome.
 */
package com.evdenor.manager.callbacks;

/**
 * Told once whether an operation (a registration, an engagement) succeeded; onFailure receives the
 * reason as text.
 */
public interface ResultCallback {

    void onSuccess();

    void onFailure(String error);

}

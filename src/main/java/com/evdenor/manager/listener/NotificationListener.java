/*
 * Implementers get either the found service's name or a Bundle of status codes.
 */
package com.evdenor.manager.listener;

import android.os.Bundle;

/**
 * Told which push service the device supports; the bundle holds each service's status code.
 */
public interface NotificationListener {

    void onServiceFound(String service);

    void onServiceNotFound(Bundle status);

}

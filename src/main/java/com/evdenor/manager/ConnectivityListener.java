/*
 * Callback that receives the connectivity state ConnectivityMonitor computes on each
 * notifyListeners call.
 */
package com.evdenor.manager;

public interface ConnectivityListener {
    void onConnectivityChanged(boolean isConnected);
}

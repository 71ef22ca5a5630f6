/*
 * Singleton that works out whether any network is connected or connecting and pushes that answer
 * to registered listeners. setContext must run before isConnected can do real work; until then it
 * logs a warning and reports false. PushReceiver calls notifyListeners on each broadcast, which
 * computes the state once and hands the same value to every listener in the list.
 */
package com.evdenor.manager;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

enum ConnectivityMonitor {
    INSTANCE;

    private Context context;
    /**
     * A copy-on-write list lets addListener run while notifyListeners iterates without a
     * ConcurrentModificationException; each iteration sees the snapshot taken when it started.
     */
    private List<ConnectivityListener> listeners = new CopyOnWriteArrayList<>();

    public boolean isConnected() {
        if (this.context == null) {
            Logger.warn("PIOCM hIC Context missing.. call init");
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected;
        NetworkInfo networkInfo;

        // Before API 21 getAllNetworkInfo is used; from 21 on each Network is mapped through
        // getNetworkInfo, whose result can be null, hence the null check below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            NetworkInfo [] networkInfoArr = connectivityManager.getAllNetworkInfo();

            isConnected = false;
            if (networkInfoArr != null) {
                for (NetworkInfo eachNetworkInfo : networkInfoArr) {
                        Logger.verbose("PIOCM hIC network: " + eachNetworkInfo.toString());
                        // Connecting counts as connected, so a network that is still coming up
                        // already yields true.
                        if (eachNetworkInfo.isConnectedOrConnecting()) {
                            isConnected = true;
                            break;
                        }
                }
            }
        } else {
            Network[] networks = connectivityManager.getAllNetworks();

            isConnected = false;
            if (networks != null) {
                for (Network eachNetwork : networks) {
                    networkInfo = connectivityManager.getNetworkInfo(eachNetwork);

                    if (networkInfo != null) {
                        Logger.verbose("PIOCM hIC network: " + networkInfo.toString());

                        if (networkInfo.isConnectedOrConnecting()) {
                            isConnected = true;
                            break;
                        }
                    }
                }
            }
        }

        Logger.verbose("PIOCM hIC " + isConnected);
        return isConnected;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The intent is not read; the state is recomputed from the ConnectivityManager, so listeners
     * get the same answer whatever broadcast triggered the call.
     */
    public void notifyListeners(Intent intent) {
        boolean isConnected = isConnected();

        if (this.listeners != null &&
                !this.listeners.isEmpty()) {
            for (ConnectivityListener listener : this.listeners) {
                listener.onConnectivityChanged(isConnected);
            }
        }
    }

    void addListener(ConnectivityListener listener) {
        this.listeners.add(listener);
    }
}

/*
 * Passes each push intent to every registered listener in the order they were added. The
 * copy-on-write list lets listeners be added while a dispatch is running, and addListener ignores
 * a listener that is already present by equals.
 */
package com.evdenor.manager;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

enum PushHandler {

    INSTANCE;

    private List<PushListener> listeners = new CopyOnWriteArrayList<>();

    void dispatchIntent(final Context applicationContext, final Intent intent) {
        Logger.verbose("PIOPushH hPM intent hasExtra(EvdeNorConstants.PUSH_KEY_EVENT_ACTION) #2");
        if (this.listeners != null) {
            // Iteration walks a snapshot, so a listener added during a dispatch gets only later
            // intents.
            for (final PushListener pushListener : this.listeners) {
                pushListener.onPushIntent(applicationContext, intent);
            }
        }
    }

    boolean hasListener(PushListener listener) {
        return this.listeners != null && listeners.contains(listener);
    }

    void addListener(PushListener listener) {
        Logger.verbose("PIOPushH rPML");
        if(this.listeners != null && !this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    interface PushListener {
        void onPushIntent(final Context applicationContext, final Intent intent);
    }
}

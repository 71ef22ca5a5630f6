// Stand-in for Firebase's FirebaseInstanceId, the push token source: each sender gets a token
// made once from a random UUID and kept in memory, so repeated calls give the same token. Like
// the push service, it answers SERVICE_NOT_AVAILABLE while the device has no network.
package com.google.firebase.iid;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final Map<String, String> tokens = new HashMap<>();
    private Context context;

    public static FirebaseInstanceId getInstance(Context context) {
        INSTANCE.context = context.getApplicationContext();
        return INSTANCE;
    }

    /** Blocking; must not be called on the main thread. The scope is not used. */
    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        Looper main = Looper.getMainLooper();
        if (main != null && main.getThread() == Thread.currentThread()) {
            throw new IllegalStateException("getToken must not be called on the main thread");
        }
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        // Tokens last only as long as this process; Firebase caches them on disk, so a real token
        // survives a restart.
        return tokens.computeIfAbsent(authorizedEntity, s -> UUID.randomUUID().toString());
    }
}

/*
 * Provides the device and back-end setup every SDK test uses. It holds the account keys, builds
 * the config JSON the back end returns, and pretends Play services are installed. It also switches
 * the network on and off and records ResultCallback outcomes. waitFor is the single way tests let
 * background work and main-looper callbacks finish before they assert.
 */
package com.evdenor.manager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.evdenor.backend.BackEndStandIn;
import com.evdenor.manager.callbacks.ResultCallback;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the device and the push back end for the tests: the back-end stand-in on the port (system property standin.port) that
 * the test config asset names, Play services installed, and a wait that runs the main looper.
 */
final class SdkTestSupport {

    /**
     * These match the account token and api key in the test config asset, as StartAndConfigTest
     * confirms.
     */
    static final String TOKEN = "acct-token-1";
    static final String API_KEY = "ABC123_android";

    private SdkTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in with the config that the SDK fetches for the test asset's keys. */
    static BackEndStandIn startBackEnd() throws Exception {
        // The port is read from the standin.port system property, which must be set for the tests
        // to find the back end.
        BackEndStandIn backEnd = new BackEndStandIn(Integer.getInteger("standin.port")).start();
        // The default config keeps API_KEY, so the fetch at start leaves the SDK on the same
        // account.
        backEnd.putConfig(TOKEN, API_KEY, config(backEnd, API_KEY, null));
        return backEnd;
    }

    /** A config as the back end hands it out for the test account, with a routing URL when one is given. */
    static String config(BackEndStandIn backEnd, String apiKey, String globalRoutingUrl) {
        // With apiKey "K" and no routing URL, this gives {"evdenor": {"apiKey": "K",
        // "accountToken": "acct-token-1", "apiHost": host}, "google": {"projectId": "123456789"}}.
        // A non-null URL adds a "globalRoutingUrl" entry after apiHost.
        return "{\"evdenor\": {\"apiKey\": \"" + apiKey + "\", \"accountToken\": \"" + TOKEN + "\", \"apiHost\": \""
                + backEnd.host() + "\"" + (globalRoutingUrl == null ? "" : ", \"globalRoutingUrl\": \"" + globalRoutingUrl + "\"")
                + "}, \"google\": {\"projectId\": \"123456789\"}}";
    }

    /** The device has Google Play services, so the SDK picks GCM/FCM. */
    static void installPlayServices() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        // Only a package with that name is installed, and that is what the SDK checks for.
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Starts the SDK the way an app does, on a device with Play services. */
    static EvdeNorManager startSdk() {
        // Play services are installed before the SDK starts, because startup is when it picks its
        // push provider.
        installPlayServices();
        return EvdeNorManager.getInstance(app());
    }

    /**
     * Runs the main looper, moving its clock on 10 ms a turn, until the condition holds
     * (background work posts back to it).
     */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is 15 seconds of wall-clock time, counted separately from the looper's own
        // clock.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // idleFor moves the looper clock on 10 ms and runs every task that has become due,
            // including delayed ones.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The sleep gives background threads real time to run between looper turns.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // One last check after the deadline, then the test fails with "timed out waiting".
        assertTrue("timed out waiting", condition.getAsBoolean());
    }

    /** Takes the device off or back on the network. */
    static void setOnline(boolean online) {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE));
        // All networks are removed first, so going offline leaves no network, and going online
        // leaves exactly one.
        cm.clearAllNetworks();
        // Online means a connected Wi-Fi NetworkInfo; offline means no active network info at all.
        NetworkInfo info = online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        cm.setActiveNetworkInfo(info);
        if (online) {
            // Online adds one network, with id 1, that carries the same info as the active
            // network.
            cm.addNetwork(ShadowNetwork.newInstance(1), info);
        }
    }

    /** Records what a ResultCallback is told: "success" or the failure text. */
    static final class Results implements ResultCallback {
        /**
         * Outcomes are kept in the order they arrive, so told.get(0) is the first call's result.
         */
        final List<String> told = new ArrayList<>();

        @Override
        public void onSuccess() {
            told.add("success");
        }

        @Override
        public void onFailure(String error) {
            told.add(error);
        }
    }
}

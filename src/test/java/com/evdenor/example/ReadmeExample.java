/*
 * One test wires everything together. It starts the local back end and gives it the config, makes
 * Play services appear installed, and drives the SDK through EvdeNorManager. It then polls until
 * the back end has seen events, an engagement and a registration, and prints them. The SDK's
 * callbacks print as they arrive.
 */
package com.evdenor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.evdenor.backend.BackEndStandIn;
import com.evdenor.manager.EvdeNorManager;
import com.evdenor.manager.callbacks.ResultCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The README's example: an app (on a Robolectric device with Play services) that starts the SDK
 * against the back-end stand-in and prints what the stand-in received.
 * Run: mvn -B test -Dtest=ReadmeExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Test
    public void run() throws Exception {
        // The back end, with the config it hands out for the app's keys (as in its evdenor_config.json asset).
        BackEndStandIn backEnd = new BackEndStandIn(Integer.getInteger("standin.port")).start();
        // The JSON points apiHost and globalRoutingUrl at the local server, so every SDK request
        // reaches it. The token and key given to putConfig are the ones inside the JSON.
        backEnd.putConfig("acct-token-1", "ABC123_android", "{\"evdenor\": {\"apiKey\": \"ABC123_android\","
                + " \"accountToken\": \"acct-token-1\", \"apiHost\": \"" + backEnd.host() + "\", \"globalRoutingUrl\": \""
                + backEnd.routingUrl() + "\"}, \"google\": {\"projectId\": \"123456789\"}}");

        // The device has Google Play services.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Registering the package with the shadow package manager makes lookups of
        // com.google.android.gms succeed.
        shadowOf(app.getPackageManager()).installPackage(playServices);

        // The app.
        EvdeNorManager manager = EvdeNorManager.getInstance(app);
        // The callback gets null on success, so it prints "configured: true".
        manager.loadConfigFile("evdenor_config.json", error -> System.out.println("configured: " + (error == null)));
        manager.setHandler(new ResultCallback() {
            public void onSuccess() {
                System.out.println("registered");
            }

            public void onFailure(String reason) {
                System.out.println("registration failed: " + reason);
            }
        });
        manager.refreshState();
        manager.setIdentity("user-42");
        manager.trackEvent("cart_viewed");
        manager.trackLegacyEvent(1, "ei-from-push");

        // Let the SDK's background work and its callbacks run for a while.
        for (int i = 0; i < 300 && (backEnd.received("events").isEmpty() || backEnd.received("e").isEmpty()
                || backEnd.registration(manager.getDeviceToken()) == null); i++) {
            // The loop runs at most 300 rounds of about 20 ms (10 ms of main-looper time plus 10
            // ms of real sleep), so roughly 6 s. Idling runs the main-thread callbacks while the
            // sleep gives background threads time. The loop stops early once all three have
            // arrived.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }

        System.out.println("registration: " + backEnd.registration(manager.getDeviceToken()));
        for (BackEndStandIn.Received events : backEnd.received("events")) {
            System.out.println("events: " + events.body);
        }
        for (BackEndStandIn.Received engagement : backEnd.received("e")) {
            System.out.println("engagement: " + engagement.form());
        }
        backEnd.stop();
    }
}

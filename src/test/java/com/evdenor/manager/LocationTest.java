/*
 * Checks tracking with fine location already granted. Enabling it starts no permission activity
 * and registers LocationTracker.INSTANCE for updates. A single simulated location then removes the
 * listener. The next refreshState sends latitude, longitude, accuracy, altitude and time as lat,
 * lon, acc, alt and lt, with loc W.
 */
package com.evdenor.manager;

import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends BackEndTestBase {

    @Test
    public void grantedTrackingSendsTheLocationWithTheNextRegistration() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        EvdeNorManager manager = startSdk();
        manager.setTrackingEnabled(true);
        assertNull(shadowOf(app()).getNextStartedActivity());
        ShadowLocationManager locations = shadowOf(app().getSystemService(LocationManager.class));
        assertTrue(locations.getLocationUpdateListeners().contains(LocationTracker.INSTANCE));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setAccuracy(12f);
        fix.setAltitude(34.0);
        fix.setTime(1765800000000L);
        locations.simulateLocation(fix);
        // The simulated location is delivered through the main looper, so it is idled before
        // checking that the listener was removed.
        shadowOf(Looper.getMainLooper()).idle();
        // the first fix reached the tracker, which keeps it and stops the updates
        assertFalse(locations.getLocationUpdateListeners().contains(LocationTracker.INSTANCE));
        manager.refreshState();

        // Both conditions are needed, because a form for the token alone does not show that the
        // location was included.
        waitFor(() -> backEnd.registration(manager.getDeviceToken()) != null
                && backEnd.registration(manager.getDeviceToken()).containsKey("lat"));
        Map<String, String> form = backEnd.registration(manager.getDeviceToken());
        assertEquals("52.52", form.get("lat"));
        assertEquals("13.405", form.get("lon"));
        // Values are sent in Java's string form: accuracy 12f becomes "12.0", altitude 34.0 stays
        // "34.0", and the time is the raw millisecond count.
        assertEquals("12.0", form.get("acc"));
        assertEquals("34.0", form.get("alt"));
        assertEquals("1765800000000", form.get("lt"));
        assertEquals("W", form.get("loc"));
    }
}

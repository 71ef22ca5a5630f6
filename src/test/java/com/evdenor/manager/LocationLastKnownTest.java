/*
 * Checks that with fine location granted and tracking enabled, the last known location of the
 * first listed provider is sent as lat in the registration form.
 */
package com.evdenor.manager;

import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationLastKnownTest extends BackEndTestBase {

    @Test
    public void aLastKnownFixOfAnEarlierProviderIsSent() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = app().getSystemService(LocationManager.class);
        List<String> providers = locationManager.getProviders(false);
        // More than one provider must exist so that the location sits on the first of several
        // providers, not on the only one.
        assertTrue(providers.size() > 1);
        Location fix = new Location(providers.get(0));
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        shadowOf(locationManager).setLastKnownLocation(providers.get(0), fix);
        EvdeNorManager manager = startSdk();
        manager.setTrackingEnabled(true);

        waitFor(() -> backEnd.registration(manager.getDeviceToken()) != null);
        // Latitude 48.85 is expected in the form as the string "48.85".
        assertEquals("48.85", backEnd.registration(manager.getDeviceToken()).get("lat"));
    }
}

/*
 * Checks tracking without location permission. Enabling tracking starts PIOPermissionsActivity,
 * and the registration sent meanwhile has loc N and no lat. Building that activity from the
 * started intent makes it request fine location. Answering with a grant must finish the activity
 * and register LocationTracker.INSTANCE for location updates.
 */
package com.evdenor.manager;

import static com.evdenor.manager.SdkTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocationPermissionTest extends BackEndTestBase {

    @Test
    public void withoutPermissionTrackingAsksForItAndRegistersLocN() {
        EvdeNorManager manager = startSdk();
        manager.setTrackingEnabled(true);

        // Read right after setTrackingEnabled: the permission activity must already be started at
        // this point, with no waiting.
        Intent asked = shadowOf(app()).getNextStartedActivity();
        assertEquals(PIOPermissionsActivity.class.getName(), asked.getComponent().getClassName());
        String[] fine = {Manifest.permission.ACCESS_FINE_LOCATION};
        waitFor(() -> backEnd.registration(manager.getDeviceToken()) != null);
        Map<String, String> form = backEnd.registration(manager.getDeviceToken());
        assertEquals("N", form.get("loc"));
        assertFalse(form.containsKey("lat"));

        PIOPermissionsActivity activity = Robolectric.buildActivity(PIOPermissionsActivity.class, asked).setup().get();
        assertArrayEquals(fine, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The grant is made on the shadow app before the callback runs, so the app's permission
        // state matches the result passed in with request code 1.
        shadowOf(app()).grantPermissions(fine);
        activity.onRequestPermissionsResult(1, fine, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(app().getSystemService(LocationManager.class)).getLocationUpdateListeners()
                .contains(LocationTracker.INSTANCE));
    }
}

/*
 * onCreate asks for all the permissions in one request with request code 1.
 * onRequestPermissionsResult then ends the activity whatever the answer.
 */
package com.evdenor.manager;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Asks the user for the permissions in the "permission" extra. Once location access is granted,
 * location updates start. Finishes when the user has answered.
 */
public class PIOPermissionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra("permission");
        // There is nothing to ask, so the activity ends before any request is made.
        if (permissions == null || permissions.length == 0) {
            finish();
            return;
        }
        requestPermissions(permissions, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first answer is read, so the array's order decides which grant starts updates.
        // An empty result, as when the request is cancelled, starts nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            LocationTracker.INSTANCE.startLocationUpdates();
        }
        finish();
    }
}

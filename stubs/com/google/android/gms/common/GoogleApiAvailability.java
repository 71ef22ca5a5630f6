// Stand-in for Google Play services' GoogleApiAvailability: isGooglePlayServicesAvailable is
// answered by asking PackageManager whether the Play services package is installed.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    private static final String GMS_PACKAGE = "com.google.android.gms";
    private static final int SUCCESS = 0;
    private static final int SERVICE_MISSING = 1;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** 0 when Google Play services is installed, else 1 (service missing). */
    public int isGooglePlayServicesAvailable(Context context) {
        try {
            // Only presence counts here; the library also reports an outdated or disabled package
            // with other codes.
            context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);
            return SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }
}

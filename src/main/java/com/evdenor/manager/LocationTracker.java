/*
 * Singleton that supplies location-related request parameters for REGISTER and EVENT events
 * through ParameterProvider. init must run first to set the context and LocationManager.
 * requestLocationAccess, on API 23 and up, either starts updates from every provider or opens
 * PIOPermissionsActivity to ask for the location permission declared in the manifest; the first
 * fix reaching onLocationChanged is cached and updates stop. getLocationParams reports the cached
 * fix, or a last known location when none is cached, plus a loc flag for the granted permission
 * level.
 */
package com.evdenor.manager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

enum LocationTracker implements ParameterProvider, LocationListener {
    INSTANCE;

    private LocationManager locationManager;
    private Context context;
    private Location location;

    /**
     * Scans the manifest's requested permissions; if both coarse and fine are declared, whichever
     * appears later wins, e.g. [COARSE, FINE] returns FINE. Returns null when neither is declared
     * or the package lookup fails.
     */
    private String findLocationPermission() {
        String locationPermission = null;

        if (this.context == null) {
            Logger.debug("PIOLocM gLPDIM context is null");
            return null;
        }

        PackageManager packageManager = this.context.getPackageManager();

        try {
            PackageInfo pkgInfo = packageManager.getPackageInfo(this.context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);

            if (pkgInfo != null) {
                String[] permissions = pkgInfo.requestedPermissions;

                PushUtils.logArray(permissions);
                if (permissions != null && permissions.length > 0) {
                    for (String permission : permissions) {
                        if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            locationPermission = Manifest.permission.ACCESS_COARSE_LOCATION;
                        } else if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            locationPermission = Manifest.permission.ACCESS_FINE_LOCATION;
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            Logger.error("PIOLocM gLPDIM Error listing permissions for package: " + this.context.getPackageName());
            Logger.error("PIOLocM gLPDIM " + nameNotFoundException.getMessage());
        }

        return locationPermission;
    }

    @SuppressLint("MissingPermission")
    private Map<String, String> getLocationParams() {
        if (this.context == null) {
            Logger.warn("PIOLocM gRC context is null, call init first.");
            return null;
        }

        final Map<String, String> locationParams = new HashMap<>();
        List<String> allProviders;

        // Coordinates are added only when ConfigManager allows location use; the loc flag below is
        // added either way, so the returned map is never empty.
        if (ConfigManager.INSTANCE.shouldUseLocation()) {
            // A fix cached by onLocationChanged is reused as is; last known locations are queried
            // only when nothing is cached, and whatever is found is cached too.
            if (this.location == null) {
                try {
                    allProviders = this.locationManager.getProviders(false);

                    if (allProviders != null) {
                        for (String eachProvider : allProviders) {
                            this.location = locationManager.getLastKnownLocation(eachProvider);
                            // The first provider with a fix wins.
                            if (this.location != null) {
                                break;
                            }
                        }
                    }
                } catch (SecurityException securityException) {
                    Logger.warn("PIOLocM gRC Requested Last Known Location without permission:  " +
                            securityException.getMessage());
                }
            }

            // Values are stringified by concatenation, so a latitude of 52.5 becomes "52.5", and
            // lt is the fix time in milliseconds since the epoch.
            if (this.location != null) {
                locationParams.put("lat", "" + this.location.getLatitude());
                locationParams.put("lon", "" + this.location.getLongitude());
                locationParams.put("acc", "" + this.location.getAccuracy());
                locationParams.put("alt", "" + this.location.getAltitude());
                locationParams.put("lt", "" + this.location.getTime());
            }
        }

        // loc is A when fine or coarse is granted and either the device is at API 28 or below or
        // background location is also granted, W when only foreground access is granted on API 29
        // and up, and N when neither fine nor coarse is granted.
        if (PushUtils.hasPermissionFor(this.context, LocationPermission.LOCATION_FINE) ||
                PushUtils.hasPermissionFor(this.context, LocationPermission.LOCATION_COARSE)) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                if (PushUtils.hasPermissionFor(this.context, LocationPermission.LOCATION_BACKGROUND))
                    locationParams.put("loc", "A");
                else
                    locationParams.put("loc", "W");
            } else
                locationParams.put("loc", "A");

        } else
            locationParams.put("loc", "N");

        return locationParams;
    }

    // ---------- Interface ParameterProvider implementation ---

    @Override
    public Map<String, String> getParams(EventType eventType) {
        // Other event types get null rather than an empty map, and getLocationParams itself
        // returns null before init.
        switch (eventType) {
            case REGISTER:
            case EVENT:
                return getLocationParams();
            default:
                return null;
        }
    }

    /**
     * Must run before the other methods: startLocationUpdates and getLocationParams dereference
     * locationManager and context.
     */
    void init(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    void requestLocationAccess() {
        final String locationPermission;

        Logger.verbose("PIOLocM sLFLU Android Version: " + Build.VERSION.SDK_INT);
        // Below API 23 permissions are granted at install time, so nothing is requested and no
        // updates are started here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            locationPermission = findLocationPermission();

            if (!TextUtils.isEmpty(locationPermission)) {
                if (PushUtils.hasPermission(this.context, locationPermission)) {
                    startLocationUpdates();
                } else {
                    Logger.verbose("PIOLocM rLU Requesting coarse/fine permission now...");
                    requestPermissions(new String[]{locationPermission});
                }
            } else {
                Logger.verbose("PIOLocM rLU Location permission(s) not defined in Manifest");
            }
        }
    }

    void requestPermissions(String[] permissions) {
        Intent intent = new Intent(this.context, PIOPermissionsActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The array travels under the "permission" extra key, so the receiving activity must read
        // that same key.
        intent.putExtra("permission", permissions);

        try {
            this.context.startActivity(intent);
        } catch (ActivityNotFoundException activityNotFoundException) {
            Logger.verbose("PIOLocM rLU Permissions Activity not found:  " + activityNotFoundException.getMessage());
        }
    }

    @SuppressLint("MissingPermission")
    void startLocationUpdates() {
        List<String> allProviders;

        try {
            allProviders = this.locationManager.getProviders(false);

            if (allProviders != null) {
                for (String eachProvider : allProviders) {
                    // minTime and minDistance of 0 ask each provider for updates as often as it
                    // can give them, delivered on the main looper; only the first is kept, since
                    // onLocationChanged removes this listener.
                    this.locationManager.requestLocationUpdates(eachProvider, 0, 0, this, Looper.getMainLooper());
                }
            }
        } catch (SecurityException securityException) {
            Logger.info("PIOLocM sLFLU Requested location without permission:  " + securityException.getMessage());
        }
    }

    @SuppressLint("MissingPermission")
    void stopLocationUpdates() {
        if (this.locationManager != null) {
            try {
                this.locationManager.removeUpdates(LocationTracker.this);
            } catch (IllegalArgumentException e) {
                Logger.verbose("PIOLocM stLFLU listener is null");
            }
        }
    }

    // ---------- Interface LocationListener implementation ---

    @Override
    public void onLocationChanged(Location location) {
        Logger.info("PIOLocM oLC Location: " + location.toString());
        // Overwrites the cached fix and stops all providers, so the first fix from any provider
        // ends tracking until startLocationUpdates runs again.
        this.location = location;
        stopLocationUpdates();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}

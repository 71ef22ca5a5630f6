/*
 * Maps each of three location permission kinds, fine, coarse and background, to its Android
 * manifest permission string, which getPermission returns for use in permission checks or
 * requests.
 */
package com.evdenor.manager;

import android.Manifest;

public enum LocationPermission {

    LOCATION_FINE(
            1,
            Manifest.permission.ACCESS_FINE_LOCATION,
            "PERMISSION_FINE_LOCATION_REQUESTED"),

    LOCATION_COARSE(
            2,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            "PERMISSION_COARSE_LOCATION_REQUESTED"),

    LOCATION_BACKGROUND(
            3,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            "PERMISSION_BG_LOCATION_REQUESTED");

    private final String permission;

    LocationPermission(int value, String permissionString, String permissionRequested) {
        this.permission = permissionString;
    }

    public String getPermission() {
        return permission;
    }

}

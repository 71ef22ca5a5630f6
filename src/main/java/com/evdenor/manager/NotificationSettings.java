/*
 * Reads and writes notification settings and two identifier strings kept in a PreferenceStore,
 * which init must create before any accessor is used. As a parameter provider it adds to
 * registration only: adid and edti are included when they are non-empty. Every other event type,
 * crash reports included, gets null.
 */
package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * @exclude
 * Package private
 */
enum NotificationSettings implements ParameterProvider {
    INSTANCE;

    private PreferenceStore prefs;

    public String getAdId() {
        return prefs.getString("orcl_adid");
    }

    public String getEdti() {
        return prefs.getString("orcl_edti");
    }

    public int getNotificationCount() {
        return prefs.getInt("notification_count");
    }

    public boolean isStackNotifications() {
        return prefs.getBoolean("stack_notifications");
    }

    public int getSmallIconRes() {
        return prefs.getInt("small_icon_res");
    }

    public int getLargeIconRes() {
        return prefs.getInt("large_icon_res");
    }

    public int getSmallIconColor() {
        // Unlike the other int getters, this one passes an explicit default of 0 for a missing
        // color.
        return prefs.getInt("small_icon_color", 0);
    }

    @Override
    public Map<String, String> getParams(EventType eventType) {
        switch (eventType) {
            case REGISTER:
                return getRegisterParams();
            case CRASH_REPORT:
                return getCrashReportParams();
        }

        return null;
    }

    public void init(Context context) {
        prefs = new PreferenceStore(context);
    }

    public void setNotificationCount(int notificationCount) {
        prefs.putInt("notification_count", notificationCount);
    }

    public void setSmallIconRes(int smallIconRes) {
        prefs.putInt("small_icon_res", smallIconRes);
    }

    private Map<String, String> getRegisterParams() {
        Map<String, String> fields = new HashMap<>();

        // Each getter is read twice, once to test the value and once to store it. Null or empty
        // values are left out, so the key is absent rather than blank.
        if (!TextUtils.isEmpty(getAdId())) {
            fields.put("adid", getAdId());
        }

        if (!TextUtils.isEmpty(getEdti())) {
            fields.put("edti", getEdti());

        }

        return fields;
    }

    private Map<String, String> getCrashReportParams() {
        // Null tells the collecting code that there is nothing to add for crash reports.
        return null;

    }
}

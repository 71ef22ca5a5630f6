/*
 * Supplies per-event device parameters from a singleton that must first get init, which stores the
 * Context and opens the PreferenceStore that every accessor reads. getParams sends each event type
 * to a builder, and every builder returns null until init has run. The builders share a device id
 * and an install time that are created lazily in preferences. On a fresh store, the first call to
 * getDeviceId or getInstalledAt writes both values. Registration adds screen, locale, carrier and
 * time-zone details, and crash reports add build, root-check and storage figures.
 */
package com.evdenor.manager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * @exclude
 * Package private
 */
enum DeviceInfoProvider implements ParameterProvider {
    INSTANCE;

    private Context context;

    private PreferenceStore prefs;

    DeviceInfoProvider() {
    }

    @Override
    public Map<String, String> getParams(EventType eventType) {
        // An event type with no case here falls through to the null return, and
        // RegistrationManager's collectors skip a null map.
        switch (eventType) {
            case REGISTER:
                return getRegisterParams();
            case UNREGISTER:
                return getUnregisterParams();
            case ENGAGEMENT:
                return getEngagementParams();
            case CONVERSION:
                return getConversionParams();
            case CRASH_REPORT:
                return getCrashReportParams();
            case PUSH_CONVERSION:
                return getPushConversionParams();
        }

        return null;
    }

    public String getDeviceToken() {
        // Preferences are read twice, once for the log and once for the result. prefs stays null
        // until init, so calling this earlier throws.
        Logger.debug("PIODP gDT Device token: " + prefs.getString("registration_key"));
        return prefs.getString("registration_key");
    }

    protected void setDeviceToken(String newDeviceToken) {
        // A null or empty token is ignored, so the stored token is kept rather than wiped.
        if (!TextUtils.isEmpty(newDeviceToken)) {
            prefs.putString("registration_key", newDeviceToken);
        }
    }

    /**
     * Synchronized so that two threads on a fresh install cannot each generate and store a
     * different UUID. The first call also writes installed_at in whole seconds, so the id and the
     * time are written together.
     */
    public synchronized String getDeviceId() {
        String deviceId = prefs.getString("uuid");
        String guid = null;
        long installedTime = 0;

        if (TextUtils.isEmpty(deviceId)) {
            guid = generateUuid();
            installedTime = currentTimeSeconds();
            prefs.putString("uuid", guid);
            prefs.putLong("installed_at", installedTime);
            deviceId = guid;
        }
        Logger.debug("PIODP gU Device Id: " + deviceId);
        return deviceId;
    }

    public long getInstalledAt() {
        long installedTime = prefs.getLong("installed_at");
        // Zero means no install time is stored yet. An existing uuid is kept and only the time is
        // filled in, so the device keeps its id.
        if (installedTime == 0) {
            String guid = prefs.getString("uuid");
            if (TextUtils.isEmpty(guid)) {
                guid = generateUuid();
                prefs.putString("uuid", guid);
            }

            installedTime = currentTimeSeconds();
            prefs.putLong("installed_at", installedTime);
        }

        return installedTime;
    }

    public void init(Context context) {
        // Must run before any other method, because every getter uses prefs and every parameter
        // builder checks context.
        this.context = context;
        prefs = new PreferenceStore(context);
    }

    protected void setLastVersion(int value) {
        prefs.putInt("last_version", value);
    }

    protected void setRetryBackoffTime(long value) {
        prefs.putLong("retry_backoff_time", value);
    }

    private Map<String, String> getRegisterParams() {
        // Returns null rather than a partial map when init has not run. Each builder below opens
        // with the same guard.
        if (context == null) {
            Logger.warn("PIODP gRC Context missing.. call init");
            return null;
        }

        TimeZone tz = TimeZone.getDefault();
        Map<String, String> registerData = new HashMap<>();
        // dt is null when no token is stored. In that case RegistrationManager.hasDeviceToken
        // stops the registration.
        registerData.put("dt", getDeviceToken());
        registerData.put("di", getDeviceId());
        registerData.put("ins", getInstalledAt() + "");
        try {
            // If the package lookup fails, appv is left out and the rest of the map is still
            // returned.
            registerData.put("appv", context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        registerData.put("cr",
                telephonyManager.getNetworkOperator());
        registerData.put("l",
                Locale.getDefault().toString());
        registerData.put("mf", Build.MANUFACTURER);
        registerData.put("mod", Build.MODEL);
        registerData.put("osv",
                Build.VERSION.SDK_INT + "");

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        registerData.put("w",
                String.valueOf(metrics.widthPixels));
        registerData.put("h",
                String.valueOf(metrics.heightPixels));
        registerData.put("d",
                String.valueOf(metrics.density));

        if (tz != null) {
            registerData.put("tz", tz.getID());
            // utc is the zone's offset at the current instant, in seconds, so daylight saving is
            // included. For example, a zone at UTC+5:30 gives 19800000 ms / 1000 = 19800.
            registerData.put("utc",
                    String.valueOf((tz.getOffset(new Date().getTime()) /
                            1000)));
        }

        return registerData;
    }

    private Map<String, String> getUnregisterParams() {
        if (context == null) {
            Logger.warn("PIODP gUC Context missing.. call init");
            return null;
        }

        Map<String, String> unregisterData = new HashMap<>();
        unregisterData.put("dt", getDeviceToken());
        unregisterData.put("di", getDeviceId());

        return unregisterData;
    }

    private Map<String, String> getEngagementParams() {
        if (context == null) {
            Logger.warn("PIODP gEC Context missing.. call init");
            return null;
        }

        Map<String, String> eventData = new HashMap<>();
        eventData.put("di", getDeviceId());

        return eventData;
    }

    private Map<String, String> getPushConversionParams() {
        if (context == null) {
            Logger.warn("PIODP gPCC Context missing.. call init");
            return null;
        }

        Map<String, String> pushEventData = new HashMap<>();
        pushEventData.put("di", getDeviceId());

        return pushEventData;
    }

    private Map<String, String> getConversionParams() {
        if (context == null) {
            Logger.warn("PIODP gEC Context missing.. call init");
            return null;
        }

        Map<String, String> conversionData = new HashMap<>();
        // The same id is sent under both device_id and di.
        conversionData.put("device_id", getDeviceId());
        conversionData.put("di", getDeviceId());

        return conversionData;
    }

    private Map<String, String> getCrashReportParams() {
        if (context == null) {
            Logger.warn("PIODP gUC Context missing.. call init");
            return null;
        }

        Map<String, String> crashReportData = new HashMap<>();
        // Crash-report keys use their own names, such as deviceId and osVer, instead of the short
        // keys the other builders use.
        crashReportData.put("deviceId", getDeviceId());
        crashReportData.put("osVer",
                String.valueOf(Build.VERSION.SDK_INT));
        crashReportData.put("jailbroken-rooted",
                Boolean.toString(isJailbroken()));
        crashReportData.put("model", Build.MODEL);
        crashReportData.put("freeDiskSpace",
                String.valueOf(getFreeDiskSpace(context)));
        // availableDiskSpace takes the total size from getTotalDiskSpace, while freeDiskSpace
        // takes the space available. Both are in whole megabytes.
        crashReportData.put("availableDiskSpace",
                String.valueOf(getTotalDiskSpace(context)));
        try {
            crashReportData.put("appVer",
                    context.getPackageManager().getPackageInfo
                            (context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return crashReportData;
    }

    private long currentTimeSeconds() {
        // Whole seconds since the epoch. The stored install time uses this unit.
        return (System.currentTimeMillis() / 1000);
    }

    private String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Runs three checks in turn and returns true at the first hit: build tags that contain
     * test-keys, a Superuser.apk in /system/app, and finally a successful 'which su'. The 'which
     * su' check is tried with two absolute paths and then as a bare command.
     */
    private boolean isJailbroken() {
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }

        try {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                return true;
            }
        } catch (Exception e) {
            Logger.verbose("PIODP iR " + e.getMessage());
        }
        // Each command runs only if the one before it failed, so false needs all three to fail.
        if (!execCommand("/system/xbin/which su")) {
            if (!execCommand("/system/bin/which su")) {
                if (!execCommand("which su")) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * True only when the command runs and exits with 0, as "which su" does when it finds su. The
     * process is always released.
     */
    private boolean execCommand(String command) {
        boolean result = false;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(command);
            result = process.waitFor() == 0;
        } catch (Exception e) {
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        return result;
    }

    long getTotalDiskSpace(Context context) {
        // StatFs on the app's files directory measures the partition that holds it.
        StatFs statFs = new StatFs(context.getFilesDir().getAbsolutePath());
        long totalDiskSpace = -1;

        // getTotalBytes exists from API 18. Older releases multiply block size by block count,
        // casting each to long first so the product cannot overflow an int.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            totalDiskSpace = statFs.getTotalBytes();
        } else {
            totalDiskSpace = (long) statFs.getBlockSize() * (long)
                    statFs.getBlockCount();
        }

        // Integer division truncates to whole MiB. For example, 5,000,000,000 bytes / 1,048,576 =
        // 4768.
        return (totalDiskSpace / (1024 * 1024));
    }

    long getFreeDiskSpace(Context context) {
        StatFs statFs = new StatFs(context.getFilesDir().getAbsolutePath());
        long freeDiskSpace = -1;

        // Uses the same API split as getTotalDiskSpace, but counts only the blocks available to
        // the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            freeDiskSpace = statFs.getAvailableBytes();
        } else {
            freeDiskSpace = (long) statFs.getBlockSize() * (long)
                    statFs.getAvailableBlocks();
        }

        return (freeDiskSpace / (1024 * 1024));
    }
}

/*
 * Drives device registration and unregistration with the push server. init takes effect only once:
 * it picks a notification service, has the request manager report back here, fills the provider
 * list and subscribes to tracked events. An app-open event then calls register, which for the GCM
 * service queues token retrieval. registerDevice merges every provider's REGISTER parameters and
 * sends them only when a device token is present and either the payload changed or twelve hours
 * have passed since the last success. Responses come back through onSuccess and onFailure, which
 * use the data field ("registration" or "unregister") to fire the matching one-shot callback.
 */
package com.evdenor.manager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.google.android.gms.common.GoogleApiAvailability;

import com.evdenor.manager.listener.NotificationListener;
import com.evdenor.manager.callbacks.ResultCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @exclude
 * Package private
 */
enum RegistrationManager implements ServerResponseListener, EventManager.EventCallback {
    INSTANCE;

    private Context context;

    private RegistrationRequestManager requestManager;

    private PreferenceStore prefs;

    /**
     * Rebuilt from the providers on every registerDevice call. hasDeviceToken and
     * hasRequestPayloadChanged read it afterwards.
     */
    private HashMap<String, String> registrationData;

    private HashMap<String, String> unregistrationData;

    /**
     * One-shot: cleared after its first notification.
     */
    private ResultCallback registrationCallback;

    private UnregisterCallback unregisterCallback;

    private NotificationListener notificationListener;

    private IntentReceiver retryReceiver;

    private boolean notificationServiceChecked;

    /**
     * CopyOnWriteArrayList lets the collectors iterate while providers are being added, without a
     * ConcurrentModificationException.
     */
    private List<ParameterProvider> providers;

    RegistrationManager() {
        this.providers = new CopyOnWriteArrayList<>();
        this.registrationData = new HashMap<>();
        this.unregistrationData = new HashMap<>();
    }

    void register(boolean isLocationCollectionEnabled) {
        // Location access is requested before registration starts. App-open events pass false, so
        // only other callers can ask for it.
        if (isLocationCollectionEnabled) {
            LocationTracker.INSTANCE.requestLocationAccess();
        }

        registerWithNotificationService();
    }

    void unregister(boolean isAppUninstall, final UnregisterCallback callback) {
        collectUnregistrationData();

        // This is set after collecting, because collectUnregistrationData clears the map.
        if (isAppUninstall) {
            this.unregistrationData.put(PushConstants.reasonKey, PushConstants.switchKey);
        }

        // A null callback keeps any callback that was set earlier rather than clearing it.
        if (null != callback) {
            this.unregisterCallback = callback;
        }

        // The unregistration map travels as a query string inside the payload field. The
        // extra-data value unregister is what lets onSuccess and onFailure recognise the response.
        Map<String, String> params = new HashMap<>();
        params.put("payload", PushUtils.mapToQueryString(
                unregistrationData, false));
        params.put("registration_type", "unregister");
        params.put("httpRequestExtraData", "unregister");
        requestManager.sendRegistration(params);
    }

    @Override
    public void onSuccess(ServerResponse response) {
        // An empty or missing type is treated as a registration result.
        String type = response.getData();
        if (!TextUtils.isEmpty(type)) {
            if (type.equalsIgnoreCase("registration")) {
                Logger.info("PIORegM oS Registration Successful. Response: " + response.getBody());
                // Stores the success time that isTimeForRegistration measures against.
                prefs.putLong("last_registration_time_in_millis", System.currentTimeMillis());
                this.notifyRegistrationCallback(true, null);
            } else if (type.equalsIgnoreCase("unregister")) {
                Logger.info("PIORegM oS Unregistration Successful. Response: " + response.getBody());
                // Zeroing the time makes the next registerDevice send again, because the elapsed
                // time is then far above twelve hours.
                this.resetRegistrationTime();
                this.notifyUnregisterCallback(true, null);
            }
        } else {
            this.notifyRegistrationCallback(true, null);
        }
    }

    @Override
    public void onEventTracked(EventRecord eventRecord) {
        Logger.verbose("PIORegM oET " + eventRecord);
        // Only the three app-open events re-register, and only after configuration is done.
        if (ConfigManager.INSTANCE.isConfigured() && eventRecord != null) {
            switch (eventRecord.getEventName()) {
                case "$ExplicitAppOpen":
                case "$PushAppOpen":
                case "$DeepLinkAppOpen":
                    RegistrationManager.INSTANCE.register(false);
                    break;
            }
        }
    }

    @Override
    public void onFailure(ServerResponse response) {
        String type = response.getData();
        if (!TextUtils.isEmpty(type)) {
            if (type.equalsIgnoreCase("registration")) {
                Logger.info("PIORegM oF Registration failed. Response: " + response.getBody());
                // Dropping the saved payload makes hasRequestPayloadChanged report a change next
                // time. The next attempt therefore sends again instead of skipping as unchanged.
                this.removeRequestPayload();
                this.notifyRegistrationCallback(false, response.getBody());
            } else if (type.equalsIgnoreCase("unregister")) {
                Logger.info("PIORegM oF Unregistration failed. Response: " + response.getBody());
                this.notifyUnregisterCallback(false, response.getBody());
            }
        } else {
            this.notifyRegistrationCallback(false, response.getBody());
        }
    }

    void init(Context context) {
        // Later calls do nothing, even with a different Context, so the first Context is the one
        // kept.
        if (this.context == null) {
            this.context = context;
            prefs = new PreferenceStore(context);
            ConfigManager.INSTANCE.init(context);
            if (TextUtils.isEmpty(ConfigManager.INSTANCE.getNotificationService())
                    || !notificationServiceChecked) {
                detectNotificationService();
                notificationServiceChecked = true;
            }

            // The request manager reports each response to this object through onSuccess and
            // onFailure.
            requestManager = RegistrationRequestManager.getInstance();
            requestManager.init(this.context);
            requestManager.setListener(this);

            if (providers.isEmpty()) {
                addRegistrationComponents();
            }
            EventManager.INSTANCE.registerCallback(this);
        }
    }

    void collectRegistrationData() {
        Logger.verbose("PIORegM pRD");
        // The map is cleared first so that keys from an earlier run that no provider gives now do
        // not linger.
        if (registrationData != null) {
            registrationData.clear();
        }
        Logger.verbose("PIORegM pRD dumping reg data..");
        // Providers merge in list order, so when two give the same key the later one wins.
        for (ParameterProvider provider : providers) {
            Map<String, String> params = provider.getParams(EventType.REGISTER);
            if (params != null) {
                PushUtils.logMap(params);
                registrationData.putAll(params);
            }
        }
    }

    void collectUnregistrationData() {
        Logger.verbose("PIORegM pUD");
        if (unregistrationData != null) {
            unregistrationData.clear();
        }
        Logger.verbose("PIORegM pUD dumping unreg data..");

        for (ParameterProvider provider : providers) {
            Map<String, String> params = provider.getParams(EventType.UNREGISTER);
            if (params != null) {
                PushUtils.logMap(params);
                unregistrationData.putAll(params);
            }
        }
    }

    /**
     * The data must be collected first, because hasDeviceToken and isRegistrationRequired both read
     * registrationData.
     */
    void registerDevice() {
        Logger.verbose("PIORegM rA");

        this.collectRegistrationData();
        Logger.verbose("PIORegM rA data added");

        if (this.hasDeviceToken()) {
            if (this.isRegistrationRequired()) {
                Logger.verbose("PIORegM rA ready for registration..");
                // The JSON form is saved for the next comparison, while the request itself carries
                // a query string.
                String payload = new JSONObject(registrationData).toString();
                Logger.verbose("PIORegM rA saving payload: " + payload);
                this.saveRequestPayload(payload);

                Map<String, String> params = new HashMap<>();
                params.put("payload", PushUtils.mapToQueryString(
                        registrationData, false));
                params.put("registration_type", "registration");
                params.put("httpRequestExtraData", "registration");
                requestManager.sendRegistration(params);
            } else {
                Logger.verbose("PIORegM rA Skipping registration");
                // A skipped registration still counts as success for the callback.
                this.notifyRegistrationCallback(true, null);
            }
        } else {
            Logger.verbose("PIORegM rA Device Token Unavailable");
            this.notifyRegistrationCallback(false, "Device Token Unavailable");
        }
    }

    void addRegistrationComponents() {
        if (context == null) {
            Logger.warn("PIORM rCP Context missing.. call init");
            return;
        }

        // The order here decides which provider wins on a shared key. LocationTracker, UserManager
        // and RichPushHandler get init with this Context just before they are added.
        providers.add(CategoryManager.INSTANCE);
        providers.add(PrefsManager.INSTANCE);
        providers.add(DeviceInfoProvider.INSTANCE);
        providers.add(NotificationSettings.INSTANCE);
        providers.add(ConfigManager.INSTANCE);
        LocationTracker.INSTANCE.init(context);
        providers.add(LocationTracker.INSTANCE);
        UserManager.INSTANCE.init(context);
        providers.add(UserManager.INSTANCE);
        RichPushHandler.INSTANCE.init(context);
        providers.add(RichPushHandler.INSTANCE);
    }

    void setRegistrationCallback(ResultCallback callback) {
        this.registrationCallback = callback;
    }

    private void detectNotificationService() {
        Logger.debug("PIORegM dNS Detecting notification service...");
        // -999 marks that the availability check never ran, so buildNotificationBundle leaves GCM
        // out of the bundle.
        int gcm = -999;
        try {
            // Class.forName throws when the Play Services library is absent, which reaches the
            // catch before the API call is tried.
            Class.forName("com.google.android.gms.common.GoogleApiAvailability");
            gcm = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            Logger.verbose("PIORegM dNS gcm " + gcm);
            // Zero is ConnectionResult.SUCCESS. Any other status falls through to the ADM check.
            if (gcm == 0) {
                Logger.debug("PIORegM dNS Google Play Services found");
                ConfigManager.INSTANCE.setNotificationService("GCM");

                if (notificationListener != null) {
                    notificationListener.onServiceFound("GCM");
                }

                return;
            } else {
                Logger.warn("PIORegM dNS Google Play services library not found: " + gcm);
            }
        } catch (ClassNotFoundException e) {
            Logger.error("PIORegM dNS Google Play services library not found.");
            Logger.error("PIORegM dNS This library is a required dependency as of EvdeNor SDK 2.11.0");
        }

        Logger.warn("PIORegM dNS Google Play services not found. Trying ADM.");
        try {
            // getPermissionInfo throws NameNotFoundException when no installed package defines
            // this permission. Finding the permission selects ADM.
            context.getPackageManager().getPermissionInfo("com.amazon.device.messaging.permission.RECEIVE", 0);
            Logger.debug("PIORegM dNS Device has 'com.amazon.device.messaging.permission.RECEIVE'" +
                    " permission defined, using ADM for notification service.");
            ConfigManager.INSTANCE.setNotificationService("ADM");

            if (notificationListener != null) {
                notificationListener.onServiceFound("ADM");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Not found ADM, device does not support ADM
            Logger.warn("PIORegM dNS ADM not found.");
            Logger.warn("PIORegM dNS Device supports no known notification services.");

            if (notificationListener != null) {
                // The bundle always has the fixed ADM value 1. It has the Play Services status
                // only when that check ran.
                Bundle bundle = buildNotificationBundle(gcm, 1);
                notificationListener.onServiceNotFound(bundle);
            }
        }
    }

    private Bundle buildNotificationBundle(int gcmStatus, int admStatus) {
        Bundle bundle = new Bundle();
        if (gcmStatus != -999) {
            bundle.putInt("GCM", gcmStatus);
        }
        bundle.putInt("ADM", admStatus);
        return bundle;
    }

    /**
     * Does nothing when no service was detected. The retry receiver is registered once, on the
     * first call.
     */
    private void registerWithNotificationService() {
        // sender is the configured project id, and it is written back unchanged below.
        String sender = ConfigManager.INSTANCE.getProjectId();
        String service = ConfigManager.INSTANCE.getNotificationService();

        if (TextUtils.isEmpty(service)) {
            Logger.verbose("PIORegM rWNS No supported notification service was detected, skipping registration.");
            return;
        }

        Logger.verbose(String.format("PIORegM rWNS Registering device with '%s' servers...", service));

        if (retryReceiver == null) {
            retryReceiver = new IntentReceiver();
            IntentFilter iFilter = new IntentFilter("com.evdenor.manager.push.intent.RETRY");
            // The category limits the retry broadcast to intents tagged with this app's package
            // name.
            iFilter.addCategory(context.getPackageName());
            // From Android 14 a receiver of the app's own broadcasts must be registered as not
            // exported; the flag exists from Android 13.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(retryReceiver, iFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(retryReceiver, iFilter);
            }
        }

        if ("GCM".equalsIgnoreCase(service)) {
            Intent intent = new Intent(context, PIOGCMRegistrationIntentService.class);
            intent.putExtra("sender", sender);
            // FLAG_IMMUTABLE exists from API 23, so older releases get no flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intent.putExtra("app",
                        PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
            } else {
                intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
            }
            ConfigManager.INSTANCE.setProjectId(sender);
            // 5000 is the job id that enqueueWork requires for this service's queue.
            JobIntentService.enqueueWork(context,
                    PIOGCMRegistrationIntentService.class,
                    5000,
                    intent);

            // Makes sure the provider has its prefs before getDeviceId, which may create and store
            // the id on a fresh install.
            DeviceInfoProvider.INSTANCE.init(context);
            Logger.info("PIORegM rWNS Your EvdeNor Device ID is: " + DeviceInfoProvider
                    .INSTANCE.getDeviceId());
        }
    }

    private void clearRegistrationCallback() {
        this.registrationCallback = null;
    }

    private boolean hasDeviceToken() {
        // Check the registration data for device token (dt)
        String deviceToken = null;
        if (registrationData != null && registrationData.containsKey("dt")) {
            deviceToken = registrationData.get("dt");
        }
        Logger.verbose("PIORegM iDTA dt: " + deviceToken);
        // A null token and an empty token both count as missing.
        return !TextUtils.isEmpty(deviceToken);
    }

    private boolean isRegistrationRequired() {
        boolean changed = hasRequestPayloadChanged();
        Logger.verbose("PIORegM iRFR hRPC: " + changed);

        boolean isTimeForRegistration = isTimeForRegistration();
        Logger.verbose("PIORegM iRFR iTFR: " + isTimeForRegistration);
        // Either condition on its own triggers a send.
        return changed || isTimeForRegistration;
    }

    void resetRegistrationTime() {
        prefs.putLong("last_registration_time_in_millis", 0L);
    }

    private boolean isTimeForRegistration() {
        // hours elapsed since the last successful registration
        long elapsedMillis = (System.currentTimeMillis() - prefs
                .getLong("last_registration_time_in_millis", 0L));
        // Hours are whole and truncated. For example, 43,199,999 ms is 43,199 s and 11 h, so
        // registration is not yet due, while 43,200,000 ms is 12 h and due. A stored 0 makes the
        // elapsed time the full epoch time, so registration is always due.
        long seconds = elapsedMillis / 1000;
        long elapsedHours = seconds / 3600;
        Logger.verbose("PIORegM iTFR diff: " + elapsedHours);
        return elapsedHours >= 12L;
    }

    private boolean saveRequestPayload(String data) {
        return prefs.putString("registration_request_payload", data);
    }

    private boolean removeRequestPayload() {
        return prefs.remove("registration_request_payload");
    }

    private String loadRequestPayload() {
        return prefs.getString("registration_request_payload");
    }

    private boolean hasLocationChanged(String oldLat, String oldLng, String curLat, String curLng) {
        Logger.verbose("PIORegM hLC oLat: " + oldLat);
        Logger.verbose("PIORegM hLC nLat: " + curLat);
        Logger.verbose("PIORegM hLC oLng: " + oldLng);
        Logger.verbose("PIORegM hLC nLng: " + curLng);

        // A distance is measured only when both old coordinates exist, and 500 m or more counts as
        // a move.
        if (!TextUtils.isEmpty(oldLat) && !TextUtils.isEmpty(oldLng)) {
            double oLat = Double.parseDouble(oldLat);
            double oLng = Double.parseDouble(oldLng);
            double nLat = Double.parseDouble(curLat);
            double nLng = Double.parseDouble(curLng);

            // distanceBetween writes the distance in metres to result[0] and needs a non-empty
            // array.
            float[] result = new float[4];

            try {
                Location.distanceBetween(oLat, oLng, nLat, nLng, result);
                float distance = result[0];

                Logger.verbose("PIORegM hLC Location change distance: " + distance + "m");

                return distance >= 500.0F;
            } catch (IllegalArgumentException e) {
                Logger.verbose("PIORegM hLC " + e.getMessage());
                // An argument that distanceBetween rejects is treated as a change.
                return true;
            }
        } else {
            // Having no old location but a new one counts as a change. Having neither gives no
            // change.
            if (!TextUtils.isEmpty(curLat) && !TextUtils.isEmpty(curLng)) {
                Logger.verbose("PIORegM hLC Possible location change");
                return true;
            } else {
                Logger.verbose("PIORegM hLC Unable to determine location change");
            }
        }

        return false;
    }

    private boolean hasRequestPayloadChanged() {
        try {
            // Works on a copy so that removing the location keys leaves registrationData whole for
            // the request.
            HashMap<String, String> nMap = new HashMap<>(registrationData);
            String prevPayload = loadRequestPayload();

            if (TextUtils.isEmpty(prevPayload)) {
                Logger.verbose("PIORegM hRPC No previous request payload found");
                return true;
            }

            HashMap<String, String> oMap = PushUtils.parseJsonToMap(prevPayload);
            // lat and lon are compared by distance, and alt, acc and lt are dropped from both
            // maps. So a 100 m drift with every other key equal gives no change.
            String nLat = nMap.remove("lat");
            String nLng = nMap.remove("lon");
            nMap.remove("alt");
            nMap.remove("acc");
            nMap.remove("lt");

            String oLat = oMap.remove("lat");
            String oLng = oMap.remove("lon");
            oMap.remove("alt");
            oMap.remove("acc");
            oMap.remove("lt");

            boolean hasLocationChanged = hasLocationChanged(oLat, oLng, nLat, nLng);
            Logger.verbose("PIORegM hRPC hasLocationChanged: " + hasLocationChanged);
            return !nMap.equals(oMap) || hasLocationChanged;
        } catch (JSONException | NullPointerException e) {
            Logger.verbose("PIORegM hRPC " + e.getMessage());
            return true;
        }
    }

    private void notifyRegistrationCallback(boolean successful, String errorMessage) {
        if (this.registrationCallback != null) {
            if (successful) {
                this.registrationCallback.onSuccess();
            } else {
                this.registrationCallback.onFailure(errorMessage);
            }
            // Cleared after one notification, so a later result is never reported to the same
            // callback.
            this.clearRegistrationCallback();
        }
    }

    private void notifyUnregisterCallback(boolean successful, String errorMessage) {
        if (this.unregisterCallback != null) {
            if (successful) {
                this.unregisterCallback.onUnregistered();
            } else {
                this.unregisterCallback.onUnregisterFailed(errorMessage);
            }
            // Follows the same one-shot rule as the registration callback.
            this.unregisterCallback = null;
        }
    }
}

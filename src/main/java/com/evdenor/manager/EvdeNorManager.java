package com.evdenor.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.evdenor.manager.callbacks.ResultCallback;
import com.evdenor.manager.PreferenceItem;
import com.evdenor.manager.ValidationException;

import java.util.Map;

/**
 * Manages the functionality of the push service
 *
 */
@SuppressWarnings({"unused"})
public class EvdeNorManager {
    public static String pushStatusKey = "push_status";

    public static String eventKey = "ei";

    public static int levelVerbose = 1;

    public static int levelDebug = 2;

    public static int levelError = 3;

    private static EvdeNorManager instance;
    private Context context;
    private CrashLogger errorReporter;

    /**
     * Returns the sdk version.
     *
     * @return the sdk version.
     */
    public static String getSdkVersion() {
        return ConfigManager.getSdkVersion();
    }

    // With a null context nothing is initialised and every field stays null. getInstance still
    // caches this object.
    private EvdeNorManager(Context context) {

        Logger.info("Push IO Manager - " + ConfigManager.getSdkVersion());

        if (context == null) {
            Logger.error("PIOM Null Context received");
            return;
        }

        try {
            Context applicationContext = context.getApplicationContext();
            // Uses the Activity's Application when given an Activity. Otherwise the application
            // context is cast to Application.
            Application app = context instanceof Activity ?
                    ((Activity) context).getApplication() : (Application) applicationContext;
            if (app != null) {
                ActivityLifecycleTracker.INSTANCE.register(app);
            }

            // A missing EVDENOR_MESSAGE permission only logs warnings; setup continues.
            if (!PushUtils.hasPermission(applicationContext, applicationContext.getPackageName() + ".permission.EVDENOR_MESSAGE")) {
                Logger.warn("PIOM EVDENOR_MESSAGE permission was not found.");
                Logger.warn("PIOM This permission is required to handle push notifications.");
            }

            // Only the application context is stored, so the singleton holds no Activity.
            this.context = applicationContext;
            this.errorReporter = CrashLogger.getInstance(this.context);

            PrefsManager.INSTANCE.init(this.context);
            RegistrationManager.INSTANCE.init(this.context);
            ConfigManager.INSTANCE.init(this.context);
            CategoryManager.INSTANCE.init(this.context);
            UserManager.INSTANCE.init(this.context);
            DeviceInfoProvider.INSTANCE.init(this.context);
            EventManager.INSTANCE.init(this.context);
            NotificationSettings.INSTANCE.init(this.context);
            RichPushHandler.INSTANCE.init(this.context);
            MessageCenterManager.getInstance(this.context);
            InAppManager.getInstance(this.context);
            InAppEventManager.getInstance(this.context);

            this.context.registerReceiver(new PushReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        } catch (Exception e){
            Logger.verbose("Unable to instantiate EvdeNor: " + e.getMessage());
            CrashLogger.getInstance(context.getApplicationContext()).handleUncaughtException(e,Thread.currentThread());
        }
    }

    /**
     * Provides the instance of Singleton object
     *
     * @param context context from which the SDK is used
     * @return EvdeNorManager instance
     */
    public static synchronized EvdeNorManager getInstance(Context context) {
        // Synchronized so only one instance is created. The context argument is ignored after the
        // first call.
        if (instance == null)
            instance = new EvdeNorManager(context);
        return instance;
    }

    /**
     * Sets the log level of the Logger.
     *
     * @param loggerLevel the log level
     */
    public static void setLogLevel(int loggerLevel) {
        Logger.setLevel(loggerLevel);
    }

    /**
     * Sets the debuggable of the Logger.
     *
     * @param debuggable the debuggable value
     */
    public static void setDebugMode(boolean debuggable) {
        Logger.setEnabled(debuggable);
    }

    /**
     * Load config file
     * The configFileName is required. This is the Filename of the SDK configuration file.
     *
     * @param configFileName the configuration file name
     * @param errorCallback  the error callback
     */
    public void loadConfigFile(final String configFileName, final ErrorCallback errorCallback) {
        // Like the other public methods, this passes exceptions to errorReporter instead of
        // throwing them into the host app.
        try {
            ConfigManager.INSTANCE.loadConfigFile(configFileName, errorCallback);
        } catch (Exception e){
            errorReporter.handleUncaughtException(e,Thread.currentThread());
        }
    }

    /**
     * API allows developers to add custom preferences to the device
     *
     * @param preferenceKey preference key
     * @param preferenceLabel preference label
     * @param type preference type
     */
    public void setCustomAttribute(String preferenceKey, String preferenceLabel, PreferenceItem.PreferenceType type) throws ValidationException {

        try{
            PrefsManager.INSTANCE.addPreference(preferenceKey, preferenceLabel, type);
        }catch (Exception e) {
            // ValidationException is rethrown so callers learn of invalid input. Any other
            // exception is reported and swallowed.
            if(e instanceof ValidationException){
                throw e;
            }
            errorReporter.handleUncaughtException(e,Thread.currentThread());
        }
    }

    /**
     * Returns the API key of the configuration
     *
     * @return the API key
     */
    public String getUserId() {
        try {
            return ConfigManager.INSTANCE.getApiKey();
        }catch (Exception e) {
            errorReporter.handleUncaughtException(e,Thread.currentThread());
            return null;
        }
    }

    /**
     * Returns the registration token for this device
     *
     * @return token identifier
     */
    public String getDeviceToken() {
        try {
            return DeviceInfoProvider.INSTANCE.getDeviceId();
        }catch (Exception e) {
            errorReporter.handleUncaughtException(e,Thread.currentThread());
            return null;
        }
    }

    /**
     * Forwards a remote message to the SDK
     *
     * @param remoteMessage remote message
     */
    public void handleMessage(com.google.firebase.messaging.RemoteMessage remoteMessage) {
        try {
            RichPushHandler.INSTANCE.onRemoteMessage(remoteMessage);
        }catch (Exception e) {
            errorReporter.handleUncaughtException(e,Thread.currentThread());
        }
    }

    /**
     * Checks whether the remote message is handled by the SDK
     *
     * @param remoteMessage remote message
     * @return true if the message is handled by the SDK else return false
     */
    public boolean isEvdeNorMessage(com.google.firebase.messaging.RemoteMessage remoteMessage) {
        boolean retVal = false;
        try {
            retVal = RichPushHandler.INSTANCE.isRichPushMessage(remoteMessage);
        }catch (Exception e) {
            errorReporter.handleUncaughtException(e,Thread.currentThread());
        }
        return retVal;
    }

    public void refreshState() {
        try {
            // Re-registers using the stored location setting.
            RegistrationManager.INSTANCE.register(ConfigManager.INSTANCE.shouldUseLocation());
        }catch (Exception e) {
            errorReporter.handleUncaughtException(e,Thread.currentThread());
        }
    }

    /**
     * Tracking enabled
     *
     * @param trackingEnabled enable/disable location tracking for this device
     */
    public void setTrackingEnabled(boolean trackingEnabled) {
        try {
            // The setting is saved before registering, so later refreshState calls use the same
            // value.
            ConfigManager.INSTANCE.setUseLocation(trackingEnabled);
            RegistrationManager.INSTANCE.register(trackingEnabled);
        }catch (Exception e) {
            errorReporter.handleUncaughtException(e,Thread.currentThread());
        }
    }

    /**
     * Message center enabled
     *
     * @param enabled enable/disable fetching the message center messages on app open
     */
    public void setMessageCenterEnabled(boolean enabled) {
        try {
            MessageCenterManager.getInstance(context).setEnabled(enabled);
        }catch (Exception e) {
            errorReporter.handleUncaughtException(e,Thread.currentThread());
        }
    }

    /**
     * The client app can register for on registration callbacks
     *
     * @param callback handler as implemented by the client app
     */
    public void setHandler(ResultCallback callback) {
        try {
            RegistrationManager.INSTANCE.setRegistrationCallback(callback);
        }catch (Exception e) {
            errorReporter.handleUncaughtException(e,Thread.currentThread());
        }
    }

    /**
     * Specify an alternate userId for the current user.
     *
     * @param userId the user id
     */
    public void setIdentity(String userId) {
        try {
            UserManager.INSTANCE.setUserId(userId);
            // Re-registers after the user id changes.
            refreshState();
        }catch (Exception e) {
            errorReporter.handleUncaughtException(e,Thread.currentThread());
        }
    }

    /**
     * Sets the given resource id in the notification settings.
     *
     * @param resId resource id
     */
    public void setBadgeCount(int resId) {
        try{
            NotificationSettings.INSTANCE.setSmallIconRes(resId);
        }catch (Exception e) {
            errorReporter.handleUncaughtException(e,Thread.currentThread());
        }

    }

    private boolean applyAttribute(String key, Object value) throws ValidationException {
        // Refreshes registration only when savePreference reports a change was saved.
        // ValidationException propagates to the public setters, which rethrow it.
        boolean saved = PrefsManager.INSTANCE.savePreference(key, value);
        if (saved) {
            refreshState();
        }
        return saved;
    }

    /**
     * API can be used to set any number as an attribute for the user
     *
     * @param key attribute name (String)
     * @param value attribute value (Number type)
     */
    public boolean setNumericAttribute(String key, double value) throws ValidationException {
        try {
            // Returns false when the value was not saved or another exception was swallowed.
            return applyAttribute(key, value);
        }catch (Exception e){
            if(e instanceof ValidationException){
                throw e;
            }
            errorReporter.handleUncaughtException(e,Thread.currentThread());
        }
        return false;
    }

    /**
     * If the value parameter is a string, the value will be saved for the user as a string.
     *
     * @param key attribute name (String)
     * @param value attribute value (String)
     */
    public boolean setStringAttribute(String key, String value) throws ValidationException {
        try {
            return applyAttribute(key, value);
        }catch (Exception e){
            if(e instanceof ValidationException){
                throw e;
            }
            errorReporter.handleUncaughtException(e,Thread.currentThread());
        }
        return false;
    }

    /**
     * If the value parameter is a boolean, the value will be saved for the user as a boolean.
     *
     * @param key attribute name (String)
     * @param value attribute value (boolean)
     */
    public boolean setBooleanAttribute(String key, boolean value) throws ValidationException {
        try {
            return applyAttribute(key, value);
        }catch (Exception e){
            if(e instanceof ValidationException){
                throw e;
            }
            errorReporter.handleUncaughtException(e,Thread.currentThread());
        }
        return false;
    }


    /**
     * Deprecated version of sending events
     *
     * @param type engagement type
     * @param eventName event name
     */
    @Deprecated
    public void trackLegacyEvent(int type, String eventName) {
        try{
            EngagementManager.getInstance(context).trackEngagement(type, eventName, null, null, null);
        }catch (Exception e) {
            errorReporter.handleUncaughtException(e,Thread.currentThread());
        }
    }

    /**
     * This API will send a custom in-app event.
     *
     * @param eventName event key
     */
    public void trackEvent(String eventName){
        try{
            trackEventWithParams(eventName, null);
        }catch (Exception e) {
            errorReporter.handleUncaughtException(e,Thread.currentThread());
        }
    }

    /**
     * This API will send a custom in-app event.
     *
     * @param eventName event key
     * @param params event attributes
     */
    public void trackEventWithParams(String eventName, Map<String,Object> params){
        try{
            EventRecord event = new EventRecord();
            // Each event gets a new id from EventManager, a session id from UuidGenerator, and a
            // local timestamp with milliseconds and UTC offset.
            event.setEventId(EventManager.INSTANCE.nextEventId());
            event.setEventName(eventName);
            event.setSessionId(UuidGenerator.INSTANCE.getUuid());
            event.setTimestamp(PushUtils.formatCurrentDate("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"));

            if(params != null) {
                // Params are encoded as a query string only when non-null. Otherwise no extra is
                // set.
                event.setExtra(PushUtils.mapToQueryString(params, false));
            }

            EventManager.INSTANCE.trackEvent(event);
        }catch (Exception e) {
            errorReporter.handleUncaughtException(e,Thread.currentThread());
        }
    }

    /**
     * Resets the current session by unregistering the device.
     */
    public void resetSession() {
        try{
            RegistrationManager.INSTANCE.unregister(false, null);
        }catch (Exception e) {
            errorReporter.handleUncaughtException(e,Thread.currentThread());
        }
    }

    /**
     * Clears the user id and refreshes the registration state.
     */
    public void clearUserData() {
        try{
            // Clears the user id and then re-registers, as setIdentity does.
            UserManager.INSTANCE.clearUserId();
            refreshState();
        }catch (Exception e) {
            errorReporter.handleUncaughtException(e,Thread.currentThread());
        }
    }
}

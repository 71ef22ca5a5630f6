/*
 * Holds the SDK's configuration in a preference store and turns it into request URLs and event
 * parameters. init must run first: it creates the store, hooks this instance into the config
 * request manager and the event manager, and loads an asset config file when no complete config is
 * stored. configure validates new keys, applies them directly or after unregistering the previous
 * account, and completes the caller's callback kept under the token-plus-key string. Remote
 * fetches, started by configure or by app-open events, report back through onSuccess and onFailure
 * and are throttled per key by a timestamp stored under that same string.
 */
package com.evdenor.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Supplies configuration metadata to various components (Engagement/Message Center).
 */
enum ConfigManager implements ParameterProvider, ServerResponseListener,
        EventManager.EventCallback {

    /**
     * The single instance; prefs, context, appName and the listener map stay null until init runs,
     * so init must come before any getter that reads prefs.
     */
    INSTANCE;

    /**
     * Backing store for every persisted value; each string key used below indexes into it.
     */
    private PreferenceStore prefs;
    /**
     * Filled in init from the package manager's application label and sent as app_name with
     * conversion events.
     */
    private String appName;
    /**
     * Set once by init; a non-null value marks the manager as initialized, and it is used for
     * asset reads and for the engagement manager.
     */
    private Context context;
    /**
     * Callbacks waiting for a configure call to finish, keyed by account token concatenated with
     * api key; a later configure with the same pair replaces the earlier callback, so only the
     * latest one is completed.
     */
    private HashMap<String, ErrorCallback> configListeners;

    /**
     * Values are read from the store at call time, so a value that was never stored goes into the
     * map as null.
     */
    private Map<String, String> getConfigParams() {
        Map<String,String> params = new HashMap<>();

        params.put( "app_name", getAppName() );
        params.put( "evdenor_api_key", getApiKey() );
        params.put( "ri_app_id", getRiAppId() );

        return params;
    }

    /**
     * Returns the application name.
     */
    String getAppName() {
        return appName;
    }

    /**
     * Returns the account-token for the application, used as a part of request URLs.
     */
    String getAccountToken() {
        return prefs.getString("accountToken");
    }

    void setAccountToken( String token ) {
        prefs.putString( "accountToken", token );
    }

    String getAccount() {
        return prefs.getString("account");
    }

    void setAccount( String name ) {
        prefs.putString( "account", name );
    }

    /**
     * Returns the api-key for the application, used as the last part of request URLs.
     */
    String getApiKey() {
        return prefs.getString("apiKey");
    }

    void setApiKey( String apiKey ) {
        prefs.putString("apiKey", apiKey);
    }

    /**
     * Parameters for register events, holding only the SDK version from getSdkVersion.
     */
    private Map<String, String> getLibraryParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("libv", getSdkVersion());
        return params;
    }

    String getProjectId() {
        return prefs.getString("project_id");
    }

    void setProjectId( String id ) {
        prefs.putString( "project_id", id );
    }

    /**
     * Stored where DeviceInfoProvider reads the device token; null removes it.
     */
    void setRegistrationId(String id) {
        prefs.putString("registration_key", id);
    }

    public String getRiAppId() {
        return prefs.getString("riAppId");
    }

    public void setRiAppId( String appId ) {
        prefs.putString( "riAppId", appId );
    }

    public String getConversionUrl() {
        return prefs.getString("conversionUrl");
    }

    public void setConversionUrl( String value ) {
        prefs.putString( "conversionUrl", value );
    }

    @Override
    public Map<String, String> getParams(EventType type) {
        Map<String, String> params = null;

        // Event types other than REGISTER and CONVERSION get null rather than an empty map.
        switch ( type ) {
            case REGISTER:
                params = getLibraryParams();
                break;
            case CONVERSION:
                // Conversion events carry the app's config params.
                params = getConfigParams();
                break;
        }

        return params;
    }

    boolean shouldUseLocation() {
        // Defaults to false when the flag was never stored.
        return this.prefs.getBoolean("useLocation", false);
    }

    void setUseLocation(boolean value) {
		this.prefs.putBoolean("useLocation", value);
    }

    /**
     * True only when api key, account token and project id are all non-empty; before init, prefs
     * is null and the result is false. init uses this to decide whether to read the asset file,
     * and configure uses it to report success.
     */
    boolean isConfigured() {
        if(prefs == null)
            return false;
        return !TextUtils.isEmpty(getApiKey()) && !TextUtils.isEmpty(getAccountToken()) && !TextUtils.isEmpty(getProjectId());
    }

    boolean hasActiveConfig() {
        // Checks only that the key exists; the stored JSON may still fail to parse, which
        // getActiveConfig reports as null.
        return this.prefs.contains("config_active");
    }

    String buildUrl( RequestType requestType ) {
        // Config requests always use buildApiUrl, so fetching config needs an API host even when a
        // routing URL is stored.
        if( !TextUtils.isEmpty(getGlobalRoutingUrl()) && requestType != RequestType.TYPE_CONFIG ) {
            return buildRoutingUrl(requestType);
        } else {
            return buildApiUrl(requestType);
        }
    }

    /**
     * Store Global Routing Url
     *
     * @param url the global routing url received from the Config request
     */
    void setGlobalRoutingUrl( String url ) {
        // Stored as given, so an empty or null URL switches buildUrl back to the API host form.
        prefs.putString( "globalRoutingUrl", url);
    }

    /**
     * This method returns Routing Url based on RequestType specified.
     * This is used if Global Routing Url is received from config.
     *
     * <global-routing-url>/<account-token>/<api-key>/<path>
     */
    String buildRoutingUrl(RequestType requestType) {
        if (requestType == null ) {
            return null;
        }

        Logger.verbose( "PIOConfM gGRUFRT requestType: "
                + requestType );

        // Example: routing URL G, token T, key K and TYPE_REGISTER give G/T/K/reg, with the path
        // last, unlike the API form where the key comes last.
        StringBuilder sb = new StringBuilder();
        String globalRoutingUrl = getGlobalRoutingUrl();
        if( TextUtils.isEmpty(globalRoutingUrl) ) {
            Logger.verbose( "PIOConfM gGRUFRT globalRoutingUrl not set" );
            return null;
        }
        sb.append( globalRoutingUrl );
        sb.append( "/" );
        sb.append( getAccountToken() );
        sb.append( "/" );
        sb.append( getApiKey() );
        sb.append( "/" );

        // Each request type maps to one path segment; TYPE_CONVERSION and TYPE_PUSH_CONVERSION
        // share conv.
        switch ( requestType ) {
            case TYPE_REGISTER:
                sb.append( "reg" );
                break;

            case TYPE_UNREGISTER:
                sb.append( "del" );
                break;

            case TYPE_ENGAGEMENT:
                sb.append( "open" );
                break;

            case TYPE_CONVERSION:
            case TYPE_PUSH_CONVERSION:
                sb.append( "conv" );
                break;

            case TYPE_MESSAGE_CENTER:
                sb.append( "ibox" );
                break;

            case TYPE_BATCH:
                sb.append( "rei" );
                break;

            case TYPE_INAPP_MSG:
                sb.append( "inapp" );
                break;

            case TYPE_EMAIL_CONVERSION:
                // A stored conversion URL replaces the whole routed URL, account and key parts
                // included; without one the path falls back to conv.
                String conversionUrl = getConversionUrl();
                Logger.verbose( "PIOConfM gUFRT conversion url: "
                        + conversionUrl );
                if(!TextUtils.isEmpty(conversionUrl)) {
                    // use the configured email-conversion url
                    return conversionUrl;
                } else {
                    sb.append( "conv" );
                }
                break;
            case TYPE_CRASH_REPORT:
                sb.append( "clog" );
                break;

            case TYPE_GEOFENCE_BEACON:
                sb.append( "geo" );
                break;

            case TYPE_MSG_CENTER_BADGE:
                sb.append( "bcnt");
                break;

            case TYPE_MC_DISPLAY_EVENT:
                sb.append( "iboxdisplayed");
                break;

            case TYPE_MC_OPEN_EVENT:
                sb.append( "iboxopened");
                break;

            case TYPE_MC_RICH_CONTENT:
                sb.append( "rcont");
                break;
        }

        Logger.verbose( "PIOConfM gGRUFRT url: "
                + sb.toString() );

        return sb.toString();
    }

    /**
     * This method returns the endpoint Url based on RequestType specified.
     *
     * https://<api-host>/v2/<account-token>/<path>/<api-key>
     */
    String buildApiUrl(RequestType requestType) {
        if (requestType == null ) {
            return null;
        }

        Logger.verbose( "PIOConfM gUFRT requestType: "
                + requestType );

        StringBuilder sb = new StringBuilder();
        sb.append( "https://" );
        String apiServer = getApiHost();
        // applyConfig always stores a host, falling back to a default when the config has none.
        if( TextUtils.isEmpty(apiServer) ) {
            Logger.verbose( "PIOConfM gUFRT apiHost not set" );
            return null;
        }
        sb.append( apiServer );
        sb.append( "/" );
        String accountToken = getAccountToken();
        if( TextUtils.isEmpty(accountToken) ) {
            if( requestType == RequestType.TYPE_MESSAGE_CENTER
                    || requestType == RequestType.TYPE_BATCH ) {
                // these requests need the accountToken
                return null;
            }
        } else {
            sb.append( "v2/" );
            sb.append( accountToken );
            sb.append( "/" );
        }

        // Engagement, conversion and push conversion all use e/, and batch and geofence/beacon
        // requests both use events/.
        switch ( requestType ) {
            case TYPE_CONFIG:
                sb.append( "fc/" );
                break;

            case TYPE_REGISTER:
                sb.append( "r/" );
                break;

            case TYPE_UNREGISTER:
                sb.append( "d/" );
                break;

            case TYPE_ENGAGEMENT:
            case TYPE_CONVERSION:
            case TYPE_PUSH_CONVERSION:
                sb.append( "e/" );
                break;

            case TYPE_MESSAGE_CENTER:
                sb.append( "i/" );
                break;

            case TYPE_BATCH:
                sb.append( "events/" );
                break;

            case TYPE_INAPP_MSG:
                sb.append( "iam/" );
                break;

            case TYPE_EMAIL_CONVERSION:
                // As in buildRoutingUrl, a stored conversion URL is returned whole, which also
                // skips the api key check below.
                String conversionUrl = getConversionUrl();
                Logger.verbose( "PIOConfM gUFRT conversion url: "
                                + conversionUrl );
                if(!TextUtils.isEmpty(conversionUrl)) {
                    // use the configured email-conversion url
                    return conversionUrl;
                } else {
                    sb.append( "e/" );
                }
                break;

            case TYPE_CRASH_REPORT:
                sb.append( "ce/" );
                break;

            case TYPE_GEOFENCE_BEACON:
                sb.append( "events/" );
                break;

            case TYPE_MSG_CENTER_BADGE:
                sb.append( "ub/" );
                break;

            case TYPE_MC_DISPLAY_EVENT:
                sb.append( "id/" );
                break;

            case TYPE_MC_OPEN_EVENT:
                sb.append( "io/" );
                break;
        }

        // The api key is checked only here, after the path is built, so an empty key yields null
        // for every type except an email conversion with a stored URL.
        if(TextUtils.isEmpty(getApiKey())) {
            return null;
        } else {
            sb.append( getApiKey() );
        }

        Logger.verbose( "PIOConfM gUFRT url: "
        + sb.toString() );

        return sb.toString();
    }


    static String getSdkVersion() {

        // Sent as libv with register events.
        return "6.51";
    }

    /**
     * Initializes the Config Manager with Context.
     */
	void init(Context context){
        // Later calls are ignored whatever context they pass, keeping the first context and store.
        if(this.context == null) {
            this.context = context;
            // The store must exist before isConfigured and loadConfigFile below, since both read
            // it.
            prefs = new PreferenceStore(context);

            configListeners = new HashMap<>();

            ConfigRequestManager requestManager = ConfigRequestManager.getInstance();
            requestManager.init(context);
            // Set up before the asset config below, whose configure() already fetches the config.
            // Config fetch results come back to onSuccess/onFailure of this instance.
            requestManager.setListener(this);

            // The asset file is read only when the stored config is incomplete, so a config
            // already in the store wins over the asset.
            if( !isConfigured()) {
                // config file
                loadConfigFile(PushConstants.configFileName, null);
                // Registration starts only if loading the file produced a complete config during
                // this call; when configure waits on an unregister before applying, no
                // registration is started here.
                if (isConfigured()) {
                    RegistrationManager.INSTANCE.register(false);
                }
            }

            ApplicationInfo applicationInfo = context.getApplicationInfo();
            this.appName = context.getPackageManager().getApplicationLabel(applicationInfo).toString();

            // receive notification when a tracked event is sent
            // to refresh the config on app-open events
            EventManager.INSTANCE.registerCallback(this);
        }
    }

    /**
     * Reads the timestamp that onSuccess stores under a token-plus-key string; a missing or
     * unparseable value returns null, which shouldFetchConfig treats as never fetched.
     */
    Date getLastFetchDate(String key) {
        String lastFetchTS = this.prefs.getString(key);

        Logger.verbose( "PIOConfM gLFTS lastFetchTS: " + lastFetchTS );

        if (TextUtils.isEmpty(lastFetchTS))
            return null;
        try {
            return PushUtils.parseDate(lastFetchTS, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        } catch (ParseException pe) {
            Logger.verbose( "PIOConfM gLFTS " + pe.getMessage() );
            return null;
        }
    }

    /**
     * Allows a fetch unless the last successful fetch for this key was under 24 hours ago; for
     * example, a difference reported as 23 hours skips the fetch, while 24 or more, or no
     * timestamp at all, allows it.
     */
    private boolean shouldFetchConfig(String key) {
        //get last fetch date from sharedpref
        Date lastFetchDate = getLastFetchDate(key);
        //get current date
        Date currentDate = new Date();

        Logger.verbose( "PIOConfM iTFF " + "lastFetchDT: " + lastFetchDate
                + " | " + "currentDT: " + currentDate );
        //last fetch date exists?
        if (lastFetchDate != null) {
            //get the duration in HOURS
            long duration = PushUtils.getTimeDifference(lastFetchDate, currentDate,
                    TimeUnit.HOURS);
            //is last fetch > than a day
            if (duration < 24 ) {
                Logger.verbose( "PIOConfM iTFF " + "Skipping config fetch" );
                return false;
            }
        }

        return true;
    }

    void applyConfig(SdkConfig sdkConfig) {

        // Only a config with a project id is applied; without one nothing is stored and only an
        // error is logged.
        Logger.verbose( "PIOConfM oC overwriting with "
        + sdkConfig.getApiKey() );

        // optional values only overwrite the stored ones when present
        if (!TextUtils.isEmpty(sdkConfig.getProjectId())) {

            // Conversion URL, RI app id and account keep their old values when the new config
            // leaves them empty, while the routing URL, api key, token and project id are always
            // overwritten.
            if( !TextUtils.isEmpty( sdkConfig.getConversionUrl() ) ) {
                setConversionUrl(sdkConfig.getConversionUrl());
            }

            if( !TextUtils.isEmpty( sdkConfig.getRiAppId() ) ) {
                setRiAppId(sdkConfig.getRiAppId());
            }

            if( !TextUtils.isEmpty(sdkConfig.getAccount() ) ) {
                setAccount(sdkConfig.getAccount());
            }

            // Falling back to the default host means buildApiUrl has a host after any applied
            // config.
            if (TextUtils.isEmpty(sdkConfig.getApiHost())) {
                setApiHost("api.evdenor.com");
            } else {
                setApiHost(sdkConfig.getApiHost());
            }

            // could've been empty
            setGlobalRoutingUrl(sdkConfig.getGlobalRoutingUrl());

            // Written unconditionally, so after this call isConfigured depends only on the new
            // config's key, token and project id.
            setApiKey(sdkConfig.getApiKey());
            setAccountToken(sdkConfig.getAccountToken());
            setProjectId(sdkConfig.getProjectId());

            // keep a copy for future comparison / reference
            saveActiveConfig(sdkConfig);
        } else {
            Logger.error("Unable to configure the SDK, kindly provide the correct Sender Id / Google Project Number.");
        }
    }

    /**
     * The token is checked before the api key, so a config missing both reports
     * INVALID_ACCOUNT_TOKEN; either failure reaches only the given callback and leaves the stored
     * state unchanged.
     */
    void configure(final SdkConfig sdkConfig, final ErrorCallback callback ) {
        final String apiKey = sdkConfig.getApiKey();
        final String accountToken = sdkConfig.getAccountToken();

        // Skip configuration if accountToken is invalid
        if (TextUtils.isEmpty(accountToken)) {
            Logger.verbose( "PIOConfM c Unable to configure the SDK, kindly provide the correct Account Token value.");
            notifyError(ConfigError.INVALID_ACCOUNT_TOKEN, callback);
            return;
        }
        // Skip configuration if apiKey is invalid
        if (TextUtils.isEmpty(apiKey)) {
            Logger.verbose( "PIOConfM c Unable to configure the SDK, kindly provide the correct API Key value.");
            notifyError(ConfigError.INVALID_APIKEY, callback);
            return;
        }

        // Registered before any branch below; each branch ends in completeListener with this same
        // key, which calls the callback once, with null on success or an exception on failure.
        addConfigListener(accountToken+apiKey, callback);

        // A stored config that no longer parses counts as none, so the new one is applied.
        if (hasActiveConfig() && getActiveConfig() != null) {
            SdkConfig oldConfig = getActiveConfig();
            if (oldConfig != null) {
                final String oldApiKey = oldConfig.getApiKey();
                final String oldAccountToken = oldConfig.getAccountToken();
                // Keys compare ignoring case, so keys that differ only in letter case count as
                // unchanged and are not re-applied.
                if (apiKey.equalsIgnoreCase(oldApiKey)
                        && accountToken.equalsIgnoreCase(oldAccountToken)) {
                    // no change in the keys; the listener was added under the keys as given
                    completeListener(accountToken+apiKey, isConfigured());
                    // The fetch uses the stored keys, which match the new ones apart from case.
                    if (shouldFetchConfig(oldAccountToken+oldApiKey)) {
                        ConfigRequestManager.getInstance().fetchConfig(oldAccountToken, oldApiKey);
                    }
                } else {
                    // Unregister existing apiKey
                    RegistrationManager.INSTANCE.unregister(true, new UnregisterCallback() {
                        @Override
                        public void onUnregistered() {
                            // Runs once the old keys are unregistered: engagement data for the old
                            // account is cleared before the new config is applied, then the caller
                            // is completed and a fetch may start for the new keys.
                            Logger.verbose("PIOConfM c Unregistered " + oldApiKey + " successfully");
                            EngagementManager.getInstance(context).clearEngagementData();
                            // old key deleted, overwrite new values
                            applyConfig(sdkConfig);
                            completeListener(accountToken+apiKey, isConfigured());

                            if (shouldFetchConfig(accountToken+apiKey)) {
                                ConfigRequestManager.getInstance().fetchConfig(accountToken, apiKey);
                            }
                        }

                        @Override
                        public void onUnregisterFailed(String reason) {
                            // don't update the keys, proceed with current config
                            Logger.verbose( "PIOConfM c Unregister failed for " + oldApiKey + ": " + reason);

                            // notify the reason and proceed
                            Logger.verbose( "PIOConfM c Account switch aborted");
                            // The stored config is left as it was, and the caller gets a failure
                            // while the old keys stay configured.
                            completeListener( accountToken+apiKey, false);
                        }
                    });
                }
            }
        } else {
            // no active keys, proceed with configuration
            applyConfig(sdkConfig);
            // Completion reflects isConfigured after applying, so a config without a project id
            // reports failure here.
            completeListener(accountToken+apiKey, isConfigured());

            if ( shouldFetchConfig(accountToken+apiKey)) {
                ConfigRequestManager.getInstance().fetchConfig(accountToken, apiKey);
            }
        }
    }

    private void notifyError(ConfigError error, ErrorCallback errorCallback) {
        notifyFailure(error.getMessage(), errorCallback);
    }

    private void notifyFailure(String cause, ErrorCallback errorCallback) {
        // A null callback makes this only build the exception, so failures during init's asset
        // load are logged and go nowhere else.
        Exception e = new Exception(cause);
        if (errorCallback != null) {
            errorCallback.onError(e);
        }
    }

    /**
     * Synchronized so that completion from the unregister callback and direct calls do not
     * interleave on the map; the callback is removed before it is called, so each registration
     * fires at most once.
     */
    private synchronized void completeListener(String key, boolean success) {
        Exception error = null;
        if (!success) {
            error = new Exception("SDK configuration failed");
        }

        if(this.configListeners != null && this.configListeners.containsKey(key)) {
            ErrorCallback listener = this.configListeners.remove(key);
            if(listener != null) {
                listener.onError(error);
            }
        }
    }

    /**
     * Returns the file's lines, each followed by a newline; on any read error it returns whatever
     * was read so far, possibly empty, which loadConfigFile reports as FILE_UNREADABLE.
     */
    private String readAssetFile(String assetFilename) {


        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;

        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetFilename), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
        } catch (Exception e) {
            Logger.verbose("PIOConfM rCF " + e.getMessage());
            if(e instanceof FileNotFoundException) {
                // the requested file was not found in assets dir
                Logger.verbose(String.format("Local %s not found. Ensure that you have downloaded the %s from Responsys -> Mobile App Console, and included it in the assets directory.", assetFilename, assetFilename));
                Logger.verbose("You can also use `EvdeNorManager.configure( )` to configure the SDK");
            }
        } finally {
            // Closing the outer reader also closes the asset stream; a close failure is only
            // logged.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Logger.verbose("PIOConfM rCF " + e.getMessage());
                }
            }
        }

        return builder.toString();
    }

    void loadConfigFile( String configFileName, ErrorCallback errorCallback ) {
        // initialization failed
        if(context == null) {
            // context is null until init has run.
            Logger.verbose( "PIOConfM c Context is null.. call init() first" );
            notifyError(ConfigError.CONTEXT_NULL, errorCallback);
            return;
        }

        // configFileName not null
        if(TextUtils.isEmpty( configFileName ) ) {
            Logger.verbose( "PIOConfM c configuration failed... configFileName is required");
            notifyError(ConfigError.MISSING_CONFIG_FILENAME, errorCallback);
            return;
        }

        String json = readAssetFile( configFileName );
        if(!TextUtils.isEmpty(json)) {
            try {
                // configure runs on this thread; any exception thrown while parsing or configuring
                // is passed to the callback with its message.
                configure(new SdkConfig(json), errorCallback);
            } catch (Exception e) {
                Logger.verbose("PIOConfM c " + e.getMessage());
                notifyFailure(e.getMessage(), errorCallback);
            }
        } else {
            Logger.verbose( "PIOConfM c unable to read config file");
            notifyError(ConfigError.FILE_UNREADABLE, errorCallback);
        }
    }

    /**
     * Uses the keys of the stored active config, so nothing is fetched before a config has been
     * applied.
     */
    private void refreshConfig() {
        SdkConfig config = getActiveConfig();
        Logger.verbose( "PIOConfM fC " + config );
        if(config != null) {
            String apiKey = config.getApiKey();
            String accountToken = config.getAccountToken();
            if (shouldFetchConfig(accountToken+apiKey)) {
                ConfigRequestManager.getInstance().fetchConfig(accountToken, apiKey);
            }
        }
    }

    SdkConfig getActiveConfig() {
        // The JSON saved by saveActiveConfig is parsed again on each call; JSON that does not
        // parse is logged and returns null, the same as a missing value.
        String activeConfigJson = this.prefs.getString("config_active");
        if (!TextUtils.isEmpty(activeConfigJson)) {
            try {
                return new SdkConfig(activeConfigJson);
            } catch (Exception e) {
                Logger.verbose( "PIOConfM gSC " + e.getMessage() );
                return null;
            }
        }
        return null;
    }

    void saveActiveConfig( SdkConfig sdkConfig ) {
        this.prefs.putString("config_active", sdkConfig.toJson());
    }

    void addConfigListener(String key, ErrorCallback listener) {
        Logger.verbose( "PIOConfM Adding config listener for " + key);

        // Null callbacks and empty keys are ignored, and before init the map is null, so the
        // callback is dropped.
        if(this.configListeners != null && listener != null &&
                !TextUtils.isEmpty(key)) {
            this.configListeners.put(key, listener);
        }
    }


    @Override
    public void onEventTracked(EventRecord event) {
        Logger.verbose( "PIOConfM oET " + event );
        if(event != null) {
            String eventName = event.getEventName();
            // Only the three app-open events refresh the config, and the 24-hour check in
            // refreshConfig stops frequent opens from fetching each time.
            switch (eventName) {
                case "$ExplicitAppOpen":
                case "$PushAppOpen":
                case "$DeepLinkAppOpen":
                    refreshConfig();
                    break;
            }
        }
    }

    public String getNotificationService() {
        return prefs.getString("notification_service");
    }

    void setNotificationService(String notificationService) {
        prefs.putString( "notification_service", notificationService );
    }


    String getApiHost() {
        return prefs.getString("apiHost");
    }

    void setApiHost( String apiHost ) {
        prefs.putString( "apiHost", apiHost );
    }

    int getMaxBatchSize() {
        // Fixed values; nothing here reads them from the fetched config.
        return 10;
    }

    int getMaxRetryCount() {
        return 2;
    }

    String getGlobalRoutingUrl() {
        return prefs.getString("globalRoutingUrl");
    }

    public String buildInAppUrl(Context context, RequestType requestType) {
        // Built on buildUrl, so the routing rules apply; only TYPE_INAPP_MSG gets query
        // parameters, and any other type returns the bare URL.
        String apiUrl = buildUrl( requestType );

        if( TextUtils.isEmpty(apiUrl)) {
            Logger.debug( "[PIOInApp] Unable to create URL for InApp message" );
            return null;
        }

        StringBuilder sb = new StringBuilder();

        sb.append(apiUrl);

        if( requestType.equals(RequestType.TYPE_INAPP_MSG) ) {
            // The provider is initialized with the given context before the device id is read.
            DeviceInfoProvider.INSTANCE.init(context);

            sb.append("?");
            sb.append("deviceId=" + DeviceInfoProvider.INSTANCE.getDeviceId());

            InAppManager imManager = InAppManager.getInstance(context);
            Date modifiedSince = imManager.getModifiedSince();
            // The date is formatted in UTC and URL-encoded, so the colons and any plus sign in the
            // offset survive the query string.
            if(modifiedSince != null) {
                // add MS
                String modifiedSinceDate = PushUtils.formatDateUtc(modifiedSince,
                        "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                try {
                    sb.append("&modifiedSince="
                            + URLEncoder.encode(modifiedSinceDate, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    Logger.debug( "PIOConfM cIAMCU " + e.getMessage() );
                }
            }
        }
        Logger.verbose( "PIOConfM cIAMCU url: " + sb.toString() );

        return sb.toString();
    }


    public String buildBadgeUrl(Context context, RequestType requestType) {

        // Every type except TYPE_MSG_CENTER_BADGE gets null; for the badge type the device id is
        // appended as di, for example URL?di=D.
        if( !requestType.equals(RequestType.TYPE_MSG_CENTER_BADGE) ) {
            Logger.verbose( "PIOConfM cMCBU Invalid requestType: " + requestType );
            return null;
        }

        String apiUrl = buildUrl( requestType );

        if( TextUtils.isEmpty(apiUrl)) {
            return null;
        }

        DeviceInfoProvider provider = DeviceInfoProvider.INSTANCE;
        provider.init(context);

        StringBuilder url = new StringBuilder();

        url.append(apiUrl);

        url.append("?");

        // append device id as a GET param
        url.append("di=" + provider.getDeviceId());

        Logger.verbose( "PIOConfM cIAMCU url: " + url.toString() );

        return url.toString();

    }

    public String buildMessageCenterUrl(Context context, RequestType requestType) {
        String apiUrl = buildUrl( requestType );

        if( TextUtils.isEmpty(apiUrl)) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(apiUrl);

        // Only TYPE_MESSAGE_CENTER gets the query string; for example, device D with no user id,
        // no verified id and no modified-since date gives URL?ver=2&deviceId=D&userID=&inbox=.
        if( requestType.equals(RequestType.TYPE_MESSAGE_CENTER) ) {
            UserManager.INSTANCE.init(context);
            DeviceInfoProvider.INSTANCE.init(context);
            sb.append("?");
            sb.append("ver=2");
            sb.append("&");
            sb.append("deviceId=" + DeviceInfoProvider.INSTANCE.getDeviceId());
            String userId = UserManager.INSTANCE.getUserId();
            // userID is always sent, empty when unknown, while verifiedUserId is added only when
            // present.
            if( TextUtils.isEmpty(userId)) {
                userId = "";
            } else {
                try {
                    userId = URLEncoder.encode(userId, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Logger.debug( "PIOConfM cMCU encoding error for " + userId );
                    Logger.debug( "PIOConfM cMCU error: " + " " + e.getMessage() );
                }
            }
            sb.append("&userID=" + userId );

            String verifiedUserId = UserManager.INSTANCE.getVerifiedUserId();
            if( !TextUtils.isEmpty(verifiedUserId)) {
                try {
                    verifiedUserId = URLEncoder.encode(verifiedUserId, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                sb.append("&verifiedUserId=" + verifiedUserId );
            }

            MessageCenterManager messageCenterManager = MessageCenterManager.getInstance(context);
            Date modifiedSince = messageCenterManager.getModifiedSince();
            if(modifiedSince != null) {
                // add MS
                String modifiedSinceDate = PushUtils.formatDateUtc(modifiedSince,
                        "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                try {
                    sb.append("&modifiedSince="
                            + URLEncoder.encode(modifiedSinceDate, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    Logger.debug( "PIOConfM cMCU " + e.getMessage() );
                }
            }

            // inbox is always the last parameter and has an empty value.
            sb.append("&inbox=");
        }
        Logger.verbose( "PIOConfM cMCU url: " + sb.toString() );

        return sb.toString();
    }

    @Override
    public void onSuccess(ServerResponse response) {
        Logger.verbose( "PIOConfM oS response: " + response );

        String configJSON = response.getBody();
        // store
        if(!TextUtils.isEmpty( configJSON )) {
            try {
                SdkConfig sdkConfig = new SdkConfig( configJSON );

                // The timestamp below is stored even when the config is unchanged, so every
                // successful fetch restarts the 24-hour wait, keyed by the fetched config's own
                // token and key.
                if( !sdkConfig.equals(getActiveConfig())) {
                    // fetched config differs
                    applyConfig(sdkConfig);
                }

                // update the last fetch ts
                storeValue(sdkConfig.getAccountToken()+sdkConfig.getApiKey(),
                        PushUtils.getCurrentIsoTimestamp());
            } catch (Exception e) {
                Logger.verbose( "PIOConfM oS " + e.getMessage() );
            }
        } else {
            Logger.verbose( "PIOConfM oS " + "Empty config-json received" );
        }
    }

    void storeValue(String key, String value) {
        this.prefs.putString(key, value);
    }

    @Override
    public void onFailure(ServerResponse response) {
        Logger.verbose( "PIOConfM oF response: " + response );

        // The data field is read as the token-plus-key string that fetchConfig sent as extra data;
        // storing null under it clears the last-fetch timestamp, so the next check for that key
        // allows a fetch.
        String key = response.getData();
        if(!TextUtils.isEmpty( key )) {
            storeValue( key, null);
        }
    }
}

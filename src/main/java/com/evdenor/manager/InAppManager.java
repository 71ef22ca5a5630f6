/*
 * Schedules and processes In-App message fetches. An app-open event reaching onEventTracked calls
 * fetchIfNeeded, which purges expired events and, when fetching is enabled and due, asks
 * InAppFetcher for the message list. The JSON reply arrives in onSuccess(ServerResponse) and is
 * parsed into messages. Each message's start, expiry and action URI are saved in preferences under
 * its event type before its formlink content is requested. The formlink reply arrives in
 * onSuccess(ServerResponse, String), which reads those keys back, puts the HTML into the action
 * URI and stores the event. A 429 failure starts a RetryWaitTask, which later posts a FetchTask to
 * the main-looper handler.
 */
package com.evdenor.manager;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener for both fetchers and as the EventManager callback. Apart from the two
 * counters and the handler, its state is kept in PreferenceStore under iam_modifiedSince,
 * iam_next_req_time and one key per event type.
 */
class InAppManager implements ServerResponseListener, ResponseListener, EventManager.EventCallback {
    private static InAppManager instance;
    private PreferenceStore prefs;
    private Context context;
    private InAppFetcher inAppFetcher;
    private FormLinkRequest formLinkFetcher;

    /**
     * Counts retries after HTTP 429. RetryWaitTask increments it before computing each delay, and
     * scheduleRetry stops once it passes 5. It is package-visible so RetryWaitTask can reach it.
     */
    AtomicInteger fetchAttempts;
    /**
     * Bound to the main looper, so every FetchTask posted by RetryWaitTask runs on the main
     * thread.
     */
    Handler handler;
    private AtomicInteger requestCount;

    /**
     * Both fetchers report back to this object. Registering with EventManager is what lets
     * app-open events reach onEventTracked.
     */
    private InAppManager(final Context context) {
        this.context = context;
        prefs = new PreferenceStore(context);
        fetchAttempts = new AtomicInteger();
        fetchAttempts.set(0);
        requestCount = new AtomicInteger();
        requestCount.set(0);
        handler = new Handler(Looper.getMainLooper());
        inAppFetcher = new InAppFetcher();
        inAppFetcher.init(context);
        inAppFetcher.setListener(this);

        formLinkFetcher = new FormLinkRequest();
        formLinkFetcher.init(context);
        formLinkFetcher.setListener(this);
        EventManager.INSTANCE.registerCallback(this);
    }

    // Tracks $ExplicitAppOpen while the app is open
    private void handleExplicitAppOpen(com.evdenor.manager.iam.InAppMessage msg) {
        // Called from the formlink callback with the rebuilt message. For any other event name, or
        // any app state other than OPEN, nothing happens.
        if (msg.getEventName().equals("$ExplicitAppOpen") && ActivityLifecycleTracker.INSTANCE.getAppState().equals(ActivityLifecycleTracker.AppState.OPEN)) {
            Logger.verbose("PIOIAMM tIAM Tracking IAM: " + msg.getEventName() + ", " + msg.getActionUri());
            EvdeNorManager.getInstance(context).trackEvent("$ExplicitAppOpen");
        }
    }


    /**
     * Checks the message for an overlapping event and stores the result
     * if its action URI is a show-IAM URI.
     *
     * @param msg - EventActionDetailMessage
     */
    private void storeOverlappingEvent(com.evdenor.manager.iam.InAppMessage msg) {
        Logger.verbose("PIOIAMM sE");
        InAppEventManager manager = InAppEventManager.getInstance(context);
        String showIamUrl = msg.getActionUri();
        // A message whose action URI is empty or is not a show-IAM URI is dropped here without
        // being stored.
        if (!TextUtils.isEmpty(showIamUrl) && PushUtils.isShowIamUri(context, Uri.parse(showIamUrl))) {
            com.evdenor.manager.iam.InAppMessage eventActionDetail = manager.checkEventOverlap(msg);
            if (eventActionDetail != null) {
                // Store the overlapping event
                manager.storeEventData(eventActionDetail);
            }
        }
    }

    /**
     * HTTP call to fetch formlink content
     *
     * @param formLinkUrl
     * @param eventType
     */
    final void fetchFormLink(String formLinkUrl, String eventType) {
        Logger.info("PIOIAMM fFLIAM formLinkUrl :" + formLinkUrl);
        // Reached from fetchContentFor and from FetchTask on a retry. The event type is passed
        // through so the response callback can find the keys that storeMessageKeys saved.
        if (!TextUtils.isEmpty(formLinkUrl)) {
            formLinkFetcher.fetchFormLink(formLinkUrl, eventType);
        } else {
            Logger.debug("[PIOInApp] Formlink URL not available to fetch the content.");
        }
    }

    /*
     * An In-App messages fetch is carried out only if the inAppFetchEnabled flag is enabled (default true).
     * */
    private boolean isFetchEnabled() {
        return prefs.getBoolean("inAppFetchEnabled", true);
    }

    public static InAppManager getInstance(Context context) {
        // The Context from the first call is kept for the instance's lifetime; later calls return
        // the same object and ignore their argument.
        if (instance == null) {
            instance = new InAppManager(context);
        }
        return instance;
    }

    /**
     * Get the ISO-8601 timestamp that determines the next In-App messages fetch
     *
     * @return Date ISO-8601 timestamp previously stored
     */
    private Date getNextRequestTime() {
        String nextRequestTime = prefs.getString("iam_next_req_time");
        Logger.verbose("PIOIAM gNRTS nextRequestTime: " + nextRequestTime);
        Logger.verbose("[PIOInApp] Current date: " + PushUtils.getCurrentIsoTimestamp() +
                " InApp messages will be next fetched on date: " + nextRequestTime);

        // An empty or unparseable stored value gives null, and shouldFetch then lets the fetch go
        // ahead.
        if (!TextUtils.isEmpty(nextRequestTime)) {
            try {
                return PushUtils.parseDate(nextRequestTime, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            } catch (ParseException e) {
                Logger.debug("PIOIAM gNRTS " + e.getMessage());
            }
        }
        return null;
    }

    /*
     * To determine if IAM messages need to be fetched.
     * Returns true if any of the following conditions is true,
     * (i) The difference between previous fetch and current time is greater than 24Hrs
     * (ii) There is no next request time stored
     * (iii) The current time is greater than the next request time
     * */
    private boolean shouldFetch() {
        Date modifiedSince = getModifiedSince();
        Date currentDT = new Date();

        Logger.verbose("PIOIAMM iTFF modifiedSince: " + modifiedSince + " | currentDT: " + currentDT);
        Logger.verbose("PIOIAMM iTFF nextRequestTS: " + getNextRequestTime() + " | currentDT: " + currentDT);

        // Example: a last successful fetch 30 hours ago gives diff 30 > 24. The stored next
        // request time is then cleared and a fetch proceeds even if the server asked to wait
        // longer.
        long diff = PushUtils.getTimeDifference(modifiedSince, currentDT, TimeUnit.HOURS);
        if (diff > 24) {
            saveNextRequestTime(null);
            return true;
        }

        Date nextReq = getNextRequestTime();
        // Returns false only when a next request time is stored and compareDates(nextReq, now) is
        // zero or positive. A missing or unparseable time allows the fetch.
        return !(nextReq != null && PushUtils.compareDates(nextReq, currentDT) >= 0);
    }

    /**
     * Extracts the formlink URL from the "url" parameter of the action URI
     *
     * @param uri
     */

    private String getFormLinkUrl(Uri uri) {
        // An empty result makes fetchContentFor skip the message without storing its keys.
        String url = PushUtils.getShowIamParam(uri, "url", context);
        Logger.debug("PIOIAMM pFLUFAU : " + url);
        return url;
    }

    /*
     * Constructs InApp message object
     * Saves the next_req_time received in the message
     * */
    private List<InAppMessage> parseMessages(String message) {
        Logger.verbose("PIOIAMM sM parseIAMMessages");
        List<InAppMessage> iamList = new ArrayList<>();
        if (!TextUtils.isEmpty(message)) {

            PushUtils.logLongString(message);

            try {
                JSONObject obj = new JSONObject(message);
                String nextReqTime = PushUtils.getJsonString(obj, "next_req_time");
                // A trailing "Z" becomes "+00:00", so a value ending in ":00Z" ends in
                // ":00+00:00". That is the offset form the stored timestamps are parsed back with.
                if (!TextUtils.isEmpty(nextReqTime))
                    nextReqTime = nextReqTime.replaceAll("Z$", "+00:00");
                // Saved whatever getJsonString returned, so each parsed body replaces the previous
                // value, even when the body has no next_req_time.
                saveNextRequestTime(nextReqTime);

                JSONArray jsonArray = obj.optJSONArray("event_actions");
                // Without an event_actions array the list stays empty. A JSONException is logged
                // and the messages parsed so far are returned, which is none when the top-level
                // object fails.
                if (jsonArray != null) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        String engId = PushUtils.getJsonString(jsonObject, "ei");
                        JSONObject eventActionJson = jsonObject.optJSONObject("p_event_action");
                        String eventType = PushUtils.getJsonString(eventActionJson, "event_type");
                        String startTS = PushUtils.getJsonString(eventActionJson, "start_ts");
                        // Same trailing-Z rewrite as next_req_time, applied to both start and
                        // expiry timestamps.
                        if (!TextUtils.isEmpty(startTS))
                            startTS = startTS.replaceAll("Z$", "+00:00");
                        String endTS = PushUtils.getJsonString(eventActionJson, "expiry_ts");
                        if (!TextUtils.isEmpty(endTS))
                            endTS = endTS.replaceAll("Z$", "+00:00");
                        String actionUri = resolveActionUri(PushUtils.getJsonString(eventActionJson, "action_uri"));

                        InAppMessage iamMessage = new InAppMessage();
                        iamMessage.setEngagementId(engId);
                        iamMessage.setStartTs(startTS);
                        iamMessage.setExpiryTs(endTS);
                        if (actionUri != null) {
                            iamMessage.setActionUri(Uri.parse(actionUri));
                        }
                        iamMessage.setEventType(eventType);
                        iamList.add(iamMessage);
                    }
                }
            } catch (JSONException e) {
                Logger.debug("PIOMCM sM " + e.getMessage());
            }
        }
        return iamList;
    }

    /**
     * Rewrites the scheme to "pio-" plus an app id when PushUtils.getSchemeAppId returns a value
     * containing "_" and extractAppId yields a non-empty id; otherwise the scheme is kept. Any
     * exception returns the input string unchanged.
     */
    private String resolveActionUri(String actionUri) {
        try {
            Uri uri = Uri.parse(actionUri);
            String originalScheme = uri.getScheme();
            String schemeAppId = PushUtils.getSchemeAppId(originalScheme);
            String scheme;
            if (!TextUtils.isEmpty(schemeAppId) && schemeAppId.contains("_")) {
                // Rewrite the scheme to pio-<appId>
                String appId = PushUtils.extractAppId(schemeAppId);
                if (!TextUtils.isEmpty(appId)) {
                    scheme = "pio-" + appId;
                } else {
                    scheme = originalScheme;
                }
            } else {
                scheme = originalScheme;
            }
            // buildUpon keeps authority, path, query and fragment, so only the scheme differs in
            // the result.
            return uri.buildUpon().scheme(scheme).build().toString();
        } catch (Exception e) {
            Logger.verbose("PIOIAMM pAUS Invalid uri: " + e.getMessage());
            return actionUri;
        }
    }

    /*
     * Remove expired In-App events
     * */
    private void purgeExpired() {
        Logger.info("PIOIAMM pEIAM Purging any expired messages ::");
        InAppEventManager.getInstance(context).removeExpiredEvents();
    }


    /*
     * Fetch HTML content for a message received from the server
     * */
    private void fetchContentFor(InAppMessage iamMessage) {
        // getActionUri returns the Uri set in parseMessages from the resolved action URI.
        String formLinkUrl = getFormLinkUrl(iamMessage.getActionUri());

        if (!TextUtils.isEmpty(formLinkUrl)) {
            Logger.debug("FormLink :: " + formLinkUrl);
            Logger.debug("[PIOInApp] Fetch HTML content for InApp message, Formlink URL: " + formLinkUrl);
            // Keys are saved before the request because the formlink callback receives only the
            // event type and rebuilds the message from them.
            storeMessageKeys(iamMessage);
            fetchFormLink(formLinkUrl, iamMessage.getEventType());
        } else {
            Logger.debug("[PIOInApp] HTML content URL is not available for the InApp message: " + iamMessage.toString());
        }
    }

    /*
     * Retry the fetch after a backoff delay while the attempt count allows it
     * */
    private void scheduleRetry(String formLinkUrl, String eventType) {
        // Example: the first 429 sees 0 and starts a task that raises the count to 1. The sixth
        // sees 5 and raises it to 6. Any later 429 sees 6 and schedules nothing.
        if (fetchAttempts.get() <= 5) {
            // The new thread only computes the delay and posts a FetchTask. The fetch itself then
            // runs on the main thread.
            new Thread(new RetryWaitTask(this, formLinkUrl, eventType)).start();
        }
    }

    private void handleMessages(String message) {
        List<InAppMessage> eventActions = new ArrayList<>();
        if (message != null) {
            List<InAppMessage> messages = parseMessages(message);

            // Fetch content for $ExplicitAppOpen messages first
            for (InAppMessage iamMessage : messages) {
                if (iamMessage.getEventType().equals("$ExplicitAppOpen")) {
                    fetchContentFor(iamMessage);
                }
            }

            // Runs over every message, including the $ExplicitAppOpen ones that the first loop
            // already passed to fetchContentFor.
            for (InAppMessage iamMessage : messages) {
                fetchContentFor(iamMessage);
            }
        }
    }

    /*
     * Save modifiedSince timestamp
     * */
    private void saveModifiedSince(String modifiedSince) {
        prefs.putString("iam_modifiedSince", modifiedSince);
    }

    /**
     * Package-visible so FetchTask can clear the time with null before a retry, which lets
     * shouldFetch allow the next fetch.
     */
    final void saveNextRequestTime(String nextRequestTime) {
        prefs.putString("iam_next_req_time", nextRequestTime);
    }

    /*
     * Store the message's start, end and action URI under its eventType
     * */
    private void storeMessageKeys(InAppMessage message) {
        // Keys go under the message's event type, so a later message of the same type replaces
        // them before an earlier formlink reply arrives. The _startts, _endts and _actionuri
        // prefixes let onSuccess tell values apart, since the Set keeps no order.
        if (message != null) {
            String eventType = message.getEventType();
            Set<String> eventActionDetail = new HashSet<>();
            eventActionDetail.add("_startts" + message.getStartTs());
            eventActionDetail.add("_endts" + message.getExpiryTs());
            eventActionDetail.add("_actionuri" + message.getActionUri());
            prefs.putSet(eventType, eventActionDetail);
        }
    }

    // Callback from formlink API fetch content
    @Override
    public void onSuccess(ServerResponse response, String eventType) {

        Logger.debug("PIOIAMM oS FormlinkResp ::" + response.getBody() + "EventType ::" + eventType);
        Logger.debug("[PIOInApp] Response received for fetching HTML content for InApp message. Response: " + response.getBody());
        com.evdenor.manager.iam.InAppMessage eventActionDetail = new com.evdenor.manager.iam.InAppMessage();

        if (response != null) {
            {
                if (eventType != null) {
                    // Reads back the keys storeMessageKeys saved for this event type. If none are
                    // found, nothing is stored or tracked.
                    Set<String> eventActionDetails = prefs.getSet(eventType);
                    if (eventActionDetails != null && eventActionDetails.size() > 0) {
                        List<String> eventActionDetailList = new ArrayList<>(eventActionDetails);
                        if (eventActionDetailList.size() > 0) {
                            for (String eventActionDetailStr : eventActionDetailList) {
                                Logger.verbose("PIOIAMM oS eventActionDetail: " + eventActionDetailStr);

                                if (eventActionDetailStr.startsWith("_startts")) {
                                    eventActionDetail.setStartTs(eventActionDetailStr
                                            .replace("_startts", ""));
                                } else if (eventActionDetailStr.startsWith("_endts")) {
                                    eventActionDetail.setExpiryTs(eventActionDetailStr
                                            .replace("_endts", ""));
                                } else if (eventActionDetailStr.startsWith("_actionuri")) {
                                    String actionUri = eventActionDetailStr.replace("_actionuri", "");
                                    actionUri = actionUri.substring(0, actionUri.indexOf("url"));
                                    // If encoding fails, the truncated URI is kept without the
                                    // html parameter.
                                    try {
                                        actionUri = actionUri
                                                + "html="
                                                + URLEncoder.encode(response.getBody(), "UTF-8");
                                    } catch (Exception e) {
                                        Logger.verbose("PIOIAMM oS Exception: " + e.getMessage());
                                    }
                                    Logger.verbose("PIOIAMM oS action uri: " + actionUri);
                                    eventActionDetail.setActionUri(actionUri);
                                }
                            }
                        }

                        // Removing the keys means a repeated reply for the same event type finds
                        // nothing and stops at the size check.
                        prefs.remove(eventType);
                        eventActionDetail.setEventName(eventType);

                        // Storing happens only for show-IAM action URIs, while the explicit
                        // app-open check runs either way.
                        storeOverlappingEvent(eventActionDetail);
                        handleExplicitAppOpen(eventActionDetail);

                    }
                }
            }
        }
    }

    /**
     * Formlink failures are only logged. The keys for the event type stay in preferences until a
     * later success for that type removes them.
     */
    @Override
    public void onFailure(ServerResponse response, String eventType) {
        Logger.debug("Error occurred while fetching formlink for eventType :: " + eventType + ": Error reason :: " + response.getBody());
        Logger.debug("[PIOInApp] Fetch HTML content for InApp message failed. Error: " + response.getBody());
    }

    @Override
    public void onSuccess(ServerResponse response) {
        if (response != null) {
            Logger.debug("PIOIAMM oS JsonResponse for IAM Fetch :: " + response.getBody());
            try {
                // A body that is not a JSON object throws here, so no modified-since time is saved
                // and no message is handled.
                new JSONObject(response.getBody());
                String currentIsoWithTz = PushUtils.formatCurrentDate("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                // Saving the current time here makes shouldFetch's 24-hour check count from this
                // response.
                saveModifiedSince(currentIsoWithTz);
                Logger.debug("[PIOInApp] Response received for fetching InApp messages. Response: " + response.getBody());
                handleMessages(response.getBody());
            } catch (JSONException e) {
                Logger.verbose(e.getMessage());
            }
        }
    }

    // Callback from In-App messages fetch
    @Override
    public void onFailure(ServerResponse response) {
        Logger.verbose("PIOIAMM oF Error while getting messages");
        String error = response.getBody();
        Logger.verbose("PIOIAMM oF Reason: " + error);
        Logger.debug("[PIOInApp] Fetch InApp messages failed. Error: " + error);
        // Only HTTP 429 schedules a retry. The null URL and event type make FetchTask skip the
        // formlink fetch and call only fetchIfNeeded.
        if (response.getStatusCode() == 429)
            scheduleRetry(null, null);
    }

    // IAM Flow if events are tracked/triggered
    @Override
    public void onEventTracked(EventRecord event) {
        Logger.verbose("PIOIAMM oET " + event);

        // Nothing happens before ConfigManager reports configured. Event names other than the
        // three app-open ones fall through the switch without effect.
        if (ConfigManager.INSTANCE.isConfigured() && event != null) {

            switch (event.getEventName()) {
                case "$ExplicitAppOpen":
                case "$DeepLinkAppOpen":
                case "$PushAppOpen":
                    // IAM Fetch flow: fetch if needed
                    fetchIfNeeded();
                    break;
            }
        }
    }

    /**
     * Fetch InApp messages if necessary. InApp messages are fetched if
     * [Method 1] InApp fetch is enabled. If not fetch request will not be made
     * [Method 2] Current date is greater than server response next request date. If not fetch request will be ignored
     * Expired InApp messages are purged whenever InApp fetch is enabled
     */
    void fetchIfNeeded() {
        if (isFetchEnabled()) {
            purgeExpired();
            if (shouldFetch()) {
                Logger.verbose("PIOIAMM fIAM fetching messages ");
                Logger.debug("[PIOInApp] Fetch InApp messages initiated.");
                // InAppFetcher ignores the call while its previous request is in progress. The
                // result comes back through onSuccess or onFailure.
                inAppFetcher.fetch();
            } else {
                Logger.verbose("PIOIAMM fIAM Skipping fetch...");
                Logger.debug("[PIOInApp] Not fetching In-App messages. Error: Next-fetch time is not reached.");
            }
        } else {
            Logger.verbose("PIOIAMM fIAM In App Msgs fetch is disabled");
            Logger.debug("[PIOInApp] Not making In-App messages fetch request as In-App fetch is not enabled or SDK not configured. " +
                    "Call `setInAppMessageFetchEnabled()` to fetch the In-App messages and " +
                    "`configure()` to configure the SDK with correct API Key and Account Token");
        }
    }

    /**
     * Get the ISO-8601 timestamp of the last successful InApp messages fetch
     *
     * @return Date ISO-8601 timestamp previously stored
     */
    Date getModifiedSince() {
        // Written by onSuccess after each reply that parses as JSON. An empty or unparseable value
        // gives null.
        String modifiedSince = prefs.getString("iam_modifiedSince");
        Logger.verbose("PIOIAMM gMS modifiedSince: " + modifiedSince);
        if (!TextUtils.isEmpty(modifiedSince)) {
            try {
                return PushUtils.parseDate(modifiedSince, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            } catch (ParseException e) {
                Logger.debug("PIOIAMM gMS " + e.getMessage());
            }
        }
        return null;
    }
}

package com.evdenor.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the locally stored event batches to the server.
 *
 */
final class BatchRequestManager extends BaseRequestManager implements EventManager.EventCallback {

    private static BatchRequestManager instance;

    private EventBatch currentBatch;

    /**
     * Set when syncIfReady claims a batch. Cleared by onResponse or by any path that ends without
     * sending.
     */
    private boolean requestInProgress;

    private boolean syncScheduled;

    /**
     * The monitor is the class object, so every holder of this lock shares it.
     */
    private Object lock = BatchRequestManager.class;

    private BatchRequestManager() {

    }

    private void deleteBatchAndLogId(EventBatch batch) {
        if (EventManager.INSTANCE.deleteBatch(batch)) {
            Logger.verbose("PIOBatReqM cBSF Batch successfully deleted: " + batch.getBatchId());
        } else {
            Logger.verbose("PIOBatReqM cBSF Unable to delete batch: " + batch.getBatchId());
        }
    }

    private void deleteBatchAndLog(EventBatch batch) {

        if (EventManager.INSTANCE.deleteBatch(batch)) {
            Logger.verbose("PIOBatReqM cBSS Batch successfully deleted");
        } else {
            Logger.verbose("PIOBatReqM cBSS Unable to delete batch");
        }
    }

    /**
     * Returns a json payload for the list of pending events
     *
     * @param eventsList list of events to export for sync
     *
     * @return json payload in string format
     */
    private String buildPayload(List<EventRecord> eventsList) {

        try {

            JSONObject jsonObject = new JSONObject();
            // setup the global level payload
            JSONObject global = new JSONObject();
            global.put("sent_at", PushUtils.formatCurrentDate(
                    "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"));
            global.put("client_id", DeviceInfoProvider.INSTANCE.getDeviceId());

            // handle the list of events
            JSONArray events = new JSONArray();
            for (EventRecord eventRecord : eventsList) {
                JSONObject ev = new JSONObject();

                ev.put("type", eventRecord.getEventName());
                ev.put("id", eventRecord.getEventId());
                // The user id is read when the payload is built, not when the event was tracked.
                ev.put("user_id", UserManager.INSTANCE.getUserId());
                ev.put("timestamp", eventRecord.getTimestamp());
                ev.put("session_id", eventRecord.getSessionId());

                String extra = eventRecord.getExtra();
                Logger.verbose("PIOBatReqM cJFE extra: " + extra);
                // Attributes are added only for a non-empty extra, which is parsed as a query
                // string.
                if (!TextUtils.isEmpty(extra)) {
                    ev.put("attributes", new JSONObject(
                            PushUtils.parseQueryString(extra)));
                }

                events.put(ev);
            }

            jsonObject.put("global", global);
            jsonObject.put("events", events);
            Logger.verbose("PIOBatReqM cJFE " + jsonObject.toString());
            return jsonObject.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only on JSONException. The caller then sends a null payload.
        return null;
    }

    /**
     * Returns the json formatted string for the events string
     *
     * @param eventBatch batch of local events
     *
     * @return json payload
     */
    private String getRequestPayload(EventBatch eventBatch) {
        // fetch the pending events
        Logger.verbose("PIOBatReqM gBSRP");

        List<EventRecord> eventList = eventBatch.getEvents();
        Logger.verbose("PIOBatReqM gBSRP events: " + eventList);
        if (eventList == null) {
            return null;
        }

        // fetch the json formatted data
        return buildPayload(eventList);
    }

    /**
     * Use the getInstance method for the singleton instance of this class.
     *
     * @return a singleton instance of this object
     */
    public static BatchRequestManager getInstance() {
        if (instance == null) {
            instance = new BatchRequestManager();
        }

        return instance;
    }

    private Runnable createSyncRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                synchronized(lock) {
                    syncIfReady();
                }
            }
        };
    }

    /**
     * Posts a sync to the main thread unless one is already scheduled.
     *
     */
    private void scheduleSync() {
        if (syncScheduled == false) {
            syncScheduled = true;
            // The 1 ms delay on the main looper defers the sync until the current message
            // finishes. Several triggers in that window then cost one sync.
            new Handler(Looper.getMainLooper()).postDelayed(createSyncRunnable(), 1);
        }
    }

    private void syncBatch(final EventBatch eventBatch) {

        currentBatch = eventBatch;

        // update the send timestamp, in seconds since the epoch (milliseconds overflow an int)
        eventBatch.setSendTimestamp((int) (System.currentTimeMillis() / 1000));

        if (currentBatch != null) {
            List<EventRecord> records = currentBatch.getEvents();
            // Batches can arrive without their events, so they are loaded from storage and cached
            // on the batch.
            if ((records == null) || records.isEmpty()) {
                records = EventManager.INSTANCE.loadEventsForBatch(currentBatch);
                currentBatch.setEvents(records);
            }

            List<EventRecord> batchEvents = currentBatch.getEvents();
            if ((batchEvents == null) || (batchEvents.isEmpty())) {
                Logger.verbose("PIOBatReqM syB No events to fetch so deleting from local storage");
                deleteBatchAndLog(currentBatch);
            }

            String requestUrl = getUrl();
            Logger.debug("PIOBatReqM syB Request Url: " + requestUrl);
            // With no URL the batch is dropped and both flags are cleared, so the next trigger can
            // start fresh.
            if (null == requestUrl) {

                // mark the request as not in progress
                requestInProgress = false;

                syncScheduled = false;

                deleteBatchAndLog(currentBatch);
            } else {
                String jsonPayload = getRequestPayload(currentBatch);
                Map<String, String> params = new HashMap<>();
                params.put("httpRequestUrl", requestUrl);
                params.put("payload", jsonPayload);
                params.put("httpRequestContentType",
                        "application/json");
                params.put("httpRequestHeaderAccept",
                        "application/json");
                params.put("httpRequestType", "POST");

                sendRequest(params);
            }
        }
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        if (connected) {
            syncIfReady();
        }
    }

    @Override
    public void onResponse(ServerResponse serverResponse) {
        // mark the request as not in progress
        requestInProgress = false;

        syncScheduled = false;

        Logger.debug("PIOBatReqM oARR" + serverResponse.getBody());

        // check the response status
        if (serverResponse.getStatusCode() == HttpURLConnection.HTTP_ACCEPTED ||
                serverResponse.getStatusCode() == HttpURLConnection.HTTP_OK) {
            deleteBatchAndLog(currentBatch);
        } else {
            // sync failed: keep the batch and its events for a retry; syncIfReady drops it once
            // the retry count passes the maximum
            currentBatch.setRetryCount(currentBatch.getRetryCount() + 1);
            EventManager.INSTANCE.saveBatch(currentBatch);
        }
    }

    @Override
    public void init(Context context) {
        // The device and user providers are initialized before registering, because buildPayload
        // reads both once events arrive.
        super.init(context);

        DeviceInfoProvider.INSTANCE.init(context);

        UserManager.INSTANCE.init(context);

        // register for events
        EventManager.INSTANCE.registerCallback(this);
    }

    protected String getUrl() {
        return ConfigManager.INSTANCE.buildUrl(RequestType.TYPE_BATCH);
    }

    /**
     * Checks run in order: connectivity, then stored events, then the in-flight request. A busy
     * request turns this call into a scheduled retry.
     */
    void syncIfReady() {
        Logger.verbose("PIOBatReqM sB");
        if (ConnectivityMonitor.INSTANCE.isConnected()) {

            if (EventManager.INSTANCE.hasStoredEvents()) {

                Logger.verbose("PIOBatReqM sB Events available for sync");

                if (!requestInProgress) {

                    Logger.debug("PIOBatReqM sB Request now in progress");

                    // mark the record as in progress
                    requestInProgress = true;

                    final EventBatch eventBatch = EventManager.INSTANCE.getNextBatch();
                    if (eventBatch != null) {
                        // Strictly greater, so a batch whose retry count equals the maximum is
                        // still sent.
                        if (eventBatch.getRetryCount() > ConfigManager.INSTANCE.getMaxRetryCount()) {
                            // mark the request as not in progress
                            requestInProgress = false;

                            syncScheduled = false;

                            deleteBatchAndLogId(eventBatch);
                        } else {

                            Logger.verbose("PIOBatReqM sB Sync Batch");

                            // sync this batch
                            syncBatch(eventBatch);
                        }
                    }
                } else {
                    // schedule a sync
                    scheduleSync();
                }
            } else {
                // mark the request as not in progress
                requestInProgress = false;

                syncScheduled = false;
            }
        } else {
            // mark the request as not in progress
            requestInProgress = false;
        }
    }


    /**
     * Called when a new event has been tracked.
     *
     * @param eventRecord the newly created event.
     */
    @Override
    public void onEventTracked(EventRecord eventRecord) {
        Logger.verbose("PIOBatReqM oET " + eventRecord);

        if (null == eventRecord) {
            Logger.verbose("PIOBatReqM oET event null");
            return;
        }

        String eventName = eventRecord.getEventName();
        Logger.verbose("PIOBatReqM oET " + eventName);
        if (!TextUtils.isEmpty(eventName)) {

            // skip the app-open events
            if (!(eventName.equalsIgnoreCase("$ExplicitAppOpen")
                    || eventName.equalsIgnoreCase("$PushAppOpen")
                    || eventName.equalsIgnoreCase("$DeepLinkAppOpen"))) {
                scheduleSync();
            }
        }
    }
}

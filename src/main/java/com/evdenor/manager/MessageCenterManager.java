/*
 * Fetches inbox messages from a server and stores them in local SQLite tables, with fetches
 * throttled by two timestamps kept in PreferenceStore. A singleton, created on the first
 * getInstance call, registers itself with EventManager so that app-open events call fetchMessages.
 * fetchMessages checks the enabled flag, purges expired rows and checks isTimeToFetch before
 * handing the request to MessageCenterRequest. The request reports back through onSuccess or
 * onFailure. On success, the fetch time becomes modifiedSince, and saveMessages stores the
 * server's next_req_time and each message with a 15-day expiry, plus its form link with a 30-day
 * expiry.
 */
package com.evdenor.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MessageCenterManager implements ServerResponseListener, EventManager.EventCallback {
    /**
     * Shared instance, created once by getInstance and not replaced afterwards.
     */
    private static MessageCenterManager instance;
    private Context context;
    private PreferenceStore prefs;
    private AtomicInteger requestCounter;
    private MessageCenterRequest messageCenterRequest;
    private HashMap<String, MessageCenterListener> callbacks;
    /**
     * The request object is wired to report back to this manager, and the manager subscribes to
     * tracked events, so both response handling and app-open triggers depend on this constructor
     * running.
     */
    private MessageCenterManager(Context context) {
        this.context = context;
        this.prefs = new PreferenceStore(context);
        this.requestCounter = new AtomicInteger();
        requestCounter.set(0);
        messageCenterRequest = new MessageCenterRequest();
        messageCenterRequest.init(context);
        // Without this listener, onSuccess and onFailure would never be called for fetches started
        // here.
        messageCenterRequest.setListener(this);
        callbacks = new HashMap<>();
        EventManager.INSTANCE.registerCallback(this);
    }
    /**
     * Parses an offset timestamp, adds whole calendar days and formats it back in the same
     * pattern. For example, a fetch time on the 1st of a month plus 15 gives the 16th at the same
     * clock time. If parsing fails, the Calendar keeps the current time, so the result is now plus
     * the given days.
     */
    private String addDays(String date, int days) {
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(PushUtils.parseDate(date, "yyyy-MM-dd'T'HH:mm:ssZZZZZ"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        c.add(Calendar.DATE, days);
        return PushUtils.formatDate(c.getTime(), "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    }
    /**
     * A context passed after the first call is ignored, because the existing instance is returned
     * unchanged.
     */
    public static MessageCenterManager getInstance(Context context) {
        if (instance == null) {
            instance = new MessageCenterManager(context);
        }
        return instance;
    }
    /**
     * Returns null when the stored value is empty or cannot be parsed, which isTimeToFetch treats
     * as no server-imposed wait.
     */
    private Date getNextRequestTime() {
        String nextRequestTS = prefs.getString("next_req_time");
        Logger.verbose(("PIOMCM gNRTS nextRequestTS: " + nextRequestTS));
        if (TextUtils.isEmpty(nextRequestTS))
            return null;
        try {
            return PushUtils.parseDate(nextRequestTS, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        } catch (ParseException e) {
            Logger.debug("PIOMCM gNRTS " + e.getMessage());
        }
        return null;
    }
    /**
     * The order of steps matters: disabled returns before touching the database, expired rows are
     * purged even when the time check then skips the fetch, and only then is a network request
     * made.
     */
    void fetchMessages()
    {
        Logger.verbose(("PIOMCM fM fetching messages "));
        // This fixed name is URL-encoded and appended to the request URL by
        // MessageCenterRequest.buildUrl.
        String messageCenterName = "ORCL_RI_ALL";
        Logger.debug("[PIOMessageCenter] Fetch messages for MessageCenter: " +messageCenterName);

        if (!isEnabled()) {
            Logger.debug(("PIOMCM fM Message Center feature is disabled"));
            Logger.debug("[PIOMessageCenter] Fetch  MessageCenter messages failed. Error: Message Center not enabled. Call setMessageCenterEnabled to fetch the messages.");
            return;
        }
        deleteExpiredMessages();
        if (!isTimeToFetch()) {
            Logger.debug(("PIOMCM fM Skipping fetch..."));
            Logger.debug("[PIOMessageCenter] Not making messages fetch request. Error: Nextfetch time is not reached.");
            return;
        }
        messageCenterRequest.requestMessages(messageCenterName);
    }
    /**
     * Fetches when the last successful fetch is more than 24 hours old, regardless of the server's
     * next time. Otherwise it skips while the stored next_req_time is not earlier than now.
     * Example: a last fetch 30 hours ago gives 30 > 24, so it fetches. A last fetch 2 hours ago
     * with next_req_time one hour ahead skips.
     */
    private boolean isTimeToFetch() {
        Date modifiedSince = getModifiedSince();

        Date currentDT = new Date();
        Logger.verbose("PIOMCM iTFF modifiedSince: " + modifiedSince + " | currentDT: " + currentDT);
        Logger.verbose("PIOMCM iTFF nextRequestTS: " + getNextRequestTime() + " | currentDT: " + currentDT);

        long diffInHours = PushUtils.getTimeDifference(modifiedSince, currentDT, TimeUnit.HOURS);
        if (diffInHours > 24) {
            // After the 24-hour window the stored server time is cleared, so only the next
            // successful response sets a new wait.
            setNextRequestTime(null);
            return true;
        }

        Date nextTimeForRequest = getNextRequestTime();
        if (nextTimeForRequest != null) {
            // A compareDates result of zero or more for (stored time, now) means the wait has not
            // passed.
            Integer result = PushUtils.compareDates(nextTimeForRequest, currentDT);
            if (result >= 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onSuccess(ServerResponse response) {
        Logger.verbose(("PIOMCM oS response: " + response));
        Logger.debug("[PIOMessageCenter] Fetch MessageCenter messages succeeded.");

        try {
            JSONObject jsonObject = new JSONObject(response.getBody());
            Logger.verbose(("PIOMCM oS Message Inbox messages received successfully"));
            Logger.debug("[PIOMessageCenter] Response received for fetching messages, response: " + response.getBody());
            // One timestamp serves as modifiedSince, as fetch_datetime and as the base for both
            // expiry dates, so all rows of a fetch share it.
            final String fetchDate = PushUtils.formatCurrentDate("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            // modifiedSince is updated before saveMessages runs, so it advances even when
            // saveMessages then drops the response for an API-key mismatch.
            setModifiedSince(fetchDate);
            saveMessages(response.getBody(), fetchDate, response.getData());
        } catch (JSONException e) {
            Logger.debug("[PIOMessageCenter] Fetch rich content for inbox message succeeded.");
            notifyCallback(true, response.getData(), response.getBody(), null);
        }
    }

    /**
     * Returns null when nothing is stored or the value cannot be parsed in the offset pattern.
     */
    Date getModifiedSince() {
        String lastModifiedTs = prefs.getString("modifiedSince");
        Logger.verbose("PIOMCM gLRTS modifiedSince: " + lastModifiedTs);

        if (TextUtils.isEmpty(lastModifiedTs))
            return null;
        try {
            return PushUtils.parseDate(lastModifiedTs,
                    "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        } catch (ParseException e) {
            Logger.debug("PIOMCM gLRTS " + e.getMessage());
        }
        return null;
    }

    @Override
    public void onEventTracked(EventRecord event) {
        Logger.verbose("PIOMCM oET " + event);
        if (ConfigManager.INSTANCE.isConfigured()
                && event != null
                && (event.getEventName().equals("$ExplicitAppOpen")
                || event.getEventName().equals("$PushAppOpen")
                || event.getEventName().equals("$DeepLinkAppOpen"))) {
            fetchMessages();
        }
    }

    @Override
    public void onFailure(ServerResponse response) {
        Logger.verbose(("PIOMCM oF Error while getting messages"));
        String reason = parseStatus(response.getBody());
        Logger.verbose(("PIOMCM oF Reason: " + reason + response.getData()));
        ResponseError.ERROR_INVALID_RESPONSE_STATUS.onError(reason);
        notifyCallback(false, response.getData(), null, ResponseError.ERROR_INVALID_RESPONSE_STATUS);
        // The failure line is logged only when the response carries data.
        if (!TextUtils.isEmpty(response.getData())) {
            Logger.debug("[PIOMessageCenter] Fetch MessageCenter messages failed, Error: " + ResponseError.ERROR_INVALID_RESPONSE_STATUS);
        }
    }

    /**
     * Looks up a listener by name and sends success text or the error to it. Nothing happens when
     * no listener is registered under that name.
     */
    private void notifyCallback(boolean success, String messageCenterName, String responseMessage, ResponseError responseError) {
        if (callbacks != null && callbacks.size() > 0) {
            MessageCenterListener callback = callbacks.get(messageCenterName);
            if (callback != null) {
                if (success) {
                    callback.onStringEvent(messageCenterName, responseMessage);
                } else {
                    callback.onErrorEvent(messageCenterName, responseError);
                }
            }
        }
    }
    /**
     * Returns the "status" string from a JSON body, or null for an empty body or any parse
     * exception.
     */
    private String parseStatus(String body) {
        if (!TextUtils.isEmpty(body)) {
            logLargeString(body);
            try {
                JSONObject obj = new JSONObject(body);
                return PushUtils.getJsonString(obj, "status");
            } catch (Exception e) {
            }
        }
        return null;
    }

     /**
      * Persisted feature flag; fetchMessages does nothing while it is false.
      */
     boolean isEnabled() {
        return prefs.getBoolean("messageCenterEnabled");
    }

    void setEnabled(boolean enabled) {
        prefs.putBoolean("messageCenterEnabled", enabled);
    }

    // Logs in chunks of 1000 characters
    private void logLargeString(String str) {
        if (!TextUtils.isEmpty(str)) {
            if (str.length() > 1000) {
                // Example: a 2500-character string logs chunks 0–1000, 1000–2000 and 2000–2500,
                // with Math.min capping the last chunk.
                for (int i = 0; i < str.length(); i = i + 1000) {
                    Logger.verbose(str.substring(i, Math.min(str.length(), i + 1000)));
                }
            } else
                Logger.verbose(str);
        }
    }

    /**
     * SQLite's datetime() normalises both sides before comparing, and rows whose expiry_datetime
     * is earlier than the current time are deleted from both tables.
     */
    private void deleteExpiredMessages() {
        DatabaseHelper.getInstance(context).deleteByQuery("InboxMessage", "DELETE FROM InboxMessage WHERE datetime('now') > datetime(expiry_datetime)");
        DatabaseHelper.getInstance(context).deleteByQuery("FormLink", "DELETE FROM FormLink WHERE datetime('now') > datetime(expiry_datetime)");
    }

    /**
     * The response is dropped unless its data matches the configured API key, ignoring case; an
     * empty value on either side also drops it.
     */
    private void saveMessages(final String json, String fetchDate, String apiKey) {
        Logger.verbose(("PIOMCM sM request apiKey: " + apiKey));
        String currentApiKey = ConfigManager.INSTANCE.getApiKey();
        Logger.verbose(("PIOMCM sM local apiKey: " + currentApiKey));
        if (TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(currentApiKey) || !apiKey.equalsIgnoreCase(currentApiKey)) {
            Logger.verbose(("PIOMCM sM Message received for different apiKey.. ignoring this message"));
            return;
        }
        Logger.verbose(("PIOMCM sM Parse json"));
        if (!TextUtils.isEmpty(json)) {
            logLargeString(json);
            try {
                JSONObject jsonObject = new JSONObject(json);
                String next_req_time = PushUtils.getJsonString(jsonObject, "next_req_time");
                // A trailing Z is rewritten as an explicit offset, so a value ending "T10:00:00Z"
                // becomes "T10:00:00+00:00"; sent_ts and expiry_ts get the same rewrite.
                next_req_time = (!TextUtils.isEmpty(next_req_time)) ? next_req_time.replaceAll("Z$", "+00:00") : next_req_time;
                // This is stored even when empty, which clears any earlier wait so the next time
                // check does not block.
                setNextRequestTime(next_req_time);
                JSONArray messages = jsonObject.optJSONArray("messages");
                // A response without a messages array updates only next_req_time.
                if (messages != null) {
                    for (int i = 0; i < messages.length(); i++) {
                        JSONObject messageObj = messages.optJSONObject(i);
                        String icon_url = PushUtils.getJsonString(messageObj, "icon_url");
                        String richmessage_url = PushUtils.getJsonString(messageObj, "richmessage_url");
                        String subject = PushUtils.getJsonString(messageObj, "subject");
                        String deeplink_url = PushUtils.getJsonString(messageObj, "deeplink_url");
                        String richmessage_html = PushUtils.getJsonString(messageObj, "richmessage_html");
                        String id = PushUtils.getJsonString(messageObj, "id");
                        String message = PushUtils.getJsonString(messageObj, "message");
                        String message_center_name = PushUtils.getJsonString(messageObj, "message_center_name");
                        String device_id = PushUtils.getJsonString(messageObj, "device_id");
                        String user_id = PushUtils.getJsonString(messageObj, "user_id");
                        String form_link = PushUtils.getJsonString(messageObj, "form_link");
                        String sent_ts = PushUtils.getJsonString(messageObj, "sent_ts");
                        sent_ts = (!TextUtils.isEmpty(sent_ts)) ? sent_ts.replaceAll("Z$", "+00:00") : sent_ts;
                        String expiry_ts = PushUtils.getJsonString(messageObj, "expiry_ts");
                        expiry_ts = (!TextUtils.isEmpty(expiry_ts)) ? expiry_ts.replaceAll("Z$", "+00:00") : expiry_ts;
                        ContentValues cv = new ContentValues();
                        cv.put("icon_url", icon_url);
                        cv.put("richmessage_url", richmessage_url);
                        cv.put("subject", subject);
                        cv.put("expiry_ts", expiry_ts);
                        cv.put("deeplink_url", deeplink_url);
                        cv.put("richmessage_html", richmessage_html);
                        cv.put("id", id);
                        cv.put("sent_ts", sent_ts);
                        cv.put("message", message);
                        cv.put("message_center_name", message_center_name);
                        cv.put("device_id", device_id);
                        cv.put("user_id", user_id);
                        // Inbox rows expire 15 days after the fetch, while their form links are
                        // kept for 30 days.
                        cv.put("expiry_datetime", addDays(fetchDate, 15));
                        cv.put("fetch_datetime", fetchDate);
                        DatabaseHelper.getInstance(context).insertRow("InboxMessage", cv);
                        ContentValues formLinkValues = new ContentValues();
                        // The form link is stored in its own table, keyed by the message id.
                        formLinkValues.put("messageID", id);
                        formLinkValues.put("form_link", form_link);
                        formLinkValues.put("expiry_datetime", addDays(fetchDate, 30));
                        DatabaseHelper.getInstance(context).insertRow("FormLink", formLinkValues);
                    }
                }
            } catch (JSONException | SQLiteException e) {
                Logger.verbose(("PIOMCM sM " + e.getMessage()));
            }
        }
    }

    private void setModifiedSince(String lastRequestTS) {
        prefs.putString("modifiedSince", lastRequestTS);
    }

    private void setNextRequestTime(String nextRequestTS) {
        Logger.verbose("PIOMCM sNRTS nextRequestTS: " + nextRequestTS);
        Logger.verbose("[PIOMessageCenter] Current date : " + PushUtils.getCurrentIsoTimestamp() + " MessageCenter messages will be next fetched on date: " + nextRequestTS);
        // Storing null clears the value, which getNextRequestTime then reads as empty.
        prefs.putString("next_req_time", nextRequestTS);
    }

    /**
     * Clears both stored timestamps; the enabled flag and stored messages are left as they are.
     */
    void reset() {
        setNextRequestTime(null);
        setModifiedSince(null);
    }
}

/*
 * Keeps in-app message triggers that arrive in push payloads and fires them when the matching
 * event is later tracked. A push intent carrying a p_event_action JSON is parsed into an
 * InAppMessage and checked against any stored trigger for the same event name. It is then saved as
 * four string entries, keyed by the event name plus _startts, _endts, _notifid and _actionuri. The
 * single instance registers itself with EventManager when it is created, so tracked events reach
 * onEventTracked. There, a trigger whose window contains the current time has its action URI
 * handed to EvdeNorUrlHandlerService and is then deleted.
 */
package com.evdenor.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.evdenor.manager.iam.InAppMessage;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class InAppEventManager implements EventManager.EventCallback, PushHandler.PushListener {

    private Context context;
    /**
     * Holds every stored trigger; throughout this class, only the presence of the
     * eventName_startts key marks a trigger as stored.
     */
    private PreferenceStore persistenceManager;
    private static InAppEventManager instance;


    /**
     * Registering with EventManager here means onEventTracked starts receiving events as soon as
     * the first getInstance call returns.
     */
    private InAppEventManager(Context context){
        Logger.verbose("PIOLEP init");
        this.context = context;
        if (persistenceManager == null) {
            Logger.verbose("PIOLEP PIOPERM initialized");
            persistenceManager = new PreferenceStore(context);
        }
        EventManager.INSTANCE.registerCallback(this);
    }

    /**
     * Rebuilds a stored trigger from its four keys, or returns null when eventName_startts is
     * absent; the other three keys are not checked for presence.
     */
    private InAppMessage getEventData(String eventName) {
        Logger.verbose("PIOLEP getEventData: " + eventName);
        if (persistenceManager.contains(eventName + "_startts")) {
            Logger.verbose("PIOLEP mPersistenceManager.containsKey: " + eventName + "_startts");
            InAppMessage orclEventAction = new InAppMessage();
            orclEventAction.setEventName(eventName);
            orclEventAction.setActionUri(persistenceManager.getString(eventName + "_actionuri"));
            orclEventAction.setExpiryTs(persistenceManager.getString(eventName + "_endts"));
            orclEventAction.setStartTs(persistenceManager.getString(eventName + "_startts"));
            orclEventAction.setNotifId(persistenceManager.getString(eventName + "_notifid"));
            return orclEventAction;
        } else {
            return null;
        }
    }

    /**
     * Creates the instance on the first call only; later calls ignore their context argument and
     * return the same object.
     */
    public static InAppEventManager getInstance(Context context) {
        if(instance == null) {
            instance = new InAppEventManager(context);
        }
        return instance;
    }

    /**
     * Returns true only when both timestamps parse and the current time is at or past the expiry.
     * A null action or a ParseException yields false, so such entries survive removeExpiredEvents.
     * The start time is parsed but does not affect the result.
     */
    private boolean isEventExpired(InAppMessage eventAction) {
        boolean expired = false;
        if (eventAction != null) {
            try {
                String startTS = eventAction.getStartTs();
                String expiryTS = eventAction.getExpiryTs();

                Date startTSDate = PushUtils.parseDate(startTS, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                Date expiryTSDate = PushUtils.parseDate(expiryTS, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                Date currentTime = new Date(System.currentTimeMillis());
                Logger.verbose("PIOLEP startTS: " + startTSDate + ", expiryTS: " + expiryTSDate + ", currenTime: " + currentTime);


                if (currentTime.getTime() >= expiryTSDate.getTime()) {
                    expired = true;
                    return expired;
                }
                return expired;

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return expired;

    }

    /**
     * Uses the closed window start <= now <= expiry; a ParseException yields false. With start
     * 10:00 and expiry 12:00, an event tracked at exactly 12:00 still fires, while isEventExpired
     * reports true at that same instant.
     */
    private boolean isTimeForEvent(InAppMessage eventAction) {
        boolean timeForEvent = false;
        Logger.verbose("PIOLEP isTimeForEvent: "+eventAction);
        String startTS = eventAction.getStartTs();
        String expiryTS = eventAction.getExpiryTs();

        Date startTSDate = null;
        try {
            startTSDate = PushUtils.parseDate(startTS, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            Date expiryTSDate = PushUtils.parseDate(expiryTS, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            Date currentTime = new Date(System.currentTimeMillis());
            Logger.verbose("PIOLEP startTS: " + startTSDate + ", expiryTS: " + expiryTSDate + ", currenTime: " + currentTime);
            if (startTSDate.getTime() <= currentTime.getTime() && currentTime.getTime() <= expiryTSDate.getTime()) {
                timeForEvent = true;
                return timeForEvent;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return timeForEvent;
    }

    /**
     * Turns the p_event_action JSON into an InAppMessage, or returns null. JSONObject.getString
     * throws JSONException when action_uri, expiry_ts, start_ts or event_type is missing, and that
     * path also ends in null.
     */
    private InAppMessage parseEventJSON(String msg) {
        Logger.verbose("PIOLEP parseEventJSON ::" + msg);
        try {
            JSONObject rootObject = new JSONObject(msg);

            String actionUri = rootObject.getString("action_uri");

            if (!TextUtils.isEmpty(actionUri)) {
                // A non-empty action_uri that PushUtils.isShowIamUri rejects also leads to null,
                // so such triggers are never stored.
                if (PushUtils.isShowIamUri(context, Uri.parse(actionUri))) {
                    String expiryTS = rootObject.getString("expiry_ts");
                    String startTS = rootObject.getString("start_ts");
                    String eventName = rootObject.getString("event_type");

                    // The notification id is the current System.nanoTime value as a decimal
                    // string, not a value taken from the payload.
                    String notifId = String.valueOf(System.nanoTime());

                    InAppMessage orclEventAction = new InAppMessage();
                    orclEventAction.setNotifId(notifId);
                    orclEventAction.setExpiryTs(expiryTS);
                    orclEventAction.setStartTs(startTS);
                    orclEventAction.setActionUri(actionUri);
                    orclEventAction.setEventName(eventName);
                    return orclEventAction;

                }
            }
        } catch (JSONException e) {
            Logger.error("Exception parsing IAM ::" + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes all four keys of one trigger, so getEventData returns null for this name afterwards.
     */
    private void removeEventData(String eventName) {
        Logger.verbose("PIOLEP removeEventData " + eventName);
        persistenceManager.remove(eventName + "_startts");
        persistenceManager.remove(eventName + "_endts");
        persistenceManager.remove(eventName + "_notifid");
        persistenceManager.remove(eventName + "_actionuri");
    }

    /**
     * Only a non-empty p_event_action extra that parses and passes checkEventOverlap is stored,
     * replacing any trigger under the same event name.
     */
    @Override
    public void onPushIntent(Context context, Intent intent) {
        Logger.verbose("PIOLEP PushMessageReceived");
        if (intent.hasExtra("p_event_action")) {
            String eventAction = intent.getStringExtra("p_event_action");
            if (!TextUtils.isEmpty(eventAction)) {
                InAppMessage parsedEvent = parseEventJSON(eventAction);
                Logger.verbose("PIOLEP eventAction: "+parsedEvent);
                if (parsedEvent != null) {
                    InAppMessage checkedEvent = checkEventOverlap(parsedEvent);
                    if (checkedEvent != null) {
                        storeEventData(checkedEvent);
                    }
                }
            }
        }

    }

    /**
     * Decides whether a new trigger may replace the stored one for its event name. It is rejected
     * (null) only when PushUtils.compareDateStrings(old, new) returns a positive value. A zero or
     * negative result, a null result, or no stored entry all let the new trigger through.
     */
    synchronized InAppMessage checkEventOverlap(InAppMessage newEventAction) {
        Logger.verbose("PIOLEP checkEventOverlap");
        String eventName = newEventAction.getEventName();
        //Check if request exists
        if (persistenceManager.contains(eventName + "_startts")) {
            Logger.verbose("PIOLEP mPersistenceManager.containsKey: " + eventName + "_startts");
            String oldStartTS = persistenceManager.getString(eventName + "_startts");
            String newStartTS = newEventAction.getStartTs();
            Integer compareTimestamp = PushUtils.compareDateStrings(oldStartTS, newStartTS);
            Logger.verbose("PIOLEP compareTimestamp result: " + compareTimestamp);
            if (compareTimestamp != null) {
                if (compareTimestamp < 0) {  //old timestamp is less than new one i.e. new one has later start time
                    return newEventAction;  //push new one
                } else if (compareTimestamp > 0) { //old timestamp is greater than new one i.e. old one has later start time
                    return null; //do not push new one
                } else if (compareTimestamp == 0) { // start date and time are equal, new one overwrites old
                    return newEventAction;
                }
            }

        }
        return newEventAction;

    }

    /**
     * Does nothing for a null record, an empty name, no stored trigger, or a time outside the
     * window. A trigger that is not yet due stays stored for a later event with the same name.
     */
    @Override
    public void onEventTracked(EventRecord eventRecord) {
        Logger.verbose("PIOLEP onEventTracked ");

        if (eventRecord != null) {
            String eventName = eventRecord.getEventName();

            Logger.debug("PIOLEP onEventTracked: " + eventName);

            if (!TextUtils.isEmpty(eventName)) {
                InAppMessage eventAction = getEventData(eventName);

                Logger.debug("PIOLEP eventAction: " + eventAction);

                if (eventAction != null) {
                    if (isTimeForEvent(eventAction)) {
                        Logger.verbose("PIOLEP call URLHandlerService");
                        Intent iamIntent = (new Intent(context, EvdeNorUrlHandlerService.class))
                                .putExtra("evdenor_uri", eventAction.getActionUri())
                                .putExtra("evdenor_event_type", eventName);
                        // JobIntentService needs the same job ID for all work enqueued to one
                        // service class, so 4000 must stay constant for EvdeNorUrlHandlerService.
                        JobIntentService.enqueueWork(context, EvdeNorUrlHandlerService.class, 4000, iamIntent);
                        // Deleting right after enqueueing makes each stored trigger fire at most
                        // once; a later event with the same name finds nothing until another push
                        // stores a new trigger.
                        removeEventData(eventName);

                    }
                }
            }
        }
    }

    /**
     * Finds each entry by its "_startts" key and drops it when isEventExpired is true. The event
     * name is that key with "_startts" removed.
     */
    void removeExpiredEvents() {
        Logger.info("PIOLEP rAEE ");
        Map<String, ?> keys = persistenceManager.getAll();
        for (Map.Entry<String, ?> entry : keys.entrySet()) {
            if (entry.getKey().endsWith("_startts")) {
                String eventName = entry.getKey().replace("_startts", "");
                InAppMessage eventAction = getEventData(eventName);
                if (isEventExpired(eventAction)) {
                    removeEventData(eventName);
                }
            }
        }
    }

    /**
     * Writes the four keys under the trigger's event name after clearing any existing trigger with
     * that name. onPushIntent calls this only after checkEventOverlap accepts the trigger.
     */
    void storeEventData(InAppMessage newEventAction) {
        Logger.verbose("PIOLEP storeEventData");

        String name = newEventAction.getEventName();

        if (persistenceManager.contains(name + "_startts")) {
            removeEventData(name);
        }
        persistenceManager.putString(name+"_startts", newEventAction.getStartTs());
        persistenceManager.putString(name+"_endts", newEventAction.getExpiryTs());
        persistenceManager.putString(name+"_notifid", newEventAction.getNotifId());
        persistenceManager.putString(name+"_actionuri", newEventAction.getActionUri());

    }


}

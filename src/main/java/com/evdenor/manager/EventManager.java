package com.evdenor.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class contains all functionalities related to event batch creation/management, event
 * table maintenance and callback utility.
 *
 * <p>Properly initialize this class before using it.
 */
enum EventManager{

    /**
     * Enum singleton. init must run before other calls, because context and prefs stay null until
     * then.
     */
    INSTANCE;

    interface EventCallback {
        public void onEventTracked(EventRecord event);
    }

    private Context context;
    private PreferenceStore prefs;
    private Map<String, String> extras;
    private List<EventCallback> callbacks;
    private BatchRequestManager batchSender;
    private List<ParameterProvider> eventProviders;

    /**
     * <p>Private constructor
     */
    private EventManager()
    {
        Logger.verbose("PIOEM");
        // Holds the ParameterProvider instances whose params are merged into event extras. The
        // list is synchronized.
        eventProviders = Collections.synchronizedList(new ArrayList<ParameterProvider>());
        extras = new HashMap<>();
        callbacks = new CopyOnWriteArrayList<>();
    }

    /**
     * Converts a list of ContentValues returned from the database
     * to appropriate EventRecord entity models.
     *
     * @param values - Values from the events table.
     * @return Parsed EventRecord list
     */
    private List<EventRecord> toEventRecords(List<ContentValues> values)
    {
        // A null input gives null, and an empty input gives an empty list. The keys must match the
        // events table columns.
        List<EventRecord> events = null;

        if(values != null)
        {
            events = new ArrayList<>();
            for(ContentValues cv : values)
            {
                EventRecord event = new EventRecord();
                event.setEventId(cv.getAsString("eventID"));
                event.setEventName(cv.getAsString("eventName"));
                event.setExtra(cv.getAsString("extra"));
                event.setSessionId(cv.getAsString("sessionID"));
                event.setTimestamp(cv.getAsString("timestamp"));
                events.add(event);
            }
        }

        return events;
    }

    /**
     * Creates a new batch from the database.
     * 
     * @return New EventBatch
     */
    private EventBatch createNextBatch()
    {
        // Reads at most maxBatchSize event rows. It returns null when there are none or the query
        // fails, and a batch ID is used up only when events exist. The batch is not saved here.
        List<ContentValues> events = null;
        EventBatch batch = null;

        int maxBatchSize = ConfigManager.INSTANCE.getMaxBatchSize();
        try {
            events = DatabaseHelper.getInstance(context).queryLimit("events", maxBatchSize);
        } catch (SQLiteException e) {
            Logger.debug("PIOEM cB error: " + e.getMessage());
        }
        if(events != null && !events.isEmpty()) {
            int batchId = nextBatchId();
            batch = new EventBatch();
            batch.setBatchId(batchId);
            // setEvents also derives the start and end event IDs from the first and last row.
            batch.setEvents(toEventRecords(events));
        }

        return batch;
    }

    /**
     * Convenience method to delete event rows from the events table.
     * @param events Event list to be deleted
     * @return true if deletion is successful
     */
    private boolean deleteEvents(List<EventRecord> events)
    {
        // Returns false for null or empty input and on SQL errors.
        boolean deleted = false;
        if(events != null && !events.isEmpty()) {
            try {
                deleted = DatabaseHelper.getInstance(context).deleteByIds("events", "eventID", toEventIds(events));
            } catch (SQLiteException e) {
                Logger.debug("PIOEM dE error: " + e.getMessage());
            }
        }
        return deleted;
    }

    /**
     * Parses EventId array from given event list
     * @param events Event list
     * @return EventId array
     */
    private String[] toEventIds(List<EventRecord> events)
    {
        String [] ids = null;

        if(events != null) {
            ids = new String[events.size()];
            for(int i = 0; i < events.size(); i++) {
                ids[i] = events.get(i).getEventId();
            }
        }

        return ids;
    }

    /**
     * Stores the latest batch ID.
     * 
     * @param value Batch ID to be stored
     */
    private void saveBatchId(int value)
    {
        prefs.putInt("PIOBatchIDStorageKey", value);
    }

    /**
     * Stores the latest event ID.
     * 
     * @param value Event ID to be stored
     */
    private void saveEventId(String value)
    {
        prefs.putString("PIOEventIDStorageKey", value);
    }

    /**
     * Parses the EventBatch entity model to database values.
     * @param batch EventBatch that is to be parsed
     * @return Parsed database values
     */
    private ContentValues batchToValues(EventBatch batch){

        // The event list is not stored. The batch row refers to its events only through the start
        // and end event ID range.
        if(batch == null)
            return null;

        ContentValues values = new ContentValues();

        values.put("batchID", batch.getBatchId());
        values.put("startEventID", batch.getStartEventId());
        values.put("endEventID", batch.getEndEventId());
        values.put("retryCount", batch.getRetryCount());
        values.put("sendTimestamp", batch.getSendTimestamp());

        return values;
    }

    /**
     * Inserts a batch in the batches table
     * @param batch EventBatch to be inserted
     * @return true on success
     */
    public boolean saveBatch(EventBatch batch)
    {
        boolean success = false;
        if(batch != null)
        {
            ContentValues values = batchToValues(batch);
            try {
                success = DatabaseHelper.getInstance(context).insertRow("batches", values);
            } catch (SQLiteException e) {
                Logger.debug("PIOEM sB error: " + e.getMessage());
            }
        }
        return success;
    }

    /**
     * Inserts the event in database
     * 
     * @param event EventRecord to be inserted
     * @return true on successful insertion
     */
    private boolean saveEvent(EventRecord event)
    {
        boolean success;

        // Extras are rebuilt from the providers on every save. An explicit extra, even an empty
        // string, wins; provider extras are used only when it is null.
        populateEventData();

        // Include extra data prepared by internal sdk components if extra is null
        String extraData = null;

        if(event.getExtra() != null) 
            extraData = event.getExtra();
        else if(extras != null && !extras.isEmpty())
            extraData = PushUtils.mapToQueryString(extras, false);
        
        Logger.verbose("PIOEM sE extras: "+ extraData);

        ContentValues values = new ContentValues();
        values.put("eventID", event.getEventId());
        values.put("eventName", event.getEventName());
        values.put("sessionID", event.getSessionId());
        values.put("timestamp", event.getTimestamp());
        values.put("extra", extraData);

        try {
            success = DatabaseHelper.getInstance(context).insertRow("events", values);
        } catch (SQLiteException e){
            Logger.debug("PIOEM sE error: " + e.getMessage());
            success = false;
        }

        Logger.verbose("PIOEM sE result: " + success);

        return success;
    }

    /**
     * Deletes a batch and all of its events from the database.
     *
     * @param batch EventBatch to be deleted
     * @return true on successful deletion
     */
    public boolean deleteBatch(EventBatch batch)
    {
        List<EventRecord> events;
        boolean deleted = false;

        // A batch without events in memory loads them by its stored ID range. The batch row is
        // deleted only after its event rows are deleted, so a failed event delete leaves the batch
        // in place.
        if(batch != null)
        {
            events = batch.getEvents();

            if(events == null || events.isEmpty()) {
                events = loadEventsForBatch(batch);
            }

            Logger.verbose("PIOEM dB events: "+ events);

            // deleteEvents returns false for null or empty, so isEmpty never sees null here.
            if(deleteEvents(events) && !events.isEmpty()) {
                try {
                    deleted = DatabaseHelper.getInstance(context).deleteById("batches", "batchID", batch.getBatchId());
                } catch (SQLiteException e) {
                    Logger.debug("PIOEM dB error: " + e.getMessage());
                }
                if (!deleted)
                    Logger.verbose("PIOEM dB Unable to delete batch");
            }
        }
        return deleted;
    }

    /**
     * Returns an incrementally-generated batch ID, starting at 101.
     * Each time next batch ID is requested, the value is stored so
     * that uniqueness is enforced even after the app restarts.
     *
     * @return next batch ID
     */
    int nextBatchId()
    {
        // A stored value of 0 or less restarts at 101; otherwise it is last plus one, so 105 gives
        // 106. The value is saved before returning, so the ID is used up even if no batch is
        // saved. At Integer.MAX_VALUE the sum wraps negative, and the next call restarts at 101.
        int lastId = prefs.getInt("PIOBatchIDStorageKey");
        int nextId ;

        if(lastId > 0)
            nextId = lastId + 1;
        else
            nextId = 101;

        saveBatchId(nextId);

        return nextId;
    }

    /**
     * Returns an incrementally-generated event ID, starting at 10001.
     * Each time next event ID is requested, the value is stored so
     * that uniqueness is enforced even after the app restarts.
     *
     * @return next event ID
     */
    String nextEventId()
    {
        int lastId = 0;
        int nextId;

        // The ID is stored as a string, and a non-numeric stored value makes parseInt throw. For
        // example, "10005" gives "10006", and a missing or non-positive value gives "10001".
        String storedEventId = prefs.getString("PIOEventIDStorageKey");

        if(!TextUtils.isEmpty(storedEventId))
        {
            lastId = Integer.parseInt(storedEventId);

            if(lastId > 0)
                nextId = lastId + 1;
            else
                nextId = 10001;
        }
        else
        {
            nextId = 10001;
        }

    
        String nextIdString = String.valueOf(nextId);

        saveEventId(nextIdString);

        return nextIdString;
    }

    /**
     * This API is used to query event data for a given EventBatch. The event data
     * which gets retrieved is used in the event data submission process.
     *
     * @param batch EventBatch which will be used for event data retrieval
     * @return events of the batch
     */
    List<EventRecord> loadEventsForBatch(EventBatch batch)
    {
        // Returns null for a null batch or a failed query.
        List<EventRecord> events = null;

        if(batch != null)
        {
            List<ContentValues> values = null;

            try {
                values = DatabaseHelper.getInstance(context).queryRange("events", "eventID", new String[]{batch.getStartEventId(), batch.getEndEventId()});
            } catch (SQLiteException e) {
                Logger.debug("PIOEM gBE error: " + e.getMessage());
            }
            if(values != null) {
                events = toEventRecords(values);
            }
        }
        return events;
    }

    /**
     * <p>This API is used to load the first batch available in db together with its events
     * and save it again.
     *
     * <p>If there are no batch available in db, it creates a new EventBatch using events available
     *
     * @return EventBatch return next available batch
     */
    EventBatch getNextBatch()
    {
        EventBatch batch = null;
        List<EventRecord> events;
        List<ContentValues> batchValues = null;

        try {
            // Takes the first stored batch, rebuilds its events from its ID range, and passes it
            // to saveBatch. Only when no batch row exists is a new one built from the events
            // table.
            batchValues = DatabaseHelper.getInstance(context).queryLimit("batches", 1);
        } catch (SQLiteException | IllegalStateException e) {
            Logger.debug("PIOEM gCB error: " + e.getMessage());
        }

        if(batchValues != null && !batchValues.isEmpty())
        {
            List<ContentValues> eventValues = null;
            batch = new EventBatch();

            ContentValues batchValue = batchValues.get(0);

            batch.setBatchId(batchValue.getAsInteger("batchID"));
            String startEventId = batchValue.getAsString("startEventID");
            batch.setStartEventId(startEventId);
            String endEventId = batchValue.getAsString("endEventID");
            batch.setEndEventId(endEventId);
            batch.setRetryCount(batchValue.getAsInteger("retryCount"));
            batch.setSendTimestamp(batchValue.getAsInteger("sendTimestamp"));

            try {
                eventValues = DatabaseHelper.getInstance(context).queryRange("events", "eventID", new String[]{startEventId, endEventId});
            } catch (SQLiteException e) {
                Logger.debug("PIOEM gCB error: " + e.getMessage());
            }
            events = toEventRecords(eventValues);
            batch.setEvents(events);

            saveBatch(batch);

        }
        else
        {
            batch = createNextBatch();
        }

        return batch;
    }

    /**
     * Initializes the EventManager with the application context.
     * 
     * @param applicationContext Application context
     */
    public void init(Context applicationContext)
    {
        Logger.verbose("PIOEM init");

        // The context must be set before the batch sender and providers are initialised, because
        // both are given it.
        context = applicationContext;

        batchSender = BatchRequestManager.getInstance();
        batchSender.init(context);

        prefs = new PreferenceStore(context);

        registerCoreProviders(context);
    }

    /**
     * <p>Checks whether there are any events available in db
     *
     * @return boolean true if events are available in db
     *
     */
    boolean hasStoredEvents() {
        boolean eventsAvailable = false;
        try {
            eventsAvailable = DatabaseHelper.getInstance(context).hasRows("events");
        } catch (SQLiteException e) {
            Logger.debug("PIOEM iEAFS error: " + e.getMessage());
        }

        return eventsAvailable;
    }

    /**
     * <p>This API iterates through list of provided registered providers and collects event params.
     */
    void populateEventData()
    {
        Logger.verbose("PIOEM pED");

        // Cleared first so values from earlier events do not carry over. A later provider
        // overwrites an earlier one's value for the same key, and providers returning null are
        // skipped.
        if(null != extras)
            extras.clear();

        Logger.verbose("PIOEM pED dumping event data..");
        for(ParameterProvider provider : eventProviders)
        {
            Map<String, String> providerParams = provider.getParams(EventType.EVENT);
            
            if(null == providerParams)
                continue;

            Iterator it = providerParams.entrySet().iterator();
            while(it.hasNext())
            {
                Map.Entry pair = (Map.Entry)it.next();

                extras.put((String)pair.getKey(), (String)pair.getValue());
                Logger.verbose("PIOEM pED [" + (String)pair.getKey() + ", " + (String)pair.getValue() + " ]");
            }
        }
    }

    /**
     * <p>This API registers the core providers to the {@link ParameterProvider} queue.
     *
     * @param context Application context is needed to initialize provider classes
     */
    void registerCoreProviders(Context context)
    {
        // Without a context no providers are registered, and events get no provider extras.
        if(null == context)
        {
            Logger.warn("PIOEM rCP Context missing.. call init");
            return;
        }

        LocationTracker.INSTANCE.init(context);
        eventProviders.add(LocationTracker.INSTANCE);
    }

    /**
     * <p>Use this method to register {@link EventCallback}.
     *
     * @param cb EventCallback
     */
    void registerCallback(EventCallback cb)
    {
        Logger.verbose("PIOEM rEL");

        // Duplicate callbacks are ignored. The copy-on-write list lets trackEvent iterate while
        // callbacks register.
        if(null == callbacks || callbacks.contains(cb))
            return;

        Logger.debug("PIOEM rEL " + cb.getClass().getSimpleName());
        callbacks.add(cb);
    }

    /**
     * <p>This API is used for tracking events. Provided event data is validated and saved in db, if
     * valid.
     *
     * @param event {@link EventRecord} object
     */
    void trackEvent(EventRecord event)
    {
        if(event == null) {
            Logger.verbose("PIOEM tE event null");
            return;
        }

        String eventName = event.getEventName();
        Logger.verbose("PIOEM tE " + eventName);
        // Nameless events and the three app-open events, matched ignoring case, are not stored,
        // but callbacks still receive them.
        if(!TextUtils.isEmpty(eventName) &&
                !eventName.equalsIgnoreCase("$ExplicitAppOpen") &&
                !eventName.equalsIgnoreCase("$PushAppOpen") &&
                !eventName.equalsIgnoreCase("$DeepLinkAppOpen")) {
            saveEvent(event);
        }

        if(null != callbacks) {
            Logger.verbose("PIOEM tE CallbackList not null");
            for (EventCallback cb : callbacks) {
                Logger.verbose("PIOEM tE Callback: " + cb.getClass().getSimpleName());
                cb.onEventTracked(event);
            }
        }
    }
}

/*
 * Stores uncaught exceptions as JSON trace files and uploads them on a later app-open event.
 * handleUncaughtException writes one file per exception, named by a random UUID with the .piotrace
 * suffix, holding the stack trace plus app and device fields gathered from the registered
 * parameter providers. onEventTracked reacts to three app-open events by calling sendCrashLogs,
 * which reads the trace files, wraps them with device fields into one payload and hands it to
 * CrashReportRequestManager. When that manager calls onSuccess, the trace files are deleted;
 * onFailure leaves them for the next attempt. Writing and sending both stop early when the
 * crashLoggingEnabled preference is false.
 */
package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CrashLogger implements PushCallback, EventManager.EventCallback {

    /**
     * Shared request manager; the constructor registers this logger as its listener, so the
     * outcome of each upload comes back through onSuccess or onFailure.
     */
    private CrashReportRequestManager sender;
    private PreferenceStore prefs;
    private Map<String, String> contextData;
    /**
     * Static, so it is shared by every instance. It is passed to each PreferenceStore file call
     * and is replaced each time the constructor runs.
     */
    private static WeakReference<Context> contextRef;
    private List<ParameterProvider> contextProviders;
    /**
     * Matches only names ending in ".piotrace", the suffix handleUncaughtException gives every
     * file it writes, so listing, counting, reading and deleting all see the same set of files.
     */
    private static final FilenameFilter traceFileFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            return  filename.endsWith(".piotrace");
        }
    };

    /**
     * Runs after a successful upload and deletes every trace file listed at that moment. A failed
     * or throwing delete is logged, and the loop goes on to the next file.
     */
    private void deleteStackTraceFiles() {
        final String[] filesList = prefs.listFiles(contextRef, traceFileFilter);
        if (filesList != null && filesList.length > 0) {
            Logger.debug("PIOCLM dCL Found " + filesList.length + " stacktrace(s)");
            for (String filepath : filesList) {
                try {
                    if (contextRef != null) {
                        Logger.debug("PIOCLM dCL Delete file: " + filepath);
                        boolean wasDeleted = prefs.deleteFile(contextRef, filepath);
                        if (wasDeleted) {
                            Logger.verbose("PIOCLM dCL " + filepath + " deleted successfully");
                        } else {
                            Logger.verbose("PIOCLM dCL Failed to delete file: " + filepath);
                        }
                    }
                } catch (Exception e) {
                    Logger.verbose("PIOCLM dCL Failed to delete file: " + e.getMessage());
                }
            }
        }
    }

    /**
     * A null listing counts as zero files, so the cap check in handleUncaughtException then lets
     * the exception be written.
     */
    private int countStackTraceFiles() {
        final String[] filesList = prefs.listFiles(contextRef, traceFileFilter);
        int result = 0;
        if (filesList != null) result = filesList.length;
        return result;
    }

    private static CrashLogger instance;

    /**
     * Lazily creates the single instance; the context is only used by the first call, and later
     * calls return the existing instance whatever context they pass.
     */
    static CrashLogger getInstance(Context context) {
        if (instance == null) {
            instance = new CrashLogger(context);
        }
        return instance;
    }

    /**
     * contextRef must be set before registerDefaultProviders runs, because that method returns
     * without adding any provider while contextRef is null.
     */
    private CrashLogger(Context context) {
        prefs = new PreferenceStore(context);
        contextRef = new WeakReference<Context>(context);
        contextProviders = new CopyOnWriteArrayList<>();
        registerDefaultProviders();
        sender = CrashReportRequestManager.getInstance();
        sender.init(context);
        sender.addListener(this);
        EventManager.INSTANCE.registerCallback(this);
    }

    /**
     * Returns the contents of each non-empty trace file in listing order; files that read back as
     * empty are logged and left out, and a null listing gives an empty list.
     */
    private List<String> readStackTraces() {
        List<String> result = new ArrayList<>();
        final String[] filesList = prefs.listFiles(contextRef, traceFileFilter);
        if (filesList != null) {
            for (String filepath: filesList) {

                String fileContents = prefs.readFile(contextRef, filepath);
                if (!TextUtils.isEmpty(fileContents)) {
                    result.add(fileContents);
                } else {
                    Logger.verbose("PIOCLM gST file: " + filepath + " is empty");
                }
            }
        }

        return result;
    }

    /**
     * Reuses one map between calls, clearing it first. Providers are merged in list order with
     * putAll, so a key supplied by two providers keeps the later provider's value.
     */
    private void collectContextData() {
        Logger.verbose("PIOCLM pCLD");
        if (contextData != null) {
            contextData.clear();
        } else {
            contextData = new HashMap<>();
        }
        Logger.verbose("PIOCLM pCD dumping contexts..");
        for (ParameterProvider contextProvider: contextProviders) {
            final Map<String, String> params = contextProvider.getParams(EventType.CRASH_REPORT);
            if (params != null) {
                PushUtils.logMap(params);
                contextData.putAll(params);
            }
        }
    }

    private void registerDefaultProviders() {
        if (contextRef == null) {
            Logger.warn("PIOCLM rCP Context missing.. call init");
            return;
        }
        // Device details such as deviceId, model and the disk-space fields read by the other
        // methods are expected from this provider, the only one added here.
        contextProviders.add(DeviceInfoProvider.INSTANCE);
    }

    private void sendCrashLogs() {
        if (!isCrashLoggingEnabled()) {
            Logger.debug("PIOCLM sCL Crash logging feature disabled");
            return;
        }

        JSONObject payload = new JSONObject();
        collectContextData();
        if (contextData == null) {
            Logger.verbose("PIOCLM sCL no context provided");
            return;
        }

        try {
            // Boolean.parseBoolean gives true only for "true" in any letter case, so a missing key
            // or any other text is sent as false.
            payload.putOpt("jailbroken-rooted" , Boolean.parseBoolean(contextData.get("jailbroken-rooted")));
            // putOpt skips the key when the value is null, so a device field the providers did not
            // supply is simply absent from the payload.
            payload.putOpt("deviceId" , contextData.get("deviceId"));
            payload.putOpt("model" , contextData.get("model"));

            JSONArray crashLogs = new JSONArray();
            final List<String> stackTraces = readStackTraces();
            // With no readable trace files, nothing is sent and no request is made.
            if (stackTraces == null || stackTraces.isEmpty()) {
                Logger.verbose("PIOCLM sCL No stacktraces found.");
                return;
            }
            for (String trace: stackTraces) {
                // A trace that is not JSON is left out; the others are still sent.
                try {
                    crashLogs.put(new JSONObject(trace));
                } catch (JSONException e) {
                    Logger.verbose("PIOCLM sCL Skipping unreadable trace: " + e.getMessage());
                }
            }
            payload.put("crashLogs", crashLogs);

        } catch (JSONException e) {
            Logger.verbose("PIOCLM sCL Error building JSON: " + e.getMessage());
        }
        // Files are not deleted here; deletion waits for the manager's success callback, so a
        // failed upload keeps every trace for a later app-open.
        sender.sendCrashReport(payload.toString());
    }

    @Override
    public void onSuccess(String response) {
        Logger.debug("PIOCLM oS " + response);
        deleteStackTraceFiles();
    }

    @Override
    public void onFailure(String response) {
        Logger.debug("PIOCLM oF " + response);
    }

    @Override
    public void onEventTracked(EventRecord event) {
        Logger.verbose("PIOCLM oET " + event);
        // App-open events tracked before configuration completes do not trigger an upload.
        if (!ConfigManager.INSTANCE.isConfigured()) return;

        if (event != null) {
            // Only the push, explicit and deep-link app-open events lead to an upload; every other
            // event name falls through to default.
            switch (event.getEventName()) {
                case "$PushAppOpen":
                case "$ExplicitAppOpen":
                case "$DeepLinkAppOpen":
                    sendCrashLogs();
                    break;

                default:
                    // do nothing
                    break;
            }
        }
    }

    /**
     * Turns an exception into one JSON trace file for a later upload. Nothing is written when
     * logging is disabled, when no context has been stored, or when the cap on stored files is
     * reached.
     */
    void handleUncaughtException(Exception exception,
                                 @SuppressWarnings("unused") Thread thread) {

        // Before going forward, ensure crash logging feature is enabled.
        if (!isCrashLoggingEnabled()) {
            Logger.debug("PIOCLM hE Crash logging feature disabled.");
            Logger.debug("PIOCLM hE Exception: " + exception.getMessage());
            return;
        }

        if (contextRef == null) {
            Logger.debug("PIOCLM hE Call init first.");
            return;
        }

        // Caps stored traces at ten: with ten files already on disk, an eleventh exception is only
        // printed to standard error and no file is written.
        if (countStackTraceFiles() >= 10) {
            Logger.verbose("PIOCLM hE Max file limit reached. Ignoring the exception.");
            exception.printStackTrace();
            return;
        }



        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        exception.printStackTrace(printWriter);

        // Append stacktrace
        String uuid = UUID.randomUUID().toString();
        String stacktrace = stringWriter.toString();
        JSONObject filebody = new JSONObject();
        collectContextData();
        try {
            // The same UUID names the file, so crashId matches the file name without its
            // ".piotrace" suffix.
            filebody.put("crashId", uuid);
            filebody.put("stackTrace", stacktrace);
            filebody.put("sdkVer", EvdeNorManager.getSdkVersion());

            if (contextData != null) {

                if (contextData.containsKey("appVer")) {
                    filebody.put("appVer", contextData.get("appVer"));
                }

                if (contextData.containsKey("osVer")) {
                    filebody.put("osVer", contextData.get("osVer"));
                }

                if (contextData.containsKey("freeDiskSpace")) {
                    // The stored value must be a decimal integer string that fits in an int; only
                    // JSONException is caught around this block, so a value that fails to parse is
                    // not handled here.
                    final int value = Integer.parseInt(contextData.get("freeDiskSpace"));
                    filebody.put("freeDiskSpace" , value);
                }

                if (contextData.containsKey("availableDiskSpace")) {
                    final int value = Integer.parseInt(contextData.get("availableDiskSpace"));
                    filebody.put("availableDiskSpace", value);
                }
            }
        } catch (JSONException e) {
            Logger.verbose("PIOCLM hE " + e.getMessage());
        }
        // The ".piotrace" suffix is what traceFileFilter matches, so this file is counted, read
        // and later deleted along with the others.
        boolean wasSaved = prefs.writeFile(contextRef, uuid + ".piotrace", filebody.toString());
        Logger.verbose("PIOCLM hE result: " + wasSaved);
    }

    boolean isCrashLoggingEnabled() {
        // Crash logging is on unless the crashLoggingEnabled preference has been stored as false.
        return prefs.getBoolean("crashLoggingEnabled", true);
    }

}

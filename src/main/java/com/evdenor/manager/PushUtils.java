package com.evdenor.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushUtils {

    /**
     * Matches against the app id part of the manager's user id. If the user id is empty, the
     * config file is loaded and the user id read again. False when either id is empty or they
     * differ.
     */
    private static boolean matchesAppId(final Context context, final String schemeAppId) {
        final EvdeNorManager manager = EvdeNorManager.getInstance(context);
        String appId = manager.getUserId();
        Logger.verbose("CU apiKey: " + appId);
        if (TextUtils.isEmpty(appId)) {
            final String acctName = ConfigManager.INSTANCE.getAccount();
            String configFileName = PushConstants.configFileName;
            // Load the config file if needed
            if (!TextUtils.isEmpty(acctName)) {
                // With account "acct1" the file becomes "acct1_evdenor_config.json"; with no
                // account the plain name is used.
                configFileName = acctName + "_" + configFileName;
            }

            ConfigManager.INSTANCE.init(context);
            ConfigManager.INSTANCE.loadConfigFile(configFileName, null);

            // Read again after loading, so an empty user id only matches if loading the file
            // filled it in.
            appId = manager.getUserId();
        }

        if (!TextUtils.isEmpty(appId)) {
            // "abc_def" gives "abc". Any other number of parts gives null, and the match then
            // fails.
            if (appId.contains("_")) {
                appId = PushUtils.extractAppId(appId);
            }
            Logger.verbose("CU appId: " + appId);
            return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(schemeAppId) && appId.equals(schemeAppId);
        }
        return false;
    }

    private static boolean isDefaultLocaleRtl() {
        return isRightToLeft(Locale.getDefault());
    }

    private static boolean isRightToLeft(Locale locale) {
        // Direction is judged from the first character of the locale's display name, not from its
        // language code.
        final byte directionality = Character.getDirectionality(locale.getDisplayName().charAt(0));
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    /**
     * True only for a scheme of the form "pio-<id>" whose id equals the current app id. Any
     * exception during the check counts as invalid.
     */
    public static boolean isValidPioScheme(final Context context, final String scheme) {
        boolean isValid = true;

        try {
            final String schemeAppId = getSchemeAppId(scheme);
            if (TextUtils.isEmpty(schemeAppId) || !matchesAppId(context, schemeAppId)) {
                isValid = false;
            }
        } catch (Exception e) {
            Logger.verbose("PIOCU Invalid scheme: " + scheme);
            Logger.verbose("PIOCU " + e.getMessage());
            isValid = false;
        }

        return isValid;
    }

    /**
     * Accepts only "true" or "false" in any case; null and empty are rejected.
     */
    private static boolean isBooleanString(final String val) {
        boolean isValid = !TextUtils.isEmpty(val);
        if (isValid) {
            isValid = "true".equalsIgnoreCase(val) || "false".equalsIgnoreCase(val);
        }
        return isValid;
    }

    /**
     * Accepts an optional leading minus or digit, then digits with at most one decimal separator.
     * Both the minus sign and the separator follow the default locale. Under an English locale
     * "-12.5" passes and "1,000" fails. A lone minus sign also passes; parseNumber then returns
     * null and the caller keeps the string.
     */
    private static boolean isNumericString(final String val) {
        final DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        // On right-to-left locales up to SDK 22 the plain hyphen is used as the minus sign
        char minusSymbol = isDefaultLocaleRtl() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 ? '-' : symbols.getMinusSign();
        if (!TextUtils.isEmpty(val) && (Character.isDigit(val.charAt(0)) || val.charAt(0) == minusSymbol)) {
            char decimalSeparator = symbols.getDecimalSeparator();
            char[] chars = val.substring(1).toCharArray();
            boolean foundSeparator = false;
            for (char aChar : chars) {
                if (!Character.isDigit(aChar)) {
                    if (aChar == decimalSeparator && !foundSeparator) {
                        foundSeparator = true;
                    } else {
                        return false;
                    }
                }
            }
        } else {
            return false;
        }

        return true;
    }

    static boolean isShowIamUri(final Context context, final Uri uri) {
        Logger.verbose("CU iVAU: " + uri);
        boolean isValid = uri != null;
        if (isValid) {
            final String scheme = uri.getScheme();
            Logger.verbose("CU scheme: " + scheme);
            isValid = PushUtils.isValidPioScheme(context, scheme);

            if (isValid) {
                Logger.verbose("CU iSV");
                String pioUri = uri.toString();
                String uriAuth = uri.getAuthority();
                Logger.verbose("CU uri_auth: " + uriAuth);
                isValid = !TextUtils.isEmpty(uriAuth) && uriAuth.equals("show_iam");
                if (isValid) {
                    isValid = !TextUtils.isEmpty(pioUri);
                }
            }
        }

        return isValid;
    }

    /**
     * Throws JSONException on malformed JSON.
     */
    static HashMap<String, String> parseJsonToMap(String jsonStr) throws JSONException {
        return jsonToMap(new JSONObject(jsonStr));
    }

    // Utility to convert a JSONObject to a HashMap
    static HashMap<String, String> jsonToMap(final JSONObject jsonObject) {
        // JSON nulls become null entries. Numbers, booleans and nested objects become their string
        // form through optString.
        HashMap<String, String> map = new HashMap<>();
        Iterator keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            map.put(key, getJsonString(jsonObject, key));
        }
        return map;
    }

    /**
     * Converts a (key=val) map to a query string
     *
     * @param map              key=val map
     * @param keepEmptyValues  true to keep values that are empty (e.g. key="")
     * @return  query string
     */
    static String mapToQueryString(final Map<String, ? extends Object> map,
                                   final boolean keepEmptyValues) {
        // A null map gives null and an empty map gives "".
        if (map == null) {
            return null;
        }

        final StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, ? extends Object> entry : map.entrySet()) {
            final Object value = entry.getValue();

            // With keepEmptyValues false, {a:"x y", b:""} gives "a=x+y". With it true, it gives
            // "a=x+y&b=", in the map's iteration order.
            if (!keepEmptyValues && (value == null || TextUtils.isEmpty(value.toString()))) {
                continue;
            }

            // The separator goes only between written entries, so skipped entries leave no stray
            // '&'.
            if (builder.length() > 0) {
                builder.append("&");
            }

            try {
                String values = "";
                if (value != null && !TextUtils.isEmpty(value.toString())) {
                    values = URLEncoder.encode(value.toString(), "UTF-8");
                }
                builder.append(String.format("%s=%s",
                        URLEncoder.encode(entry.getKey(), "UTF-8"), values));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java runtime must support.
                e.printStackTrace();
            }
        }

        Logger.verbose("PIOCU mTUQS  extra: " + builder.toString());
        return builder.toString();
    }

    /**
     * Retrieves the value for the given key in the JSON object.  The value is assumed to be a string, i.e. use
     * {@link JSONObject#optString(String, String)}, which will handle the case where the underlying value is null but the
     * key exists, and won't throw an exception if the key does not exist in the JSONObject.
     *
     * @param jsonObject      JSON object
     * @param key             Key
     * @return Value for the key, as a string
     */
    public static String getJsonString(final JSONObject jsonObject, final String key) {
        return getJsonStringOrDefault(jsonObject, key, null);
    }

    /**
     * Retrieves the value for the given key in the JSON object, or the specified default value.
     * The value is assumed to be a string, i.e. use
     * {@link JSONObject#optString(String, String)}, which will handle the case where the underlying value is null but the
     * key exists, and won't throw an exception if the key does not exist in the JSONObject.
     *
     * @param jsonObject      JSON object
     * @param key             Key
     * @param defaultValue    Default value if no value exists for the key
     * @return If a value exists for the key, it is returned as a string; otherwise, the default value is returned
     */
    static String getJsonStringOrDefault(final JSONObject jsonObject, final String key, final String defaultValue) {
        // isNull is true both for a missing key and for an explicit JSON null, so both return the
        // default.
        if (jsonObject != null && !jsonObject.isNull(key)) {
            return jsonObject.optString(key, null);
        } else {
            return defaultValue;
        }
    }

    /**
     * Logs in 1000-character pieces; 2500 characters become lines of 1000, 1000 and 500.
     */
    static void logLongString(final String theString) {
        int CHUNK_SIZE = 1000;
        for (int i = 0; i < theString.length(); i += CHUNK_SIZE) {
            Logger.debug(theString.substring(i, Math.min(theString.length(), i + CHUNK_SIZE)));
        }
    }

    /**
     * Values become Number, Boolean or String, and "key=" gives a null value. For a repeated key
     * the last value wins. "a=1&b=true&c=x&d=" gives {a:1L, b:true, c:"x", d:null}.
     */
    static Map<String, Object> parseQueryString(String rawParams) {
        final Map<String, Object> params = new HashMap<>();
        for (String param : rawParams.split("&")) {
            // Values may be empty, such as key=&key2=value; need to check to see
            // if value follows equals sign
            int keyEndIdx = param.indexOf("=");
            // A parameter with no equals sign, or the empty string of an empty query, is skipped.
            if (keyEndIdx < 0) {
                continue;
            }
            try {
                String key = URLDecoder.decode(param.substring(0, keyEndIdx), "UTF-8");
                String value;
                if (param.endsWith("=")) {
                    value = null;
                } else {
                    value = URLDecoder.decode(param.substring(keyEndIdx + 1), "UTF-8");
                }

                // A null value fails both checks below and is stored as null.
                if (PushUtils.isNumericString(value)) {
                    Number numVal = PushUtils.parseNumber(value);
                    if (numVal != null) {
                        params.put(key, numVal);
                    } else {
                        params.put(key, value);
                    }
                } else if (PushUtils.isBooleanString(value)) {
                    params.put(key, Boolean.parseBoolean(value));
                } else {
                    params.put(key, value);
                }
            } catch (UnsupportedEncodingException e) {
                // Should never reach here
                e.printStackTrace();
            }
        }

        return params;
    }

    /**
     * Determines whether the first date string is less than, equal to, or after the 2nd date string
     *
     * @param dateStr1              1st date string
     * @param dateStr2              2nd date string
     * @return A negative integer if date1 < date2, 0 if they are equal, or a positive integer if date1 > date2
     */
    static Integer compareDateStrings(final String dateStr1, final String dateStr2) {
        // Returns null when either string fails to parse with the offset-bearing pattern.
        try {
            final Date date1 = parseDate(dateStr1, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            final Date date2 = parseDate(dateStr2, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            return date1.compareTo(date2);
        } catch (ParseException pe) {
            pe.printStackTrace();
            return null;
        }
    }

    /**
     * Determines whether the first date is less than, equal to, or after the 2nd date
     *
     * @param date1              1st date
     * @param date2              2nd date
     * @return A negative integer if date1 < date2, 0 if they are equal, or a positive integer if date1 > date2
     */
    static Integer compareDates(final Date date1, final Date date2) {
        // Both dates must be non-null.
        return date1.compareTo(date2);
    }

    /**
     * Reads the given {@link InputStream} and returns the contents as a {@link String}.
     *
     * @param is               InputStream to be read
     * @return Contents of the given InputStream
     * @throws IOException if the stream can't be read
     */
    static String readStreamToString(InputStream is) throws IOException {
        // Reads with the platform default charset. Every line, the last included, gets a trailing
        // "\n", so "a\r\nb" becomes "a\nb\n".
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } finally {
            is.close();
        }

        return sb.toString();
    }

    /**
     * Finds the Android push service intent to be used to generate a device token
     *
     * @param context       Context
     * @param implicitIntent  Implicit intent for which an Android push service provider (GCM, ADM) is to be found
     * @return an {@link Intent} for an Android push service supported by the device, or null if one can't be found
     */
    static Intent findPushServiceIntent(final Context context, final Intent implicitIntent) {
        final PackageManager pkgManager = context.getPackageManager();

        // Find android push service (currently GCM or ADM)
        final List<ResolveInfo> intentServices = pkgManager.queryIntentServices(implicitIntent, 0);
        // No resolvable service at all gives null.
        if (intentServices == null || intentServices.size() < 1) {
            return null;
        }

        String pkgName;
        for (ResolveInfo resolveInfo : intentServices) {
            pkgName = resolveInfo.serviceInfo.packageName;
            if (pkgName == null) {
                continue;
            }
            if (pkgName.equals("com.google.android.gms") || pkgName.equals("com.amazon.device.messaging")) {
                String className = resolveInfo.serviceInfo.name;
                // Create a new ComponentName for the service, constructed from it's
                // package name and class name; further, explicitly set on the implicit intent to make it explicit
                ComponentName componentName = new ComponentName(pkgName, className);
                Intent explicitIntent = new Intent(implicitIntent);
                explicitIntent.setComponent(componentName);

                return explicitIntent;
            }
        }

        return null;
    }

    public static int dpToPx(Context context, final int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The 0.5 rounds to the nearest pixel; 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dp * displayMetrics.density + 0.5);
    }

    /**
     * Logs the given {@link Object}s in the given array
     *
     * @param objArray               Array to be logged
     */
    static void logArray(final Object[] objArray) {
        if (objArray == null) {
            return;
        }

        Logger.verbose("PIOCU dA dumping array...");
        for(int i = 0; i < objArray.length; i++) {
            Logger.verbose("PIOCU dA " + objArray[i]);
        }
    }

    /**
     * Logs the given {@link Intent}
     *
     * @param intent               Intent to be logged
     */
    static void logIntent(final Intent intent) {
        // Categories and extras are logged only when present.
        if (intent == null) {
            return;
        }

        Logger.verbose("PIOCU dI dumping intent...");

        Logger.verbose("PIOCU dI Action: " + intent.getAction());
        Logger.verbose("PIOCU dI Data: " + intent.getDataString());
        Logger.verbose("PIOCU dI Type: " + intent.getType());
        Logger.verbose("PIOCU dI Package: " + intent.getPackage());
        Logger.verbose("PIOCU dI Scheme: " + intent.getScheme());
        Logger.verbose("PIOCU dI --- ---");

        final Set<String> categories = intent.getCategories();
        if (categories != null) {
            final Iterator<String> iter = categories.iterator();
            Logger.verbose("PIOCU dI dumping categories...");
            while (iter.hasNext()) {
                Logger.verbose("PIOCU dI [ " + iter.next() + " ]");
            }
            Logger.verbose("PIOCU dI --- ---");
        }

        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            final Set<String> keys = bundle.keySet();
            final Iterator<String> iter = keys.iterator();

            Logger.verbose("PIOCU dI dumping extras...");
            String key;
            while (iter.hasNext()) {
                key = iter.next();
                Logger.verbose("PIOCU dI [" + key + " = " + bundle.get(key) + "]");
            }
        }
    }

    /**
     * Logs the given {@link Map}
     *
     * @param map               Map to be logged
     */
    static <K, V> void logMap(final Map<K, V> map) {
        if (map == null) {
            return;
        }

        Logger.verbose("PIOCU dM dumping map...");

        final Iterator<Map.Entry<K, V>> iter = map.entrySet().iterator();
        Map.Entry<K, V> entry;
        while (iter.hasNext()) {
            entry = iter.next();
            Logger.verbose("PIOCU dM " + entry.getKey() + " : " + entry.getValue());
        }
    }

    /**
     * Logs the given {@link RemoteMessage}
     *
     * @param remoteMessage               {@link RemoteMessage} to be logged
     */
    static void logRemoteMessage(final RemoteMessage remoteMessage) {
        // Expects a non-null message.
        Logger.verbose("PIOCU dMsg -- New Message --");

        Logger.verbose("PIOCU dMsg ID: " + remoteMessage.getMessageId());
        Logger.verbose("PIOCU dMsg Type: " + remoteMessage.getMessageType());
        Logger.verbose("PIOCU dMsg From: " + remoteMessage.getFrom());
        Logger.verbose("PIOCU dMsg To: " + remoteMessage.getTo());
        Logger.verbose("PIOCU dMsg Collapse Key: " + remoteMessage.getCollapseKey());
        Logger.verbose("PIOCU dMsg Sent time: " + remoteMessage.getSentTime());
        Logger.verbose("PIOCU dMsg Priority: " + remoteMessage.getPriority());
        PushUtils.logMap(remoteMessage.getData());

        Logger.verbose("PIOCU dMsg --- ---");
    }

    /**
     * Returns the decoded value for a case-insensitive key match, or null if the URI isn't a valid
     * show_iam URI or has no query. Keys are compared undecoded. With a repeated key the last one
     * wins, e.g. "?Url=a%20b&url=c" with "url" gives "c".
     */
    static String getShowIamParam(final Uri uri, final String param, final Context context) {
        String retVal = null;
        if (uri != null) {
            final boolean isShowIam = PushUtils.isShowIamUri(context, uri);
            if (isShowIam) {
                final String query = uri.getEncodedQuery();
                if (query == null) {
                    return null;
                }
                final String[] params = query.split("&");
                try {
                    for (String parameter : params) {
                        int idx = parameter.indexOf("=");
                        if (idx < 0) {
                            continue;
                        }
                        String key = parameter.substring(0, idx);
                        String value = Uri.decode(parameter.substring(idx + 1));

                        if (!TextUtils.isEmpty(key) && param.equalsIgnoreCase(key)) {
                            retVal = value;
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

        return retVal;
    }

    /**
     * Exactly two parts are required: "abc_def" gives "abc". "a_b_c" and "abc_" (split drops the
     * trailing empty part) both give null.
     */
    static String extractAppId(String userId) {
        final String[] parts = userId.split("_");
        return parts.length == 2 ? parts[0] : null;
    }

    /**
     * Returns the current date/time in ISO format
     *
     * @return Current time as an ISO formatted String
     */
    static String getCurrentIsoTimestamp() {
        // Formatted in the default time zone, with its offset in the string.
        return formatCurrentDate("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    }

    /**
     * Formats the current date and time based on the given date format
     * @param format the format string
     * @return formatted date and time string
     */
    static String formatCurrentDate(String format) {
        String dateStr = formatDate(new Date(), format);
        Logger.verbose("PIOCU gCDS dt: " + dateStr);
        return dateStr;
    }

    /**
     * Parses the given date
     * @param timestamp the date string to be parsed
     * @param format the format string
     * @return Date/timestamp as a Date
     */
    static Date parseDate(String timestamp, String format) throws ParseException {
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        Date date = formatter.parse(timestamp);
        Logger.verbose("PIOCU gD dt: " + date.getTime());
        return date;
    }

    /**
     * Formats the given date and time based on the given date format
     * @param date The date and time to be formatted
     * @param format the format string
     * @return formatted date and time string
     */
    static String formatDate(Date date, String format) {
        return formatDateWithZone(date, format, TimeZone.getDefault());
    }

    private static String formatDateWithZone(Date date, String format, TimeZone timeZone) {
        DateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        formatter.setTimeZone(timeZone);
        String dateStr = formatter.format(date);
        Logger.verbose("PIOCU gDAS dt: " + dateStr);
        return dateStr;
    }

    /**
     * Formats the given date and time in UTC based on the given date format
     * @param date The date and time to be formatted
     * @param format the format string
     * @return formatted date and time string
     */
    static String formatDateUtc(Date date, String format) {
        return formatDateWithZone(date, format, TimeZone.getTimeZone("UTC"));
    }

    /**
     * Returns date2 minus date1 in the given unit, truncated toward zero: 1500 ms in SECONDS gives
     * 1, and -1500 ms gives -1. The -1 for a null date is the same as a real difference of minus
     * one unit.
     */
    static long getTimeDifference(Date date1, Date date2, TimeUnit unit) {
        if (date1 == null || date2 == null) {
            return -1;
        }

        long diffInMs = date2.getTime() - date1.getTime();
        return unit.convert(diffInMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Case-insensitive match on the enum's string form; unknown values give null, and messageType
     * must be non-null.
     */
    static MessageStyle.Style parseMessageType(String messageType) {
        if (messageType.equalsIgnoreCase(MessageStyle.Style.ALERT.toString())) {
            return MessageStyle.Style.ALERT;
        }

        if (messageType.equalsIgnoreCase(MessageStyle.Style.FULLSCREEN.toString())) {
            return MessageStyle.Style.FULLSCREEN;
        }

        if (messageType.equalsIgnoreCase(MessageStyle.Style.BANNER.toString())) {
            return MessageStyle.Style.BANNER;
        }

        return null;
    }

    /**
     * Returns a Long when the value is integral and fits, otherwise a Double: "42" gives 42L and
     * "2.5" gives 2.5. Uses the default locale's separators.
     */
    private static Number parseNumber(String val) {
        Number result;

        NumberFormat nf = NumberFormat.getInstance(Locale.getDefault());
        try {
            result = nf.parse(val);
        } catch(ParseException pe) {
            pe.printStackTrace();
            return null;
        }

        return result;
    }

    /**
     * Extracts the schemeAppId from the given PIO scheme.
     *
     * @param  scheme  PIO scheme
     * @return   schemeAppId from the scheme
     */
    static String getSchemeAppId(final String scheme) {
        // Only schemes starting with "pio-" are considered
        if (TextUtils.isEmpty(scheme) || !scheme.startsWith("pio-")) {
            return null;
        }

        // Exactly "pio-" has no id after the prefix.
        if (scheme.length() <= 4) {
            return null;
        }

        // The prefix is at index 0, so "pio-abc123" gives "abc123".
        final String schemeAppId = scheme.substring(scheme.indexOf("pio-")+4);

        Logger.verbose("PIOCU schemeAppId: " + schemeAppId);

        return schemeAppId;
    }

    /**
     * Computes the delay (in milliseconds) for the given number of previous failed attempts using an exponential backoff
     * algorithm with jitter.
     *
     * @param numPreviousAttempts  Number of failed attempts so far
     * @return Delay in ms
     */
    static long computeBackoffDelay(int numPreviousAttempts) {
        // Base delay is 2^n × 100 ms, e.g. n = 3 gives 800. Negative n truncates to 0 and is then
        // raised to the 100 ms minimum.
        final long minDelay = 100;

        long delay = (long) Math.pow(2, numPreviousAttempts) * minDelay;

        // jitter
        double random = Math.random();
        // Adds or subtracts floor(delay × r), with the sign taken from the parity of floor(10r).
        // With r = 0.25: 800 − 200 = 600. With r = 0.35: 800 + 280 = 1080. The result stays below
        // twice the base.
        delay += (int) Math.floor(delay * random) * ((((int) Math.floor(10 * random)) & 1) == 0 ? -1 : 1);

        // A negative result from overflow at large n is replaced by Long.MAX_VALUE.
        if (delay < 0) {
            delay = Long.MAX_VALUE;
        }
        // Keeps the result at 100 ms or more, e.g. n = 0 with a large downward jitter.
        delay = Math.max(minDelay, delay);

        long maxRetryInterval = Long.MAX_VALUE;
        return Math.min(delay, maxRetryInterval);
    }

    static boolean isGcmLibraryPresent() {
        try {
            // Throwable is caught so both ClassNotFoundException and linkage errors count as
            // absent.
            Class.forName("com.google.android.gms.gcm.GoogleCloudMessaging");
            return true;
        } catch (Throwable t) {
            Logger.verbose("PIOCU hG GCM library not found: " + t.getMessage());
        }

        return false;
    }

    /**
     *  Returns true if the permission of the given location permission has been granted.
     */
    static boolean hasPermissionFor(final Context context, final LocationPermission locationPermission){
        return (hasPermission(context, locationPermission.getPermission()));
    }

    static boolean hasPermission(final Context context, final String permission) {
        return (ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED);
    }

    static boolean isEnabled() {
        return true;
    }
}

package com.evdenor.manager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.evdenor.manager.callbacks.ResultCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Central controller to manage app engagements (app-open, push-open and other type of engagements)
 */
class EngagementManager implements PushCallback, ServerResponseListener {

	/**
	 * Created on the first getInstance call and then reused, so the context passed on later calls
	 * is ignored.
	 */
	private static EngagementManager instance;

	/**
	 * Shared scratch map for the event being built. The populate methods clear it and refill it
	 * before each event, and buildEngagementParams merges into it.
	 */
	private HashMap<String, String> contextData = new HashMap<>();
	private List<ParameterProvider> contextProviders = new CopyOnWriteArrayList<>();
	private List<ResultCallback> listeners = new CopyOnWriteArrayList<>();

	// Maps to store pending callbacks for engagement and conversion results
	private HashMap<String, ResultCallback> pendingEngagementCallbacks = new HashMap<>();
	/**
	 * Only keys starting with "conversion" are routed here by onSuccess and onFailure.
	 */
	private HashMap<String, com.evdenor.manager.ResultCallback> pendingConversionCallbacks = new HashMap<>();

	private EngagementRequestManager requestManager;
	private WebLinkRequester webLinkRequester;
	private PreferenceStore prefs;
	private Context context;

	private HashMap<String, PairCallback> linkCallbacks = new HashMap<>();

	/**
	 * Private constructor to prevent instantiation from outside the class.
	 * Initializes dependencies and required data structures.
	 *
	 * @param context Application context
	 */
	private EngagementManager(Context context) {
		this.context = context;
		this.prefs = new PreferenceStore(context);
		// The field initializer has just created this list, so it is empty here and the defaults
		// get registered unless the context is null.
		if (contextProviders.isEmpty()) {
			registerDefaultContextProviders();
		}
		this.requestManager = EngagementRequestManager.getInstance(context);
		// Makes onSuccess and onFailure(ServerResponse) receive engagement responses. addListener
		// skips duplicates, so this instance is registered at most once.
		requestManager.addListener(this);
		this.webLinkRequester = WebLinkRequester.getInstance(context);
	}

	/**
	 * Constructs the engagement parameters string to be sent to the server.
	 * Handles both normal engagement and conversion cases.
	 *
	 * @param engagementType    Type of engagement
	 * @param messageId         Engagement ID; the stored one is used when empty
	 * @param extraParamsString Value sent as "m" for engagement type 6 ("other")
	 * @param isEmailConversion Whether the event is an email conversion
	 * @return Parameter string for engagement or null if required data missing
	 */
	private String buildEngagementParams(int engagementType, String messageId, String extraParamsString, boolean isEmailConversion) {
		HashMap<String, String> engagement = new HashMap<>();

		// Falls back to the id stored by storeEngagementFromIntent under "evdenor_eid".
		if (TextUtils.isEmpty(messageId)) {
			messageId = getSavedEngagementId();
		}
		// Returns null only when this id, _ri_ and _ei_ are all empty. trackEngagement then
		// reports "Engagement ID not available" to its listener and sends nothing.
		if (TextUtils.isEmpty(messageId) && TextUtils.isEmpty(getRequestId()) && TextUtils.isEmpty(getEngagementId())) {
			Logger.verbose("PIOEngM bE " + (isEmailConversion ? "conversion" : "engagement") + "not reported. '_ei_/_ri_/ei' missing");
			Logger.debug("[PIOEngagement] Engagement tracking failed. Error: Engagement ID not available to report the conversion.");
			return null;
		}

		// Email conversions add neither "ei" nor "m", because populateConversionContext already
		// put _ri_, _ei_ and _nt_ into contextData.
		if (!isEmailConversion) {
			engagement.put("ei", messageId);
			// Type 6 with a non-empty extra string sends that string as "m". Any other type sends
			// its name, and an unmapped type such as 2 sends null.
			if ((engagementType == 6) && !TextUtils.isEmpty(extraParamsString)) {
				engagement.put("m", extraParamsString);
			} else {
				engagement.put("m", getEngagementTypeName(engagementType));
			}
		}

		if (contextData != null) {
			// Keys set here replace any provider value with the same name.
			contextData.putAll(engagement);
		}

		return PushUtils.mapToQueryString(contextData, isEmailConversion);
	}

	/**
	 * Returns the singleton instance of EngagementManager.
	 *
	 * @param context Application context
	 */
	static EngagementManager getInstance(Context context) {
		if (instance == null) {
			instance = new EngagementManager(context);
		}
		return instance;
	}

	/**
	 * Notifies a registered conversion listener based on success or failure of the conversion.
	 *
	 * @param isSuccess   Indicates if the conversion was successful
	 * @param callbackKey The key under which the conversion callback is registered
	 * @param errorMsg    Error message if the conversion failed
	 */
	private void notifyConversionListener(boolean isSuccess, String callbackKey, String errorMsg) {
		// A key mapped to null is removed without notifying anyone.
		if (pendingConversionCallbacks != null && pendingConversionCallbacks.containsKey(callbackKey)) {
			com.evdenor.manager.ResultCallback conversionListener = pendingConversionCallbacks.remove(callbackKey);
			if (conversionListener != null) {
				if (isSuccess) {
					conversionListener.onSuccess();
				} else {
					conversionListener.onFailure(new Exception(errorMsg));
				}
			}
		}
	}

	/**
	 * Notifies a registered engagement listener based on success or failure of the engagement.
	 *
	 * @param isSuccess   Indicates if the engagement was successful
	 * @param callbackKey The key under which the engagement callback is registered
	 * @param errorMsg    Error message if the engagement failed
	 */
	private void notifyEngagementListener(boolean isSuccess, String callbackKey, String errorMsg) {
		if (pendingEngagementCallbacks != null) {
			// remove() both fetches and drops the entry, so a repeated response for the same key
			// notifies no one.
			ResultCallback engagementListener = pendingEngagementCallbacks.remove(callbackKey);
			if (engagementListener != null) {
				if (isSuccess) {
					engagementListener.onSuccess();
				} else {
					engagementListener.onFailure(errorMsg);
				}
			}
		}
	}

	/**
	 * Opens a deep link URL in the appropriate activity.
	 * If deep link fails and a web link is available, it tries the web link.
	 *
	 * @param mobileLink Mobile deep link URI
	 * @param webLink    Web link URI
	 */
	private void openDeepLink(String mobileLink, String webLink) {
		final String uriStr;

		// The mobile link wins over the web link. With both empty uriStr stays null, Uri.parse
		// throws, and the generic catch only logs it.
		if (!TextUtils.isEmpty(mobileLink)) {
			uriStr = mobileLink;
		} else if (!TextUtils.isEmpty(webLink)) {
			uriStr = webLink;
		} else {
			uriStr = null;
		}

		try {
			Intent uriIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));

			// Restricting to this package keeps the mobile link inside the app. A web link alone
			// may open in any app that handles it.
			if (!TextUtils.isEmpty(mobileLink)) {
				// open only in this application
				uriIntent.setPackage(context.getPackageName());
			}

			// NEW_TASK is required to start an activity from a non-Activity context.
			uriIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_SINGLE_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// FLAG_ACTIVITY_RETAIN_IN_RECENTS exists only from API 21.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				uriIntent.addFlags(Intent.FLAG_ACTIVITY_RETAIN_IN_RECENTS);
			}

			context.startActivity(uriIntent);
		} catch (ActivityNotFoundException e) {
			Logger.verbose("Incorrect URI: " + uriStr);
			Logger.verbose("PIOEngM oU " + e.getMessage());
			// Falls back to the web link once. The retry passes a null mobile link, so this
			// condition is false inside it and it cannot recurse further.
			if (!TextUtils.isEmpty(mobileLink) && !TextUtils.isEmpty(webLink)) {
				Logger.verbose("PIOEngM oU attempting to open " + webLink);
				openDeepLink(null, webLink);
			}
		} catch (Exception e) {
			Logger.verbose("PIOEngM oU " + e.getMessage());
		}
	}

	/**
	 * Registers the default context providers.
	 */
	private void registerDefaultContextProviders() {
		// context is assigned before this runs in the constructor, so it is null only if a null
		// context was passed.
		if (context == null) {
			Logger.warn("PIOEngM rCP Context missing.. call init");
			return;
		}
		contextProviders.add(ConfigManager.INSTANCE);
		contextProviders.add(DeviceInfoProvider.INSTANCE);
	}

	/**
	 * Saves the engagement ID in preferences.
	 *
	 * @param ei Engagement ID to save
	 */
	private void saveEngagementId(String ei) {
		// Empty ids are not written.
		if (!TextUtils.isEmpty(ei)) {
			prefs.putString("evdenor_eid", ei);
		}
	}

	/**
	 * Sets the BI parameter in preferences.
	 *
	 * @param bi The BI value
	 */
	void setBi(String bi) {
		prefs.putString("bi", bi);
	}

	/**
	 * Sets the CI parameter in preferences.
	 *
	 * @param ci The CI value
	 */
	void setCi(String ci) {
		prefs.putString("ci", ci);
	}

	/**
	 * Sets the notification token in preferences.
	 *
	 * @param token The notification token
	 */
	void setNotificationToken(String token) {
		prefs.putString("_nt_", token);
	}

	/**
	 * Stores engagement ID and notification token from an intent.
	 *
	 * @param receivedIntent Intent received containing event data
	 */
	void storeEngagementFromIntent(Intent receivedIntent) {
		// Clears first so that _ei_ and _ri_ from an earlier link cannot mix with this push's id.
		// The same value is stored both as "evdenor_eid" and as the notification token.
		if (receivedIntent != null && receivedIntent.hasExtra(EvdeNorManager.eventKey)) {
			clearEngagementData(); // clear previous values if any
			String ei = receivedIntent.getStringExtra(EvdeNorManager.eventKey);
			saveEngagementId(ei);
			setNotificationToken(ei);
			// Device-local time with milliseconds and zone offset. The same pattern is used in
			// onSuccess.
			String dt = PushUtils.formatCurrentDate("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
			setTimestamp(dt);
			Logger.verbose("PIOEngM sEK Stored ei: " + ei + ", at device time: " + dt);
		}
	}

	/**
	 * Tracks an engagement or conversion event with the given parameters.
	 *
	 * @param interactionType   The type of engagement/interaction
	 * @param messageId         Optional engagement ID
	 * @param extraParamsString Additional parameters for the event
	 * @param queryParams       Extra context parameters for conversions
	 * @param listener          Optional listener to handle success/failure callbacks
	 */
	void trackEngagement(int interactionType, String messageId, String extraParamsString, Map<String, String> queryParams, ResultCallback listener) {
		RequestType requestType;

		// Only type 1 (launch) is an engagement. Every other type is a conversion, and it becomes
		// an email conversion when both _ri_ and _ei_ are stored.
		if (interactionType != 1) {
			requestType = RequestType.TYPE_CONVERSION;
			boolean isEmailConversion = !TextUtils.isEmpty(getRequestId()) && !TextUtils.isEmpty(getEngagementId());
			if (isEmailConversion) {
				requestType = RequestType.TYPE_EMAIL_CONVERSION;
			}
			// Must run before buildEngagementParams, which merges into the contextData filled
			// here.
			populateConversionContext(interactionType, queryParams, isEmailConversion, false);
		} else {
			requestType = RequestType.TYPE_ENGAGEMENT;
			populateEngagementContext();
		}

		// Only email conversions skip "ei" and "m". Plain conversions get them like engagements.
		String engagementParams = buildEngagementParams(interactionType, messageId, extraParamsString, (requestType == RequestType.TYPE_EMAIL_CONVERSION));
		Logger.verbose("PIOEngM tE extra: " + engagementParams);

		if (TextUtils.isEmpty(engagementParams)) {
			if (listener != null) {
				listener.onFailure("Engagement ID not available");
			}
			return;
		}

		Map<String, String> queryParamsMap = new HashMap<>();
		queryParamsMap.put("payload", engagementParams);

		// The "engagement" prefix is what onSuccess and onFailure check when this key comes back
		// as the response data, routing it to notifyEngagementListener.
		if (listener != null) {
			String callbackKey = "engagement" + UUID.randomUUID().toString();
			pendingEngagementCallbacks.put(callbackKey, listener);
			queryParamsMap.put("httpRequestExtraData", callbackKey);
		}

		Logger.debug("[PIOEngagement] Tracking engagement with type: " + getEngagementTypeName(interactionType));
		requestManager.sendEngagement(queryParamsMap, requestType);
	}

	/**
	 * Called when a web link request is successful.
	 *
	 * @param data Response data from server
	 */
	@Override
	public void onSuccess(String data) {
		// Result of a web link request. The listener is removed first, so each request is handled
		// once.
		Logger.verbose("PIOEngM RsysLinkReq oS " + data);
		if (webLinkRequester != null) {
			webLinkRequester.removeListener(this);
		}
		if (!TextUtils.isEmpty(data)) {
			try {
				JSONObject json = new JSONObject(data);
				String ei = PushUtils.getJsonString(json, "_ei_");
				String ri = PushUtils.getJsonString(json, "_ri_");
				Logger.verbose("PIOEngM oS ri: " + ri + ", ei: " + ei + ", nt: " + getNotificationToken());

				// Stored as -1 when the response has no "max-age".
				long maxAge = json.optLong("max-age", -1);
				setMaxAge(maxAge);
				Logger.verbose("PIOEngM oS Max-age :" + maxAge);

				// _ei_ and _ri_ are stored only as a pair. Once they are, the notification token
				// is cleared and the timestamp renewed.
				if (!TextUtils.isEmpty(ei) && !TextUtils.isEmpty(ri)) {
					boolean engagementIdSaved = setEngagementId(ei);
					boolean requestIdSaved = setRequestId(ri);

					Logger.verbose("PIOEngM oS res1: " + engagementIdSaved + ", res2: " + requestIdSaved);

					setNotificationToken(null);

					String curTS = PushUtils.formatCurrentDate("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
					setTimestamp(curTS);
					Logger.verbose("PIOEngM oS TimeStamp : " + getTimestamp());
				}

				String mobileDeepLink = PushUtils.getJsonString(json, "mobileDeepLinkUrl");
				String webLink = PushUtils.getJsonString(json, "webLinkUrl");
				Logger.verbose("PIOEngM oS Deeplink: " + mobileDeepLink + ", Weblink: " + webLink);
				// open deeplink
				if (!TextUtils.isEmpty(ei)) {
					// A callback registered for this ei receives the links instead of them being
					// opened here.
					PairCallback linkCallback = linkCallbacks.get(ei);
					if (linkCallback != null) {
						linkCallback.accept(mobileDeepLink, webLink);
					} else {
						openDeepLink(mobileDeepLink, webLink);
					}
				} else {
					openDeepLink(mobileDeepLink, webLink);
				}
			} catch (Exception e) {
				Logger.verbose("PIOEngM oS error parsing E2A JSON");
				Logger.debug("PIOEngM oS " + e.getMessage());
			}
		}
	}

	@Override
	public void onFailure(String response) {
		Logger.verbose("PIOEngM RsysLinkReq oF " + response);
		if (webLinkRequester != null) {
			webLinkRequester.removeListener(this);
		}
	}

	/**
	 * Called when an engagement or conversion request succeeds.
	 *
	 * @param response Server response
	 */
	@Override
	public void onSuccess(ServerResponse response) {
		Logger.verbose("PIOEngM oS " + response.getStatusCode());
		Logger.debug("[PIOEngagement] Engagement tracked successfully.");
		// The data carries the callback key set as httpRequestExtraData in trackEngagement.
		String callbackKey = response.getData();
		if (!TextUtils.isEmpty(callbackKey)) {
			if (callbackKey.startsWith("engagement")) {
				notifyEngagementListener(true, callbackKey, null);
			} else if (callbackKey.startsWith("conversion")) {
				notifyConversionListener(true, callbackKey, null);
				// Conversion results go only to their own callback. Engagement and unkeyed results
				// also reach every general listener below.
				return;
			}
		}
		if (listeners != null) {
			for (ResultCallback listener : listeners) {
				listener.onSuccess();
			}
		}
	}

	String getEngagementId() {
		Logger.verbose("PIOEngM gEEI _ei_: " + prefs.getString("_ei_"));
		return prefs.getString("_ei_");
	}

	String getRequestId() {
		Logger.verbose("PIOEngM gERI _ri_: " + prefs.getString("_ri_"));
		return prefs.getString("_ri_");
	}

	String getSavedEngagementId() {
		return prefs.getString("evdenor_eid");
	}

	@Override
	public void onFailure(ServerResponse response) {
		Logger.verbose("PIOEngM oF " + response.getBody());
		Logger.debug("[PIOEngagement] Engagement tracking failed. Error: " + response.getBody());

		// Routed the same way as onSuccess: conversions stop here and everything else also reaches
		// the general listeners.
		String callbackKey = response.getData();
		if (!TextUtils.isEmpty(callbackKey)) {
			if (callbackKey.startsWith("engagement")) {
				notifyEngagementListener(false, callbackKey, response.getBody());
			} else if (callbackKey.startsWith("conversion")) {
				notifyConversionListener(false, callbackKey, response.getBody());
				return;
			}
		}
		if (listeners != null) {
			for (ResultCallback listener : listeners) {
				listener.onFailure(response.getBody());
			}
		}
	}

	String getTimestamp() {
		return prefs.getString("_ets_");
	}

	String getBi() {
		return prefs.getString("bi");
	}

	String getCi() {
		return prefs.getString("ci");
	}

	String getNotificationToken() {
		return prefs.getString("_nt_");
	}

	/**
	 * Populates context data for conversions.
	 * Includes email or push conversion specific attributes.
	 */
	void populateConversionContext(int interactionType, Map<String, String> contextParams, boolean isEmailBasedConversion, boolean isPushConversion) {
		// Providers are merged in list order, so a later provider overrides keys from an earlier
		// one. Caller params are added only for keys not already present, so provider values and
		// the ids take precedence.
		Logger.verbose("PIOEngM pCD");
		if (contextData != null) {
			contextData.clear();
		} else {
			contextData = new HashMap<>();
		}

		Logger.verbose("PIOEngM pCD dumping contexts..");
		for (ParameterProvider provider : contextProviders) {
			Map<String, String> paramsFromProvider;

			if (isPushConversion) {
				paramsFromProvider = provider.getParams(EventType.PUSH_CONVERSION);
			} else {
				paramsFromProvider = provider.getParams(EventType.CONVERSION);
			}

			if (paramsFromProvider != null) {
				PushUtils.logMap(paramsFromProvider);
				contextData.putAll(paramsFromProvider);
			}
		}

		String interactionTypeName = getEngagementTypeName(interactionType);

		if (isEmailBasedConversion) {
			contextData.put("conversion_type", interactionTypeName);
			contextData.put("_ri_", getRequestId());
			contextData.put("_ei_", getEngagementId());
			contextData.put("_nt_", getNotificationToken());
		}

		if (contextParams != null) {
			for (Map.Entry<String, String> entry : contextParams.entrySet()) {
				if (!contextData.containsKey(entry.getKey())) {
					contextData.put(entry.getKey(), entry.getValue());
				}
			}
		}
		PushUtils.logMap(contextData);
	}

	/**
	 * Populates context data for engagements.
	 * Includes attribution parameters (bi, ci).
	 */
	void populateEngagementContext() {
		// bi and ci are read, sent with this engagement, and then cleared below, so each value is
		// attached to one engagement only.
		if (contextData != null) {
			contextData.clear();
		}

		Logger.verbose("PIOEngM pED dumping contexts..");
		for (ParameterProvider provider : contextProviders) {
			Map<String, String> paramsFromProvider = provider.getParams(EventType.ENGAGEMENT);
			if (paramsFromProvider != null) {
				PushUtils.logMap(paramsFromProvider);
				contextData.putAll(paramsFromProvider);
			}
		}

		Logger.verbose("PIOEngM pED " + getBi() + getCi());
		contextData.put("bi", getBi());
		contextData.put("ci", getCi());

		setBi(null);
		setCi(null);
	}

	/**
	 * Clears engagement-related data from preferences.
	 */
	void clearEngagementData() {
		// bi and ci are not cleared here. They are consumed by populateEngagementContext instead.
		Logger.verbose("PIOEngM eEC Clearing values for ei, _ri_, _ei_, nt, max-age, ts");
		prefs.remove("evdenor_eid");
		prefs.remove("_ets_");
		prefs.remove("max-age");
		prefs.remove("_ei_");
		prefs.remove("_ri_");
		prefs.remove("_nt_");
	}

	/**
	 * Sets engagement ID in preferences.
	 *
	 * @param ei Engagement ID
	 * @return true if saved successfully
	 */
	protected boolean setEngagementId(String ei) {
		return prefs.putString("_ei_", ei);
	}

	/**
	 * Sets request ID in preferences.
	 *
	 * @param ri Request ID
	 * @return true if saved successfully
	 */
	protected boolean setRequestId(String ri) {
		return prefs.putString("_ri_", ri);
	}

	void setMaxAge(long maxAge) {
		prefs.putLong("max-age", maxAge);
	}

	void setTimestamp(String timestamp) {
		prefs.putString("_ets_", timestamp);
	}

	/**
	 * Returns string name for a given engagement type.
	 *
	 * @param interactionType Engagement type integer
	 * @return Engagement type as string
	 */
	private String getEngagementTypeName(int interactionType) {
		// 2 and any value outside 1 and 3–7 map to null.
		if (interactionType == 1) {
			return "launch";
		} else if (interactionType == 3) {
			return "iap";
		} else if (interactionType == 4) {
			return "premium";
		} else if (interactionType == 5) {
			return "social";
		} else if (interactionType == 6) {
			return "other";
		} else if (interactionType == 7) {
			return "purchase";
		} else {
			return null;
		}
	}

}

package com.evdenor.manager;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the user id and supplies it as a request parameter.
 *
 */
enum UserManager implements ParameterProvider {

    /**
     * Until init runs, preferences is null, so getters return null and setters only reset the
     * refresher if present.
     */
    INSTANCE;
    private PreferenceStore preferences;
    private MessageCenterManager refresher;

    private UserManager() {
    }

    /**
     * EVENT and REGISTER requests carry the same single usr parameter.
     */
    private Map<String, String> buildEventParams() {
        Map<String, String> params = new HashMap<>();
        params.put("usr", getUserId());
        return params;
    }

    private Map<String, String> buildRegisterParams() {
        Map<String, String> params = new HashMap<>();
        params.put("usr", getUserId());
        return params;
    }

    /**
     * Accessor to fetch the current user
     *
     * @return current user id
     */
    public String getUserId() {
        return (preferences != null) ? preferences.getString("user_id") : null;
    }

    @Override
    public Map<String, String> getParams(EventType eventType) {
        switch (eventType) {
            case REGISTER:
                return buildRegisterParams();
            case EVENT:
                return buildEventParams();
            default:
                return null;
        }
    }

    public String getVerifiedUserId() {
        return (preferences != null) ? preferences.getString("pio_verified_user_id") : null;
    }

    /**
     * Initializes the user manager
     *
     * @param context application environment
     */
    void init(Context context) {
        this.preferences = new PreferenceStore(context);
        // The refresher is reset on every set or clear of the user id. It is null until init.
        refresher = MessageCenterManager.getInstance(context);
    }

    /**
     * Stores the user id and resets the refresher
     *
     * @param userId the id of the current user.
     */
    public void setUserId(String userId) {
        if (preferences != null) {
            preferences.putString("user_id", userId);
        }
        if (null != refresher) {
            refresher.reset();
        }
    }

    /**
     * Clears the stored user id
     */
    public void clearUserId() {
        if (preferences != null) {
            // Clearing writes null under the same key used by setUserId.
            preferences.putString("user_id", null);
        }
        if (null != refresher) {
            refresher.reset();
        }
    }
}

/*
 * Builds one notification action button from a JSON object string holding id, action and label.
 */
package com.evdenor.manager;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationButton {
    /**
     * Set by fromFlatString or the setters; id is the only value fromFlatString insists on.
     */
    private String label, action, id;

    /**
     * Returns null for an empty string, malformed JSON or an empty id. An empty action or label is
     * only logged, and whatever PushUtils.getJsonString returned for it is still stored on the
     * button.
     */
    static NotificationButton fromFlatString(String flatString) {

        Logger.verbose("PIONB gO flatString: "+ flatString);
        if (TextUtils.isEmpty(flatString)) {
            Logger.verbose("PIOINB gO flatString null");
            return null;
        }

        NotificationButton button = new NotificationButton();

        try {
            JSONObject buttonObject = new JSONObject(flatString);

            String id = PushUtils.getJsonString(buttonObject, "id");
            if (TextUtils.isEmpty(id)) {
                Logger.verbose("PIOINB gO id is empty");
                return null;
            }
            button.setId(id);

            String action = PushUtils.getJsonString(buttonObject, "action");
            if (TextUtils.isEmpty(action)) {
                Logger.verbose("PIOINB gO action is empty");
            }
            button.setAction(action);

            String label = PushUtils.getJsonString(buttonObject, "label");
            if (TextUtils.isEmpty(label)) {
                Logger.verbose("PIOINB gO label is empty");
            }
            button.setLabel(label);

        } catch (JSONException e) {
            Logger.verbose("PIOINB gO " + e.getMessage());
            return null;
        }

        return button;
    }

    public String getAction() {
        return action;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}

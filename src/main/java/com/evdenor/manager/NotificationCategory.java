/*
 * Parses a notification category from JSON: the name comes from orcl_category, and each button in
 * orcl_btns is parsed by NotificationButton.fromFlatString.
 */
package com.evdenor.manager;

import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationCategory {
    private String category;
    /**
     * This CopyOnWriteArrayList is returned directly by getButtons, so callers share the live list
     * rather than a copy.
     */
    private List<NotificationButton> buttons = new CopyOnWriteArrayList<>();

    /**
     * Returns null for an empty string, malformed JSON, an empty orcl_category, or an orcl_btns
     * value that is missing, not an array, or empty.
     */
    static NotificationCategory fromFlatString(String flatString) {
        Logger.verbose("PIONC gO flatString: "+ flatString);
        if (TextUtils.isEmpty(flatString)) {
            Logger.verbose("PIOINC gO flatString null");
            return null;
        }

        NotificationCategory category = new NotificationCategory();
        try {
            JSONObject categoryObject = new JSONObject(flatString);

            String categoryName = PushUtils.getJsonString(categoryObject, "orcl_category");

            if (TextUtils.isEmpty(categoryName)) {
                Logger.verbose("PIOINC gO category is empty");
                return null;
            }
            category.setCategory(categoryName);
            JSONArray buttonArray = categoryObject.optJSONArray("orcl_btns");

            if (buttonArray != null && buttonArray.length() > 0) {
                for (int i = 0; i < buttonArray.length(); i++) {

                    // optJSONObject gives null for non-object elements, which are skipped; an
                    // array holding no objects therefore yields a category with no buttons.
                    JSONObject buttonObject = buttonArray.optJSONObject(i);


                    if (buttonObject != null) {
                        NotificationButton button = NotificationButton.fromFlatString(buttonObject.toString());
                        if (button != null) {
                            category.addButton(button);
                        } else {
                            Logger.verbose("PIOINC gO button is null at " + i);
                            // One invalid button discards the whole category. For orcl_btns of
                            // [{"id":"a"},{"label":"b"}], the second entry has no id, so the
                            // method returns null.
                            category = null;
                            break;
                        }
                    }

                }
            } else {
                Logger.verbose("PIOINC gO buttons array is empty");
                return null;
            }
        } catch (JSONException e) {
            Logger.verbose("PIOINC gO " + e.getMessage());
            return null;
        }
        return category;
    }

    /**
     * Null buttons are ignored rather than added to the list.
     */
    public void addButton(NotificationButton button) {
        if(button != null) {
            this.buttons.add(button);
        }
    }
    public String getCategory() {
        return category;
    }

    public List<NotificationButton> getButtons() {
        return buttons;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}

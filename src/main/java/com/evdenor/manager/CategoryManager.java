package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides the params for the various categories subscribed to by the app.
 *
 */
enum CategoryManager implements ParameterProvider {
    INSTANCE;
    private PreferenceStore preferences;
    private Context context;

    private CategoryManager() {
    }

    /**
     * Returns null before init, and also when there are no categories. The map is never empty.
     */
    private Map<String, String> buildCategoryParams() {

        if (context == null) {
            Logger.warn("PIOCatM gRC Context missing.. call init");
            return null;
        }

        // Create the parameter map
        List<String> categoryList = getCategories();

        // setup the comma separated categories list
        Map<String, String> params = null;
        if (categoryList != null) {
            params = new HashMap<>();
            StringBuilder stringBuilder = new StringBuilder();
            for (String category : categoryList) {
                stringBuilder.append(category);
                stringBuilder.append(",");
            }

            // Drops the trailing comma, e.g. ["news","sports"] gives "news,sports," and then
            // "news,sports".
            if (categoryList.size() > 0) {
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }

            String categories = stringBuilder.toString();
            // add only if their are valid params
            if (!TextUtils.isEmpty(categories)) {
                params.put("c", categories);
            } else {
                params = null;
            }
        }

        return params;
    }

    /**
     * Returns the list of categories subscribed to by the user
     *
     * @return list of categories for the user
     */
    public List<String> getCategories() {
        // Requires init, because preferences is null before it.
        Map<String, ?> allEntries = preferences.getAll();
        List<String> categoryList = new ArrayList<>();

        // loop through the stored entries to fetch all categories
        for (String key : allEntries.keySet()) {

            if (key.startsWith("category.")) {
                // 9 is the length of "category.", e.g. "category.sports" gives "sports".
                categoryList.add(key.substring(9));
            }
        }

        return categoryList;
    }

    @Override
    public Map<String, String> getParams(EventType eventType) {
        // Categories are sent only with REGISTER.
        switch (eventType) {
            case REGISTER:
                return buildCategoryParams();
            default:
                return null;
        }
    }

    /**
     * Initializes the category manager
     *
     * @param context application environment
     */
    public void init(Context context) {
        this.context = context;

        this.preferences = new PreferenceStore(context);
    }
}

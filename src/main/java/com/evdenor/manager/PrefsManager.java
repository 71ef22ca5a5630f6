package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import com.evdenor.manager.ValidationException;
import com.evdenor.manager.PreferenceItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @hide
 * <p>PrefsManager handles the validation and storage of preferences
 */
enum PrefsManager implements ParameterProvider {
  INSTANCE;

  private PreferenceStore storage;
  private Context context;
  private Map<String, PreferenceItem> declaredPreferences;

  /** Create Preference Model for the appropriate registration or upsert API call */
  private Map<String, String> buildPrefsPayload() {

    // Returns null, not an empty map, when init has not run. Callers must handle both null and
    // empty.
    if (context == null) {
      Logger.warn("PIOPrefM gRC Context missing.. call init");
      return null;
    }

    Map<String, String> params = new HashMap<>();

    JSONObject prefsJSON = new JSONObject();

    List<PreferenceItem> preferenceItemList = getAllPreferences();
    if (preferenceItemList != null) {
      for (PreferenceItem preference : preferenceItemList) {
        String key = preference.getKey();
        Object value = preference.getValue();
        try {
          // A value JSON rejects is skipped. The other preferences are still sent.
          prefsJSON.put(key, value);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    // With no stored preferences the "npref" entry is left out, not sent as "{}".
    if (prefsJSON.length() > 0) {
      params.put("npref", prefsJSON.toString());
    }

    return params;
  }

  /**
   * Check if the key is valid
   *
   * @param key for the preference.
   * @return boolean, valid or not
   */
  private boolean isValidKey(String key) {
    // Keys are 1 to 25 letters, digits or underscores. For example "fav_team" passes, while
    // "fav-team" and a 26-character key fail.
    return !TextUtils.isEmpty(key)
        && Pattern.compile("^([a-zA-Z0-9_]{1,25})$").matcher(key).matches();
  }

  /**
   * Check if the label is valid
   *
   * @param label for the preference
   * @return boolean, valid or not
   */
  private boolean isValidLabel(String label) {
    // Labels are 1 to 1024 characters long.
    return !TextUtils.isEmpty(label) && label.length() <= 1024;
  }

  /**
   * Check if the value types match correctly. Do Not support Array type
   *
   * @param type of the preference.
   * @param value for the preference.
   * @return boolean, valid or not
   */
  private boolean isValidValue(PreferenceItem.PreferenceType type, Object value) {
    if (value == null) {
      return false;
    }

    if (type == PreferenceItem.PreferenceType.BOOLEAN) {
      return value instanceof Boolean;
    } else if (type == PreferenceItem.PreferenceType.NUMBER) {
      // Only these boxed types count as numbers. A Float or Short value fails validation.
      return (value instanceof Long || value instanceof Double || value instanceof Integer);
    } else if (type == PreferenceItem.PreferenceType.STRING) {
      return value instanceof String;
    }

    return false;
  }

  private String stripPrefixes(String key) {
    // Only the leading prefix goes, so a key that itself holds the prefix text keeps it.
    if (key.startsWith("PREFSLABEL_")) {
      return key.substring("PREFSLABEL_".length()).trim();
    } else if (key.startsWith("PREFS_")) {
      return key.substring("PREFS_".length()).trim();
    } else if (key.startsWith("PREFSTYPE_")) {
      return key.substring("PREFSTYPE_".length()).trim();
    }

    return key;
  }

  /**
   * Re-running init clears every key declared through addPreference. Those keys must be declared
   * again before savePreference accepts them.
   */
  public void init(Context context) {
    this.context = context;
    declaredPreferences = new HashMap<>();
    storage = new PreferenceStore(context);
  }

  /**
   * Add Preference before the value gets added.
   *
   * @param key for the preference.
   * @param label for the preference.
   * @param type for the preference.
   * @throws ValidationException
   */
  protected void addPreference(String key, String label, PreferenceItem.PreferenceType type)
      throws ValidationException {

    if (!isValidKey(key)) {
      throw new ValidationException("Invalid Key");
    }

    if (!isValidLabel(label)) {
      throw new ValidationException("Invalid Label");
    }

    if (type == null) {
      throw new ValidationException("Invalid Type");
    }

    PreferenceItem preferenceEntry = new PreferenceItem();
    preferenceEntry.setKey(key);
    preferenceEntry.setLabel(label);
    preferenceEntry.setType(type);
    // Declaring a key again replaces its label and type. Nothing is written to storage until
    // savePreference.
    declaredPreferences.put(key, preferenceEntry);
  }

  /**
   * Save the preference to storage.
   *
   * @param key for the preference.
   * @param value for the preference.
   * @return boolean, success / failure
   * @throws ValidationException
   */
  protected boolean savePreference(String key, Object value) throws ValidationException {
    Logger.verbose("PIOPrefM key: " + key + ", value: " + value);
    // Check if the key is already added
    if (declaredPreferences.containsKey(key)) {
      Logger.verbose("PIOPrefM mPreferenceTempHolder.containsKey");
      if (!isValidKey(key)) {
        throw new ValidationException("Invalid Key");
      } else {
        Logger.verbose("PIOPrefM isValidKey");
        PreferenceItem entry = declaredPreferences.get(key);
        PreferenceItem.PreferenceType type = entry.getType();

        if (!isValidValue(type, value)) {
          throw new ValidationException(
              "value type different from the type declared.");
        }

        // Each preference is stored as up to four entries sharing the key suffix: PREFSTYPE_,
        // PREFS_, PREFSLABEL_ and, for numbers, PREFSNUMTYPE_. getAllPreferences rebuilds items
        // from them.
        boolean isTypePersisted =
            storage.putString("PREFSTYPE_" + key, type.toString());

        boolean isValuePersisted;
        if (type == PreferenceItem.PreferenceType.STRING) {
          isValuePersisted =
              storage.putString("PREFS_" + key, (String) value);
        } else if (type == PreferenceItem.PreferenceType.NUMBER) {
          boolean putValue;
          boolean putType;
          // PREFSNUMTYPE_ records which boxed type was stored, so the same type can be read back.
          if (value instanceof Double) {
            putValue = storage.putDouble("PREFS_" + key, (Double) value);
            putType =
                storage.putString(
                    "PREFSNUMTYPE_" + key, Double.class.getSimpleName());
          } else if (value instanceof Integer) {
            putValue = storage.putInteger("PREFS_" + key, (Integer) value);
            putType =
                storage.putString(
                    "PREFSNUMTYPE_" + key, Integer.class.getSimpleName());
          } else {
            // This cast cannot fail. isValidValue already limited NUMBER values to Double, Integer
            // or Long.
            putValue = storage.putLong("PREFS_" + key, (Long) value);
            putType =
                storage.putString(
                    "PREFSNUMTYPE_" + key, Long.class.getSimpleName());
          }

          isValuePersisted = putValue && putType;
        } else if (type == PreferenceItem.PreferenceType.BOOLEAN) {
          isValuePersisted =
              storage.putBoolean("PREFS_" + key, (Boolean) value);
        } else {
          isValuePersisted = false;
        }

        boolean isLabelPersisted =
            storage.putString("PREFSLABEL_" + key, entry.getLabel());

        Logger.verbose(
            "PIOPrefM isValuePersisted: "
                + isValuePersisted
                + ",isLabelPersisted: "
                + isLabelPersisted
                + ",isTypePersisted: "
                + isTypePersisted);

        // True only when value, label and type were all written.
        if (!isValuePersisted || !isLabelPersisted || !isTypePersisted) {
          return false;
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Get all the preferences.
   *
   * @return list of the stored preferences
   */
  protected List<PreferenceItem> getAllPreferences() {
    Logger.verbose("PIOPrefM gP Get All EvdeNor Preferences");

    Map<String, PreferenceItem> preferencesItemMap = new HashMap<>();
    Map<String, ?> allPrefs = storage.getAll();
    Logger.verbose("PIOPrefM Size: " + allPrefs.size());
    for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
      // get all evdenor keys
      String prefKey = entry.getKey();
      Logger.verbose("PIOPrefM gP key: " + prefKey);
      // preference prefix = PREFS_
      if (prefKey.startsWith("PREFS_")
          || prefKey.startsWith("PREFSLABEL_")
          || prefKey.startsWith("PREFSTYPE_")) {
        // preference value
        Object value = entry.getValue();

        // strip off the prefixes
        String key = stripPrefixes(prefKey);

        // get/update preference item
        PreferenceItem item;
        // The value, label and type of one key arrive as separate entries in any order, so they
        // are merged into one item per stripped key.
        if (preferencesItemMap.containsKey(key)) {
          item = preferencesItemMap.get(key);
        } else {
          item = new PreferenceItem();
          item.setKey(key);
        }

        if (prefKey.equals("PREFS_" + key)) {
          item.setValue(value);
        } else if (prefKey.equals("PREFSLABEL_" + key)) {
          item.setLabel(String.valueOf(value));
        } else if (prefKey.equals("PREFSTYPE_" + key)) {
          // A stored type string outside the enum throws IllegalArgumentException here.
          item.setType(PreferenceItem.PreferenceType.valueOf(String.valueOf(value)));
        }

        // This runs on every entry once the type is known. The typed re-read therefore wins
        // whatever order the entries come in. An Integer number keeps the value returned by
        // getAll.
        if (item.getType() == PreferenceItem.PreferenceType.NUMBER) {
          String numType =
              storage.getString("PREFSNUMTYPE_" + item.getKey());
          if (Long.class.getSimpleName().equalsIgnoreCase(numType)) {
            item.setValue(storage.getLong("PREFS_" + item.getKey()));
          } else if (Double.class.getSimpleName().equalsIgnoreCase(numType)) {
            item.setValue(storage.getDouble("PREFS_" + item.getKey()));
          }
        }

        Logger.verbose("PIOPrefM gP key: " + key + ", pref: " + item.getValue());
        preferencesItemMap.put(key, item);
      }
    }

    return new ArrayList<>(preferencesItemMap.values());
  }

  @Override
  public Map<String, String> getParams(EventType eventType) {
    Map<String, String> params;

    // Only registration carries preferences. Every other event type contributes null.
    switch (eventType) {
      case REGISTER:
        params = buildPrefsPayload();
        break;
      default:
        params = null;
        break;
    }

    return params;
  }
}

/*
 * Stores each incoming OneSignal push notification as a row in the local "notifications" table.
 * For every notification it reads the user's uuid from the React Native AsyncStorage "user" entry,
 * adds the current local time and an unseen flag, and inserts the row.
 */
package com.pelretor;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;
import com.reactnativecommunity.asyncstorage.AsyncLocalStorageUtil;
import com.reactnativecommunity.asyncstorage.ReactDatabaseSupplier;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationExtender extends NotificationExtenderService {

  /**
   * Returns null when no "user" item is stored or its JSON has no "uuid" string; the row is then
   * saved with a null uuid.
   */
  private String loadUserUuid() {
    String userJson = AsyncLocalStorageUtil.getItemImpl(ReactDatabaseSupplier.getInstance(this).get(), "user");
    if (userJson == null) {
      return null;
    }
    String uuid;
    try {
      JSONObject rootObject = new JSONObject(userJson);
      uuid = rootObject.getString("uuid");
    } catch (JSONException e) {
      return null;
    }
    return uuid;
  }


  @Override
  protected boolean onNotificationProcessing(OSNotificationReceivedResult notification) {
    OSNotificationPayload onesignalNotification = notification.payload;

    ContentValues values = new ContentValues();
    values.put("notificationId", onesignalNotification.notificationID);
    values.put("title", onesignalNotification.title);
    values.put("body", onesignalNotification.body);
    values.put("url", onesignalNotification.launchURL);
    values.put("uuid", loadUserUuid());
    // Uses the device's default time zone, so the stored text has second precision and no zone
    // offset.
    values.put("receivedDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
    values.put("seen", false);

    SQLiteDatabase db = NotificationDatabase.getInstance(this).getWritableDatabase();
    // insertOrThrow throws an SQLException when the insert fails, so the error leaves this method
    // instead of being silently dropped.
    db.insertOrThrow("notifications", null, values);

    // Returning false lets OneSignal go on to display the notification as usual.
    return false;
  }
}

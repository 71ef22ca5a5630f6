/*
 * getInstance lazily makes one helper per process, synchronised so that concurrent first calls
 * share it. The database file and its single table are created on first open.
 */
package com.pelretor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The notifications that NotificationExtender records, one row each.
 */
public class NotificationDatabase extends SQLiteOpenHelper {

  private static NotificationDatabase instance;

  private NotificationDatabase(Context context) {
    // The application context is kept, so the long-lived singleton holds no activity.
    super(context.getApplicationContext(), "notifications.db", null, 1);
  }

  public static synchronized NotificationDatabase getInstance(Context context) {
    if (instance == null) {
      instance = new NotificationDatabase(context);
    }
    return instance;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // seen is 0 unless a row sets it, and SQLite assigns id.
    db.execSQL("CREATE TABLE notifications ("
        + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
        + "notificationId TEXT, title TEXT, body TEXT, url TEXT, uuid TEXT, "
        + "receivedDate TEXT, seen INTEGER NOT NULL DEFAULT 0)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }
}

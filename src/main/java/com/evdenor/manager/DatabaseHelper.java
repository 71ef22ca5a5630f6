package com.evdenor.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * @hide
 * <p>DatabaseHelper class helps create tables, deleting rows and updating data in relevant tables.
 */
class DatabaseHelper extends SQLiteOpenHelper {

  /**
   * One helper per process. The context passed on the first getInstance call is the one kept.
   */
  private static DatabaseHelper instance;

  private DatabaseHelper(Context context) {
    // Schema version 2. Raising it makes onUpgrade run on existing installs.
    super(context, "EvdeNorManager.db", null, 2);
  }

  /**
   * Gets an instance of the database associated with the app
   *
   * @return DatabaseHelper, instance of the database
   */
  static DatabaseHelper getInstance(Context context) {

    if (instance == null) {
      instance = new DatabaseHelper(context);
    }
    return instance;
  }

  /**
   * Throwables are logged here, so cleanup cannot hide the result already computed.
   */
  private void closeCursor(Cursor cursor) {
    try {
      if (cursor != null) {
        cursor.close();
      }
    } catch (Throwable e) {
      Logger.verbose("Error closing cursor: " + e.getMessage());
    }
  }

  private void endTransactionSafely(SQLiteDatabase database, String table) {
    try {
      if (database != null) {
        database.endTransaction();
      }
    } catch (Throwable e) {
      Logger.verbose("Error closing transaction for " + table + ": " + e.getMessage());
    }
  }

  /**
   * Retrieves range of rows from tables based on the queryType and range
   *
   * @param table String, table name
   * @param column, identifier column in database
   * @param range string array containing the range of IDs
   * @return List<ContentValues>contains list of rows
   */
  synchronized List<ContentValues> queryRange(String table, String column, String[] range) {
    Cursor cursor = null;
    List<ContentValues> valuesList = new ArrayList<>();
    // At least two non-null bounds are needed. Extra elements are ignored, and otherwise an empty
    // list is returned.
    if (range != null
        && range.length > 1
        && range[0] != null
        && range[1] != null) {

      Logger.verbose("PIODB get range[0]: " + range[0] + ", range[1]: " + range[1]);
      try {
        cursor =
            getReadableDatabase()
                .query(
                    table,
                    null,
                    column + " >= ? AND " + column + " <= ?",
                    new String[] {range[0], range[1]},
                    null,
                    null,
                    null);
        if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
          while (cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            valuesList.add(values);
          }
        }
      } catch (Exception e) {
        Logger.verbose("Error reading values from db table " + table + ":" + e.getMessage());
      } finally {
        closeCursor(cursor);
      }
    }

    return valuesList;
  }

  /**
   * Inserts new rows into the specified tables Returns true if the entry added succesfully
   *
   * @param table String, table name
   * @param rowToAdd rowdata to be inserted
   * @return BOOLEAN, add success or failure
   */
  synchronized boolean insertRow(String table, ContentValues rowToAdd) {
    boolean isAdded = false;
    SQLiteDatabase database = null;
    long result = -1;
    try {
      database = getWritableDatabase();
      database.beginTransaction();
      // A row with an existing primary key is replaced, not rejected. insertWithOnConflict returns
      // -1 on failure.
      result = database.insertWithOnConflict(table, null, rowToAdd, SQLiteDatabase.CONFLICT_REPLACE);
      database.setTransactionSuccessful();
    } catch (Exception e) {
      Logger.verbose("Unable to insert data in " + table + ", error:  " + e.getMessage());
    } finally {
      // Ending without setTransactionSuccessful, after an exception, rolls the insert back.
      endTransactionSafely(database, table);
    }

    if (result > -1) {
      isAdded = true;
    }

    return isAdded;
  }

  /**
   * Checks if table has rows in it
   *
   * @param table String, table name
   * @return boolean, true if db not empty, else false
   */
  synchronized boolean hasRows(String table) {
    long count = -1;
    try {
      count = DatabaseUtils.queryNumEntries(getReadableDatabase(), table);
    } catch (Exception e) {
      Logger.verbose("Error reading records from table " + table + ": " + e.getMessage());
    }

    return (count > 0);
  }

  /**
   * Delete rows from a specific table. Returns true if deleted successfully
   *
   * @param table String, table name
   * @param query String, query
   * @return boolean,successful delete or not
   */
  synchronized boolean deleteByQuery(String table, String query) {
    SQLiteDatabase database = null;

    int result = -1;
    try {
      database = getWritableDatabase();
      database.beginTransaction();
      // The query runs as given, with no bound arguments.
      try (SQLiteStatement stmt = database.compileStatement(query)) {
        result = stmt.executeUpdateDelete();
      }
      database.setTransactionSuccessful();
    } catch (Exception e) {
      Logger.verbose("PIODBS del4 error: " + e.getMessage());
    } finally {
      endTransactionSafely(database, table);
    }

    Logger.verbose("PIODBS del4 result: " + result);
    // success if at least one row was deleted
    return (result > 0);
  }

  /**
   * Deletes a particular row from the table
   *
   * @param table String, table name
   * @param column String, id column
   * @param rowID int, row
   * @return boolean, whether the row has been successfully deleted or not
   */
  synchronized boolean deleteById(String table, String column, int rowID) {

    SQLiteDatabase database = null;
    int result = -1;
    try {
      database = getWritableDatabase();
      Logger.verbose("PIODBS del1 id: " + rowID);
      database.beginTransaction();
      // rowID is an int, so it is concatenated without quoting.
      result = database.delete(table, column + "=" + rowID, null);
      database.setTransactionSuccessful();
    } catch (Exception e) {
      Logger.verbose("Unable to delete data from " + table + ", error:  " + e.getMessage());
    } finally {
      endTransactionSafely(database, table);
    }

    Logger.verbose("PIODBS del1 result: " + result);
    // Deleting zero rows counts as failure.
    return (result > 0);
  }

  /**
   * Delete rows from a table given a string array of ids. Returns true if deleted successfully
   *
   * @param table String, table name
   * @return boolean, true if any record was deleted
   */
  synchronized boolean deleteByIds(String table, String column, String[] args) {
    // Null or empty input returns false without opening the database.
    if (args == null || (args != null && args.length <= 0)) return false;

    SQLiteDatabase database = null;
    StringBuilder ids = new StringBuilder();
    StringBuilder placeholders = new StringBuilder();
    for (int i = 0; i < args.length; i++) {
      // This quoted list is only used for the log line. The delete binds args through the
      // placeholders.
      ids.append("'" + args[i] + "'");
      // One "?" per id. For example, three ids give "IN (?,?,?)".
      placeholders.append("?");
      if (i < args.length - 1) {
        ids.append(",");
        placeholders.append(",");
      }
    }

    Logger.verbose("PIODBS del2 ids: " + ids);

    int result = -1;
    try {
      database = getWritableDatabase();
      database.beginTransaction();
      result = database.delete(table, column + " IN (" + placeholders.toString() + ")", args);
      database.setTransactionSuccessful();

    } catch (Exception e) {
      Logger.verbose("Unable to delete data from " + table + ", error:  " + e.getMessage());
    } finally {
      endTransactionSafely(database, table);
    }

    Logger.verbose("PIODBS del2 result: " + result);

    return (result > 0);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {

    // Create events table
    database.execSQL(
        "CREATE TABLE IF NOT EXISTS 'events' (eventID TEXT PRIMARY KEY, eventName TEXT, extra BLOB, sessionID TEXT, timestamp INTEGER DEFAULT CURRENT_TIMESTAMP)");

    // Create event batch table
    database.execSQL(
        "CREATE TABLE  IF NOT EXISTS 'batches' (batchID INTEGER PRIMARY KEY , retryCount INTEGER, sendTimestamp INTEGER DEFAULT CURRENT_TIMESTAMP, startEventID TEXT, endEventID TEXT)");

    // Create Inbox Message table
    database.execSQL(
        "CREATE TABLE IF NOT EXISTS InboxMessage (id TEXT PRIMARY KEY NOT NULL, subject TEXT, message TEXT, icon_url TEXT, message_center_name TEXT, deeplink_url TEXT, richmessage_html TEXT, richmessage_url TEXT, sent_ts TEXT, expiry_ts TEXT, user_id TEXT, device_id TEXT, expiry_datetime TEXT, fetch_datetime TEXT)");

    // Create Form Link table
    database.execSQL(
        "CREATE TABLE IF NOT EXISTS FormLink (messageID TEXT PRIMARY KEY REFERENCES InboxMessage (id), form_link TEXT, expiry_datetime TEXT)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    Logger.verbose("PIODBS oU Upgrading db from " + oldVersion + " to " + newVersion);
    // Version 1 already had the events and batches tables, so only the inbox and form link tables
    // are added. IF NOT EXISTS keeps repeated runs harmless.
    if (oldVersion == 1) {
      db.execSQL(
          "CREATE TABLE IF NOT EXISTS InboxMessage (id TEXT PRIMARY KEY NOT NULL, subject TEXT, message TEXT, icon_url TEXT, message_center_name TEXT, deeplink_url TEXT, richmessage_html TEXT, richmessage_url TEXT, sent_ts TEXT, expiry_ts TEXT, user_id TEXT, device_id TEXT, expiry_datetime TEXT, fetch_datetime TEXT)");


      db.execSQL(
          "CREATE TABLE IF NOT EXISTS FormLink (messageID TEXT PRIMARY KEY REFERENCES InboxMessage (id), form_link TEXT, expiry_datetime TEXT)");
    }
  }

  /**
   * Retrieves up to the given number of rows from a single table
   *
   * @param table String, table name
   * @param limit int, maximum number of rows
   * @return List<ContentValues>containing the rows read
   */
  synchronized List<ContentValues> queryLimit(String table, int limit) {
    Cursor cursor = null;
    List<ContentValues> valuesList = new ArrayList<>();
    try {
      cursor =
          getReadableDatabase()
              .query(table, null, null, null, null, null, null, String.valueOf(limit));
      if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
        while (cursor.moveToNext()) {
          ContentValues values = new ContentValues();
          DatabaseUtils.cursorRowToContentValues(cursor, values);
          valuesList.add(values);
        }
      }
    } catch (Exception e) {
      Logger.verbose("Error reading values from db table " + table + ":" + e.getMessage());
    } finally {
      closeCursor(cursor);
    }

    return valuesList;
  }
}

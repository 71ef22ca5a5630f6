// Stand-in for React Native AsyncStorage's AsyncLocalStorageUtil: reads one value from the
// catalystLocalStorage table.
package com.reactnativecommunity.asyncstorage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class AsyncLocalStorageUtil {
    /** The stored value for key, or null when absent. */
    public static String getItemImpl(SQLiteDatabase db, String key) {
        try (Cursor c = db.query(ReactDatabaseSupplier.TABLE, new String[] {"value"}, "key=?",
                new String[] {key}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}

// Stand-in for React Native AsyncStorage's ReactDatabaseSupplier: the SQLite database "RKStorage"
// holding the key-value table catalystLocalStorage.
package com.reactnativecommunity.asyncstorage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReactDatabaseSupplier extends SQLiteOpenHelper {
    static final String TABLE = "catalystLocalStorage";
    private static final String DATABASE_NAME = "RKStorage";
    private static final int VERSION = 1;

    private static ReactDatabaseSupplier instance;
    private final Context appContext;

    private ReactDatabaseSupplier(Context appContext) {
        super(appContext, DATABASE_NAME, null, VERSION);
        this.appContext = appContext;
    }

    /** One per application context; a new application context (e.g. a new test) gets a new one. */
    public static synchronized ReactDatabaseSupplier getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.appContext != app) {
            if (instance != null) {
                instance.close();
            }
            instance = new ReactDatabaseSupplier(app);
        }
        return instance;
    }

    /** The writable database. */
    public synchronized SQLiteDatabase get() {
        // The library caps the database size when it opens it (6 MB by default); this stub sets no
        // limit.
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (key TEXT PRIMARY KEY, value TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }
}

package com.alsatro.simple.cache;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Shares one database connection between all data sources, threads and nested opens. The first
 * helper is kept (they all point at the same file); the database is opened on the first
 * openDatabase and closed when the last user calls closeDatabase.
 */
public class DatabaseManager {
    private static DatabaseManager sInstance;
    private static SQLiteOpenHelper sHelper;

    private int mOpenCounter;
    private SQLiteDatabase mDatabase;

    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (sInstance == null) {
            sInstance = new DatabaseManager();
            sHelper = helper;
        }
    }

    public static synchronized DatabaseManager getInstance() {
        return sInstance;
    }

    public synchronized SQLiteDatabase openDatabase() {
        if (mOpenCounter == 0) {
            mDatabase = sHelper.getWritableDatabase();
        }
        mOpenCounter++;
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        if (mOpenCounter == 0) {
            return;
        }
        mOpenCounter--;
        if (mOpenCounter == 0) {
            mDatabase.close();
        }
    }
}

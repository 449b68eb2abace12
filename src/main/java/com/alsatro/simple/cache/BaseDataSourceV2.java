package com.alsatro.simple.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDataSourceV2<T> {
    protected final Context mContext;
    public SQLiteDatabase database;

    /**
     * Each new data source hands DatabaseManager a fresh helper for the same database file.
     */
    public BaseDataSourceV2(Context context) {
        this.mContext = context;
        // Get a Helper object to open and create the sqlite database.
        DatabaseManager.initializeInstance(new DatabaseHelperV2(context));
    }

    /**
     * Open the sqlite database to read/write. The database will be downgraded/upgraded if necessary.
     *
     * @throws android.database.SQLException if unable to open database.
     */
    protected void open() throws SQLException {
        database = DatabaseManager.getInstance().openDatabase();
    }

    /**
     * Release the sqlite database.
     */
    protected void close() {
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Return a list objects of type {@link T} representing the cursor conversion, moving the cursor position to one past the last entry.
     *
     * @param cursor the {@link android.database.Cursor} whose data is to be returned as objects.
     * @return a list of objects whose type is extended from {@link T} with data at the current cursor position.
     */
    protected List<T> toList(Cursor cursor) {
        // Closes the cursor before returning, so callers must not use it afterwards. An empty
        // cursor yields an empty list because isAfterLast is already true after moveToFirst.
        List<T> list = new ArrayList<>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            list.add(fromCursor(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    protected abstract T fromCursor(Cursor cursor);

    /**
     * Expects len of at least 1. For example, len 3 gives "?,?,?", which is exactly len*2-1 = 5
     * chars and matches the initial capacity. A len of 0 makes that capacity negative, and the
     * StringBuilder constructor throws.
     */
    protected String generateInSelect(final int len) {
        StringBuilder builder = new StringBuilder(len * 2 - 1);
        builder.append("?");
        for (int i = 1; i < len; i++) {
            builder.append(",?");
        }
        return builder.toString();
    }

}

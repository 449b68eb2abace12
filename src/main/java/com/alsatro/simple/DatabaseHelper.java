/*
 * Opens the local SQLite database and defines its schema, which holds a single program table; any
 * version change in either direction drops the known tables and rebuilds that schema, losing
 * stored rows. Two static helpers read a column by name from a cursor, falling back to a default
 * when it is absent.
 */
package com.alsatro.simple;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "ajam.db";

    /**
     * Changing this number makes SQLiteOpenHelper call onUpgrade or onDowngrade on the next open,
     * which wipes the tables.
     */
    private static final int DATABASE_VERSION = 5;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Returns null when the cursor has no column of that name, since getColumnIndex reports -1.
     */
    public static String getString(final Cursor cursor, final String columnName) {
        final int colIndx = cursor.getColumnIndex(columnName);
        return (cursor.getColumnIndex(columnName) > -1) ? cursor.getString(colIndx) : null;
    }

    /**
     * Returns 0 when the column is missing, which cannot be told apart from a stored zero.
     */
    public static int getInt(final Cursor cursor, final String columnName) {
        final int colIndx = cursor.getColumnIndex(columnName);
        return (cursor.getColumnIndex(columnName) > -1) ? cursor.getInt(colIndx) : 0;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        final String CREATE_TABLE_PROGRAM =
                "CREATE TABLE program ( \n"
                        + "    _id         INTEGER         PRIMARY KEY AUTOINCREMENT,\n"
                        + "    title       VARCHAR( 255 ),\n"
                        + "    description TEXT,\n"
                        + "    start_date  DATETIME,\n"
                        + "    premier     BOOLEAN \n"
                        + ");\n";

        db.execSQL(CREATE_TABLE_PROGRAM);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Tables from older schemas are dropped too, even though onCreate recreates only program.
        db.execSQL("DROP TABLE IF EXISTS program");
        db.execSQL("DROP TABLE IF EXISTS article");
        db.execSQL("DROP TABLE IF EXISTS articleauthor");
        db.execSQL("DROP TABLE IF EXISTS relatedarticle");

        this.onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS program");
        db.execSQL("DROP TABLE IF EXISTS article");
        db.execSQL("DROP TABLE IF EXISTS articleauthor");
        db.execSQL("DROP TABLE IF EXISTS relatedarticle");

        this.onCreate(db);
    }
}

/*
 * Stores ProgramItem objects in the program SQLite table and reads them back, building on
 * BaseDataSourceV2, which supplies the database field and the open and close calls. Each public
 * method opens the database, does its work and closes it again, so calls do not share an open
 * connection. Start times are kept as epoch milliseconds, and the premiere flag is read back as a
 * number compared with 1.
 */
package com.alsatro.simple;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.alsatro.simple.cache.BaseDataSourceV2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProgramDataSource extends BaseDataSourceV2<ProgramItem> {
	private static final String TAG = "ProgramDataSource";
	public  static final String TABLE_NAME = "program";

	private static final String COLUMN_ID          = "_id";
	private static final String COLUMN_TITLE       = "title";
	private static final String COLUMN_DESCRIPTION = "description";
	private static final String COLUMN_START_DATE  = "start_date";
	private static final String COLUMN_PREMIER     = "premier";

	/**
	 * SQL that creates the table. The _id column is assigned by SQLite; toContentValues never
	 * writes it and fromCursor never reads it.
	 */
	public static final String TABLE_CREATE =
			"CREATE TABLE " + TABLE_NAME + " ( \n" +
			"    " + COLUMN_ID          + "         INTEGER         PRIMARY KEY AUTOINCREMENT,\n" +
			"    " + COLUMN_TITLE       + "       VARCHAR( 255 ),\n" +
			"    " + COLUMN_DESCRIPTION + " TEXT,\n" +
			"    " + COLUMN_START_DATE  + "  DATETIME,\n" +
			"    " + COLUMN_PREMIER     + "     BOOLEAN \n" +
			");\n";


	public ProgramDataSource(Context context) {
		super(context);
	}

	/**
	 * Deleting with a null where clause removes every row.
	 */
	public void clear() {
		open();
		database.delete(TABLE_NAME, null, null);
		close();
	}

	public void add(List<ProgramItem> programList) {
		open();
		// All inserts run in one transaction. If any exception escapes the loop,
		// setTransactionSuccessful is skipped and endTransaction rolls back every row inserted in
		// this call, leaving the table as it was.
		database.beginTransaction();
		try {
			for (ProgramItem item : programList) {
				database.insert(TABLE_NAME, null, toContentValues(item));
			}
			database.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, Log.getStackTraceString(e));
		} finally {
			database.endTransaction();
		}
		close();
	}

	protected ContentValues toContentValues(ProgramItem programItem) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_TITLE,       programItem.getTitle());
		values.put(COLUMN_DESCRIPTION, programItem.getDescription());
		// getStartTime().getTime() gives epoch milliseconds, which fromCursor turns back into a
		// Date.
		values.put(COLUMN_START_DATE,  programItem.getStartTime().getTime());
		values.put(COLUMN_PREMIER,     programItem.isPremiere());
		return values;
	}

	/**
	 * Returns at most top rows, earliest start first. For example, top 3 over five stored programs
	 * gives the three earliest. An empty table gives an empty list, because the cursor is already
	 * past the end after moveToFirst.
	 */
	public List<ProgramItem> get(int top) {
		List<ProgramItem> lst = new ArrayList<ProgramItem>();
		open();
		Cursor cursor = database.rawQuery("SELECT * FROM program ORDER BY " + COLUMN_START_DATE + " ASC LIMIT ?",
				new String[] { String.valueOf(top) });
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			lst.add(fromCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		close();

		return lst;
	}

	@Override
	protected ProgramItem fromCursor(Cursor cursor) {
		ProgramItem item = new ProgramItem();
		item.setTitle(      DatabaseHelper.getString(cursor, COLUMN_TITLE));
		item.setDescription(DatabaseHelper.getString(cursor, COLUMN_DESCRIPTION));
		item.setStartTime(new Date(cursor.getLong(cursor.getColumnIndex(COLUMN_START_DATE))));
		// A stored true reads back as 1; any other value gives false.
		item.setPremiere(   cursor.getInt(cursor.getColumnIndex(COLUMN_PREMIER)) == 1);
		return item;
	}

}

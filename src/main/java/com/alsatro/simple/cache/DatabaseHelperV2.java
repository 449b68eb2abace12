/*
 * Creates and versions the local SQLite cache database through SQLiteOpenHelper. onCreate issues
 * one CREATE TABLE per table. Both onUpgrade and onDowngrade drop those same ten tables and then
 * call onCreate again, so any version change throws away all cached rows instead of migrating
 * them. onConfigure turns on foreign-key enforcement for each connection the helper opens. The two
 * static helpers read a column by name from a Cursor and fall back to null or 0 when the cursor
 * has no such column.
 */
package com.alsatro.simple.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelperV2 extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 16;
    // Database Name
    private static final String DATABASE_NAME = "new_ajam.db";

    public DatabaseHelperV2(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * getColumnIndex returns -1 when the cursor's projection lacks the named column. In that case
     * null is returned rather than passing an invalid index to cursor.getString.
     */
    public static String getString(Cursor cursor, String paramName) {
        int colIndex = cursor.getColumnIndex(paramName);
        return cursor.getColumnIndex(paramName) > -1 ? cursor.getString(colIndex) : null;
    }

    /**
     * Uses the same lookup as getString, but a missing column gives 0, so a caller cannot tell a
     * missing column from a stored 0.
     */
    public static int getInt(Cursor cursor, String paramName) {
        int colIndex = cursor.getColumnIndex(paramName);
        return cursor.getColumnIndex(paramName) > -1 ? cursor.getInt(colIndex) : 0;
    }

    /**
     * SQLiteOpenHelper runs this before onCreate, onUpgrade or onDowngrade each time a connection
     * opens, so the foreign-key setting is already in force during schema changes.
     */
    @Override
    public void onConfigure(SQLiteDatabase db) {
        db.setForeignKeyConstraintsEnabled(true);
    }

    /**
     * None of these statements use IF NOT EXISTS, so this only succeeds where the tables are
     * absent. The drop lists in onUpgrade and onDowngrade must therefore name every table created
     * here, or the recreate step fails on a table that already exists.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE RelatedArticles (related_article_id INTEGER PRIMARY KEY AUTOINCREMENT," + "title TEXT,url TEXT,topic TEXT,author TEXT,publishedDate DATETIME,imageUrl TEXT)");

        database.execSQL("CREATE TABLE Category (category_id INTEGER PRIMARY KEY," + "color VARCHAR(9),gradient VARCHAR(9),imageURL TEXT,selected BOOLEAN,title TEXT,extraTopic INTEGER,trending INTEGER)");

        database.execSQL("CREATE TABLE ArticleBase (_id INTEGER PRIMARY KEY," +
                "article_id TEXT,title TEXT,topic TEXT,url TEXT," +
                "audioURL TEXT,categoryType TEXT,tag TEXT,imageURL TEXT,_index INTEGER,updatedAt DATETIME," +
                "videoId TEXT,hasGallery INTEGER,hasVideo INTEGER,galleryImagesCount TEXT," +
                "videoLength TEXT," + "squareImgUrl TEXT,author TEXT,publishedAt TEXT,imageHeight TEXT," +
                "teaser TEXT,editorsPick INTEGER,captionUrl TEXT,smallImgUrl TEXT,promoTagColor TEXT)");

        database.execSQL("CREATE TABLE ArticleReadHistory (_id INTEGER PRIMARY KEY," +
                "article_id TEXT,read INTEGER,seen INTEGER,found INTEGER)");

        database.execSQL("CREATE TABLE Categories (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "category_id INTEGER,article_id TEXT)");

        database.execSQL("CREATE TABLE ArticleDetails (article_details_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "article_id TEXT,backgrounder TEXT,body TEXT,summary TEXT,galleryJSON TEXT,updatedAt DATETIME,publishedAt DATETIME,short_url TEXT)");

        database.execSQL("CREATE TABLE RelatedDetailsArticles (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "article_details_id INTEGER,related_article_id INTEGER)");

        database.execSQL("CREATE TABLE ArticleAuthor (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "article_id VARCHAR(40),name TEXT,bio TEXT,imageUrl TEXT)");

        database.execSQL("CREATE TABLE WidgetArticles (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "title TEXT,imageUrl TEXT,articleId TEXT,topic TEXT,updatedAt TEXT,type TEXT," +
                "color TEXT,gradient TEXT,tag TEXT,landscapeImgUrl TEXT)");

        database.execSQL("CREATE TABLE program ( \n" +
                "    _id         INTEGER         PRIMARY KEY AUTOINCREMENT,\n" +
                "    title       VARCHAR( 255 ),\n" +
                "    description TEXT,\n" +
                "    start_date  DATETIME,\n" +
                "    premier     BOOLEAN \n" +
                ");\n");


    }

    /**
     * This rebuilds the schema rather than migrating it. For example, going from version 15 to 16
     * loses every row of ArticleBase, Category and ArticleReadHistory along with the other tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS ArticleBase");
        db.execSQL("DROP TABLE IF EXISTS ArticleReadHistory");
        db.execSQL("DROP TABLE IF EXISTS Category");
        db.execSQL("DROP TABLE IF EXISTS Categories");
        db.execSQL("DROP TABLE IF EXISTS ArticleDetails");
        db.execSQL("DROP TABLE IF EXISTS RelatedArticles");
        db.execSQL("DROP TABLE IF EXISTS RelatedDetailsArticles");
        db.execSQL("DROP TABLE IF EXISTS ArticleAuthor");
        db.execSQL("DROP TABLE IF EXISTS WidgetArticles");
        db.execSQL("DROP TABLE IF EXISTS program");

        // Create tables again
        onCreate(db);
    }

    /**
     * This mirrors onUpgrade so that opening the file with a lower DATABASE_VERSION also resets
     * the schema. Without this override, SQLiteOpenHelper throws on a downgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion,
                            int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS ArticleBase");
        db.execSQL("DROP TABLE IF EXISTS ArticleReadHistory");
        db.execSQL("DROP TABLE IF EXISTS Category");
        db.execSQL("DROP TABLE IF EXISTS Categories");
        db.execSQL("DROP TABLE IF EXISTS ArticleDetails");
        db.execSQL("DROP TABLE IF EXISTS RelatedArticles");
        db.execSQL("DROP TABLE IF EXISTS RelatedDetailsArticles");
        db.execSQL("DROP TABLE IF EXISTS ArticleAuthor");
        db.execSQL("DROP TABLE IF EXISTS WidgetArticles");
        db.execSQL("DROP TABLE IF EXISTS program");

        onCreate(db);
    }
}

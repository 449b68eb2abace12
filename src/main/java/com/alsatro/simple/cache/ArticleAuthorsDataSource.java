/*
 * Caches the authors of each article in a SQLite table keyed by article id. Writes replace an
 * article's whole author list: its rows are deleted and the new authors inserted. replaceAuthors
 * opens and closes the inherited database around each step itself. replaceAuthorsTransaction uses
 * it as it stands, for callers that already hold it open. Reads map rows back through fromCursor
 * via the inherited toList.
 */
package com.alsatro.simple.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.List;

/**
 * Creates table and make operations on cached article_authors
 */
public class ArticleAuthorsDataSource extends BaseDataSourceV2<AuthorV2> {
    private static final String TAG = "ArticleAuthorsDS";

    public static final String TABLE_NAME = "ArticleAuthor";
    private static final String COLUMN_ARTICLE_ID = "article_id";
    private static final String COLUMN_AUTHOR_ID = "author_id";
    private static final String COLUMN_DETAILS_ID = "article_details_id";
    private static final String COLUMN_NAME = "name";
    private static final String COLUMN_BIO = "bio";
    private static final String COLUMN_IMAGEURL = "imageUrl";

    public static final String TABLE_NAME_AUTHOR_DETAILS = "AuthorDetails";

    /**
     * One row per author: an article with three authors gets three rows sharing the same
     * article_id.
     */
    static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + COLUMN_ARTICLE_ID + " VARCHAR(40),"
                    + COLUMN_NAME + " TEXT,"
                    + COLUMN_BIO + " TEXT,"
                    + COLUMN_IMAGEURL + " TEXT"
                    + ")";

    /**
     * Projection for getByArticleId; it leaves out _ID, which fromCursor does not read.
     */
    private final String[] mAllColumns = {
            COLUMN_ARTICLE_ID,
            COLUMN_NAME,
            COLUMN_BIO,
            COLUMN_IMAGEURL,
    };

    public ArticleAuthorsDataSource(Context context) {
        super(context);
        Log.d(TAG, "ArticleAuthorsDataSource");
    }

    /**
     * A null list leaves the cached rows untouched, while an empty list deletes the article's
     * authors and inserts nothing. The delete and each insert run as separate steps, so a failure
     * midway can leave only some authors stored.
     */
    public void replaceAuthors(String articleId, List<AuthorV2> authorV2s) {
        if (authorV2s != null) {
            open();
            database.delete(TABLE_NAME, COLUMN_ARTICLE_ID + "=?", new String[]{articleId});
            close();
            for (AuthorV2 authorV2 : authorV2s) {
                add(articleId, authorV2);
            }
        }
    }

    /**
     * Same replacement without open() or close(): database must already be open, and the caller
     * decides whether the delete and inserts share one transaction.
     */
    public void replaceAuthorsTransaction(String articleId, List<AuthorV2> authorV2s) {
        if (authorV2s != null) {
            database.delete(TABLE_NAME, COLUMN_ARTICLE_ID + "=?", new String[]{articleId});
            for (AuthorV2 authorV2 : authorV2s) {
                addTransaction(articleId, authorV2);
            }
        }
    }

    private void add(String articleId, AuthorV2 authorV2) {
        open();
        database.insert(TABLE_NAME, null, toContentValues(articleId, authorV2));
        close();
    }

    private void addTransaction(String articleId, AuthorV2 authorV2) {
        database.insert(TABLE_NAME, null, toContentValues(articleId, authorV2));
    }

    /**
     * articleId comes from the caller rather than from authorV2, so every row written in one call
     * carries the same article id.
     */
    private ContentValues toContentValues(String articleId, AuthorV2 authorV2) {
        ContentValues newValues = new ContentValues();
        newValues.put(COLUMN_ARTICLE_ID, articleId);
        newValues.put(COLUMN_NAME, authorV2.getName());
        newValues.put(COLUMN_BIO, authorV2.getBio());
        newValues.put(COLUMN_IMAGEURL, authorV2.getImageURL());
        return newValues;
    }

    public List<AuthorV2> getByArticleId(String articleId) {
        open();
        Cursor cursor = database.query(TABLE_NAME, mAllColumns, COLUMN_ARTICLE_ID + " = ?",
                new String[]{String.valueOf(articleId)}, null, null, null, null);
        List<AuthorV2> list = toList(cursor);
        close();
        return list;
    }

    /**
     * Returns the same rows as getByArticleId but selects every column through a raw query; the
     * extra _id column is ignored because fromCursor finds columns by name.
     */
    public List<AuthorV2> get(String id) {
        open();
        String query = "SELECT " + TABLE_NAME + ".* FROM " + TABLE_NAME +  " WHERE " + COLUMN_ARTICLE_ID + "=?";
        Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(id)});
        List<AuthorV2> list = toList(cursor);
        close();
        return list;
    }

    @Override
    protected AuthorV2 fromCursor(Cursor cursor) {
        Log.d(TAG, "fromCursor");
        AuthorV2 authorV2 = new AuthorV2();
        // Author id is not stored, so it is never set on the result.
        String articleId = cursor.getString(cursor.getColumnIndex(COLUMN_ARTICLE_ID));
        authorV2.setArticleId(articleId);
        String bio = cursor.getString(cursor.getColumnIndex(COLUMN_BIO));
        authorV2.setBio(bio);
        String name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
        authorV2.setName(name);
        String imageUrl = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGEURL));
        authorV2.setImageURL(imageUrl);
        return authorV2;
    }

    public void deleteAll() {
        open();
        database.delete(TABLE_NAME, null, null);
        close();
    }

    public int getCount() {
        open();
        // the table has no author_id column, so rows are counted by their primary key
        String countQuery = "select count(" + BaseColumns._ID + ") FROM " + TABLE_NAME;
        Cursor cursor = database.rawQuery(countQuery, null);
        // count() always yields exactly one row, so moveToFirst succeeds even on an empty table
        // and the count read is 0.
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        close();
        cursor.close();
        return count;
    }
}

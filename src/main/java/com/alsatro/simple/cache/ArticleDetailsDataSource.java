/*
 * Caches full article details in the ArticleDetails table, one row per article_id, and reads them
 * back as StoryData. addUpdateTransaction merges a list of articles inside one transaction: it
 * inserts ids it does not know and rewrites a known id only when its updatedAt text differs.
 * Methods named with WithTransaction, and addTransaction, expect the database already open and
 * leave it open; the others open and close around their own work. getAll also joins ArticleBase to
 * pull title, topic, tag and audio URL into the same StoryData.
 */
package com.alsatro.simple.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public class ArticleDetailsDataSource extends BaseDataSourceV2<StoryData> {

    // --------------------------------  Columns  -------------------------------------------------------
    private static final String COLUMN_ARTICLE_ID = "article_id";
    private static final String COLUMN_BACKGROUNDER = "backgrounder";
    private static final String COLUMN_BODY = "body";
    private static final String COLUMN_SUMMARY = "summary";
    private static final String COLUMN_GALLERY_JSON = "galleryJSON";
    private static final String COLUMN_UPDATED_AT = "updatedAt";
    private static final String COLUMN_PUBLISHED_AT = "publishedAt";
    private static final String COLUMN_SHORT_URL = "short_url";
    //-------------------------------------------------------------------------------------------------

    public static final String TABLE_NAME = "ArticleDetails";

    /**
     * Projection for get and getWithTransaction. fromCursor reads every one of these columns by
     * name, so their order here does not matter.
     */
    private final String[] mAllColumns = { COLUMN_BACKGROUNDER, COLUMN_BODY, COLUMN_SUMMARY, COLUMN_GALLERY_JSON, COLUMN_UPDATED_AT, COLUMN_PUBLISHED_AT, COLUMN_ARTICLE_ID, COLUMN_SHORT_URL };


    private static final String TAG = "ArticleDetailsDS";

    /**
     * get and getAll return null for this id, and for an empty id, without touching the database.
     */
    private static final String ILLEGAL_ARTICLE_ID = "Default";

    /**
     * article_id is plain TEXT with no unique constraint. One row per id holds only because
     * addUpdateTransaction looks for an existing row before it inserts.
     */
    public static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    "article_details_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    COLUMN_ARTICLE_ID + " TEXT," +
                    COLUMN_BACKGROUNDER + " TEXT," +
                    COLUMN_BODY + " TEXT," +
                    COLUMN_SUMMARY + " TEXT," +
                    COLUMN_GALLERY_JSON + " TEXT," +
                    COLUMN_UPDATED_AT + " DATETIME," +
                    COLUMN_PUBLISHED_AT + " DATETIME," +
                    COLUMN_SHORT_URL + " TEXT)";


    /**
     * Instantiates a new article details data source.
     *
     * @param context the context
     */
    public ArticleDetailsDataSource( Context context) {
        super( context);
        Log.d( TAG, "ArticleDetailsDataSource");

    }

    /**
     * For each article with a non-null id, it inserts the article if no row is stored, and
     * otherwise updates it only when the updatedAt strings differ. Sending an unchanged article
     * again therefore costs one lookup and no write. Articles with a null id are skipped. An
     * exception rolls back the whole batch and is only logged.
     */
    public void addUpdateTransaction( List<StoryData> articles) {
        Log.d( TAG, "addUpdateTransaction");
        try {

            open();
            database.beginTransaction();

            for( StoryData details : articles) {
                if( details.getId() != null) {
                    StoryData oldArticle = getWithTransaction( details.getId());
                    if (oldArticle == null) {
                        addTransaction(details);
                    } else {
                        if (oldArticle.getId().equals(details.getId())) {
                            // This is a plain string comparison, not date order: any difference,
                            // including an older timestamp or a stored null, overwrites the row.
                            if( !TextUtils.equals( oldArticle.getUpdatedAt(), details.getUpdatedAt())) {
                                updateWithTransaction(details);
                            }
                        }
                    }
                }
            }

            database.setTransactionSuccessful();
        } catch ( Exception ex) {
            if( ex != null) {
                if( ex.getMessage() != null) {
                    Log.d(TAG, ex.getMessage());
                }
            }
        } finally {
            if( null != database) {
                database.endTransaction();
                close();
            }
        }
    }


    /**
     * Requires an open database. It inserts without checking for an existing row;
     * addUpdateTransaction makes that check first.
     */
    public void addTransaction( StoryData detailsToSave) {
        Log.d( TAG, "addTransaction");

        database.insert( TABLE_NAME, null, toContentValues( detailsToSave));
    }


    /**
     * Rewrites every given article by article_id in one transaction, without the updatedAt
     * comparison. An id with no stored row changes nothing.
     */
    public void updateTransaction( List<StoryData> articlesToUpdates) {
        Log.d( TAG, "updateTransaction");

        try {

            open();
            database.beginTransaction();

            for( StoryData updatedArticle : articlesToUpdates) {
                updateWithTransaction( updatedArticle);
            }

            database.setTransactionSuccessful();

        } catch ( Exception ex) {
            if( ex != null) {
                if( ex.getMessage() != null) {
                    Log.d(TAG, ex.getMessage());
                }
            }
        } finally {
            if( null != database) {
                database.endTransaction();
                close();
            }
        }
    }


    /**
     * Used for both insert and update, so an update rewrites every column. A null field in the
     * StoryData overwrites the stored value with NULL.
     */
    public ContentValues toContentValues( StoryData article) {
        ContentValues newValues = new ContentValues();

        newValues.put( COLUMN_ARTICLE_ID, article.getId());
        newValues.put( COLUMN_BACKGROUNDER, article.getBackgrounder());
        newValues.put( COLUMN_BODY, article.getHtmlBody());
        newValues.put( COLUMN_SUMMARY, article.getSummary());
        newValues.put( COLUMN_GALLERY_JSON, article.getImagesJSON());
        newValues.put( COLUMN_UPDATED_AT, article.getUpdatedAt());
        newValues.put( COLUMN_PUBLISHED_AT, article.getPublishedDate());
        newValues.put( COLUMN_SHORT_URL, article.getShortUrl());

        return newValues;
    }


    /**
     * The Update.
     *
     * @param articleData the article data
     */
    public void update( StoryData articleData) {

        // Opens the database, updates every row with this article_id and closes it. String.valueOf
        // turns a null id into the text "null".
        open();

        ContentValues values = toContentValues( articleData);

        String where = COLUMN_ARTICLE_ID + "=?";
        String[] whereArgs = { String.valueOf( articleData.getId()) };

        database.update( TABLE_NAME, values, where, whereArgs);

        close();
    }

    public void updateWithTransaction( StoryData articleData) {

        // Needs the database already open and leaves it open.
        ContentValues values = toContentValues( articleData);

        String where = COLUMN_ARTICLE_ID + "=?";
        String[] whereArgs = { String.valueOf( articleData.getId()) };

        database.update( TABLE_NAME, values, where, whereArgs);
    }

    /**
     * Gets the article details with the given id from the already opened database.
     *
     * @param id the id
     * @return the article details, or null if none are found
     */
    public StoryData getWithTransaction( String id) {
        // A null id in the bind arguments makes the query throw IllegalArgumentException;
        // addUpdateTransaction skips null ids before calling this.
        Cursor cursor = database.query( TABLE_NAME, mAllColumns, COLUMN_ARTICLE_ID + "=?", new String[] { id }, null, null, null);
        cursor.moveToFirst();
        StoryData details = null;

        if( !cursor.isAfterLast()) {
            details = fromCursor( cursor);
        }
        cursor.close();

        return details;
    }

    /**
     * Gets the article details with the given id.
     *
     * @param id the id
     * @return the article details, or null if none are found
     */
    public StoryData get( String id) {

        StoryData articleDetails = null;

        // id must not be null, because id.equals is called on it. The guard only filters out the
        // placeholder id and the empty string.
        if( !id.equals( ILLEGAL_ARTICLE_ID) && !id.isEmpty()) {

            open();
            Cursor cursor = database.query( TABLE_NAME, mAllColumns, COLUMN_ARTICLE_ID + "=?", new String[] { id }, null, null, null);
            cursor.moveToFirst();
            articleDetails = null;

            if( !cursor.isAfterLast()) {
                articleDetails = fromCursor(cursor);
            }
            cursor.close();
            close();
        }

        return articleDetails;
    }

    public StoryData getAll( String id) {

        StoryData articleDetails = null;

        if( !id.equals( ILLEGAL_ARTICLE_ID) && !id.isEmpty()) {

            open();
            // Inner join: a details row with no matching ArticleBase row yields no result, so this
            // returns null even when get would find the details.
            String query = "SELECT a.*, b.title, b.topic, b.tag, b.audioURL" + " FROM " + ArticleDetailsDataSource.TABLE_NAME + " a JOIN ArticleBase b ON " + "a." + ArticleDetailsDataSource.COLUMN_ARTICLE_ID + "=" + "b.article_id" + " WHERE " + "a." + ArticleDetailsDataSource.COLUMN_ARTICLE_ID + "=?";
            Cursor cursor = database.rawQuery( query, new String[] { id });

            cursor.moveToFirst();
            articleDetails = null;

            if( !cursor.isAfterLast()) {
                articleDetails = allFromCursor(cursor);
            }
            cursor.close();
            close();
        }

        return articleDetails;
    }


    @Override
    public StoryData fromCursor( Cursor cursor) {
        Log.d( TAG, "fromCursor");

        // The article_details_id column is not read, so the row's own key never reaches the
        // StoryData.
        StoryData details = new StoryData();

        String backgrounder = cursor.getString( cursor.getColumnIndex( COLUMN_BACKGROUNDER));
        details.setBackgrounder( backgrounder);

        String body = cursor.getString( cursor.getColumnIndex( COLUMN_BODY));
        details.setHtmlBody( body);

        String summary = cursor.getString( cursor.getColumnIndex(COLUMN_SUMMARY));
        details.setSummary( summary);

        String updatedAt = cursor.getString( cursor.getColumnIndex( COLUMN_UPDATED_AT));
        details.setUpdatedAt( updatedAt);

        String publishedAt = cursor.getString( cursor.getColumnIndex( COLUMN_PUBLISHED_AT));
        details.setPublishedDate( publishedAt);

        String articleId = cursor.getString( cursor.getColumnIndex( COLUMN_ARTICLE_ID));
        details.setId( articleId);

        String shortUrl = cursor.getString( cursor.getColumnIndex( COLUMN_SHORT_URL));
        details.setShortUrl( shortUrl);

        String galleryJSON = cursor.getString( cursor.getColumnIndex( COLUMN_GALLERY_JSON));
        details.setImagesJSON( galleryJSON);

        return details;
    }

    public StoryData allFromCursor( Cursor cursor) {
        Log.d( TAG, "fromCursor");

        // Same as fromCursor plus the four ArticleBase columns that getAll selects. The bare names
        // title, topic, tag and audioURL resolve because ArticleDetails has no columns with those
        // names. Any cursor that is not from that join gives -1 from getColumnIndex for them.
        StoryData details = new StoryData();

        String backgrounder = cursor.getString( cursor.getColumnIndex( COLUMN_BACKGROUNDER));
        details.setBackgrounder( backgrounder);

        String body = cursor.getString( cursor.getColumnIndex( COLUMN_BODY));
        details.setHtmlBody( body);

        String summary = cursor.getString( cursor.getColumnIndex(COLUMN_SUMMARY));
        details.setSummary( summary);

        String updatedAt = cursor.getString( cursor.getColumnIndex( COLUMN_UPDATED_AT));
        details.setUpdatedAt( updatedAt);

        String publishedAt = cursor.getString( cursor.getColumnIndex( COLUMN_PUBLISHED_AT));
        details.setPublishedDate( publishedAt);

        String articleId = cursor.getString( cursor.getColumnIndex( COLUMN_ARTICLE_ID));
        details.setId( articleId);

        String shortUrl = cursor.getString( cursor.getColumnIndex( COLUMN_SHORT_URL));
        details.setShortUrl( shortUrl);

        String galleryJSON = cursor.getString( cursor.getColumnIndex( COLUMN_GALLERY_JSON));
        details.setImagesJSON( galleryJSON);

        String title = cursor.getString( cursor.getColumnIndex( "title"));
        details.setTitle( title);

        String topic = cursor.getString( cursor.getColumnIndex( "topic"));
        details.setTopic( topic);

        String audioURL = cursor.getString( cursor.getColumnIndex( "audioURL"));
        details.setAudioUrl( audioURL);

        String topicTag = cursor.getString( cursor.getColumnIndex( "tag"));
        details.setTopicTag( topicTag);

        return details;
    }

    public int getCount() {
        open();
        // COUNT(article_id) skips rows whose article_id is NULL.
        String countQuery = "select count(" + COLUMN_ARTICLE_ID + ") FROM " + TABLE_NAME;
        Cursor cursor = database.rawQuery( countQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt( 0);
        close();
        cursor.close();
        return count;
    }

    /**
     * Empties ArticleDetails only; ArticleBase, which getAll joins, is left as it is.
     */
    public void deleteAll() {
        open();
        database.delete( TABLE_NAME, null, null);
        close();
    }
}

/*
 * Tracks for each article whether it was read and seen, in the ArticleReadHistory table keyed by
 * article_id text, plus a found flag used for pruning. Every write here stores found as 1.
 * removeOldArticles then deletes rows still at 0 and resets the rest to 0, so a row survives a
 * pruning pass only if it was written since the previous pass. get, addToDb, updateDb and
 * removeOldArticles act only when database is non-null and never open or close it.
 * addUpdateArticleTransaction is the method here that opens the database, wraps its work in a
 * transaction and closes it.
 */
package com.alsatro.simple.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

public class ArticleReadHistoryDataSource extends BaseDataSourceV2<ArticleV2> {

    // --------------------------------  Columns  -------------------------------------------------------
    private static final String COLUMN_ARTICLE_ID = "article_id";
    public static final String COLUMN_ARTICLE_READ = "read";
    public static final String COLUMN_ARTICLE_SEEN = "seen";
    private static final String COLUMN_ARTICLE_FOUND = "found";
    //-------------------------------------------------------------------------------------------------

    public static final String TABLE_NAME = "ArticleReadHistory";

    private final String[] mAllColumns = { COLUMN_ARTICLE_ID, COLUMN_ARTICLE_READ, COLUMN_ARTICLE_SEEN, COLUMN_ARTICLE_FOUND };


    private static final String TAG = "ArticleReadHistoryDS";

    /**
     * _ID is an INTEGER PRIMARY KEY that the inserts leave out, so SQLite assigns it. article_id
     * itself is not unique.
     */
    public static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY," +
                    COLUMN_ARTICLE_ID + " TEXT," +
                    COLUMN_ARTICLE_READ + " INTEGER," +
                    COLUMN_ARTICLE_SEEN + " INTEGER," +
                    COLUMN_ARTICLE_FOUND + " INTEGER)";


    /**
     * Instantiates a new article read history data source.
     *
     * @param context the context
     */
    public ArticleReadHistoryDataSource( Context context) {
        super( context);
        Log.d( TAG, "ArticleReadHistoryDataSource");

    }

    /**
     * Needs the database already open; otherwise get returns null and addToDb does nothing, with
     * no error. For an existing row it writes back the stored row's own read and seen flags, so
     * only found is reset to 1 and the passed article's flags are not applied.
     */
    public void addUpdate( ArticleV2 article) {
        Log.d( TAG, "addUpdateTransaction");
        try {

            ArticleV2 oldArticle = get( article.getArticleId());

            if( oldArticle == null) {
                addToDb( article);
            } else {
                updateDb( oldArticle);
            }
        } catch ( Exception ex) {
            if( ex.getMessage() != null) {
                Log.d(TAG, ex.getMessage());
            }
        }
    }

    public void addUpdateArticleTransaction( ArticleV2 newArticle) {
        Log.d( TAG, "addUpdateArticleTransaction");
        try {

            open();
            database.beginTransaction();

            ArticleV2 oldArticle = get( newArticle.getArticleId());

            if( oldArticle == null) {
                addToDb(newArticle);
            } else {
                // Unlike addUpdate, an existing row here takes the new article's read and seen
                // flags.
                updateDb( newArticle);
            }

            database.setTransactionSuccessful();
        } catch ( Exception ex) {
            if( ex.getMessage() != null) {
                Log.d(TAG, ex.getMessage());
            }
        } finally {
            if( null != database) {
                database.endTransaction();
                close();
            }
        }
    }

    private void addToDb( ArticleV2 article) {
        if( null != database) {
            database.insert( TABLE_NAME, null, toContentValues( article, 1));
        }
    }


    /**
     * Needs an open database. It returns null when database is null or no row has this id.
     */
    public ArticleV2 get( String articleId) {

        ArticleV2 article = null;

        if( null != database) {
            Cursor cursor = database.query( TABLE_NAME, mAllColumns, COLUMN_ARTICLE_ID + "=?", new String[]{ articleId }, null, null, null);

            if( null != cursor) {
                cursor.moveToFirst();

                if( !cursor.isAfterLast()) {
                    article = fromCursor( cursor);
                }

                cursor.close();
            }
        }

        return article;
    }

    /**
     * The booleans are stored as 1 or 0, which fromCursor turns back into true only for exactly 1.
     */
    public ContentValues toContentValues( ArticleV2 article, int found) {
        ContentValues articlesValues = new ContentValues();

        articlesValues.put( COLUMN_ARTICLE_ID, article.getArticleId());
        articlesValues.put( COLUMN_ARTICLE_READ, article.isArticleRead());
        articlesValues.put( COLUMN_ARTICLE_SEEN, article.isArticleSeen());
        articlesValues.put( COLUMN_ARTICLE_FOUND, found);

        return articlesValues;
    }


    /**
     * The Update.
     *
     * @param articleData the article data
     */
    public void updateDb( ArticleV2 articleData) {

        if( null != database) {

            ContentValues values = toContentValues( articleData, 1);
            String where = COLUMN_ARTICLE_ID + "=?";
            String[] whereArgs = { String.valueOf( articleData.getArticleId()) };

            database.update( TABLE_NAME, values, where, whereArgs);
        }
    }

    /**
     * Needs an open database. Order matters: deleting rows with found = 0 first removes those not
     * written since the last pass, and only then are the survivors reset to 0 for the next pass.
     * In the reverse order every row would be deleted.
     */
    public void removeOldArticles() {
        Log.d( TAG, "remove");

        if( null != database){
            database.delete( TABLE_NAME,  COLUMN_ARTICLE_FOUND + "=?",  new String[]{ String.valueOf(0)});
            database.execSQL( "UPDATE " + TABLE_NAME + " SET " + COLUMN_ARTICLE_FOUND + "=\"" + "0\"");

        }
    }

    @Override
    protected ArticleV2 fromCursor( Cursor cursor) {

        ArticleV2 article = new ArticleV2();

        String articleId = cursor.getString( cursor.getColumnIndex( COLUMN_ARTICLE_ID));
        article.setArticleId( articleId);

        int read = cursor.getInt( cursor.getColumnIndex( COLUMN_ARTICLE_READ));
        article.setArticleRead( read == 1);

        int seen = cursor.getInt( cursor.getColumnIndex( COLUMN_ARTICLE_SEEN));
        article.setArticleSeen( seen == 1);


        return article;
    }
}

/*
 * Stores the widget's article rows in a SQLite table and reads them back as WidgetArticle objects,
 * using the open/close calls and the database handle inherited from BaseDataSourceV2. Methods such
 * as get, update, getCount and the delete methods open and close the database themselves. The
 * *WithTransaction methods and addTransaction use the handle as it is, so the caller must have
 * opened it and, for grouped writes, begun a transaction. addUpdateTransaction and
 * updateTransaction each wrap their writes in one transaction. toContentValues and fromCursor map
 * entity fields to columns and must stay in step with TABLE_CREATE and mAllColumns.
 */
package com.alsatro.simple.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.alsatro.simple.cache.BaseDataSourceV2;

import java.util.List;

public class WidgetArticlesDataSource extends BaseDataSourceV2<WidgetArticle> {

    private static final String TAG = "WidgetArticlesDS";

    /**
     * Projection used by the articleId lookups; it leaves out _id, so fromCursor must not read
     * that column.
     */
    private final String[] mAllColumns = {
            COLUMN_TITLE,
            COLUMN_IMAGE_URL,
            COLUMN_ARTICLE_ID,
            COLUMN_TOPIC,
            COLUMN_UPDATED_AT,
            COLUMN_TYPE,
            COLUMN_COLOR,
            COLUMN_GRADIENT,
            COLUMN_TAG,
            COLUMN_IMAGE_URL_LS,

    };

    public static final String TABLE_NAME = "WidgetArticles";

    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_IMAGE_URL = "imageUrl";
    private static final String COLUMN_ARTICLE_ID = "articleId";
    private static final String COLUMN_TOPIC = "topic";
    private static final String COLUMN_UPDATED_AT = "updatedAt";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_COLOR = "color";
    private static final String COLUMN_GRADIENT = "gradient";
    private static final String COLUMN_TAG = "tag";
    private static final String COLUMN_IMAGE_URL_LS = "landscapeImgUrl";

    /**
     * Number of rows the widget works with: the read limit in getLatestArticles and the number of
     * newest rows deleteOldArticles spares.
     */
    public static final int WIDGET_ARTICLES_COUNT = 4;

    /**
     * Every data column is TEXT; _id is an autoincrementing key, so later inserts get larger ids,
     * which is what deleteOldArticles orders by to find the newest rows.
     */
    public static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    "_id" + " INTEGER PRIMARY KEY" + " AUTOINCREMENT," +
                    COLUMN_TITLE + " TEXT," +
                    COLUMN_IMAGE_URL + " TEXT," +
                    COLUMN_ARTICLE_ID + " TEXT," +
                    COLUMN_TOPIC + " TEXT," +
                    COLUMN_UPDATED_AT + " TEXT," +
                    COLUMN_TYPE + " TEXT," +
                    COLUMN_COLOR + " TEXT," +
                    COLUMN_GRADIENT + " TEXT," +
                    COLUMN_TAG + " TEXT," +
                    COLUMN_IMAGE_URL_LS + " TEXT" +
                    ")";

    public WidgetArticlesDataSource(Context context) {
        super(context);
        Log.d(TAG, "WidgetArticlesDataSource");
    }

    public void openDatabase() {
        open();

    }

    public void closeDatabase() {
        close();
    }

    /**
     * Inserts the article when no row has its articleId, rewrites the row only when the stored
     * updatedAt differs from the incoming one, and otherwise writes nothing. Example: stored
     * updatedAt "a" and incoming "a" gives no write; incoming "b" rewrites the row. This method
     * does not open the database, so the caller must. Any exception is logged and swallowed;
     * setTransactionSuccessful is then skipped, so endTransaction rolls back and a failed insert
     * or update leaves the table unchanged.
     */
    public void addUpdateTransaction(WidgetArticle article) {
        Log.d(TAG, "addUpdateTransaction");
        try {
            database.beginTransaction();
            WidgetArticle widgetArticle = getWithTransaction(article.getArticleId());
            if (null == widgetArticle) {
                addTransaction(article);
            } else if (widgetArticle.getArticleId().equals(article.getArticleId())) {
                if (!widgetArticle.getUpdatedAt().equals(article.getUpdatedAt())) {
                    updateWithTransaction(article);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            if (e != null && e.getMessage() != null)
                Log.d(TAG, e.getMessage());
        } finally {
            if (database != null)
                database.endTransaction();
        }
    }

    /**
     * Plain insert with no duplicate check; it needs an open database and runs inside
     * addUpdateTransaction's transaction there.
     */
    public void addTransaction(WidgetArticle entity) {
        Log.d(TAG, "addTransaction");
        database.insert(TABLE_NAME, null, toContentValues(entity));
    }

    /**
     * Opens the database and applies all updates in one transaction, so either every row is
     * rewritten or, if any update throws, none are; the exception is only logged. An article whose
     * articleId matches no row updates nothing.
     */
    public void updateTransaction(List<WidgetArticle> listArticles) {
        Log.d(TAG, "updateTransaction");
        try {
            open();
            database.beginTransaction();
            for (WidgetArticle article : listArticles) {
                updateWithTransaction(article);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            if (e != null && e.getMessage() != null)
                Log.d(TAG, e.getMessage());
        } finally {
            if (database != null) {
                database.endTransaction();
                close();
            }
        }
    }

    /**
     * Fills every column except _id, which the table assigns itself.
     */
    public ContentValues toContentValues(WidgetArticle entity) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TITLE, entity.getTitle());
        values.put(COLUMN_ARTICLE_ID, entity.getArticleId());
        values.put(COLUMN_COLOR, entity.getColor());
        values.put(COLUMN_GRADIENT, entity.getGradient());
        values.put(COLUMN_IMAGE_URL, entity.getImageUrl());
        values.put(COLUMN_TOPIC, entity.getTopic());
        values.put(COLUMN_TYPE, entity.getType());
        values.put(COLUMN_UPDATED_AT, entity.getUpdatedAt());
        values.put(COLUMN_TAG, entity.getTag());
        values.put(COLUMN_IMAGE_URL_LS, entity.getLandscapeImgUrl());
        return values;
    }

    /**
     * Rewrites every row carrying the entity's articleId, opening and closing the database around
     * the single update.
     */
    public void update(WidgetArticle entity) {
        open();
        database.update(TABLE_NAME, toContentValues(entity), COLUMN_ARTICLE_ID + "=?", new
                String[]{entity.getArticleId()});
        close();
    }

    /**
     * Same update as update() but on the already-open handle, so it can join the caller's
     * transaction.
     */
    public void updateWithTransaction(WidgetArticle entity) {
        database.update(TABLE_NAME, toContentValues(entity), COLUMN_ARTICLE_ID + "=?", new
                String[]{entity.getArticleId()});
    }

    /**
     * Returns the first row with the given articleId, or null when none matches; the handle must
     * already be open. On an empty cursor isAfterLast is true, which is how the no-match case is
     * detected.
     */
    public WidgetArticle getWithTransaction(String articleId) {
        WidgetArticle newsArticle = null;
        Cursor cursor = database.query(TABLE_NAME, mAllColumns, COLUMN_ARTICLE_ID
                + "=?", new String[]{articleId}, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            newsArticle = fromCursor(cursor);
        }
        cursor.close();
        return newsArticle;
    }

    /**
     * Self-contained form of getWithTransaction that opens and closes the database itself.
     */
    public WidgetArticle get(String articleId) {
        WidgetArticle newsArticle = null;
        open();
        Cursor cursor = database.query(TABLE_NAME, mAllColumns, COLUMN_ARTICLE_ID
                + "=?", new String[]{articleId}, null, null, null);
        cursor.moveToFirst();
        if (!cursor.isAfterLast()) {
            newsArticle = fromCursor(cursor);
        }
        cursor.close();
        close();
        return newsArticle;
    }

    /**
     * Reads at most WIDGET_ARTICLES_COUNT rows; with no ORDER BY they come in the order SQLite
     * returns them, and the inherited toList turns the cursor into the list.
     */
    public List<WidgetArticle> getLatestArticles() {
        open();
        String selectQuery = "SELECT * FROM " + TABLE_NAME + " LIMIT " + WIDGET_ARTICLES_COUNT;
        Cursor cursor = database.rawQuery(selectQuery, null);
        List<WidgetArticle> list = toList(cursor);
        close();
        cursor.close();
        return list;
    }

    @Override
    public WidgetArticle fromCursor(Cursor cursor) {
        Log.d(TAG, "fromCursor");
        WidgetArticle entity = new WidgetArticle();
        String articleId = cursor.getString(cursor
                .getColumnIndex(COLUMN_ARTICLE_ID));
        entity.setArticleId(articleId);
        String title = cursor.getString(cursor
                .getColumnIndex(COLUMN_TITLE));
        entity.setTitle(title);
        String imageUrl = cursor.getString(cursor
                .getColumnIndex(COLUMN_IMAGE_URL));
        entity.setImageUrl(imageUrl);
        String topic = cursor.getString(cursor
                .getColumnIndex(COLUMN_TOPIC));
        entity.setTopic(topic);
        String updatedAt = cursor.getString(cursor
                .getColumnIndex(COLUMN_UPDATED_AT));
        entity.setUpdatedAt(updatedAt);
        String type = cursor.getString(cursor
                .getColumnIndex(COLUMN_TYPE));
        entity.setType(type);
        String color = cursor.getString(cursor
                .getColumnIndex(COLUMN_COLOR));
        entity.setColor(color);
        String gradient = cursor.getString(cursor
                .getColumnIndex(COLUMN_GRADIENT));
        entity.setGradient(gradient);
        String tag = cursor.getString(cursor
                .getColumnIndex(COLUMN_TAG));
        entity.setTag(tag);
        String imageUrlLS = cursor.getString(cursor
                .getColumnIndex(COLUMN_IMAGE_URL_LS));
        entity.setLandscapeImgUrl(imageUrlLS);
        return entity;
    }


    /**
     * Get the number of entries in the table
     *
     * @return number of articles in the table
     */
    public int getCount() {
        // count(articleId) counts only rows whose articleId is not NULL. On an empty table the
        // query still returns one row holding 0, so moveToFirst and getInt(0) give 0.
        open();
        String countQuery = "select count(" + COLUMN_ARTICLE_ID
                + ") FROM " + TABLE_NAME;
        Cursor cursor = database.rawQuery(countQuery, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        close();
        cursor.close();
        return count;
    }

    /**
     * Delete old articles in the table
     */
    public void deleteOldArticles() {
        // Keeps the WIDGET_ARTICLES_COUNT rows with the largest _id and deletes the rest: the
        // subquery orders by _id descending, skips the first four and, with LIMIT -1, returns all
        // remaining ids. Example: ids 1 to 6 give a subquery of 2 and 1, leaving rows 3 to 6; with
        // four or fewer rows nothing is deleted.
        open();
        String deleteQuery = "DELETE FROM "
                + TABLE_NAME
                + " WHERE _id IN (SELECT _id FROM " + TABLE_NAME
                + " ORDER BY _id DESC LIMIT -1 OFFSET " + WIDGET_ARTICLES_COUNT + ")";
        database.execSQL(deleteQuery);
        close();
    }

    /**
     * A null where clause removes every row.
     */
    public void deleteAll() {
        open();
        database.delete(TABLE_NAME, null, null);
        close();
    }
}

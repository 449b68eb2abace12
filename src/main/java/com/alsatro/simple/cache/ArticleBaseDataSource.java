/*
 * Caches the current article list in the SQLite table ArticleBase and reads it back as ArticleV2
 * objects, working alongside a separate read-history data source. Writes insert each article with
 * its list position as _id inside one transaction, and also pass the article to the read-history
 * source. Reads join ArticleBase with ArticleReadHistory, and with Categories and Category for
 * topic queries, so each article comes back with its read and seen flags, paged through SQLite
 * LIMIT offset,count. Most methods open the inherited database, run one statement and close it
 * again. The ...WithTransaction and addTransaction methods instead expect the caller to have
 * opened the database already.
 */
package com.alsatro.simple.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.alsatro.simple.jsonV2.SimpleArticleV2;

import java.util.List;

public class ArticleBaseDataSource extends BaseDataSourceV2<ArticleV2> {
    private static final String TAG = "ArticleBaseDS";
    public static final String TABLE_NAME = "ArticleBase";
    /**
     * Page size for the first page of getLatest and getTopicArticles, and for every page of
     * getNext and getNextTopicArticles.
     */
    public static final int ARTICLE_COUNT = 10;

    private final String[] mAllColumns = {
            COLUMN_ARTICLE_ID, COLUMN_TITLE, COLUMN_TOPIC, COLUMN_URL, COLUMN_AUDIO_URL,
            COLUMN_CATEGORY_TYPE, COLUMN_TAG, COLUMN_IMAGE_URL,
            COLUMN_UPDATED_AT, COLUMN_VIDEO_ID, COLUMN_HAS_GALLERY,
            COLUMN_HAS_VIDEO, COLUMN_GALLERY_IMAGES_COUNT, COLUMN_VIDEO_LENGTH,
            COLUMN_IMAGE_URL_SQUARE,
            COLUMN_AUTHOR, COLUMN_PUBLISHED_AT, COLUMN_IMAGE_HEIGHT, COLUMN_TEASER,
            COLUMN_EDITORS_PICK, COLUMN_CAPTION_URL, COLUMN_IMAGE_URL_SMALL,
            COLUMN_PROMO_TAG_COLOR};

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_ARTICLE_ID = "article_id";
    public static final String COLUMN_TITLE = "title";
    private static final String COLUMN_CATEGORY_TYPE = "categoryType";
    public static final String COLUMN_TAG = "tag";
    public static final String COLUMN_TOPIC = "topic";
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_IMAGE_URL = "imageURL";
    public static final String COLUMN_AUDIO_URL = "audioURL";
    private static final String COLUMN_UPDATED_AT = "updatedAt";
    private static final String COLUMN_VIDEO_ID = "videoId";
    private static final String COLUMN_HAS_GALLERY = "hasGallery";
    private static final String COLUMN_HAS_VIDEO = "hasVideo";
    private static final String COLUMN_GALLERY_IMAGES_COUNT = "galleryImagesCount";
    private static final String COLUMN_VIDEO_LENGTH = "videoLength";
    private static final String COLUMN_IMAGE_URL_SQUARE = "squareImgUrl";
    private static final String COLUMN_AUTHOR = "author";
    private static final String COLUMN_PUBLISHED_AT = "publishedAt";
    private static final String COLUMN_TEASER = "teaser";
    private static final String COLUMN_IMAGE_HEIGHT = "imageHeight";
    private static final String COLUMN_EDITORS_PICK = "editorsPick";
    private static final String COLUMN_CAPTION_URL = "captionUrl";
    private static final String COLUMN_IMAGE_URL_SMALL = "smallImgUrl";
    private static final String COLUMN_PROMO_TAG_COLOR = "promoTagColor";

    /**
     * _id is the integer primary key and is filled with the article's position in the inserted
     * list. Inserting a second list without deleteAll first therefore collides on the same _id
     * values, and SQLiteDatabase.insert returns -1 for those rows instead of throwing.
     */
    public static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY," +
            COLUMN_ARTICLE_ID + " TEXT," +
            COLUMN_TITLE + " TEXT," +
            COLUMN_TOPIC + " TEXT," +
            COLUMN_URL + " TEXT," +
            COLUMN_AUDIO_URL + " TEXT," +
            COLUMN_CATEGORY_TYPE + " TEXT," +
            COLUMN_TAG + " TEXT," +
            COLUMN_IMAGE_URL + " TEXT," +
            "_index INTEGER," +
            COLUMN_UPDATED_AT + " DATETIME," +
                    COLUMN_VIDEO_ID + " TEXT," +
                    COLUMN_HAS_GALLERY + " INTEGER," +
                    COLUMN_HAS_VIDEO + " INTEGER," +
                    COLUMN_GALLERY_IMAGES_COUNT + " TEXT," +
                    COLUMN_VIDEO_LENGTH + " TEXT," +
                    COLUMN_IMAGE_URL_SQUARE + " TEXT," +
                    COLUMN_AUTHOR + " TEXT," +
                    COLUMN_PUBLISHED_AT + " TEXT," +
                    COLUMN_IMAGE_HEIGHT + " TEXT," +
                    COLUMN_TEASER + " TEXT," +
                    COLUMN_EDITORS_PICK + " INTEGER," +
                    COLUMN_CAPTION_URL + " TEXT," +
                    COLUMN_IMAGE_URL_SMALL + " TEXT," +
                    COLUMN_PROMO_TAG_COLOR + " TEXT)";

    /**
     * Stays null until openArticleReadHistoryDB is called, and every use below is guarded by a
     * null check. Without that call, articles are cached but no read-history rows are written.
     */
    private ArticleReadHistoryDataSource mReadHistoryDb;

    public ArticleBaseDataSource(Context context) {
        super(context);
        Log.d(TAG, "ArticleBaseDataSource");
    }

    public void openArticleReadHistoryDB() {
        mReadHistoryDb = new ArticleReadHistoryDataSource(mContext);

        if (mReadHistoryDb != null) {
            mReadHistoryDb.open();
        }
    }

    /**
     * Closes this source first and then the read-history source. Old read-history entries are
     * pruned just before that source is closed, so pruning happens once per batch write.
     */
    public void closeAll() {
        close();

        if (mReadHistoryDb != null) {
            mReadHistoryDb.removeOldArticles();
            mReadHistoryDb.close();
        }
    }

    /**
     * Opens the database and inserts the whole list in one transaction, using each article's list
     * position as _id. Call deleteAll beforehand, or the positions 0..n-1 collide with rows
     * already stored. indexOf returns the first equal element, so an element that appears twice in
     * the list gets the same _id both times.
     */
    public void addUpdateTransaction(List<SimpleArticleV2> listOfArticles) {
        Log.d(TAG, "addUpdateTransaction");

        try {
            open();

            if (database != null) {
                database.beginTransaction();

                for (SimpleArticleV2 element : listOfArticles) {
                    ArticleV2 article = element.getArticle();

                    addTransaction(article, listOfArticles.indexOf(element));

                    if (mReadHistoryDb != null) {
                        mReadHistoryDb.addUpdate(article);
                    }
                }

                database.setTransactionSuccessful();
            }

        } catch (Exception ex) {
            if (ex != null && ex.getMessage() != null) {
                Log.d(TAG, ex.getMessage());
            }
        } finally {
            // The transaction must be ended before closing. closeAll also closes the read-history
            // source, so it has to be reopened before the next batch writes history.
            if (this.database != null) {
                database.endTransaction();
                closeAll();
            }
        }
    }

    /**
     * Needs an open database, normally inside addUpdateTransaction's transaction. If database is
     * null, nothing is inserted but the article is still passed to read history.
     */
    public void addTransaction(ArticleV2 article, int index) {
        Log.d(TAG, "addTransaction");

        if (database != null) {
            database.insert(TABLE_NAME, null, toContentValues(article, index));
        }

        if (mReadHistoryDb != null) {
            mReadHistoryDb.addUpdate(article);
        }
    }

    /**
     * Rewrites the existing rows in one transaction, matched by article_id. An article with no
     * stored row changes nothing, because update only affects matching rows. Unlike
     * addUpdateTransaction, only this source is closed afterwards.
     */
    public void updateTransaction(List<ArticleV2> listOfArticles) {
        Log.d(TAG, "updateTransaction");
        try {
            open();

            if (database != null) {
                database.beginTransaction();

                for (ArticleV2 element : listOfArticles) {
                    updateWithTransaction(element);
                }
                database.setTransactionSuccessful();
            }

        } catch (Exception ex) {
            if (ex != null && ex.getMessage() != null) {
                Log.d(TAG, ex.getMessage());
            }
        } finally {
            if (this.database != null) {
                database.endTransaction();
                close();
            }
        }
    }

    /**
     * Maps an article to one ArticleBase row, and index becomes _id. For example, the third
     * article of a batch is stored with _id 2. The update methods pass 0 and then remove _id, so
     * index matters only for inserts.
     */
    public ContentValues toContentValues(ArticleV2 article, int index) {
        ContentValues values = new ContentValues();

        values.put(COLUMN_ID, index);
        values.put(COLUMN_ARTICLE_ID, article.getArticleId());
        values.put(COLUMN_TITLE, article.getTitle());
        values.put(COLUMN_TOPIC, article.getTopic());
        values.put(COLUMN_URL, article.getUrl());
        values.put(COLUMN_AUDIO_URL, article.getAudioUrl());
        values.put(COLUMN_CATEGORY_TYPE, article.getType());
        values.put(COLUMN_TAG, article.getTag());
        values.put(COLUMN_IMAGE_URL, article.getImageUrl());
        values.put(COLUMN_UPDATED_AT, article.getUpdatedAt());
        values.put(COLUMN_VIDEO_ID, article.getVideoId());
        values.put(COLUMN_HAS_GALLERY, article.getHasGallery());
        values.put(COLUMN_HAS_VIDEO, article.getHasVideo());
        values.put(COLUMN_GALLERY_IMAGES_COUNT, article.getGalleryImagesCount());
        values.put(COLUMN_VIDEO_LENGTH, article.getVideoLength());
        values.put(COLUMN_IMAGE_URL_SQUARE, article.getMediumImgUrl());
        values.put(COLUMN_AUTHOR, article.getAuthor());
        values.put(COLUMN_PUBLISHED_AT, article.getPublishedAt());
        values.put(COLUMN_IMAGE_HEIGHT, article.getImageHeight());
        values.put(COLUMN_TEASER, article.getTeaser());
        values.put(COLUMN_EDITORS_PICK, article.isEditorsPick());
        values.put(COLUMN_CAPTION_URL, article.getVideoCaptionUrl());
        values.put(COLUMN_IMAGE_URL_SMALL, article.getSmallImgUrl());
        values.put(COLUMN_PROMO_TAG_COLOR, article.getPromoTagColor());

        return values;
    }

    /**
     * Self-contained version of updateWithTransaction: it opens the database, updates the row
     * whose article_id matches, and closes again.
     */
    public void update(ArticleV2 article) {
        open();
        if (database != null) {
            ContentValues values = toContentValues(article, 0);
            // The row keeps its _id; only the article's columns are rewritten.
            values.remove(COLUMN_ID);
            database.update(TABLE_NAME, values,
                    COLUMN_ARTICLE_ID + "=?", new String[]{String.valueOf(article.getArticleId())});
        }
        close();
    }

    /**
     * Relies on the caller having opened the database and begun a transaction, as
     * updateTransaction does. It neither opens nor closes the database.
     */
    public void updateWithTransaction(ArticleV2 article) {
        if (database != null) {
            ContentValues values = toContentValues(article, 0);
            // The row keeps its _id; only the article's columns are rewritten.
            values.remove(COLUMN_ID);
            database.update(TABLE_NAME, values,
                    COLUMN_ARTICLE_ID + "=?", new String[]{String.valueOf(article.getArticleId())});
        }
    }

    /**
     * Reads the ArticleBase row with the read and seen columns that fromCursor needs. The left join
     * keeps an article that has no ArticleReadHistory row; it reads as unread and unseen. Returns
     * null when no row matches.
     */
    public ArticleV2 getWithTransaction(int id) {
        ArticleV2 article = null;
        if (database != null) {
            String query = "SELECT ArticleBase.*, ArticleReadHistory.read, ArticleReadHistory.seen" +
                    " FROM ArticleBase LEFT JOIN ArticleReadHistory ON ArticleReadHistory.article_id=ArticleBase.article_id" +
                    " WHERE ArticleBase." + COLUMN_ARTICLE_ID + "=?";
            Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(id)});

            if (cursor != null) {
                // On an empty result moveToFirst leaves the cursor after the last row, so the
                // method returns null.
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    article = fromCursor(cursor);
                }
                cursor.close();
            }
        }

        return article;
    }

    /**
     * Uses an inner join, unlike getWithTransaction, so an article with no ArticleReadHistory row
     * is not found and null is returned. Since id is an int, only digits are spliced into the
     * quoted literal.
     */
    public ArticleV2 get(int id) {
        open();

        ArticleV2 article = null;

        if (database != null) {
            String query = "SELECT ArticleBase.*, ArticleReadHistory.read, ArticleReadHistory.seen" +
                    " FROM ArticleBase JOIN ArticleReadHistory ON ArticleReadHistory.article_id=ArticleBase.article_id" +
                    " WHERE ArticleBase." + COLUMN_ARTICLE_ID + "=\"" + id + "\"";

            Cursor cursor = database.rawQuery(query, null);

            if (cursor != null) {
                cursor.moveToFirst();
                if (!cursor.isAfterLast()) {
                    article = fromCursor(cursor);
                }
                cursor.close();
            }
        }

        close();

        return article;
    }

    /**
     * Position 0 reads the first page, which is LIMIT 0,10. A positive position skips one page
     * past it and takes 3 rows; for example, position 5 gives LIMIT 15,3. The inner joins only
     * return articles that have both a row in the named category and a read-history row.
     */
    public List<ArticleV2> getTopicArticles(String topic, int position){
        List<ArticleV2> list = null;

        int startIndex = 0;
        int countLimit = ARTICLE_COUNT;

        if(position > 0){
            startIndex = position + ARTICLE_COUNT;
            countLimit = 3;
        }

        open();

        if (database != null) {
            String query = "SELECT ArticleBase.*, ArticleReadHistory.read, ArticleReadHistory.seen" +
                " FROM ArticleBase JOIN Categories ON Categories.article_id = ArticleBase.article_id" +
                " JOIN Category ON Category.category_id=Categories.category_id" +
                " JOIN ArticleReadHistory ON ArticleReadHistory.article_id=ArticleBase.article_id" +
                " WHERE Category.title=?" +
                " LIMIT "+ startIndex+","+countLimit;

            Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(topic)});

            // The list is built before close, because the rows must be read while the database is
            // open.
            if (cursor != null) {
                list = toList(cursor);
                close();
                return list;
            }
        }

        close();

        return list;

    }

    /**
     * startIndex is the raw row offset and each call returns up to ARTICLE_COUNT rows. For
     * example, startIndex 20 gives LIMIT 20,10, which is the 21st to 30th matching rows.
     */
    public List<ArticleV2> getNextTopicArticles(String topic, int startIndex){
        List<ArticleV2> list = null;

        open();

        if (database != null) {
            String query = "SELECT ArticleBase.*, ArticleReadHistory.read, ArticleReadHistory.seen" +
                    " FROM ArticleBase JOIN Categories ON Categories.article_id = ArticleBase.article_id" +
                    " JOIN Category ON Category.category_id=Categories.category_id" +
                    " JOIN ArticleReadHistory ON ArticleReadHistory.article_id=ArticleBase.article_id" +
                    " WHERE Category.title=?" +
                    " LIMIT "+ startIndex+","+ARTICLE_COUNT;

            Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(topic)});

            if (cursor != null) {
                list = toList(cursor);
                close();
                return list;
            }
        }

        close();

        return list;

    }

    @Override
    public ArticleV2 fromCursor(Cursor cursor) {
        Log.d(TAG, "fromCursor");

        ArticleV2 article = new ArticleV2();

        String articleId = cursor.getString(cursor.getColumnIndex(COLUMN_ARTICLE_ID));
        article.setArticleId(articleId);

        String title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
        article.setTitle(title);

        String topic = cursor.getString(cursor.getColumnIndex(COLUMN_TOPIC));
        article.setTopic(topic);

        String url = cursor.getString(cursor.getColumnIndex(COLUMN_URL));
        article.setUrl(url);

        String audioUrl = cursor.getString(cursor.getColumnIndex(COLUMN_AUDIO_URL));
        article.setAudioUrl(audioUrl);

        String imageUrl = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE_URL));
        article.setImageUrl(imageUrl);

        String type = cursor.getString(cursor.getColumnIndex(COLUMN_CATEGORY_TYPE));
        article.setType(type);

        String updatedAt = cursor.getString(cursor.getColumnIndex(COLUMN_UPDATED_AT));
        article.setUpdatedAt(updatedAt);

        String tag = cursor.getString(cursor.getColumnIndex(COLUMN_TAG));
        article.setTag(tag);

        String videoId = cursor.getString(cursor.getColumnIndex(COLUMN_VIDEO_ID));
        article.setVideoId(videoId);

        int hasGallery = cursor.getInt(cursor.getColumnIndex(COLUMN_HAS_GALLERY));
        article.setHasGallery(hasGallery);

        int hasVideo = cursor.getInt(cursor.getColumnIndex(COLUMN_HAS_VIDEO));
        article.setHasVideo(hasVideo);

        String imagesCount = cursor.getString(cursor.getColumnIndex(COLUMN_GALLERY_IMAGES_COUNT));
        article.setGalleryImagesCount(imagesCount);

        String videoLength = cursor.getString(cursor.getColumnIndex(COLUMN_VIDEO_LENGTH));
        article.setVideoLength(videoLength);

        String squareImageUrl = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE_URL_SQUARE));
        article.setMediumImgUrl(squareImageUrl);

        String smallImageUrl = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE_URL_SMALL));
        article.setSmallImgUrl(smallImageUrl);

        String author = cursor.getString(cursor.getColumnIndex(COLUMN_AUTHOR));
        article.setAuthor(author);

        String published = cursor.getString(cursor.getColumnIndex(COLUMN_PUBLISHED_AT));
        article.setPublishedAt(published);

        String imageHeight = cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE_HEIGHT));
        article.setImageHeight(imageHeight);

        String teaser = cursor.getString(cursor.getColumnIndex(COLUMN_TEASER));
        article.setTeaser(teaser);

        int editorsPick = cursor.getInt(cursor.getColumnIndex(COLUMN_EDITORS_PICK));
        article.setEditorsPick(editorsPick);

        // Only a stored 1 counts as true. A NULL from getWithTransaction's left join reads as 0,
        // so the article is treated as unread.
        int articleRead = cursor.getInt(cursor.getColumnIndex("read"));
        article.setArticleRead(articleRead == 1);

        int articleSeen = cursor.getInt(cursor.getColumnIndex("seen"));
        article.setArticleSeen(articleSeen == 1);

        String caption = cursor.getString(cursor.getColumnIndex(COLUMN_CAPTION_URL));
        article.setVideoCaptionUrl(caption);

        String promoTagColor = cursor.getString(cursor.getColumnIndex(COLUMN_PROMO_TAG_COLOR));
        article.setPromoTagColor(promoTagColor);

        return article;
    }

    /**
     * count(article_id) skips rows whose article_id is NULL, so the result can be lower than the
     * number of rows in the table. Returns 0 when the database could not be opened.
     */
    public int getCount() {
        int count = 0;
        open();
        if (database != null) {
            String query = "select count(" + COLUMN_ARTICLE_ID + ") FROM " + TABLE_NAME;

            Cursor cursor = database.rawQuery(query, null);

            if (cursor != null) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
                close();
                cursor.close();

                return count;
            }
        }

        close();

        return count;
    }

    /**
     * Empties the table so that the next addUpdateTransaction can reuse _id values from 0. close
     * is only reached when the database was opened.
     */
    public void deleteAll() {
        open();
        if (database != null) {
            database.delete(TABLE_NAME, null, null);
            close();
        }
    }

    /**
     * Pages through all cached articles that have a read-history row, with the same offsets as
     * getTopicArticles. Position 0 gives LIMIT 0,10, and position 3 gives LIMIT 13,3.
     */
    public List<ArticleV2> getLatest(int position) {
        List<ArticleV2> list = null;

        open();
        if (database != null) {

            int startIndex = 0;
            int countLimit = ARTICLE_COUNT;

            if(position > 0){
                startIndex = position + ARTICLE_COUNT;
                countLimit = 3;
            }

            String query = "SELECT ArticleBase.*, ArticleReadHistory.read, ArticleReadHistory.seen" +
                    " FROM ArticleBase JOIN ArticleReadHistory ON ArticleReadHistory.article_id=ArticleBase.article_id" +
                    " LIMIT "+startIndex+","+countLimit;

            final Cursor cursor = database.rawQuery(query, null);

            if (cursor != null) {
                list = toList(cursor);
                close();
                cursor.close();

                return list;
            }
        }

        close();

        return list;
    }

    /**
     * Direct-offset paging over the same join as getLatest. startIndex 10 gives LIMIT 10,10.
     */
    public List<ArticleV2> getNext(int startIndex) {
        List<ArticleV2> list = null;

        open();
        if (database != null) {

            String query = "SELECT ArticleBase.*, ArticleReadHistory.read, ArticleReadHistory.seen" +
                    " FROM ArticleBase JOIN ArticleReadHistory ON ArticleReadHistory.article_id=ArticleBase.article_id" +
                    " LIMIT "+startIndex+","+ARTICLE_COUNT;

            final Cursor cursor = database.rawQuery(query, null);

            if (cursor != null) {
                list = toList(cursor);
                close();
                cursor.close();

                return list;
            }
        }

        close();

        return list;
    }

    /**
     * Returns every cached article that has both a read-history row and an ArticleDetails row,
     * with no paging limit.
     */
    public List<ArticleV2> getLatestWithDetails() {
        List<ArticleV2> list = null;

        open();
        if (database != null) {
            String query = "SELECT ArticleBase.*, ArticleReadHistory.read, ArticleReadHistory.seen" +
                    " FROM ArticleBase JOIN ArticleReadHistory ON ArticleReadHistory.article_id=ArticleBase.article_id" +
                    " JOIN ArticleDetails ON ArticleBase.article_id=ArticleDetails.article_id";

            Cursor cursor = database.rawQuery(query, null);

            if (cursor != null) {
                list = toList(cursor);
                close();
                cursor.close();

                return list;
            }
        }

        close();

        return list;
    }

    /**
     * A row comes back only when ArticleDetails holds this article with the same updatedAt as
     * ArticleBase. So the method returns true when details are missing or stale, for example when
     * the base row says X but the details row says Y. It returns false if the database could not
     * be opened.
     */
    public boolean needToUpdateDetails(String id) {
        open();
        if (database != null) {
            String query = "SELECT a.article_id" +
                    " FROM ArticleDetails a JOIN " + TABLE_NAME + " b" +
                    " ON a.updatedAt=b." + COLUMN_UPDATED_AT +
                    " AND a.article_id" +
                    "=b." + COLUMN_ARTICLE_ID +
                    " WHERE a.article_id=?";

            Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(id)});

            if (cursor != null) {
                cursor.moveToFirst();
                String result = null;
                if (!cursor.isAfterLast()) {
                    result = cursor.getString(0);
                }
                close();
                cursor.close();

                return (result == null);
            }
        }

        close();

        return false;
    }
}

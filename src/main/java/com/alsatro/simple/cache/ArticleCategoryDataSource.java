/*
 * Caches categories in two SQLite tables: Category holds one row per category keyed by
 * category_id, and Categories links a category id to each of its card ids, stored as text in
 * article_id. The bulk methods open the database, run one transaction over a list and close it.
 * They hand each row to addTransaction or updateWithTransaction, which expect the database already
 * open and do not close it. Reads map rows back through fromCursor, and the color lookups turn a
 * stored color string into a color int, with a resource color as fallback. Failures inside the
 * bulk writes are only logged.
 */
package com.alsatro.simple.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.BaseColumns;
import android.util.Log;

import com.alsatro.simple.R;

import java.util.ArrayList;
import java.util.List;

public class ArticleCategoryDataSource extends BaseDataSourceV2<Category> {

    // --------------------------------  Columns  -------------------------------------------------------
    private static final String COLUMN_COLOR = "color";
    private static final String COLUMN_GRADIENT = "gradient";
    private static final String COLUMN_IMAGE_URL = "imageURL";
    private static final String COLUMN_SELECTED = "selected";
    public static final String COLUMN_TITLE = "title";
    private static final String COLUMN_EXTRA_TOPIC = "extraTopic";
    private static final String COLUMN_TRENDING = "trending";

    private static final String COLUMN_ARTICLE_ID = "article_id";

    public static final String COLUMN_CATEGORY_ID = "category_id";
    //-------------------------------------------------------------------------------------------------

    private final String[] mAllColumns = { COLUMN_CATEGORY_ID, COLUMN_COLOR, COLUMN_GRADIENT, COLUMN_IMAGE_URL, COLUMN_SELECTED, COLUMN_TITLE, COLUMN_EXTRA_TOPIC, COLUMN_TRENDING };



    private static final String TAG = "ArticleCategoryDS";
    public static final String TABLE_NAME_CATEGORY = "Category";
    public static final String TABLE_NAME_CATEGORIES = "Categories";
    /**
     * category_id is an INTEGER PRIMARY KEY, so SQLite refuses a second row with the same id.
     * selected is declared BOOLEAN but holds the 1 or 0 that ContentValues stores for a Java
     * boolean.
     */
    public static final String TABLE_CREATE_CATEGORY =
            "CREATE TABLE " + TABLE_NAME_CATEGORY + " (" +
                    COLUMN_CATEGORY_ID + " INTEGER PRIMARY KEY," +
                    COLUMN_COLOR + " VARCHAR(9)," +
                    COLUMN_GRADIENT + " VARCHAR(9)," +
                    COLUMN_IMAGE_URL + " TEXT," +
                    COLUMN_SELECTED + " BOOLEAN," +
                    COLUMN_TITLE + " TEXT," +
                    COLUMN_EXTRA_TOPIC + " INTEGER," +
                    COLUMN_TRENDING + " INTEGER)";


    /**
     * Link table: a category with cards 7 and 9 gets two rows, (id, "7") and (id, "9"), each with
     * its own autoincrement _ID. Nothing here prevents duplicate pairs.
     */
    public static final String TABLE_CREATE_CATEGORIES =
            "CREATE TABLE " + TABLE_NAME_CATEGORIES + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    COLUMN_CATEGORY_ID + " INTEGER," +
                    COLUMN_ARTICLE_ID + " TEXT)";


    /**
     * Instantiates a new article category data source.
     *
     * @param context the context
     */
    public ArticleCategoryDataSource(Context context) {
        super( context);
        Log.d( TAG, "ArticleCategoryDataSource");

    }

    /**
     * Runs addTransaction for every category inside one transaction, so either all of the inserts
     * commit or, if an exception is thrown, none do. The exception is logged and swallowed, so the
     * caller cannot tell that the batch was rolled back.
     */
    public void addUpdateTransaction( List<Category> newCategories) {
        Log.d( TAG, "addUpdateTransaction");
        try {

            open();
            database.beginTransaction();

            for( Category newCategory : newCategories) {
               addTransaction( newCategory);
            }

            // Marks the transaction for commit. endTransaction in the finally block commits only
            // if this line was reached and otherwise rolls back.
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


    /**
     * Requires an open database, normally inside the transaction started by addUpdateTransaction.
     * SQLiteDatabase.insert returns -1 instead of throwing on a constraint failure. A category
     * whose id already exists therefore keeps its old row, while its card links are still appended
     * to Categories.
     */
    public void addTransaction( Category category) {
        Log.d( TAG, "addTransaction");
        database.insert( TABLE_NAME_CATEGORY, null, toContentValues( category));
        for( int id : category.getCards()) {
            ContentValues values = toContentValuesCategories( category.getId(), String.valueOf( id));
            database.insert( TABLE_NAME_CATEGORIES, null, values);
        }
    }


    /**
     * Applies updateWithTransaction to each category in one transaction. A category with no
     * matching row updates nothing and adds nothing.
     */
    public void updateTransaction( List<Category> categoriesToUpdate) {
        Log.d( TAG, "updateTransaction");

        try {

            open();
            database.beginTransaction();

            for( Category updatedCategory : categoriesToUpdate) {
                updateWithTransaction( updatedCategory);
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


    /**
     * Used for both insert and update, so an update also rewrites category_id with the same value
     * it matched on.
     */
    public ContentValues toContentValues( Category category) {
        ContentValues newValues = new ContentValues();

        newValues.put( COLUMN_CATEGORY_ID, category.getId());
        newValues.put( COLUMN_COLOR, category.getColor());
        newValues.put( COLUMN_GRADIENT, category.getGradientColor());
        newValues.put( COLUMN_IMAGE_URL, category.getImageURL());
        newValues.put( COLUMN_SELECTED, category.isSelected());
        newValues.put( COLUMN_TITLE, category.getTitle());
        newValues.put( COLUMN_TRENDING, category.getTrending());
        newValues.put( COLUMN_EXTRA_TOPIC, category.getExtraTopic());

        return newValues;
    }

    /**
     * articleId is a string to match the TEXT column; addTransaction passes each card id through
     * String.valueOf.
     */
    public ContentValues toContentValuesCategories( int categoryId, String articleId) {
        ContentValues newValues = new ContentValues();

        newValues.put( COLUMN_CATEGORY_ID, categoryId);
        newValues.put( COLUMN_ARTICLE_ID, articleId);

        return newValues;
    }


    /**
     * Updates the category.
     *
     * @param category the category
     */
    public void update( Category category) {

        // Standalone form of updateWithTransaction: it opens the database, updates the row whose
        // category_id matches and closes, with no transaction of its own.
        open();

        ContentValues values = toContentValues( category);

        String where = COLUMN_CATEGORY_ID + "=?";
        String[] whereArgs = { String.valueOf( category.getId()) };

        database.update( TABLE_NAME_CATEGORY, values, where, whereArgs);

        close();
    }

    public void updateWithTransaction( Category category) {

        // Needs the database already open and leaves it open.
        ContentValues values = toContentValues( category);

        String where = COLUMN_CATEGORY_ID + "=?";
        String[] whereArgs = { String.valueOf( category.getId()) };

        database.update( TABLE_NAME_CATEGORY, values, where, whereArgs);
    }

    /**
     * Looks up ids 1 through count rather than scanning the table, and count only includes rows
     * whose extraTopic is 0. With a count of 3 it fetches ids 1, 2 and 3. An id with no row adds
     * null to the list, and rows with higher ids are not returned.
     */
    public ArrayList<Category> getAllCategories() {
        open();
        ArrayList<Category> all = new ArrayList<>();

        int count = getCountWithTransaction();

        for( int i=0; i < count; i++) {
            all.add(getWithTransaction( i+1));
        }

        close();
        return all;
    }

    /**
     * Gets the category with the given id from the already opened database.
     *
     * @param id the id
     * @return the category, or null if none is found
     */
    public Category getWithTransaction( int id) {
        Cursor cursor = database.query( TABLE_NAME_CATEGORY, mAllColumns, COLUMN_CATEGORY_ID + "=?", new String[] { String.valueOf( id) }, null, null, null);
        // On an empty result moveToFirst leaves the cursor after the last row, which the
        // isAfterLast check turns into a null result.
        cursor.moveToFirst();
        Category category = null;

        if( !cursor.isAfterLast()) {
            category = fromCursor( cursor);
        }
        cursor.close();

        return category;
    }

    public int getDefaultCategoriesCount() {
        open();
        // COUNT of the primary key counts whole rows. A row whose trending or extraTopic is NULL
        // fails the = 0 tests and is not counted.
        String query = "SELECT COUNT(" + COLUMN_CATEGORY_ID + ")" + " FROM " + TABLE_NAME_CATEGORY + " WHERE " + COLUMN_TRENDING + " = 0 AND " + COLUMN_EXTRA_TOPIC + " = 0";
        Cursor cursor = database.rawQuery( query, null);
        cursor.moveToFirst();
        int count = cursor.getInt( 0);
        close();
        cursor.close();
        return count;
    }


    /**
     * Returns the color of the first category with exactly this title, or the trending_topic
     * resource color when no row matches or the stored color is NULL. String.valueOf turns a null
     * title into the text "null". Color.parseColor throws IllegalArgumentException for a string it
     * cannot parse, and nothing here catches it.
     */
    public int getCategoryColor( String title) {
        open();
        Log.d( TAG, "getCategoryColor");
        String query = "SELECT " + COLUMN_COLOR + " FROM " + TABLE_NAME_CATEGORY + " WHERE " + COLUMN_TITLE + "=?";
        Cursor cursor = database.rawQuery( query, new String[] { String.valueOf( title) });
        cursor.moveToFirst();
        String colorString = null;

        if( !cursor.isAfterLast()) {
            colorString = cursor.getString( 0);
        }
        close();
        cursor.close();

        int color = mContext.getResources().getColor(R.color.trending_topic);
        if( null != colorString) {
            color = Color.parseColor( colorString);
        }
        return color;
    }

    /**
     * Same lookup as getCategoryColor, but on the gradient column and with perma_to_break as the
     * fallback.
     */
    public int getCategoryGradient( String title) {
        open();
        Log.d( TAG, "getCategoryGradient");
        String query = "SELECT " + COLUMN_GRADIENT + " FROM " + TABLE_NAME_CATEGORY + " WHERE " + COLUMN_TITLE + "=?";
        Cursor cursor = database.rawQuery( query, new String[] { String.valueOf( title) });
        cursor.moveToFirst();
        String colorString = null;

        if( !cursor.isAfterLast()) {
            colorString = cursor.getString( 0);
        }
        close();
        cursor.close();

        int color = mContext.getResources().getColor(R.color.perma_to_break);
        if( null != colorString) {
            color = Color.parseColor( colorString);
        }
        return color;
    }


    @Override
    public Category fromCursor( Cursor cursor) {
        Log.d( TAG, "fromCursor");

        Category category = new Category();

        // Reads every column by name, so any cursor that contains all eight Category columns
        // works, in any order.
        int category_id = cursor.getInt( cursor.getColumnIndex( COLUMN_CATEGORY_ID));
        category.setId( category_id);

        String color = cursor.getString( cursor.getColumnIndex( COLUMN_COLOR));
        category.setColor( color);

        String gradient = cursor.getString( cursor.getColumnIndex( COLUMN_GRADIENT));
        category.setGradientColor( gradient);

        String imageURL = cursor.getString( cursor.getColumnIndex( COLUMN_IMAGE_URL));
        category.setImageURL( imageURL);

        // ContentValues stores the boolean as 1 or 0, so any positive value reads back as
        // selected. A NULL reads as 0 and therefore as false.
        boolean selected = cursor.getInt( cursor.getColumnIndex(COLUMN_SELECTED)) > 0;
        category.setSelected( selected);

        String label = cursor.getString( cursor.getColumnIndex(COLUMN_TITLE));
        category.setTitle( label);

        int trending = cursor.getInt( cursor.getColumnIndex( COLUMN_TRENDING));
        category.setTrending( trending);

        int extraTopic = cursor.getInt( cursor.getColumnIndex( COLUMN_EXTRA_TOPIC));
        category.setExtraTopic( extraTopic);

        return category;
    }

    /**
     * Needs an open database. It counts rows whose extraTopic is 0, trending ones included, unlike
     * getDefaultCategoriesCount.
     */
    public int getCountWithTransaction() {
        String query = "SELECT COUNT( " + COLUMN_CATEGORY_ID + ")" + " FROM " + TABLE_NAME_CATEGORY + " WHERE " + COLUMN_EXTRA_TOPIC + " = 0";
        Cursor cursor = database.rawQuery( query, null);
        cursor.moveToFirst();
        int count = cursor.getInt( 0);
        cursor.close();
        return count;
    }

    /**
     * Clears both tables, so no card links are left behind for deleted categories.
     */
    public void deleteAll() {
        open();
        database.delete( TABLE_NAME_CATEGORY, null, null);
        database.delete( TABLE_NAME_CATEGORIES, null, null);
        close();
    }
    /**
     * Clears only Category; the link rows in Categories stay.
     */
    public void deleteCategory() {
        open();
        database.delete( TABLE_NAME_CATEGORY, null, null);
        close();
    }
}

/*
 * Defines the shopmyframe table, its content URIs and column names, and turns server JSON into
 * ContentValues rows for it. The column-name constants are also JSON key names: fromJSONObject
 * copies those keys directly, and ShopFrame and SearchCategorySection use several of them to write
 * and read frame entries. fromJSONArray passes each array element to fromJSONObject and collects
 * the results.
 */
package it.velderex.separatedphotoeditingapp.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

import it.velderex.separatedphotoeditingapp.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopMyFrame extends VeldeRexData implements BaseColumns {
    public static final String TABLE_NAME = "shopmyframe";
    /**
     * PATH_SHOPMYFRAME is a compile-time constant, so using it before its declaration still yields
     * its value.
     */
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(ShopMyFrame.PATH_SHOPMYFRAME).build();

    public static final String PATH_SHOPMYFRAME = "shopmyframe";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/it.velderex.separatedphotoeditingapp.contentprovider/" + PATH_SHOPMYFRAME;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/it.velderex.separatedphotoeditingapp.contentprovider/" + PATH_SHOPMYFRAME;
    public static final String PATH_SHOPMYFRAME_ITEM = PATH_SHOPMYFRAME + "/#";

    public static Uri buildUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    public static final String COLUMN_FLAG = "flag";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_DESC = "desc";
    public static final String COLUMN_LAYOUT = "layout";
    public static final String COLUMN_TOGGLED = "toggled";
    public static final String COLUMN_PRICE = "price";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_ITEMID = "itemid";
    public static final String COLUMN_PREVIEW_IMAGE = "preview_image";
    public static final String COLUMN_FILE = "file";
    public static final String COLUMN_AUTHOR = "author";
    public static final String COLUMN_HEADER_TITLE = "header_title";
    public static final String COLUMN_NOWM = "nowm";
    public static final String COLUMN_BOUGHT = "bought";
    public static final String COLUMN_EXPR = "expr";
    public static final String COLUMN_ALLOW_GIFT = "allow_gift";

    /**
     * _ID and flag come first because fromJSONObject starts copying at index 2. cat is not in this
     * list.
     */
    public static final String[] COLUMNS = new String[]{
            _ID,COLUMN_FLAG,COLUMN_TITLE,COLUMN_DESC,COLUMN_LAYOUT,
            COLUMN_TOGGLED,COLUMN_PRICE,COLUMN_TYPE,COLUMN_ITEMID,COLUMN_PREVIEW_IMAGE,
            COLUMN_FILE,COLUMN_AUTHOR,COLUMN_HEADER_TITLE,COLUMN_NOWM,COLUMN_BOUGHT,
            COLUMN_EXPR,COLUMN_ALLOW_GIFT
    };

    /**
     * Exists only in the table: the converters here never fill it, so their rows get its ''
     * default.
     */
    public static final String COLUMN_CATEGORY = "cat";

    /**
     * _id is an INTEGER primary key declared as a table constraint, which SQLite treats as the
     * rowid. fromJSONObject never supplies it, so each insert gets a new id, and REPLACE takes
     * effect only when a caller sets _id.
     */
    protected static final String SQL_CREATE_TABLE = "CREATE TABLE "+ TABLE_NAME
            + "("
            + _ID+" INTEGER, "

            + COLUMN_CATEGORY+" TEXT NOT NULL DEFAULT '', "

            + COLUMN_TITLE+" TEXT NOT NULL DEFAULT '', "
            + COLUMN_DESC+" TEXT NOT NULL DEFAULT '', "
            + COLUMN_LAYOUT+" TEXT NOT NULL DEFAULT '', "

            + COLUMN_TOGGLED+" TEXT NOT NULL DEFAULT '', "
            + COLUMN_PRICE+" TEXT NOT NULL DEFAULT '', "
            + COLUMN_TYPE+" TEXT NOT NULL DEFAULT '', "
            + COLUMN_ITEMID+" TEXT NOT NULL DEFAULT '', "

            + COLUMN_PREVIEW_IMAGE+" TEXT NOT NULL DEFAULT '', "
            + COLUMN_FILE+" TEXT NOT NULL DEFAULT '', "
            + COLUMN_AUTHOR+" TEXT NOT NULL DEFAULT '', "
            + COLUMN_HEADER_TITLE +" TEXT NOT NULL DEFAULT '', "
            + COLUMN_NOWM+" TEXT NOT NULL DEFAULT '', "
            + COLUMN_BOUGHT+" TEXT NOT NULL DEFAULT '', "
            + COLUMN_EXPR+" TEXT NOT NULL DEFAULT '', "
            + COLUMN_ALLOW_GIFT+" TEXT NOT NULL DEFAULT '', "

            + COLUMN_FLAG+" TEXT NOT NULL DEFAULT '', "
            + "PRIMARY KEY ("+_ID+") ON CONFLICT REPLACE"
            + ");";

    public static List<ContentValues> fromJSONArray(JSONArray jsonArray, String catSlug) {
        List<ContentValues> listValues = new ArrayList<>();

        // An element that fails to convert is dropped without notice, so the list can be shorter
        // than the array.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                ContentValues values = fromJSONObject(jsonArray.getJSONObject(i), catSlug);
                listValues.add(values);
            } catch (JSONException e) {
            }
        }
        return listValues;
    }
    public static ContentValues fromJSONObject(JSONObject jsonObject, String catSlug) throws JSONException {
        ContentValues contentValues = new ContentValues();
        String v;

        // flag receives catSlug, the value that ShopFrame stores in its category column.
        contentValues.put(COLUMN_FLAG, catSlug);

        // Index 2 onward copies the 15 keys from title to allow_gift, each "" when missing.
        for (int i=2; i < COLUMNS.length; i++) {
            v = JSONUtils.getString(jsonObject, COLUMNS[i], "");
            contentValues.put(COLUMNS[i], v);
        }

        return contentValues;
    }
}

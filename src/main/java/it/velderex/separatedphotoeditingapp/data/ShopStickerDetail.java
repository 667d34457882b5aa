/*
 * Defines the shopstickerdetail table, its content URIs and columns, and turns a JSON array of
 * stickers into ContentValues rows. The category id and the price come from the caller, not the
 * JSON, so every row built from one array shares them. The other columns are copied from keys with
 * the same names. fromJSONArray drops any element that fails to convert.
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

public class ShopStickerDetail extends VeldeRexData implements BaseColumns {
    public static final String TABLE_NAME = "shopstickerdetail";
    /**
     * PATH_SHOP_STICKER_DETAIL is a compile-time constant, so using it before its declaration
     * still works.
     */
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(ShopStickerDetail.PATH_SHOP_STICKER_DETAIL).build();

    public static final String PATH_SHOP_STICKER_DETAIL = "shopstickerdetail";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/it.velderex.separatedphotoeditingapp.contentprovider/" + PATH_SHOP_STICKER_DETAIL;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/it.velderex.separatedphotoeditingapp.contentprovider/" + PATH_SHOP_STICKER_DETAIL;
    public static final String PATH_SHOP_STICKER_DETAIL_ITEM = PATH_SHOP_STICKER_DETAIL + "/#";

    public static Uri buildUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    public static final String COLUMN_STCATID = "stcatid";
    public static final String COLUMN_PRICE = "price";
    public static final String COLUMN_FILE = "file";
    public static final String COLUMN_BOUGHT = "bought";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_ITEMID = "itemid";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_PREVIEW_IMAGE = "preview_image";
    public static final String COLUMN_HEADER_TITLE = "header_title";

    /**
     * The order matters: fromJSONObject fills stcatid and price itself and copies from index 3,
     * which is file, onward.
     */
    public static final String[] COLUMNS = new String[]{
            _ID,COLUMN_STCATID,COLUMN_PRICE,COLUMN_FILE,
            COLUMN_BOUGHT,COLUMN_TYPE,COLUMN_ITEMID,COLUMN_TITLE,
            COLUMN_PREVIEW_IMAGE,COLUMN_HEADER_TITLE
    };

    /**
     * _id is the rowid and none of the converters supplies it, so a replace by _id happens only
     * when a caller sets one.
     */
    protected static final String SQL_CREATE_TABLE = "CREATE TABLE "+ TABLE_NAME
            + "("
            + _ID+" INTEGER, "

            + COLUMN_STCATID+" TEXT NOT NULL DEFAULT '', "
            + COLUMN_PRICE+" TEXT NOT NULL DEFAULT '', "
            + COLUMN_FILE+" TEXT NOT NULL DEFAULT '', "
            + COLUMN_BOUGHT+" TEXT NOT NULL DEFAULT '', "
            + COLUMN_TYPE+" TEXT NOT NULL DEFAULT '', "

            + COLUMN_ITEMID+" TEXT NOT NULL DEFAULT '', "
            + COLUMN_TITLE+" TEXT NOT NULL DEFAULT '', "
            + COLUMN_PREVIEW_IMAGE+" TEXT NOT NULL DEFAULT '', "
            + COLUMN_HEADER_TITLE+" TEXT NOT NULL DEFAULT '', "

            + "PRIMARY KEY ("+_ID+") ON CONFLICT REPLACE"
            + ");";

    public static List<ContentValues> fromJSONArray(JSONArray jsonArray, String cat, String price) {
        List<ContentValues> listValues = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                ContentValues values = fromJSONObject(jsonArray.getJSONObject(i), cat, price);
                listValues.add(values);
            } catch (JSONException e) {
            }
        }
        return listValues;
    }
    public static ContentValues fromJSONObject(JSONObject jsonObject, String cat, String price) throws JSONException {
        ContentValues contentValues = new ContentValues();
        String v;

        contentValues.put(COLUMN_STCATID, cat);
        // For example, fromJSONArray(arr, "5", "0") gives every row stcatid "5" and price "0",
        // whatever price keys the JSON holds.
        contentValues.put(COLUMN_PRICE, price);

        // Copies seven keys, file, bought, type, itemid, title, preview_image and header_title,
        // each "" when missing.
        for (int i=3; i < COLUMNS.length; i++) {
            v = JSONUtils.getString(jsonObject, COLUMNS[i], "");
            contentValues.put(COLUMNS[i], v);
        }

        return contentValues;
    }
}

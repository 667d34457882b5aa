/*
 * Defines the shopframe table, its content URIs and column names, and turns server JSON into
 * ContentValues rows for it. Each row is one frame category, and its frames column holds the JSON
 * text of that category's frames. fromJSONArray passes each category object to fromJSONObject,
 * which copies keys with the same names. fromJSONObjectDetail instead reads a detail object keyed
 * by ShopMyFrame names and rebuilds each item under the frame keys that SearchCategorySection
 * reads. A second row with the same categoryid replaces the first.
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

public class ShopFrame extends VeldeRexData implements BaseColumns {
    public static final String TABLE_NAME = "shopframe";
    /**
     * PATH_SHOP_FRAME is declared below, but as a compile-time String constant its value is
     * inlined here, so the URI is never built from null.
     */
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(ShopFrame.PATH_SHOP_FRAME).build();

    public static final String PATH_SHOP_FRAME = "shopframe";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/it.velderex.separatedphotoeditingapp.contentprovider/" + PATH_SHOP_FRAME;
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/it.velderex.separatedphotoeditingapp.contentprovider/" + PATH_SHOP_FRAME;
    /**
     * In UriMatcher syntax '#' matches a number, which is the form buildUri appends.
     */
    public static final String PATH_SHOP_FRAME_ITEM = PATH_SHOP_FRAME + "/#";

    public static Uri buildUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    public static final String COLUMN_CATEGORY = "category";
    public static final String COLUMN_CATEGORYNAME = "categoryname";
    public static final String COLUMN_IMAGE = "image";
    public static final String COLUMN_AUTHOR = "author";
    public static final String COLUMN_CATEGORYID = "categoryid";
    public static final String COLUMN_FRAMES = "frames";

    /**
     * The order matters: fromJSONObject skips the first two entries, _ID and category, by index.
     */
    public static final String[] COLUMNS = new String[]{
            _ID,COLUMN_CATEGORY,COLUMN_CATEGORYNAME,COLUMN_IMAGE,
            COLUMN_AUTHOR,COLUMN_CATEGORYID,COLUMN_FRAMES
    };

    /**
     * Because categoryid is UNIQUE with REPLACE, inserting a category that is already stored
     * deletes the old row, and the new row gets a fresh autoincremented _id. Rows with an empty
     * categoryid also conflict with each other.
     */
    protected static final String SQL_CREATE_TABLE = "CREATE TABLE "+ TABLE_NAME
            + "("
            + _ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "

            + COLUMN_CATEGORYNAME+" TEXT NOT NULL DEFAULT '', "
            + COLUMN_IMAGE+" TEXT NOT NULL DEFAULT '', "
            + COLUMN_AUTHOR+" TEXT NOT NULL DEFAULT '', "

            + COLUMN_CATEGORYID+" TEXT NOT NULL DEFAULT '', "
            + COLUMN_FRAMES+" TEXT NOT NULL DEFAULT '', "

            + COLUMN_CATEGORY+" TEXT NOT NULL DEFAULT '', "

            + "UNIQUE ("+COLUMN_CATEGORYID+") ON CONFLICT REPLACE"
            + ");";

    public static List<ContentValues> fromJSONArray(JSONArray jsonArray, String catSlug) {
        List<ContentValues> listValues = new ArrayList<>();

        // An element that is not an object, or whose conversion throws, is dropped without notice,
        // so the list can be shorter than the array.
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

        // category always comes from catSlug, never from the JSON.
        contentValues.put(COLUMN_CATEGORY, catSlug);

        // Starting at index 2 copies categoryname, image, author, categoryid and frames, with ""
        // passed as the fallback for a missing key.
        for (int i=2; i < COLUMNS.length; i++) {
            v = JSONUtils.getString(jsonObject, COLUMNS[i], "");
            contentValues.put(COLUMNS[i], v);
        }

        return contentValues;
    }

    public static ContentValues fromJSONObjectDetail(JSONObject jsonObject, String catSlug) throws JSONException {

        ContentValues contentValues = new ContentValues();

        // The detail object uses ShopMyFrame key names: title becomes categoryname, preview_image
        // becomes image and itemid becomes categoryid.
        contentValues.put(COLUMN_CATEGORYNAME, JSONUtils.getString(jsonObject, ShopMyFrame.COLUMN_TITLE, ""));
        contentValues.put(COLUMN_IMAGE, JSONUtils.getString(jsonObject, ShopMyFrame.COLUMN_PREVIEW_IMAGE, ""));
        contentValues.put(COLUMN_AUTHOR, JSONUtils.getString(jsonObject, ShopMyFrame.COLUMN_AUTHOR, ""));
        contentValues.put(COLUMN_CATEGORYID, JSONUtils.getString(jsonObject, ShopMyFrame.COLUMN_ITEMID, ""));
        contentValues.put(COLUMN_CATEGORY, catSlug);

        JSONArray frameList = new JSONArray();
        // item is read as text (with "[]" as fallback) and then parsed. Text that is not an array
        // throws JSONException out of this method instead of being skipped.
        JSONArray items = new JSONArray(
                JSONUtils.getString(jsonObject, "item", "[]"));
        for (int i = 0; i < items.length(); i++) {
            // A non-object item also throws here, which ends the whole conversion.
            JSONObject jdata = items.getJSONObject(i);
            JSONObject data = new JSONObject();

            // Items are renamed to the keys SearchCategorySection binds: title to framename,
            // preview_image to framethumb, itemid to frameid, file to framefile and header_title
            // to desc. layout, price, bought and nowm keep their names.
            data.put(ShopMyFrame.COLUMN_DESC, JSONUtils.getString(jdata, ShopMyFrame.COLUMN_HEADER_TITLE, ""));
            data.put("framename", JSONUtils.getString(jdata, ShopMyFrame.COLUMN_TITLE, ""));
            data.put(ShopMyFrame.COLUMN_LAYOUT, JSONUtils.getString(jdata, ShopMyFrame.COLUMN_LAYOUT, ""));
            data.put(ShopMyFrame.COLUMN_PRICE, JSONUtils.getString(jdata, ShopMyFrame.COLUMN_PRICE, ""));
            data.put("framefile", JSONUtils.getString(jdata, ShopMyFrame.COLUMN_FILE, ""));
            data.put("framethumb", JSONUtils.getString(jdata, ShopMyFrame.COLUMN_PREVIEW_IMAGE, ""));
            data.put("frameid", JSONUtils.getString(jdata, ShopMyFrame.COLUMN_ITEMID, ""));
            data.put(ShopMyFrame.COLUMN_BOUGHT, JSONUtils.getString(jdata, ShopMyFrame.COLUMN_BOUGHT, ""));
            data.put(ShopMyFrame.COLUMN_NOWM, JSONUtils.getString(jdata, ShopMyFrame.COLUMN_NOWM, ""));

            frameList.put(data);
        }

        // The column holds the array as JSON text; for example, one item with title "A" and itemid
        // "7" becomes an object with framename "A", frameid "7" and "" for its other keys.
        contentValues.put(COLUMN_FRAMES, frameList.toString());

        return contentValues;
    }
}

/*
 * Defines the sticker table, with an index on its category id, and turns JSON stickers into
 * ContentValues rows tagged with the caller's numeric category id. Unlike in the shop tables, _id
 * comes from the JSON, so importing the same sticker again replaces its row.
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

public class Sticker extends VeldeRexData implements BaseColumns {
    public static final String TABLE_NAME = "sticker";
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(Sticker.PATH_STICKER).build();

    public static final String PATH_STICKER = "sticker";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/it.velderex.separatedphotoeditingapp.contentprovider/" + PATH_STICKER;

    public static Uri buildUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    public static final String COLUMN_CATEGORY_ID = "categoryid";
    public static final String COLUMN_FILE = "file";
    public static final String COLUMN_NAME = "name";

    /**
     * categoryid is first so that the loop starting at index 1 skips it and copies _id, name and
     * file.
     */
    public static final String[] COLUMNS = new String[]{
            COLUMN_CATEGORY_ID,_ID,COLUMN_NAME,COLUMN_FILE
    };

    /**
     * categoryid is declared NUMBER, so SQLite stores it with numeric affinity; name and file hold
     * the JSON text.
     */
    protected static final String SQL_CREATE_TABLE = "CREATE TABLE "+ TABLE_NAME
            + "("
            + _ID+" INTEGER, "
            + COLUMN_CATEGORY_ID+" NUMBER NOT NULL DEFAULT 0, "
            + COLUMN_NAME+" TEXT NOT NULL DEFAULT '', "
            + COLUMN_FILE+" TEXT NOT NULL DEFAULT '', "
            + "PRIMARY KEY ("+_ID+") ON CONFLICT REPLACE"
            + ")";

    /**
     * Speeds up looking up stickers by categoryid. It names the table, so it can only run after
     * SQL_CREATE_TABLE.
     */
    public static final String CREATE_CATEGORY_ID_IDX = "CREATE INDEX idx_stickercategoryid ON "+TABLE_NAME+" (" + COLUMN_CATEGORY_ID + ");";

    public static List<ContentValues> fromJSONArray(JSONArray jsonArray, int category_id) {
        List<ContentValues> listValues = new ArrayList<>();

        // An element that fails to convert is dropped without notice, so the list can be shorter
        // than the array.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                ContentValues values = fromJSONObject(jsonArray.getJSONObject(i), category_id);
                listValues.add(values);
            } catch (JSONException e) {
            }
        }
        return listValues;
    }
    public static ContentValues fromJSONObject(JSONObject jsonObject, int category_id) throws JSONException {
        ContentValues contentValues = new ContentValues();
        String v;

        // The int is put as it is, the one value in these rows that is not text.
        contentValues.put(COLUMN_CATEGORY_ID, category_id);

        // _id arrives as text; INTEGER affinity turns numeric text such as "12" into 12 for the
        // primary key.
        for (int i=1; i < COLUMNS.length; i++) {
            v = JSONUtils.getString(jsonObject, COLUMNS[i], "");
            contentValues.put(COLUMNS[i], v);
        }

        return contentValues;
    }
}

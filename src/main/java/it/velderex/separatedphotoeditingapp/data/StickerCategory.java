/*
 * Defines the sticker_category table and turns JSON sticker categories into ContentValues rows,
 * copying _id, name, price and image by name. fromJSONArray passes each element to fromJSONObject
 * and drops any that fails.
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

public class StickerCategory extends VeldeRexData implements BaseColumns {
    public static final String TABLE_NAME = "sticker_category";
    /**
     * PATH_STICKER_CATEGORY is a compile-time constant, so using it before its declaration still
     * yields its value.
     */
    public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(StickerCategory.PATH_STICKER_CATEGORY).build();

    public static final String PATH_STICKER_CATEGORY = "sticker_category";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/it.velderex.separatedphotoeditingapp.contentprovider/" + PATH_STICKER_CATEGORY;

    public static Uri buildUri(long id) {
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PRICE = "price";
    public static final String COLUMN_IMAGE = "image";
    /**
     * sorting is in the table but not in COLUMNS, so rows built here get its default of 0.
     */
    public static final String COLUMN_SORTING = "sorting";

    public static final String[] COLUMNS = new String[]{
            _ID,COLUMN_NAME,COLUMN_PRICE,COLUMN_IMAGE
    };

    /**
     * price is a NUMBER column, yet the converter passes it as text; numeric affinity stores text
     * that reads as a number as a number, so "150" is stored as 150.
     */
    protected static final String SQL_CREATE_TABLE = "CREATE TABLE "+ TABLE_NAME
            + "("
            + _ID+" INTEGER, "
            + COLUMN_NAME+" TEXT NOT NULL DEFAULT '', "
            + COLUMN_PRICE+" NUMBER NOT NULL DEFAULT 0, "
            + COLUMN_IMAGE+" TEXT NOT NULL DEFAULT '', "
            + COLUMN_SORTING+" NUMBER NOT NULL DEFAULT 0, "
            + "PRIMARY KEY ("+_ID+") ON CONFLICT REPLACE"
            + ")";

    public static List<ContentValues> fromJSONArray(JSONArray jsonArray) {
        List<ContentValues> listValues = new ArrayList<>();

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                ContentValues values = fromJSONObject(jsonArray.getJSONObject(i));
                listValues.add(values);
            } catch (JSONException e) {
            }
        }
        return listValues;
    }
    public static ContentValues fromJSONObject(JSONObject jsonObject) throws JSONException {
        ContentValues contentValues = new ContentValues();
        String v;

        // Starting at index 0 copies all four columns, _id included, so a category that is already
        // stored is replaced under the REPLACE key.
        for (int i=0; i < COLUMNS.length; i++) {
            v = JSONUtils.getString(jsonObject, COLUMNS[i], "");
            contentValues.put(COLUMNS[i], v);
        }

        return contentValues;
    }
}

/*
 * A ContentProvider over the SQLite database from VeldeRexDBHelper. A static UriMatcher maps
 * content URIs under one authority to tables, using each table name as the path. Queries accept
 * whole-table URIs, and numeric row URIs for shop frames and sticker details. Inserts and deletes
 * cover the sticker category, sticker, shop frame and sticker detail tables. Each insert and
 * delete notifies observers of the URI. Each query cursor registers on the same URI, so listeners
 * learn of later changes. applyBatch wraps a list of operations in one database transaction.
 */
package it.velderex.separatedphotoeditingapp.data;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class VeldeRexContentProvider extends ContentProvider {

    private final String LOG_TAG = "VeldeRexContentProvider";

    /**
     * Match codes returned by sUriMatcher; they only need to be distinct. STICKER is matched from
     * the sticker table's own path, not as a row of the category table.
     */
    public static final int STICKER_CATEGORY = 120;
    public static final int STICKER = 1201;

    public static final int SHOP_FRAME = 290;
    public static final int SHOP_FRAME_ITEM = 2901;

    public static final int SHOP_MYFRAME = 340;
    public static final int SHOP_MYFRAME_ITEM = 3401;

    public static final int SHOP_STICKER_DETAIL = 350;
    public static final int SHOP_STICKER_DETAIL_ITEM= 3501;

    /**
     * Built once when the class loads and shared by every provider instance.
     */
    public static final UriMatcher sUriMatcher = buildUriMatcher();
    private VeldeRexDBHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new VeldeRexDBHelper(getContext());
        return true;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        // One result slot per operation, filled in order; later operations can read earlier
        // results through back-references.
        ContentProviderResult[] result = new ContentProviderResult[operations.size()];
        int i = 0;

        // All operations share one transaction. Any exception, OperationApplicationException
        // included, rolls every one of them back and then propagates to the caller.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (ContentProviderOperation operation : operations) {
                // the operation receives the count of results produced so far, including its own
                result[i++] = operation.apply(this, result, i);
            }
            // Reached only if every apply returned normally; otherwise endTransaction rolls
            // everything back.
            db.setTransactionSuccessful();
        }
        catch (OperationApplicationException e) {
            Log.d(getClass().getName(), "batch failed: "+e.getLocalizedMessage());
            throw e;
        }
        finally {
            db.endTransaction();
        }

        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Returns the new row's URI when the insert gives a positive id. A URI with no insert
        // case, including any row URI, inserts nothing and returns null.
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        Uri returnUri = null;
        long _id = 0;

        switch (match) {

            case STICKER_CATEGORY:
                _id = db.insert(StickerCategory.TABLE_NAME, null, values);
                if (_id > 0)
                    returnUri = StickerCategory.buildUri(_id);
                break;

            case STICKER:
                _id = db.insert(Sticker.TABLE_NAME, null, values);
                if (_id > 0)
                    returnUri = Sticker.buildUri(_id);
                break;

            case SHOP_FRAME:
                _id = db.insert(ShopFrame.TABLE_NAME, null, values);
                if (_id > 0)
                    returnUri = ShopFrame.buildUri(_id);
                break;

            case SHOP_STICKER_DETAIL:
                _id = db.insert(ShopStickerDetail.TABLE_NAME, null, values);
                if (_id > 0)
                    returnUri = ShopStickerDetail.buildUri(_id);
                break;
        }

        // _id stays 0 when the URI matched no insertable table, which is the case this logs.
        if ( _id == 0 )
            Log.i(LOG_TAG, "Failed to insert row to : " + uri);

        // Observers of uri are notified even when no row was inserted.
        getContext().getContentResolver().notifyChange(uri, null);
        return returnUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor retCursor = null;
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri)) {

            case STICKER_CATEGORY: {
                builder.setTables(StickerCategory.TABLE_NAME);
                break;
            }
            case STICKER: {
                builder.setTables(Sticker.TABLE_NAME);
                break;
            }

            case SHOP_FRAME: {
                builder.setTables(ShopFrame.TABLE_NAME);
                break;
            }

            case SHOP_FRAME_ITEM: {
                // The _ID filter is ANDed with any caller selection. For example, a shop frame URI
                // ending in /5 returns only the row with _ID 5.
                builder.appendWhere(ShopFrame._ID + "=" + ContentUris.parseId(uri));
                builder.setTables(ShopFrame.TABLE_NAME);
                break;
            }

            case SHOP_STICKER_DETAIL: {
                builder.setTables(ShopStickerDetail.TABLE_NAME);
                break;
            }

            case SHOP_STICKER_DETAIL_ITEM: {
                builder.appendWhere(ShopStickerDetail._ID + "=" + ContentUris.parseId(uri));
                builder.setTables(ShopStickerDetail.TABLE_NAME);
                break;
            }


            default:
                break;
        }
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        // Builds the SQL text only for the log line below; the real query builds it again.
        String sql = builder.buildQuery(projection, selection, selectionArgs, null, null, sortOrder, null);
        Log.i(getClass().getName(), "sql:" + sql + ", args:" + Arrays.toString(selectionArgs));

        retCursor = builder.query(
            db,
            projection,
            selection,
            selectionArgs,
            null,
            null,
            sortOrder,
            null
        );
        // Ties the cursor to uri, so the notifyChange calls in insert and delete reach anyone
        // observing it.
        retCursor.setNotificationUri(getContext().getContentResolver(), uri);
        return retCursor;
    }

    @Override
    public String getType(Uri uri) {
        String mimeType = "";
        int match = sUriMatcher.match(uri);

        // Only the sticker category, sticker and shop frame URIs have a type. Any other code,
        // sticker detail URIs included, throws UnsupportedOperationException.
        switch (match) {
            case STICKER_CATEGORY: {
                mimeType = "vnd.android.cursor.dir/it.velderex.separatedphotoeditingapp.contentprovider/sticker_category";
                break;
            }

            case STICKER: {
                mimeType = "vnd.android.cursor.dir/it.velderex.separatedphotoeditingapp.contentprovider/sticker";
                break;
            }

            case SHOP_FRAME: {
                mimeType = "vnd.android.cursor.dir/it.velderex.separatedphotoeditingapp.contentprovider/shopframe";
                break;
            }

            case SHOP_FRAME_ITEM: {
                mimeType = "vnd.android.cursor.item/it.velderex.separatedphotoeditingapp.contentprovider/shopframe";
                break;
            }

            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        return mimeType;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int rows = 0;

        Log.i(LOG_TAG, "delete:" + uri + ", selection:" + selection + ", args:" + Arrays.toString(selectionArgs));
        // Only these four tables accept deletes; other URIs delete nothing and return 0. A null
        // selection deletes every row of the matched table.
        switch (sUriMatcher.match(uri)) {
            case STICKER_CATEGORY:
                rows = db.delete(StickerCategory.TABLE_NAME, selection, selectionArgs);
                break;

            case STICKER:
                rows = db.delete(Sticker.TABLE_NAME, selection, selectionArgs);
                break;

            case SHOP_FRAME:
                rows = db.delete(ShopFrame.TABLE_NAME, selection, selectionArgs);
                break;

            case SHOP_STICKER_DETAIL:
                rows = db.delete(ShopStickerDetail.TABLE_NAME, selection, selectionArgs);
                break;

        }
        // Notifies observers of uri whether or not any rows were deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        mOpenHelper.getWritableDatabase();

        int rows = 0;

        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    /**
     * Each path is a table name under CONTENT_AUTHORITY. The "/#" entries match a numeric last
     * segment, which query reads back with ContentUris.parseId.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = VeldeRexData.CONTENT_AUTHORITY;

        matcher.addURI(authority, Sticker.TABLE_NAME, STICKER);
        matcher.addURI(authority, StickerCategory.TABLE_NAME, STICKER_CATEGORY);

        matcher.addURI(authority, ShopFrame.TABLE_NAME, SHOP_FRAME);
        matcher.addURI(authority, ShopFrame.TABLE_NAME + "/#", SHOP_FRAME_ITEM);

        matcher.addURI(authority, ShopMyFrame.TABLE_NAME, SHOP_MYFRAME);
        matcher.addURI(authority, ShopMyFrame.TABLE_NAME + "/#", SHOP_MYFRAME_ITEM);

        matcher.addURI(authority, ShopStickerDetail.TABLE_NAME, SHOP_STICKER_DETAIL);
        matcher.addURI(authority, ShopStickerDetail.TABLE_NAME + "/#", SHOP_STICKER_DETAIL_ITEM);

        return matcher;
    }

}

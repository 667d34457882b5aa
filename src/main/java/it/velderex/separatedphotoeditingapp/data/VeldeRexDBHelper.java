/*
 * Creates and upgrades the SQLite schema that the provider reads and writes. The tables are
 * sticker categories, stickers (indexed on categoryid), shop frames, purchased frames ("my
 * frames") and sticker details. Column names come from the contract classes. Most tables replace a
 * row on a duplicate key, so inserting server data again overwrites what is stored. Any upgrade
 * drops all five tables and recreates them, so locally stored rows are lost.
 */
package it.velderex.separatedphotoeditingapp.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VeldeRexDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "velderex.db";
    /**
     * When this is raised above the version stored on a device, SQLiteOpenHelper calls onUpgrade
     * on next open, which wipes all tables.
     */
    private static final int DATABASE_VERSION = 131;

    //constructor
    public VeldeRexDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only when the database file has no schema yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        /* stickers */
        final String CREATE_STICKER_CATEGORY_TABLE = "CREATE TABLE " + StickerCategory.TABLE_NAME +
                "(" +
                StickerCategory._ID + " INTEGER, " +
                StickerCategory.COLUMN_NAME + " TEXT NOT NULL DEFAULT '', " +
                StickerCategory.COLUMN_PRICE + " NUMBER NOT NULL DEFAULT 0, " +
                StickerCategory.COLUMN_IMAGE + " TEXT NOT NULL DEFAULT '', " +
                StickerCategory.COLUMN_SORTING + " NUMBER NOT NULL DEFAULT 0, " +
                "PRIMARY KEY (" + StickerCategory._ID + ") ON CONFLICT REPLACE" +
                ")";
        // With ON CONFLICT REPLACE on the primary key, inserting a category whose _ID already
        // exists deletes the old row and stores the new one.
        db.execSQL(CREATE_STICKER_CATEGORY_TABLE);

        final String CREATE_STICKER_TABLE = "CREATE TABLE " + Sticker.TABLE_NAME +
                "(" +
                Sticker._ID + " INTEGER, " +
                Sticker.COLUMN_CATEGORY_ID + " NUMBER NOT NULL DEFAULT 0, " +
                Sticker.COLUMN_NAME + " TEXT NOT NULL DEFAULT '', " +
                Sticker.COLUMN_FILE + " TEXT NOT NULL DEFAULT '', " +
                "PRIMARY KEY (" + Sticker._ID + ") ON CONFLICT REPLACE" +
                ")";
        db.execSQL(CREATE_STICKER_TABLE);
        // The index names the column as the literal "categoryid", which must stay equal to the
        // sticker category column. It serves lookups such as categoryid=N that count a category's
        // stickers.
        db.execSQL("CREATE INDEX idx_stickercategoryid ON " + Sticker.TABLE_NAME + " (" + "categoryid);");

        //frame shop
        final String CREATE_SHOP_FRAME_TABLE = "CREATE TABLE " + ShopFrame.TABLE_NAME +
                "(" +
                ShopFrame._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ShopFrame.COLUMN_CATEGORYNAME + " TEXT NOT NULL DEFAULT '', " +
                ShopFrame.COLUMN_IMAGE + " TEXT NOT NULL DEFAULT '', " +
                ShopFrame.COLUMN_AUTHOR + " TEXT NOT NULL DEFAULT '', " +
                ShopFrame.COLUMN_CATEGORYID + " TEXT NOT NULL DEFAULT '', " +

                ShopFrame.COLUMN_FRAMES + " TEXT NOT NULL DEFAULT '', " +
                ShopFrame.COLUMN_CATEGORY + " TEXT NOT NULL DEFAULT '', " +
                "UNIQUE (" + ShopFrame.COLUMN_CATEGORYID + ") ON CONFLICT REPLACE);";
        // Uniqueness is on the category id, not the AUTOINCREMENT _ID. Inserting a frame row with
        // an existing category id replaces the old row, and the new row gets a fresh _ID.
        db.execSQL(CREATE_SHOP_FRAME_TABLE);

        final String CREATE_SHOP_MYFRAME_TABLE = "CREATE TABLE " + ShopMyFrame.TABLE_NAME +
                "(" +
                ShopMyFrame._ID + " INTEGER, " +
                ShopMyFrame.COLUMN_CATEGORY + " TEXT NOT NULL DEFAULT '', " +
                ShopMyFrame.COLUMN_TITLE + " TEXT NOT NULL DEFAULT '', " +
                ShopMyFrame.COLUMN_DESC + " TEXT NOT NULL DEFAULT '', " +
                ShopMyFrame.COLUMN_LAYOUT + " TEXT NOT NULL DEFAULT '', " +

                ShopMyFrame.COLUMN_TOGGLED + " TEXT NOT NULL DEFAULT '', " +
                ShopMyFrame.COLUMN_PRICE + " TEXT NOT NULL DEFAULT '', " +
                ShopMyFrame.COLUMN_TYPE + " TEXT NOT NULL DEFAULT '', " +
                ShopMyFrame.COLUMN_ITEMID + " TEXT NOT NULL DEFAULT '', " +
                ShopMyFrame.COLUMN_PREVIEW_IMAGE + " TEXT NOT NULL DEFAULT '', " +

                ShopMyFrame.COLUMN_FILE + " TEXT NOT NULL DEFAULT '', " +
                ShopMyFrame.COLUMN_AUTHOR + " TEXT NOT NULL DEFAULT '', " +
                ShopMyFrame.COLUMN_HEADER_TITLE + " TEXT NOT NULL DEFAULT '', " +
                ShopMyFrame.COLUMN_NOWM + " TEXT NOT NULL DEFAULT '', " +
                ShopMyFrame.COLUMN_BOUGHT + " TEXT NOT NULL DEFAULT '', " +

                ShopMyFrame.COLUMN_EXPR + " TEXT NOT NULL DEFAULT '', " +
                ShopMyFrame.COLUMN_ALLOW_GIFT + " TEXT NOT NULL DEFAULT '', " +
                ShopMyFrame.COLUMN_FLAG + " TEXT NOT NULL DEFAULT '', " +
                "PRIMARY KEY (" + ShopMyFrame._ID + ") ON CONFLICT REPLACE" +
                ");";
        // Every column except _ID is TEXT with an empty default, so omitted values read back as ""
        // rather than null.
        db.execSQL(CREATE_SHOP_MYFRAME_TABLE);

        final String CREATE_SHOP_STICKER_DETAIL_TABLE = "CREATE TABLE " + ShopStickerDetail.TABLE_NAME +
                "(" +
                ShopStickerDetail._ID + " INTEGER, " +
                ShopStickerDetail.COLUMN_STCATID + " TEXT NOT NULL DEFAULT '', " +

                ShopStickerDetail.COLUMN_PRICE + " TEXT NOT NULL DEFAULT '', " +
                ShopStickerDetail.COLUMN_FILE + " TEXT NOT NULL DEFAULT '', " +
                ShopStickerDetail.COLUMN_BOUGHT + " TEXT NOT NULL DEFAULT '', " +

                ShopStickerDetail.COLUMN_TYPE + " TEXT NOT NULL DEFAULT '', " +
                ShopStickerDetail.COLUMN_ITEMID + " TEXT NOT NULL DEFAULT '', " +
                ShopStickerDetail.COLUMN_TITLE + " TEXT NOT NULL DEFAULT '', " +

                ShopStickerDetail.COLUMN_PREVIEW_IMAGE + " TEXT NOT NULL DEFAULT '', " +
                ShopStickerDetail.COLUMN_HEADER_TITLE + " TEXT NOT NULL DEFAULT '', " +
                "PRIMARY KEY (" + ShopStickerDetail._ID + ") ON CONFLICT REPLACE" +
                ");";
        // Keyed by _ID with REPLACE, like the sticker tables, so re-inserting a detail row
        // overwrites it.
        db.execSQL(CREATE_SHOP_STICKER_DETAIL_TABLE);

    }

    /**
     * Runs for any version increase, whatever oldVersion is. No data is migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // IF EXISTS lets the drops succeed on a database where a table was never created.
        db.execSQL("DROP TABLE IF EXISTS " + Sticker.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + StickerCategory.TABLE_NAME);

        db.execSQL("DROP TABLE IF EXISTS " + ShopFrame.TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS " + ShopMyFrame.TABLE_NAME);

        db.execSQL("DROP TABLE IF EXISTS " + ShopStickerDetail.TABLE_NAME);

        // Recreates every table empty, using the current schema.
        onCreate(db);
    }
}

/*
 * Checks the app's content provider through the Robolectric application's ContentResolver, using
 * rows built from JSON text by the data classes' converters. Each test inserts rows, reads them
 * back with the rows helper and deletes them, or checks the converter output directly. The rows
 * helper flattens a query into one string, so a whole table state is compared in a single
 * assertEquals. The tests share no state beyond the resolver field.
 */
package it.velderex.separatedphotoeditingapp;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;

import it.velderex.separatedphotoeditingapp.data.ShopFrame;
import it.velderex.separatedphotoeditingapp.data.ShopMyFrame;
import it.velderex.separatedphotoeditingapp.data.ShopStickerDetail;
import it.velderex.separatedphotoeditingapp.data.Sticker;
import it.velderex.separatedphotoeditingapp.data.StickerCategory;
import it.velderex.separatedphotoeditingapp.data.VeldeRexData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/** VeldeRexContentProvider's tables, filled from server JSON the way the shops fill them. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    /**
     * All reads, inserts, deletes and batches in these tests go through this resolver, so they
     * reach the provider registered for the test application.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** The rows of the query, each as "column=value" pairs of the given columns. */
    private String rows(Uri uri, String selection, String[] args, String... columns) {
        // Fields are joined with ',' and each row ends with ';', so one row of _id and name gives
        // "_id=21,name=Kittens;" and a query with no rows gives "".
        StringBuilder sb = new StringBuilder();
        try (Cursor c = resolver.query(uri, columns, selection, args, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < columns.length; i++) {
                    // Column i of the cursor is the i-th requested column; a SQL NULL would be
                    // appended as the text "null", so an expected "image=" means the stored value
                    // is an empty string.
                    sb.append(columns[i]).append('=').append(c.getString(i)).append(i < columns.length - 1 ? "," : ";");
                }
            }
        }
        return sb.toString();
    }

    @Test
    public void stickerPacksAndStickersAreKeptByTheirServerIds() throws Exception {
        ContentValues pack = StickerCategory.fromJSONObject(new JSONObject("{\"_id\":21,\"name\":\"Cats\",\"price\":0}"));
        // The returned Uri carries the server _id 21, so the server id becomes the row id.
        assertEquals(StickerCategory.buildUri(21), resolver.insert(StickerCategory.CONTENT_URI, pack));
        pack.put(StickerCategory.COLUMN_NAME, "Kittens");
        // Inserting the same _id again leaves a single row holding the new name, as the next
        // assertion shows.
        resolver.insert(StickerCategory.CONTENT_URI, pack);
        // The JSON has no image or sorting, so these values are the converter's defaults: an empty
        // string and 0.
        assertEquals("_id=21,name=Kittens,image=,sorting=0;",
                rows(StickerCategory.CONTENT_URI, null, null, "_id", "name", "image", "sorting"));

        // The second argument, 21, is stored as the sticker's categoryid, which the selection on
        // the next lines matches.
        ContentValues sticker = Sticker.fromJSONObject(new JSONObject("{\"_id\":2101,\"name\":\"Cat\",\"file\":\"c.png\"}"), 21);
        assertEquals(Sticker.buildUri(2101), resolver.insert(Sticker.CONTENT_URI, sticker));
        assertEquals("_id=2101,file=c.png;", rows(Sticker.CONTENT_URI, "categoryid=?", new String[] {"21"}, "_id", "file"));

        // The delete count of 1 shows the pack holds only the one sticker inserted above.
        assertEquals(1, resolver.delete(Sticker.CONTENT_URI, "categoryid=?", new String[] {"21"}));
        assertEquals(1, resolver.delete(StickerCategory.CONTENT_URI, null, null));
        assertEquals("", rows(StickerCategory.CONTENT_URI, null, null, "_id"));
    }

    @Test
    public void frameCategoriesAreReplacedByCategoryIdAndFoundByRowId() throws Exception {
        JSONArray items = new JSONArray("[{\"categoryid\":12,\"categoryname\":\"Love\",\"frames\":[{\"frameid\":\"101\"}]},"
                + "{\"categoryid\":13,\"categoryname\":\"Holiday\",\"frames\":[]}, \"not an object\"]");
        // The third array element is a string, not an object, so the converter yields 2 rows, one
        // per category object.
        List<ContentValues> rows = ShopFrame.fromJSONArray(items, "2");
        assertEquals(2, rows.size());
        for (ContentValues row : rows) {
            resolver.insert(ShopFrame.CONTENT_URI, row);
        }
        // Re-inserting the first row, category 12, returns a Uri that the later query reads as a
        // single row.
        Uri again = resolver.insert(ShopFrame.CONTENT_URI, rows.get(0));

        // Love now comes after Holiday, and the delete below still counts 2, so the repeated
        // insert replaced the category-12 row instead of adding a third.
        assertEquals("categoryid=13,categoryname=Holiday;categoryid=12,categoryname=Love;",
                rows(ShopFrame.CONTENT_URI, "category=?", new String[] {"2"}, "categoryid", "categoryname"));
        // The frames array is stored as its JSON text, and the absent author is stored as an empty
        // string.
        assertEquals("categoryid=12,author=,frames=[{\"frameid\":\"101\"}];",
                rows(again, null, null, "categoryid", "author", "frames"));
        assertEquals(2, resolver.delete(ShopFrame.CONTENT_URI, "category=?", new String[] {"2"}));
    }

    @Test
    public void stickerDetailsAreFoundByRowIdAndDeletedByPack() throws Exception {
        JSONArray items = new JSONArray("[{\"itemid\":\"2101\",\"title\":\"Cat\",\"file\":\"c.png\"},{\"itemid\":\"2102\"}]");
        Uri first = null;
        // "21" and "0" are given to every row as its stcatid and price, including the second item,
        // which has only an itemid.
        for (ContentValues row : ShopStickerDetail.fromJSONArray(items, "21", "0")) {
            Uri uri = resolver.insert(ShopStickerDetail.CONTENT_URI, row);
            // Only the Uri of the first inserted row is kept, for reading it back by row id.
            first = first == null ? uri : first;
        }
        // bought is absent from the JSON and comes back as an empty string.
        assertEquals("stcatid=21,price=0,itemid=2101,title=Cat,bought=;",
                rows(first, null, null, "stcatid", "price", "itemid", "title", "bought"));
        assertEquals(2, resolver.delete(ShopStickerDetail.CONTENT_URI, "stcatid=?", new String[] {"21"}));
    }

    @Test
    public void failedBatchThrowsAndKeepsNoRow() throws Exception {
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newInsert(StickerCategory.CONTENT_URI)
                .withValues(StickerCategory.fromJSONObject(new JSONObject("{\"_id\":22,\"name\":\"Dogs\"}"))).build());
        // The sticker table is empty, so this delete removes 0 rows and the expected count of 1
        // makes the batch fail.
        batch.add(ContentProviderOperation.newDelete(Sticker.CONTENT_URI).withExpectedCount(1).build());
        try {
            resolver.applyBatch(VeldeRexData.CONTENT_AUTHORITY, batch);
            fail();
        } catch (OperationApplicationException expected) {
        }
        // The insert of pack 22 ran before the failing delete, yet no row is left, so the whole
        // batch was undone.
        assertEquals("", rows(StickerCategory.CONTENT_URI, null, null, "_id"));
    }

    @Test
    public void unknownUrisChangeNothing() {
        Uri unknown = Uri.withAppendedPath(VeldeRexData.BASE_CONTENT_URI, "nothing");
        assertNull(resolver.insert(unknown, new ContentValues()));
        // This table's content Uri accepts no inserts; null is returned, as for an unknown Uri.
        assertNull(resolver.insert(ShopMyFrame.CONTENT_URI, new ContentValues()));
        assertEquals(0, resolver.delete(unknown, null, null));
        try {
            // getType is the one call here that throws for an unknown Uri; insert and delete
            // return null and 0 instead.
            resolver.getType(unknown);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void framePreviewMapsToTheFrameHandedToTheEditor() throws Exception {
        ContentValues frame = ShopMyFrame.fromJSONObject(new JSONObject("{\"status\":\"000\",\"itemid\":\"101\",\"title\":\"Heart\","
                + "\"price\":0,\"bought\":\"0\",\"unlockedWithAds\":0,\"file\":\"http://host/101.png\"}"), "1");
        // The second argument of fromJSONObject becomes the flag column.
        assertEquals("1", frame.getAsString(ShopMyFrame.COLUMN_FLAG));
        assertEquals("101", frame.getAsString(ShopMyFrame.COLUMN_ITEMID));
        // The numeric price 0 reads back as the string "0".
        assertEquals("0", frame.getAsString(ShopMyFrame.COLUMN_PRICE));
        assertEquals("http://host/101.png", frame.getAsString(ShopMyFrame.COLUMN_FILE));
        // The JSON has no layout, so the converter fills it with an empty string; the size check
        // below pins the row at 16 columns.
        assertEquals("", frame.getAsString(ShopMyFrame.COLUMN_LAYOUT));
        assertEquals(16, frame.size());
    }
}

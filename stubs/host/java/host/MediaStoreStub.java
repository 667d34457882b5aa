// Stand-in for the device's media store (the "media" content provider, MediaStore.Images) under
// Robolectric, where no provider answers that authority. It lists the image files of one folder and its
// subfolders in an in-memory SQLite table with the columns the app reads, runs the app's own queries on
// it (selection incl. the "1) GROUP BY 1,(2" trick, projection, order, bucket filter), and opens the
// files for content://media/external/images/media/<id>. Bucket = the name of the file's folder.
// Use: MediaStoreStub.install(folder) once the photos are in place; makePhotos writes plain JPEGs.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

public class MediaStoreStub extends ContentProvider {
    private static final String TABLE = "images";
    private static File folder;
    private SQLiteDatabase db;

    /** Registers the stand-in for the "media" authority over the images in folder (and below). */
    public static void install(File folder) {
        MediaStoreStub.folder = folder;
        Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
    }

    /**
     * Writes count plain JPEG photos (320x240, each its own colour) named photo1.jpg.. into folder,
     * the last one the newest (one minute apart). Returns them oldest first.
     */
    public static List<File> makePhotos(File folder, int count) throws IOException {
        folder.mkdirs();
        List<File> photos = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000 * 1000;
        for (int i = 1; i <= count; i++) {
            BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.getHSBColor(i / (float) (count + 1), 0.6f, 0.9f));
            g.fillRect(0, 0, 320, 240);
            g.dispose();
            File photo = new File(folder, "photo" + i + ".jpg");
            ImageIO.write(image, "jpg", photo);
            photo.setLastModified(now - (count - i) * 60000L);
            photos.add(photo);
        }
        return photos;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (" + MediaStore.Images.Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MediaStore.Images.Media.DATA + " TEXT, " + MediaStore.Images.Media.DISPLAY_NAME + " TEXT, "
                + MediaStore.Images.Media.MIME_TYPE + " TEXT, " + MediaStore.Images.Media.DATE_ADDED + " INTEGER, "
                + MediaStore.Images.Media.DATE_TAKEN + " INTEGER, " + MediaStore.Images.Media.BUCKET_ID + " INTEGER, "
                + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " TEXT)");
        if (folder != null)
            scan(folder);
        return true;
    }

    private void scan(File dir) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                scan(file);
                continue;
            }
            String mime = mimeType(file.getName());
            if (mime == null)
                continue;
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, mime);
            values.put(MediaStore.Images.Media.DATE_ADDED, file.lastModified() / 1000);
            values.put(MediaStore.Images.Media.DATE_TAKEN, file.lastModified());
            values.put(MediaStore.Images.Media.BUCKET_ID, dir.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
            values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, dir.getName());
            db.insert(TABLE, null, values);
        }
    }

    private static String mimeType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg"))
            return "image/jpeg";
        if (lower.endsWith(".png"))
            return "image/png";
        if (lower.endsWith(".gif"))
            return "image/gif";
        if (lower.endsWith(".webp"))
            return "image/webp";
        return null;
    }

    private static boolean isItem(Uri uri) {
        // content://media/external/images/media/<id>
        return uri.getPathSegments().size() == 4;
    }

    /** Like the media store's own: the selection is wrapped in brackets, which the GROUP BY trick needs. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(TABLE);
        if (isItem(uri)) {
            builder.appendWhere(MediaStore.Images.Media._ID + " = ");
            builder.appendWhereEscapeString(uri.getLastPathSegment());
        }
        Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor cursor = query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        try {
            if (!isItem(uri) || !cursor.moveToFirst())
                throw new FileNotFoundException("No media for " + uri);
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        } finally {
            cursor.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        if (!isItem(uri))
            return MediaStore.Images.Media.CONTENT_TYPE;
        Cursor cursor = query(uri, new String[]{MediaStore.Images.Media.MIME_TYPE}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Adds a row as given, e.g. an image with no bucket name (a picture at the storage root). */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(TABLE, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete is not used by the app");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update is not used by the app");
    }
}

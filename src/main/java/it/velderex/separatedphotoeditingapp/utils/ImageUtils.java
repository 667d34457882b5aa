/*
 * Callers get the rotation with getExifOrientation, pass it to calculateBitmapSampleSize to pick a
 * power-of-two sample size from the bounds alone, then hand both to prepareImage, which decodes
 * once and rotates and shrinks in a single matrix. The Uri methods read through the content
 * resolver of the context given at construction; the String methods read the file directly. A
 * failure to read the orientation yields 0 rather than an exception, while a decoding failure in
 * the Uri methods surfaces as IOException.
 */
package it.velderex.separatedphotoeditingapp.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads file paths, EXIF orientation and sampled, upright bitmaps of pictures given as file or
 * content uris.
 */
public class ImageUtils {
    private static final String TAG = "ImageUtils";
    private Context context;

    public ImageUtils(Context context) {
        this.context = context;
    }

    /**
     * The _data column of a content uri, the path of a file uri, or null for anything else.
     */
    public String getFilePath(Uri uri) {
        if (uri == null)
            return null;
        // A file uri already carries the path, so no query is needed.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return uri.getPath();
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
            return null;
        Cursor cursor = null;
        try {
            // Queries only the _data column; a provider that rejects the query throws, which is
            // logged below and gives null.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column >= 0)
                    return cursor.getString(column);
            }
        } catch (Exception e) {
            Log.e(TAG, "getFilePath:" + e.getMessage());
        } finally {
            // The cursor is closed on every path, including the early return inside the try.
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * The EXIF rotation in degrees (0, 90, 180 or 270); 0 when the path is null or unreadable.
     */
    public int getExifOrientation(String path) {
        if (path == null)
            return 0;
        try {
            return toDegrees(new ExifInterface(path));
        } catch (IOException e) {
            return 0;
        }
    }

    public int getExifOrientation(Uri uri) {
        String path = getFilePath(uri);
        // With a known path, or below Android N where ExifInterface has no InputStream
        // constructor, the path overload is used; a null path there yields 0.
        if (path != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return getExifOrientation(path);
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            return is != null ? toDegrees(new ExifInterface(is)) : 0;
        } catch (Exception e) {
            return 0;
        } finally {
            close(is);
        }
    }

    private int toDegrees(ExifInterface exif) {
        // Flipped and transposed orientations fall to the default and count as 0, as does a
        // missing tag.
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    public int calculateBitmapSampleSize(String path, int reqWidth, int reqHeight, int orientation) {
        if (path == null)
            return 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return sampleSize(options, reqWidth, reqHeight, orientation);
    }

    public int calculateBitmapSampleSize(Uri uri, int reqWidth, int reqHeight, int orientation) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Unlike the path overload, a stream that cannot be opened throws IOException instead of
        // giving 1.
        InputStream is = openStream(uri);
        try {
            BitmapFactory.decodeStream(is, null, options);
        } finally {
            close(is);
        }
        return sampleSize(options, reqWidth, reqHeight, orientation);
    }

    /**
     * The largest power of 2 that keeps the upright picture at least reqWidth x reqHeight.
     * For example a 4000x3000 picture turned by 90 degrees, asked for 360x360, gives 8.
     */
    private int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, int orientation) {
        int width = options.outWidth;
        int height = options.outHeight;
        // Swapping first makes the request apply to the picture as it will be shown.
        if (orientation == 90 || orientation == 270) {
            width = options.outHeight;
            height = options.outWidth;
        }
        int inSampleSize = 1;
        // Doubling stops when the next halving would drop either side below the request: for the
        // upright 3000x4000 picture the sides are 375x500 at 8 and would be 187x250 at 16.
        while (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight)
            inSampleSize *= 2;
        return inSampleSize;
    }

    /**
     * Decodes the picture with the sample size, turns it upright and scales it down, keeping its
     * aspect ratio, until it just covers targetWidth x targetHeight.
     */
    public Bitmap prepareImage(Uri uri, int sampleSize, int orientation, int targetWidth, int targetHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        InputStream is = openStream(uri);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(is, null, options);
        } finally {
            close(is);
        }
        if (bitmap == null)
            throw new IOException("Cannot decode " + uri);

        // The sides are taken as upright so the scale is compared with the target in display
        // orientation.
        boolean turned = orientation == 90 || orientation == 270;
        int width = turned ? bitmap.getHeight() : bitmap.getWidth();
        int height = turned ? bitmap.getWidth() : bitmap.getHeight();
        float scale = 1f;
        if (targetWidth > 0 && targetHeight > 0)
            scale = Math.max((float) targetWidth / width, (float) targetHeight / height);
        // Nothing to rotate and no shrinking needed, so the decoded bitmap is returned as is; a
        // scale above 1 never enlarges.
        if (orientation == 0 && scale >= 1f)
            return bitmap;

        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        if (scale < 1f)
            matrix.postScale(scale, scale);
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can hand back the same object, and recycling it then would destroy the
        // result.
        if (result != bitmap)
            bitmap.recycle();
        return result;
    }

    private InputStream openStream(Uri uri) throws IOException {
        InputStream is = context.getContentResolver().openInputStream(uri);
        if (is == null)
            throw new IOException("Cannot open " + uri);
        return is;
    }

    /**
     * Close errors are logged, not thrown, so a result already read is kept.
     */
    private void close(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "close:" + e.getMessage());
            }
        }
    }
}

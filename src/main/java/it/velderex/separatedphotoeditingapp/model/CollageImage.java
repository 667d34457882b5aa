/*
 * A plain mutable holder with a no-argument constructor and one getter and setter per field.
 * Nothing is checked, so each field stays null until its setter runs, and a picture can carry any
 * mix of id, uri, thumbnail and path.
 */
package it.velderex.separatedphotoeditingapp.model;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * One picture of a collage: its media id or uri, the decoded thumbnail and the file path.
 */
public class CollageImage {
    /**
     * Boxed, so a picture without a media id keeps null rather than 0.
     */
    private Long mediaId;
    private Uri mediaUri;
    private Bitmap thumbBitmap;
    private String filePath;

    public CollageImage() {
    }

    public Long getMediaId() {
        return mediaId;
    }

    public void setMediaId(Long mediaId) {
        this.mediaId = mediaId;
    }

    public Uri getMediaUri() {
        return mediaUri;
    }

    public void setMediaUri(Uri mediaUri) {
        this.mediaUri = mediaUri;
    }

    public Bitmap getThumbBitmap() {
        return thumbBitmap;
    }

    public void setThumbBitmap(Bitmap thumbBitmap) {
        this.thumbBitmap = thumbBitmap;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}

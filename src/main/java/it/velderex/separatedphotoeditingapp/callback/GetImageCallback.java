/*
 * Result callback for getting an image: a path on success, or a message on error.
 */
package it.velderex.separatedphotoeditingapp.callback;

public interface GetImageCallback {
    void onSuccess(String imagePath);
    void onError(String message);
}

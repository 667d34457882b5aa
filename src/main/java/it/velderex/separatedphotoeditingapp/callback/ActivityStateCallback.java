/*
 * Navigation hooks: restart, open the editor with photo paths, open sharing with a path.
 */
package it.velderex.separatedphotoeditingapp.callback;

public interface ActivityStateCallback {
    void returnToBeginning();
    void goToPictureEditorFragment(String[] photosPath);
    void goToPictureSharingFragment(String finalCachedPhotoPath);
}

/*
 * One callback per permission kind: camera, location, storage, phone and audio recording.
 */
package it.velderex.separatedphotoeditingapp.callback;

public interface PermissionDialogCallback {
    void allowCamera();
    void allowLocation();
    void allowStorage();
    void allowPhone();
    void allowRecordAudio();
}

/*
 * Two hooks that switch the picture editor between its pre- and post-layouting menus.
 */
package it.velderex.separatedphotoeditingapp.callback;

public interface PicEditorFragStateCallback {
    void goToPreLayoutingMenu();
    void goToPostLayoutingMenu();
}

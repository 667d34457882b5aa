/*
 * Lets an implementer hand its FloatingActionButton to callers, for example to react to scrolling.
 */
package it.velderex.separatedphotoeditingapp.callback;

import com.melnykov.fab.FloatingActionButton;

public interface ScrollableFloatingActionButton {

    public FloatingActionButton getFloatingActionButton();
}

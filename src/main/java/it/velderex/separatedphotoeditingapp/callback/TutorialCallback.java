/*
 * One hook that an implementer runs to start the tutorial.
 */
package it.velderex.separatedphotoeditingapp.callback;

public interface TutorialCallback {
    void onTriggerTutorial();
}

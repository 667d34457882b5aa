/*
 * Single-method contract for pushing a position and a file name into an implementer.
 */
package it.velderex.separatedphotoeditingapp.callback;

public interface FragmentUpdateable {
    public void update(int pos, String fname);
}

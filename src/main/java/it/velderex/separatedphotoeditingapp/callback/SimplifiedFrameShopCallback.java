/*
 * The subset of the shop callbacks covering only frame clicks and frame detail requests.
 */
package it.velderex.separatedphotoeditingapp.callback;

public interface SimplifiedFrameShopCallback  {
    void onFrameClicked(String frameId, String categoryId);
    void onFrameDetailClicked(String categoryId);
}

/*
 * Single shop hook, called by the sticker search grid when a card is tapped.
 */
package it.velderex.separatedphotoeditingapp.callback;

public interface SimplifiedStickerShopCallback {
    void onStickerDetailClicked(String stickerId);
}

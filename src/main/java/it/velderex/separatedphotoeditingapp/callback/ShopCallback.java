/*
 * Shop click callbacks for frames, patterns, stickers and packages, plus requests to open
 * frame-category and sticker detail views.
 */
package it.velderex.separatedphotoeditingapp.callback;

public interface ShopCallback {
    void onFrameClicked(String frameId, String categoryId);
    void onPatternClicked(String patternId);
    void onStickerClicked(String stickerId);

    void onPackageClicked(String packageId);
    void onFrameDetailClicked(String categoryId);
    void onStickerDetailClicked(String stickerId);
}

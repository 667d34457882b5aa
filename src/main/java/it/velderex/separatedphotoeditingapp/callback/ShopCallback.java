package it.velderex.separatedphotoeditingapp.callback;

/**
 * The full set of shop clicks; the simplified interfaces repeat subsets of these signatures.
 */
public interface ShopCallback {
    void onFrameClicked(String categoryId, String frameId);
    void onPatternClicked(String patternId);
    void onStickerClicked(String stickerId);

    void onPackageClicked(String packageId);
    void onFrameDetailClicked(String frameId);
    void onStickerDetailClicked(String stickerId);
}

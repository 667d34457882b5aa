// Stand-in for GPUImageFilterTools, which belonged to GPUImage's sample app and not to
// gpuimage-library 1.3.0. Only the members the app calls: the filter types the editor lists and a new
// filter of each type, made from the library's filters and the app's VariableInstagramFilter.
package jp.co.cyberagent.android.gpuimage.tools;

import android.content.Context;

import it.velderex.separatedphotoeditingapp.imageeditor.customfilters.VariableInstagramFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;

public class GPUImageFilterTools {

    /**
     * NORMAL is no filter. The types from VINTAGE to COLORSPLASH are the app's own shaders, their
     * ordinal being the filter id of customfilters.Constant; the last ones are the library's.
     */
    public enum FilterType {
        NORMAL, VINTAGE, AMARO, BRANNAN, EARLYBIRD, HEFE, HUDSON, INKWELL, LOMO, LORDKELVIN, NASHVILLE,
        RISE, SIERRA, SUTRO, TOASTER, VALENCIA, WALDEN, XPROLL, COLORSPLASH,
        EMBOSS, VIGNETTE, POSTERIZE
    }

    /**
     * A new filter on every call, at full strength.
     */
    public static GPUImageFilter createFilterForType(Context context, FilterType type) {
        switch (type) {
            case NORMAL:
                return new GPUImageFilter();
            case EMBOSS:
                return new GPUImageEmbossFilter(1f);
            case VIGNETTE:
                return new GPUImageVignetteFilter();
            case POSTERIZE:
                return new GPUImagePosterizeFilter(10);
            default:
                return new VariableInstagramFilter(context, type.ordinal(), 1.0f);
        }
    }
}

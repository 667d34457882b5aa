// Stand-in for the GPU behind GPUImage (jp.co.cyberagent.android.gpuimage.GPUImage) under
// Robolectric, which has no OpenGL ES and no EGL. Registered for every run in robolectric.properties.
// The constructor passes without a GL check, the filter is kept, and getBitmapWithFilterApplied hands
// back an unfiltered copy of its input, so every path that re-renders a frame runs.
package host;

import android.content.Context;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

@Implements(GPUImage.class)
public class ShadowGPUImage {

    private GPUImageFilter filter;

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    @Implementation
    protected Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return bitmap.copy(bitmap.getConfig(), true);
    }

    /**
     * The filter last set, for tests.
     */
    public GPUImageFilter getFilter() {
        return filter;
    }
}

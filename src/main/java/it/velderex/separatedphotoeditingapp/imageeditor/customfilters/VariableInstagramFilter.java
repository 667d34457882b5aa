/*
 * Builds a BaseFilter whose fragment shader and input texture resources come from FilterUtils for
 * the given filter position, and seeds it with one parameter value.
 */
package it.velderex.separatedphotoeditingapp.imageeditor.customfilters;

import android.content.Context;

public class VariableInstagramFilter extends BaseFilter {

    public VariableInstagramFilter(Context context, int filterPosition, float paramValue) {

        super(context, FilterUtils.getGPUImageVariableFragmentShader(context,filterPosition));
        addInputTextures(FilterUtils.getFilterAssets(filterPosition));
        addParamValue(paramValue);

    }

}

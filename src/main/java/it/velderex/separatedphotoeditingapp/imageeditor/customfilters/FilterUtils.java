package it.velderex.separatedphotoeditingapp.imageeditor.customfilters;

import android.content.Context;

import java.util.Locale;

/**
 * Fragment shaders of the app's own filters for BaseFilter, by filter id (see Constant). Each one
 * grades the colours (saturation, contrast, brightness, a tint and a vignette) and mixes the result
 * with the source by uParamValue1, the filter strength from 0 to 1.
 */
public class FilterUtils {

    /**
     * saturation, contrast, brightness, tint red, tint green, tint blue, vignette; row = filter id
     */
    private static final float[][] GRADES = {
            {1.0f, 1.0f, 0.0f, 1.00f, 1.00f, 1.00f, 0.0f}, // NORMAL
            {0.6f, 0.9f, 0.05f, 1.10f, 1.00f, 0.80f, 0.3f}, // VINTAGE
            {1.1f, 1.05f, 0.05f, 1.00f, 1.00f, 1.10f, 0.2f}, // AMARO
            {0.7f, 1.3f, 0.0f, 1.10f, 1.05f, 0.90f, 0.2f}, // BRANNAN
            {0.8f, 1.0f, 0.05f, 1.15f, 1.00f, 0.85f, 0.4f}, // EARLYBIRD
            {1.3f, 1.2f, 0.0f, 1.05f, 1.00f, 0.90f, 0.3f}, // HEFE
            {1.0f, 1.1f, 0.05f, 0.90f, 1.00f, 1.15f, 0.3f}, // HUDSON
            {0.0f, 1.2f, 0.0f, 1.00f, 1.00f, 1.00f, 0.0f}, // INKWELL
            {1.4f, 1.3f, 0.0f, 1.00f, 1.05f, 0.95f, 0.6f}, // LOMO
            {1.1f, 1.1f, 0.05f, 1.20f, 1.00f, 0.75f, 0.2f}, // LORDKELVIN
            {0.9f, 0.9f, 0.1f, 1.10f, 0.95f, 0.90f, 0.0f}, // NASHVILLE
            {0.9f, 0.9f, 0.1f, 1.10f, 1.05f, 0.90f, 0.2f}, // RISE
            {0.8f, 0.85f, 0.05f, 1.05f, 1.00f, 0.95f, 0.3f}, // SIERRA
            {0.6f, 1.2f, -0.05f, 1.05f, 0.95f, 1.00f, 0.6f}, // SUTRO
            {1.0f, 1.2f, 0.05f, 1.20f, 0.95f, 0.80f, 0.5f}, // TOASTER
            {0.9f, 1.05f, 0.05f, 1.10f, 1.00f, 0.90f, 0.0f}, // VALENCIA
            {0.9f, 0.95f, 0.1f, 1.05f, 1.05f, 0.80f, 0.2f}, // WALDEN
            {1.3f, 1.4f, 0.0f, 1.05f, 1.00f, 0.85f, 0.5f}, // XPROLL
            {1.0f, 1.1f, 0.0f, 1.00f, 1.00f, 1.00f, 0.0f}, // COLORSPLASH, grey except the reds
    };

    public static String getGPUImageVariableFragmentShader(Context context, int filterPosition) {
        float[] grade = GRADES[filterPosition];
        // COLORSPLASH keeps the saturation only where red clearly dominates.
        String saturation = filterPosition == Constant.COLORSPLASH
                ? "step(max(c.g, c.b) * 1.3, c.r)"
                : String.format(Locale.US, "%.2f", grade[0]);
        return String.format(Locale.US,
                "precision mediump float;\n" +
                        "varying highp vec2 textureCoordinate;\n" +
                        "uniform sampler2D inputImageTexture;\n" +
                        "uniform lowp float uParamValue1;\n" +
                        "void main()\n" +
                        "{\n" +
                        "    lowp vec4 src = texture2D(inputImageTexture, textureCoordinate);\n" +
                        "    mediump vec3 c = src.rgb;\n" +
                        "    mediump float l = dot(c, vec3(0.299, 0.587, 0.114));\n" +
                        "    c = mix(vec3(l), c, %s);\n" +
                        "    c = (c - 0.5) * %.2f + 0.5 + %.2f;\n" +
                        "    c *= vec3(%.2f, %.2f, %.2f);\n" +
                        "    c *= 1.0 - %.2f * smoothstep(0.3, 0.8, distance(textureCoordinate, vec2(0.5)));\n" +
                        "    gl_FragColor = vec4(mix(src.rgb, clamp(c, 0.0, 1.0), uParamValue1), src.a);\n" +
                        "}",
                saturation, grade[1], grade[2], grade[3], grade[4], grade[5], grade[6]);
    }

    /**
     * Resource ids of the extra textures; these shaders need none.
     */
    public static int[] getFilterAssets(int filterPosition) {
        return new int[0];
    }
}

/*
 * Wraps a GPUImage filter with a fixed pass-through vertex shader and a fragment shader supplied
 * by the caller, adding up to five extra image textures and up to three float parameters. Callers
 * register drawable resource ids with addInputTextures and floats with addParamValue before the
 * filter is initialised. onInit looks up the shader's uniform locations and queues each resource
 * to be decoded and uploaded during drawing. onDrawArraysPre then binds each loaded texture to
 * units 2 to 6 and sends the floats before every draw, and onDestroy deletes the textures it
 * created.
 */
package it.velderex.separatedphotoeditingapp.imageeditor.customfilters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

public class BaseFilter extends GPUImageFilter {

    /**
     * Used only inside the deferred load tasks, to reach the app resources when decoding bitmaps.
     */
    private Context mContext;

    /**
     * GL texture names for the extra inputs. NO_TEXTURE means the slot is not loaded yet or was
     * already deleted, and the draw and destroy steps skip such a slot. Slot N is bound to texture
     * unit N.
     */
    public int filterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
    public int filterSourceTexture3 = OpenGlUtils.NO_TEXTURE;
    public int filterSourceTexture4 = OpenGlUtils.NO_TEXTURE;
    public int filterSourceTexture5 = OpenGlUtils.NO_TEXTURE;
    public int filterSourceTexture6 = OpenGlUtils.NO_TEXTURE;

    /**
     * Parameter values in insertion order: indexes 0, 1 and 2 feed uParamValue1, 2 and 3. The list
     * stays null until addParamValue runs.
     */
    private List<Float> filterValues;
    private int filterParamUniform1;
    private int filterParamUniform2;
    private int filterParamUniform3;

    /**
     * Uniform locations for inputImageTexture2 to 6, filled in onInit. glGetUniformLocation
     * returns -1 when the shader has no active uniform of that name.
     */
    private int filterInputTextureUniform2;
    private int filterInputTextureUniform3;
    private int filterInputTextureUniform4;
    private int filterInputTextureUniform5;
    private int filterInputTextureUniform6;

    /**
     * Drawable resource ids in the order they were added. The first five map to
     * filterSourceTexture2 to 6, and any further ids are never loaded.
     */
    private List<Integer> mResIds;

    /**
     * The vertex shader passes the vertex position and texture coordinate through unchanged, so
     * the whole visual effect comes from fragmentShaderString.
     */
    public BaseFilter(Context context, final String fragmentShaderString) {

        super(
                "attribute vec4 position;\n" +
                        "attribute vec4 inputTextureCoordinate;\n" +
                        " \n" +
                        "varying vec2 textureCoordinate;\n" +
                        " \n" +
                        "void main()\n" +
                        "{\n" +
                        "    gl_Position = position;\n" +
                        "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                        "}",
                fragmentShaderString);

        mContext = context;


    }

    /**
     * Runs after the base class has built the program, so getProgram() is valid for the lookups.
     * checkGlError aborts initialisation with a RuntimeException if GL has reported any error so
     * far. initInputTexture comes last, so resource ids must be added before init for them to be
     * loaded.
     */
    public void onInit() {

        super.onInit();

        checkGlError("init");

        filterInputTextureUniform2 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture2");
        filterInputTextureUniform3 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture3");
        filterInputTextureUniform4 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture4");
        filterInputTextureUniform5 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture5");
        filterInputTextureUniform6 = GLES20.glGetUniformLocation(getProgram(), "inputImageTexture6");
        filterParamUniform1 = GLES20.glGetUniformLocation(getProgram(), "uParamValue1");
        filterParamUniform2 = GLES20.glGetUniformLocation(getProgram(), "uParamValue2");
        filterParamUniform3 = GLES20.glGetUniformLocation(getProgram(), "uParamValue3");
        initInputTexture();

    }

    /**
     * Only slots not equal to NO_TEXTURE are deleted, and each is reset afterwards, so a second
     * call deletes nothing twice. mResIds is kept, so a later onInit queues the same resources
     * again.
     */
    public void onDestroy() {

        Log.i("filter_ondestroy", "onDestroy()");
        super.onDestroy();
        if (filterSourceTexture2 != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{
                    filterSourceTexture2
            }, 0);
            filterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
        }

        if (filterSourceTexture3 != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{
                    filterSourceTexture3
            }, 0);
            filterSourceTexture3 = OpenGlUtils.NO_TEXTURE;
        }

        if (filterSourceTexture4 != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{
                    filterSourceTexture4
            }, 0);
            filterSourceTexture4 = OpenGlUtils.NO_TEXTURE;
        }

        if (filterSourceTexture5 != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{
                    filterSourceTexture5
            }, 0);
            filterSourceTexture5 = OpenGlUtils.NO_TEXTURE;
        }

        if (filterSourceTexture6 != OpenGlUtils.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[]{
                    filterSourceTexture6
            }, 0);
            filterSourceTexture6 = OpenGlUtils.NO_TEXTURE;
        }

    }

    /**
     * Binds texture slot N to unit GL_TEXTURE N and points the uniform inputImageTextureN at that
     * unit. For example, filterSourceTexture3 goes to unit 3 and its sampler gets the value 3.
     * Slots still at NO_TEXTURE, such as one whose deferred load has not run yet, are left
     * unbound.
     */
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        if (filterSourceTexture2 != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture2);
            GLES20.glUniform1i(filterInputTextureUniform2, 2);
        }

        if (filterSourceTexture3 != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture3);
            GLES20.glUniform1i(filterInputTextureUniform3, 3);
        }

        if (filterSourceTexture4 != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture4);
            GLES20.glUniform1i(filterInputTextureUniform4, 4);
        }

        if (filterSourceTexture5 != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture5);
            GLES20.glUniform1i(filterInputTextureUniform5, 5);
        }

        if (filterSourceTexture6 != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, filterSourceTexture6);
            GLES20.glUniform1i(filterInputTextureUniform6, 6);
        }

        // A parameter uniform is sent only when the shader declares it. uParamValue2 reads index
        // 1, so a shader that uses it needs at least two values added beforehand.
        if (filterParamUniform1 != -1) {
            GLES20.glUniform1f(filterParamUniform1,filterValues.get(0));
        }

        if (filterParamUniform2 != -1) {
            GLES20.glUniform1f(filterParamUniform2,filterValues.get(1));
        }

        if (filterParamUniform3 != -1) {
            GLES20.glUniform1f(filterParamUniform3,filterValues.get(2));
        }

    }

    /**
     * Appends rather than replaces. Calling with (a) and then with (b) gives the list [a, b], and
     * b is loaded into slot 3.
     */
    public void addInputTextures(int... resInts) {

        if (mResIds == null) {
            mResIds = new ArrayList<>();
        }

        for (int i = 0; i < resInts.length; i++) {
            mResIds.add(resInts[i]);
        }

    }

    /**
     * Creates the list on first use and appends each value to the end, so the first three calls
     * fill uParamValue1 to 3 in order.
     */
    public void addParamValue(float floatValue) {
        if (filterValues == null) {
            filterValues = new ArrayList<>();
        }
        filterValues.add(floatValue);
    }

    /**
     * Drops the value at index 0 and appends the new one at the end. With one stored value this
     * simply replaces it, so [0.5] becomes [0.8]. With [a, b, c] the result is [b, c, new], which
     * shifts the uniform each value feeds. At least one value must already be stored.
     */
    public void replaceParamValue(float floatValue) {
        filterValues.remove(0);
        addParamValue(floatValue);
    }

    /**
     * Each load is wrapped in runOnDraw instead of running here, so the decode and upload happen
     * later during drawing, with the GL context current. Index i of mResIds fills
     * filterSourceTexture(i+2). With three ids, the size checks fill slots 2, 3 and 4 and leave
     * slots 5 and 6 at NO_TEXTURE.
     */
    public void initInputTexture() {

        if (mResIds != null) {

            if (mResIds.size() > 0) {
                runOnDraw(new Runnable() {
                    public void run() {
                        Bitmap textureBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                                mResIds.get(0));
                        // Passing NO_TEXTURE makes loadTexture create a new texture name, and
                        // passing true lets it recycle the bitmap after upload.
                        filterSourceTexture2 = OpenGlUtils.loadTexture(textureBitmap, OpenGlUtils.NO_TEXTURE, true);
                    }
                });
            }

            if (mResIds.size() > 1) {
                runOnDraw(new Runnable() {
                    public void run() {
                        Bitmap textureBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                                mResIds.get(1));
                        filterSourceTexture3 = OpenGlUtils.loadTexture(textureBitmap, OpenGlUtils.NO_TEXTURE, true);
                    }
                });
            }

            if (mResIds.size() > 2) {
                runOnDraw(new Runnable() {
                    public void run() {
                        Bitmap textureBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                                mResIds.get(2));
                        filterSourceTexture4 = OpenGlUtils.loadTexture(textureBitmap, OpenGlUtils.NO_TEXTURE, true);
                    }
                });
            }

            if (mResIds.size() > 3) {
                runOnDraw(new Runnable() {
                    public void run() {
                        Bitmap textureBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                                mResIds.get(3));
                        filterSourceTexture5 = OpenGlUtils.loadTexture(textureBitmap, OpenGlUtils.NO_TEXTURE, true);
                    }
                });
            }

            if (mResIds.size() > 4) {
                runOnDraw(new Runnable() {
                    public void run() {
                        Bitmap textureBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                                mResIds.get(4));
                        filterSourceTexture6 = OpenGlUtils.loadTexture(textureBitmap, OpenGlUtils.NO_TEXTURE, true);
                    }
                });
            }

        }

    }

    /**
     * Logs and then throws on the first pending GL error code, so the loop body runs at most once.
     */
    private void checkGlError(String op) {
        int error;
        while((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e("BaseFilter", op + ": glError " + error);
            throw new RuntimeException(op + ": glError " + error);
        }
    }

}

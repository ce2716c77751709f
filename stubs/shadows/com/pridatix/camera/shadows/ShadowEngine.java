/*
 * Stand-in for the native side of com.pridatix.camera.Engine (libPridatix: the GL camera/video
 * renderer with face detection and the voice effect, not rebuilt). Registered in
 * robolectric.properties; the library loading is skipped. Frames pass through: the latest frame's
 * luma is kept, draw() renders nothing and reports GL_NO_ERROR, save(path) writes it as a JPEG.
 * makeThumb scales the frame into the thumbnail; audioFxTransform resamples the samples by the factor.
 */
package com.pridatix.camera.shadows;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.pridatix.camera.Engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

@Implements(Engine.class)
public class ShadowEngine {
    private byte[] luma;
    private int cols, rows;
    private Bitmap image;
    private int channels = 1;
    private int mask;

    @Implementation
    protected static void __staticInitializer__() { }

    /**
     * Forgets the engine, as a new process starts without one. Robolectric keeps statics between
     * tests and does not call this itself: tests and the start runner do.
     */
    public static void reset() {
        Engine.instance = null;
    }

    @Implementation
    protected void create(Context context, Object assetMgr, String fileNameDatabase) { }

    @Implementation
    protected void resume() { }

    @Implementation
    protected void pause() { }

    @Implementation
    protected void release() { setFrame(null, 0, 0, 0); }

    @Implementation
    protected void setLandscape(boolean land) { }

    @Implementation
    protected void setMode(int mode) { }

    @Implementation
    protected void setArgs(int mask, int args) { this.mask = mask; }

    @Implementation
    protected void setSync(boolean headphoneMode) { }

    @Implementation
    protected void setReady(boolean ready) { }

    @Implementation
    protected void setPreview(int screenCols, int screenRows, int rotate, boolean mirror) { }

    @Implementation
    protected void surface(int width, int height) { }

    /** Loads the named image (none when empty); GL_NO_ERROR unless a named image does not decode. */
    @Implementation
    protected int context(String fileNameImage) {
        image = fileNameImage.isEmpty() ? null : BitmapFactory.decodeFile(fileNameImage);
        return fileNameImage.isEmpty() || image != null ? GLES20.GL_NO_ERROR : GLES20.GL_INVALID_VALUE;
    }

    @Implementation
    protected void waitForRects() { }

    @Implementation
    protected int draw() { return GLES20.GL_NO_ERROR; }

    @Implementation
    protected void blit() { }

    @Implementation
    protected void frame2(ByteBuffer data, int cols, int rows, int stride) { setFrame(data, cols, rows, stride); }

    @Implementation
    protected void videoFrame(int cols, int rows, int stride, int uvStride, int uvPixelStride,
                              ByteBuffer y, ByteBuffer u, ByteBuffer v, long timeStamp) {
        setFrame(y, cols, rows, stride);
    }

    private synchronized void setFrame(ByteBuffer y, int cols, int rows, int stride) {
        luma = y == null ? null : new byte[cols * rows];
        for (int r = 0; y != null && r < rows; r++) {
            ByteBuffer row = y.duplicate();
            row.position(r * stride);
            row.get(luma, r * cols, cols);
        }
        this.cols = cols;
        this.rows = rows;
    }

    /** Writes the latest frame (else the context image) as a JPEG to path; GL_NO_ERROR when written. */
    @Implementation
    protected synchronized int save(String path) {
        Bitmap bitmap = image;
        if (luma != null) {
            int[] px = new int[cols * rows];
            for (int i = 0; i < px.length; i++) px[i] = 0xff000000 | (luma[i] & 0xff) * 0x010101;
            bitmap = Bitmap.createBitmap(px, cols, rows, Bitmap.Config.ARGB_8888);
        }
        if (bitmap == null) return GLES20.GL_INVALID_OPERATION;
        try (FileOutputStream os = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os) ? GLES20.GL_NO_ERROR : GLES20.GL_INVALID_OPERATION;
        } catch (IOException e) {
            return GLES20.GL_INVALID_OPERATION;
        }
    }

    @Implementation
    protected void makeThumb(Bitmap mediaBmp, Bitmap thumbBmp) {
        int w = thumbBmp.getWidth(), h = thumbBmp.getHeight();
        int[] px = new int[w * h];
        Bitmap.createScaledBitmap(mediaBmp, w, h, true).getPixels(px, 0, w, 0, 0, w, h);
        thumbBmp.setPixels(px, 0, w, 0, 0, w, h);
    }

    /** Callers pass the block size and flags; flag 2 means interleaved stereo. */
    @Implementation
    protected void audioFxBegin(int frameSize, int cycleSize) { channels = (cycleSize & 2) != 0 ? 2 : 1; }

    /** Pitch by resampling the block: frame i takes the frame at i * pitch, wrapping round the block. */
    @Implementation
    protected void audioFxTransform(float pitch, short[] samples) {
        short[] in = samples.clone();
        int frames = samples.length / channels;
        for (int f = 0; f < frames; f++) {
            int src = (int) (f * pitch) % frames;
            for (int c = 0; c < channels; c++) samples[f * channels + c] = in[src * channels + c];
        }
    }

    @Implementation
    protected void audioFxEnd() { channels = 1; }
}

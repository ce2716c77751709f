/*
 * Stand-in for the native side of com.pridatix.camera.PhotoEngine (libPridatixPhoto: a GL photo
 * renderer with face detection, not rebuilt). Registered in robolectric.properties; the library
 * loading is skipped. It decodes the photo the editor is given (original.jpg in the folder passed
 * to init), reports its real size and one face through PhotoEngine.callback, as the library does,
 * and saves a real JPEG of it. It draws nothing and detects no real faces.
 */
package com.pridatix.camera.shadows;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.pridatix.camera.PhotoArgs;
import com.pridatix.camera.PhotoEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@Implements(PhotoEngine.class)
public class ShadowPhotoEngine {
    @RealObject PhotoEngine real;
    private String dir;
    private Bitmap photo;
    private PhotoArgs args;
    private float panX, zoom = 1f;

    @Implementation
    protected static void __staticInitializer__() { }

    /**
     * Forgets the engine, as a new process starts without one. Robolectric keeps statics between
     * tests and does not call this itself: tests and the start runner do.
     */
    public static void reset() {
        PhotoEngine.instance = null;
    }

    @Implementation
    protected void init(Context ctx, Object subject, String path, int args) { dir = path; }

    @Implementation
    protected void create() { photo = null; }

    @Implementation
    protected void destroy() { photo = null; }

    @Implementation
    protected void resume() { }

    @Implementation
    protected void pause() { }

    @Implementation
    protected void context(String name) { }

    @Implementation
    protected void surface(int width, int height) { }

    @Implementation
    protected void draw() { }

    /** Loads the photo and reports type 1: width, height (0 = not decoded), faces found. */
    @Implementation
    protected int push(String name, PhotoArgs args) {
        this.args = args;
        photo = BitmapFactory.decodeFile(new File(dir, "original.jpg").getPath());
        if (photo == null) real.callback(PhotoEngine.CALLBACK_IMAGE_READY, 0, 0, 0, null, null);
        else real.callback(PhotoEngine.CALLBACK_IMAGE_READY, photo.getWidth(), photo.getHeight(), 1, null, null);
        return 1;
    }

    @Implementation
    protected void set(PhotoArgs args) { this.args = args; }

    @Implementation
    protected void setPanAndZoom(float pan, float zoom, float rot) {
        // The app passes pan x, pan y and scale.
        panX = pan;
        this.zoom = rot;
    }

    @Implementation
    protected void requestRenderCallback() {
        real.callback(PhotoEngine.CALLBACK_RENDER_READY, 0, 0, 0, null, null);
    }

    /** Writes the photo to output.jpg and preview.jpg and reports type 4 with the GL error and the path. */
    @Implementation
    protected void save() {
        File out = new File(dir, "output.jpg");
        boolean ok = photo != null && write(out) && write(new File(dir, "preview.jpg"));
        real.callback(PhotoEngine.CALLBACK_SAVE_DONE, ok ? GLES20.GL_NO_ERROR : GLES20.GL_INVALID_OPERATION,
                0, 0, out.getPath(), null);
    }

    private boolean write(File file) {
        try (FileOutputStream os = new FileOutputStream(file)) {
            return photo.compress(Bitmap.CompressFormat.JPEG, 90, os);
        } catch (IOException e) {
            return false;
        }
    }
}

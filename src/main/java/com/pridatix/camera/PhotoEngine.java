/*
 * Java bridge to a native photo engine backed by shared libraries loaded when the class
 * initialises. get lazily creates a single process-wide instance and initialises it with the asset
 * manager and the files directory path. callback packs an event type with three int and two string
 * arguments into a local broadcast with action "callback". The CALLBACK_ constants name event
 * types; the VIEW_STYLE_ constants are styles for setView.
 */
package com.pridatix.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PhotoEngine
{
    public static final int CALLBACK_RENDER_READY = 2;
    public static final int CALLBACK_IMAGE_READY = 1;
    public static final int CALLBACK_SIZE_CHANGED = 3;
    public static final int CALLBACK_SAVE_DONE = 4;

    public static final int VIEW_STYLE_NORMAL = 1;
    public static final int VIEW_STYLE_CROP = 2;
    public static final int VIEW_STYLE_ROT = 3;
    public static final int VIEW_STYLE_SPLIT = 4;

    /**
     * The application context, because the static instance can outlive the caller that created it.
     */
    public Context appContext;
    public static PhotoEngine instance;

    public native void init(Context ctx, Object subject, String path, int args);
    public native void context(String name);
    public native void surface(int width, int height);
    public native int count();
    public native int push(String name, PhotoArgs args);
    public native boolean pop();
    public native void set(PhotoArgs args);
    public native void draw();
    public native void create();
    public native void destroy();
    public native void resume();
    public native void pause();
    public native void save();
    public native void filterThumb(Bitmap thumb, int variant);
    public native void requestRenderCallback();
    public native void setPanAndZoom(float panX, float panY, float scale);
    public native void setView(int style, float ratio);

    public PhotoEngine(Context ctx)
    {
        appContext = ctx;
    }

    /**
     * The first call creates and initialises the engine; later calls return it and ignore their
     * argument.
     */
    public static PhotoEngine get(Context ctx)
    {
        if (instance == null) {
            instance = new PhotoEngine(ctx.getApplicationContext());
            instance.init(ctx, ctx.getAssets(), ctx.getFilesDir().getAbsolutePath(), 0);
        }
        return instance;
    }

    /**
     * Receivers registered with LocalBroadcastManager for the "callback" action read the type and
     * the arguments from these extras.
     */
    public void callback(int type, int intArg0, int intArg1, int intArg2, String strArg0, String strArg1)
    {
        Intent intent = new Intent("callback");
        intent.putExtra("type", type);
        intent.putExtra("intArg0", intArg0);
        intent.putExtra("intArg1", intArg1);
        intent.putExtra("intArg2", intArg2);
        intent.putExtra("strArg0", strArg0);
        intent.putExtra("strArg1", strArg1);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    static {
        // Loaded in this order when the class initialises, before any native method can run.
        System.loadLibrary("c++_shared");
        System.loadLibrary("exifShared");
        System.loadLibrary("PridatixPhoto");
    }
}

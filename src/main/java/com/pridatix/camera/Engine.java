/*
 * Java side of a native library. The static block loads the libraries, and the native methods pass
 * camera frames, decoded video planes, audio samples and settings into native code. get keeps one
 * shared instance, built from the application context, whose constructor hands that context, the
 * asset manager and the files directory path to the native create call. callback turns its five
 * arguments into a local "callback" broadcast for receivers inside the app.
 */
package com.pridatix.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.ByteBuffer;

public class Engine
{
    public Context appContext;

    static
    {
        // c++_shared is loaded before Pridatix so that Pridatix can resolve its C++ runtime
        // symbols.
        System.loadLibrary("c++_shared");
        System.loadLibrary("Pridatix");
    }

    /**
     * This constructor and the int one never call create, so no native setup happens through them.
     */
    public Engine(){}

    public Engine(int ignored){}

    public static Engine instance;

    /**
     * Builds the instance on the first call; later calls ignore their context and return the same
     * object.
     */
    public static Engine get(Context context)
    {
        if(instance==null)
            instance=new Engine(context);

        return instance;
    }

    public Engine(Context context)
    {
        // The application context is stored, so the static instance holds no reference to an
        // activity.
        appContext=context.getApplicationContext();

        create(appContext,
               appContext.getAssets(),
               appContext.getFilesDir().getAbsolutePath());
    }

    public native void create(Context context, Object assetMgr, String fileNameDatabase);

    public native void resume();

    public native void pause();

    public native void setLandscape(boolean land);

    public native void makeThumb(Bitmap mediaBmp, Bitmap thumbBmp);

    public native void waitForRects();

    public native void setMode(int mode);

    public native void surface(int width, int height);
    public native int draw();

    public native void blit();

    public native boolean loadAssets();

    public native void frame(byte[] data, int stride, int miniStride);

    public native void frame2(ByteBuffer data, int cols, int rows, int orientation);

    public native void videoFrame(int cols, int rows, int frameSize, int stride, int miniStride,
                                  ByteBuffer y, ByteBuffer u, ByteBuffer v,
                                  long timeStamp);

    public native void audioFxBegin(int frameSize, int cycleSize);

    public native void audioFxTransform(float pitch, short samples[]);

    public native void audioFxEnd();

    public native void setArgs(int mask, int args);

    public native int context(String fileNameImage);

    public native int save(String fileNameVideoBgnd);

    public native void setSync(boolean headphoneMode);

    public native void setReady(boolean ready);

    public native void release();

    public native void setPreview(int screenCols, int screenRows, int rotate, boolean mirror);

    public void callback(int type, int intArg0, int intArg1, String strArg0, String strArg1)
    {
        // Receivers must register for the "callback" action with LocalBroadcastManager; the
        // broadcast stays within this process.
        Intent intent=new Intent("callback");

        intent.putExtra("type",type);
        intent.putExtra("intArg0",intArg0);
        intent.putExtra("intArg1",intArg1);
        intent.putExtra("strArg0",strArg0);
        intent.putExtra("strArg1",strArg1);

        LocalBroadcastManager.
                getInstance(appContext).
                sendBroadcast(intent);
    }
}

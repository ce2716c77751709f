/*
 * Forwards GLSurfaceView renderer callbacks, which arrive on the GL thread, to the PhotoEngine
 * returned by PhotoEngine.get for the context. Surface creation calls engine.context with an empty
 * string, size changes pass width and height to engine.surface, and each frame calls engine.draw.
 * The glView argument is not kept.
 */
package app.media;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.pridatix.camera.GlView;
import com.pridatix.camera.PhotoEngine;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Implement the interface to render a photo into a GL surface.
 */
public class PhotoRenderer implements GLSurfaceView.Renderer {
    public Context context;

    public PhotoEngine engine;

    public PhotoRenderer(Context context, GlView glView) {
        this.context = context;
        this.engine = PhotoEngine.get(context);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        engine.draw();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        engine.surface(width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
        engine.context("");
    }
}

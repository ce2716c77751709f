/*
 * A GLSurfaceView that draws with OpenGL ES 2.0 and 8-bit RGBA without depth or stencil, only when
 * a render is requested.
 */
package com.pridatix.camera;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class GlView
    extends GLSurfaceView
{

    public GlView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setupRenderer(GLSurfaceView.Renderer renderer)
    {
        // The version and config must be set before setRenderer.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        setRenderer(renderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }
}

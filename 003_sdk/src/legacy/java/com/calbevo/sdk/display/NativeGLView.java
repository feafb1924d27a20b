/*
 * Provides a GLSurfaceView that can be inflated from XML layouts and asks for an OpenGL ES 2.0
 * context before any renderer is attached.
 */
package com.calbevo.sdk.display;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.support.annotation.Keep;
import android.util.AttributeSet;

@Keep
public class NativeGLView extends GLSurfaceView {

    public NativeGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
    }
}

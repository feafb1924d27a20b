/*
 * GLSurfaceView for layout inflation that requests an OpenGL ES 2.0 context, matching the GLES20
 * calls used in the graphics classes.
 */
package com.calbevo.sdk.display;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import androidx.annotation.Keep;

@Keep
public class NativeGLView extends GLSurfaceView {

    public NativeGLView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setEGLContextClientVersion(2);
    }

}

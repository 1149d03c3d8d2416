/*
 * A GLSurfaceView renderer whose surface and frame callbacks each forward straight to native code.
 * mState records whether display has been started, so stop reaches native code only once per
 * start. onDrawFrame, start and the native stop call share the object's lock, so a stop never
 * overlaps a frame being drawn.
 */
package com.brisavio.streamview;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class AmbaYuvRenderer implements GLSurfaceView.Renderer {
    private native void rendererCreated();
    private native void rendererResize(int width, int height);
    private native void rendererDrawFrame();
    private native void rendererStart();
    private native void rendererStop();
    private native void rendererSetBackground(int color);
    public native void setScale(float scale);
    public native void setRotation(int rotation);
    public native void rotate(float x, float y);
    
    private final String LOG_TAG = "AWCRC";
    private final int STATE_IDLE = 0;
    private final int STATE_DISPLAY = 1;
    int mState;
    
    public AmbaYuvRenderer() {
        Log.i(LOG_TAG, "GLRenderer ctor");
        mState = STATE_IDLE;
    }
    
    /**
     * GLSurfaceView calls this and onSurfaceChanged on its GL thread, before the first
     * onDrawFrame.
     */
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        Log.i(LOG_TAG, "GLRenderer onSurfaceCreated");
        rendererCreated();
    }

    public void onSurfaceChanged(GL10 unused, int width, int height) {
        Log.i(LOG_TAG, "GLRenderer onSurfaceChanged ("+width+","+height+")");
        rendererResize(width, height);
    }

    public synchronized void onDrawFrame(GL10 unused) {
        rendererDrawFrame();
    }

    public synchronized void start() {
        mState = STATE_DISPLAY;
        rendererStart();
    }

    /**
     * Repeated stop calls without an intervening start do nothing; only the native call is made
     * under the lock.
     */
    public void stop() {
        if (mState != STATE_IDLE) {
            mState = STATE_IDLE;
            synchronized (this) {
                rendererStop();
            }
        }
    }
    
    public void setBackgroundColor(int color) {
        rendererSetBackground(color);
    }
}

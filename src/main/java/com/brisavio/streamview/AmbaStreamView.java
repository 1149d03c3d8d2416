/*
 * A GLSurfaceView that loads the native libraries once per process and hands all drawing to an
 * AmbaYuvRenderer. setRendererDensity attaches the renderer, so it must run before start or stop,
 * which switch between continuous and on-demand rendering.
 */
package com.brisavio.streamview;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class AmbaStreamView extends GLSurfaceView{
    protected static final String LOG_TAG = "AWCRC";
    final int IDLE = 0;
    final int TOUCH = 1;
    final int PINCH = 2;
    
    private AmbaYuvRenderer mRenderer;
    
    private float mDensity;
    private float mScalePrev;
    private float mScaleCurr;
    private float mPreviousX;
    private float mPreviousY;
    private float mPinchBase;
    private long mStartTime;
    private int mTouchState;
    
    private static boolean mInited = false;
    private native void nativeInit();

    /**
     * Skipped in the layout editor preview, where native libraries cannot be loaded.
     */
    private void initNDK() {
        if (isInEditMode())
            return;
        // The static flag makes the library loads and nativeInit run once per process, even when
        // several views are created.
        if (!mInited) {
            mInited = true;
            System.loadLibrary("avcodec");
            System.loadLibrary("avformat");
            System.loadLibrary("avutil");
            System.loadLibrary("AwcrcNative");
            nativeInit();
        }
    }
    /**
     * Restores a scale of 1.0 and the IDLE touch state; the constructors call it before the
     * renderer exists.
     */
    void reset() {
        mScalePrev = 1.0f;
        mScaleCurr = 1.0f;
        mTouchState = IDLE;
    }
    
    public AmbaStreamView(Context context) {
        super(context);
        reset();
        
        mRenderer = new AmbaYuvRenderer();
        initNDK();
    }

    public AmbaStreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        reset();
        
        mRenderer = new AmbaYuvRenderer();
        initNDK();
    }
    
    /**
     * GLSurfaceView accepts setRenderer only once, so a second call throws IllegalStateException;
     * the renderer gets the current scale before drawing begins.
     */
    public void setRendererDensity(float density) {
        mDensity = density;
        mRenderer.setScale(mScaleCurr);
        super.setRenderer(mRenderer);
    }
    
    public void start() {
        mRenderer.start();
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }
    
    /**
     * Drawing drops to on-demand before the renderer is told to stop.
     */
    public void stop() {
        setRenderMode(RENDERMODE_WHEN_DIRTY);
        mRenderer.stop();
    }
    
    /**
     * requestRender makes the new colour appear even in RENDERMODE_WHEN_DIRTY after stop.
     */
    public void setBackgroundColor(int color) {
        mRenderer.setBackgroundColor(color);
        requestRender();
    }
}

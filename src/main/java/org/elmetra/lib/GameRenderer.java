/*
 * Drives the native engine from the GL thread. GLSurfaceView calls onSurfaceCreated, which
 * initialises the engine with the stored screen size and app paths, and then onDrawFrame, which
 * renders one native frame per call. The size comes from setScreenWidthAndHeight, which
 * GameGLSurfaceView calls when its size changes, and it is handed over only in nativeInit. The
 * static native methods are the engine's entry points; the view queues its input and lifecycle
 * calls onto the GL thread with queueEvent.
 */
package org.elmetra.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameRenderer implements GLSurfaceView.Renderer {
    private static final long NANOSECONDSPERSECOND = 1000000000L;
    private static final long NANOSECONDSPERMINISECOND = 1000000L;
    private static final Logger msLogger = LoggerFactory.getLogger(GameRenderer.class); //日志记录器
    /**
     * 33,333,333 ns, one thirtieth of a second (1,000,000,000 / 30).
     */
    private static final long msAnimationInterval = 33333333L;

    /**
     * Zero until setScreenWidthAndHeight runs; whatever is stored when the surface is created is
     * what nativeInit receives.
     */
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    private long mLastTickInNanoSeconds;
    private final Context mContext;
    /**
     * Each native method needs a loaded native library that implements it, or calling it throws
     * UnsatisfiedLinkError.
     */
    public native static void nativeInit(int screenWidth, int screenHeight, String pkgName, String pkgPath, String userPath, String datFile);
    public native static void nativeOnPause();
    public native static void nativeOnResume();
    public native static void nativeResize(int screenWidth, int screenHeight);
    public native static void nativeRender();
    public native static void nativeTouchesBegin(int pID, float pX, float pY);
    public native static void nativeTouchesEnd(int pID, float pX, float pY);
    public native static void nativeTouchesMove(int[] pIDs, float[] pXs, float[] pYs);
    public native static void nativeTouchesCancel(int[] pIDs, float[] pXs, float[] pYs);
    public native static void nativeScaleView(float originX, float originY, float scaleX, float scaleY);
    public native static void nativeKeyDown(int pKeyCode);
    public native static void nativeKeyUp(int pKeyCode);
    public native static void nativeSetEditText(String pText, int start, int end);
    public native static void nativeWebCallback(final String rspContent);
    public native static void nativePurchaseResult(String result);
    public native static void nativeRelogin(String result);
    public native static void nativeLoginComplete(String result);
    public native static void nativeWebLoadErrorOccurred(final String failingUrl, final int errorCode, final String description);
    public native static void nativeWebLoadFinished(final String remoteUrl);
    public native static void nativeOnAccountBind(boolean isBind);
    public native static void nativeFadeInCallback();
    public native static void nativeFadeOutCallback();

    // ===========================================================
    // Constructors
    // ===========================================================

    public GameRenderer(final Context pContext) {
        this.mContext = pContext;
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    public void onSurfaceCreated(final GL10 pGL10, final EGLConfig pEGLConfig) {
        // Passes width and height, the package name, the APK path, the files directory with a
        // trailing slash, and a data file inside that directory. GLSurfaceView calls this again
        // whenever it recreates the surface, for example after the EGL context is lost, so
        // nativeInit runs again then.
        GameRenderer.nativeInit(this.mScreenWidth, this.mScreenHeight, this.mContext.getPackageName(), this.mContext.getPackageResourcePath(), this.mContext.getFilesDir().getAbsolutePath() + "/", this.mContext.getFilesDir().getAbsolutePath() + "/westtravel.dat");
        GameHelper.setGLBackground(0);
        this.mLastTickInNanoSeconds = System.nanoTime();
    }

    public void onSurfaceChanged(final GL10 pGL10, final int pWidth, final int pHeight) {
        // Size changes are not forwarded here; the size reaches native only through nativeInit.
        return;
    }

    /**
     * Render infinitely(unfortunately on the GLSurfaceThread, thus GLSurfaceView.requestRender() is not needed.)
     */
    public void onDrawFrame(final GL10 pGL10) {
        nativeRender();

        this.mLastTickInNanoSeconds = System.nanoTime();
    }

    /**
     * Called on the UI thread by GameGLSurfaceView.onSizeChanged; the values are read on the GL
     * thread in onSurfaceCreated.
     */
    public void setScreenWidthAndHeight(int screenWidth, int screenHeight) {
        this.mScreenWidth = screenWidth;
        this.mScreenHeight = screenHeight;
    }

}

/*
 * Hosts the OpenGL game surface and turns Android input into calls on the native engine. Touch,
 * key, pause, resume and edit-text events are wrapped in Runnables and posted with queueEvent, so
 * every native call made here runs on the GL thread, in the order the events arrived. The last
 * view constructed is kept in static fields together with a text watcher and a Handler. That lets
 * the static openIMEKeyboard and closeIMEKeyboard be called from any thread, while the Handler
 * shows or hides the soft keyboard on the thread that built the view. setGameRenderer must be
 * called before the view is laid out, since onSizeChanged forwards the size to the renderer.
 */
package org.elmetra.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameGLSurfaceView extends GLSurfaceView {
    private static final Logger msLogger = LoggerFactory.getLogger(GameGLSurfaceView.class); //日志记录器
    /**
     * Message codes for msHandler: openIMEKeyboard and closeIMEKeyboard post them, and
     * GameGLSurfaceViewHandler switches on them.
     */
    private static final int HANDLER_OPEN_IME_KEYBOARD = 2;
    private static final int HANDLER_CLOSE_IME_KEYBOARD = 3;
    /**
     * Set by initView to the newest instance; the static Handler reads its edit field and context,
     * so with several views only the last one built is driven.
     */
    private static GameGLSurfaceView msGLSurfaceView = null;
    private static GameTextInputWrapper msTextInputWrapper = null;
    /**
     * Created in initView with the no-argument Handler constructor, which binds it to the
     * constructing thread's Looper, so the view must be built on a thread that has a Looper; until
     * then it is null and openIMEKeyboard or closeIMEKeyboard would fail on it.
     */
    private static Handler msHandler = null;
    private GameRenderer mRenderer = null;
    private GameEditField mEditField = null;
    /**
     * True while a pinch is tracked: set when an extra finger goes down more than 10 pixels from
     * the first, cleared when any finger lifts.
     */
    private boolean mZoom = false;
    /**
     * Finger distance at the last zoom step; each move divides it by the new distance to get the
     * scale.
     */
    private float mBeforeLength = 0;
    /**
     * Pinch centre in view pixels, the midpoint of the first two pointers, recorded only when
     * exactly two fingers are down; it holds 0.5 until then.
     */
    private float mOX = 0.5f;
    private float mOY = 0.5f;

    // ===========================================================
    // Constructors
    // ===========================================================

    public GameGLSurfaceView(final Context tContext) {
        super(tContext);

        this.initView();
    }

    public GameGLSurfaceView(final Context tContext, final AttributeSet tAttributeSet) {
        super(tContext, tAttributeSet);

        this.initView();
    }

    @Override
    public void onPause() {
        // Queued before super.onPause so the native pause hook is already in the GL thread's queue
        // when the superclass pauses that thread.
        this.queueEvent(new Runnable() {
            public void run() {
                GameRenderer.nativeOnPause();
            }
        });

        super.onPause();
    }

    @Override
    public void onResume() {
        // As in onPause, the native hook is queued on the GL thread before the superclass call.
        this.queueEvent(new Runnable() {
            public void run() {
                GameRenderer.nativeOnResume();
            }
        });

        super.onResume();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent pMotionEvent) {
        // Ids and coordinates are copied into fresh arrays on the UI thread because the
        // MotionEvent may be recycled once dispatch ends, while the queued Runnables read the
        // arrays later on the GL thread.
        final int[] ids = new int[pMotionEvent.getPointerCount()];
        final float[] xs = new float[pMotionEvent.getPointerCount()];
        final float[] ys = new float[pMotionEvent.getPointerCount()];
        for (int i = 0; i < pMotionEvent.getPointerCount(); i++) {
            ids[i] = pMotionEvent.getPointerId(i);
            xs[i] = pMotionEvent.getX(i);
            ys[i] = pMotionEvent.getY(i);
        }

        // Masking drops the pointer-index bits so ACTION_POINTER_DOWN and ACTION_POINTER_UP match
        // whichever finger caused them. Extra fingers only change zoom state; only the first
        // finger down and the last finger up reach nativeTouchesBegin and nativeTouchesEnd.
        switch (pMotionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_UP:
                this.mZoom = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                if (pMotionEvent.getPointerCount() == 2) {
                    final float x = pMotionEvent.getX(0) - pMotionEvent.getX(0);
                    final float y = pMotionEvent.getY(0) - pMotionEvent.getY(0);
                    this.mBeforeLength = (float) Math.sqrt(x * x + y * y);
                    // Midpoint example: fingers at (100, 200) and (300, 400) give mOX = 200 and
                    // mOY = 300.
                    this.mOX = (pMotionEvent.getX(0) + pMotionEvent.getX(1)) * 0.5f;
                    this.mOY = (pMotionEvent.getY(0) + pMotionEvent.getY(1)) * 0.5f;
                }
                // Distance from the first pointer to the second; 10 pixels or less is not treated
                // as a pinch. Fingers at (0, 0) and (30, 40) are 50 apart, so zoom starts with
                // mBeforeLength 50.
                final float x = pMotionEvent.getX(0) - pMotionEvent.getX(1);
                final float y = pMotionEvent.getY(0) - pMotionEvent.getY(1);
                final float length = (float) Math.sqrt(x * x + y * y);
                if (length > 10) {
                    this.mZoom = true;
                    this.mBeforeLength = length;
                }
                break;
            }
            // ACTION_DOWN carries no pointer-index bits, so the shift below yields 0 and native
            // gets touch id 0 with the first pointer's position.
            case MotionEvent.ACTION_DOWN:
                if (pMotionEvent.getPointerCount() == 2) {
                    final float x = pMotionEvent.getX(0) - pMotionEvent.getX(0);
                    final float y = pMotionEvent.getY(0) - pMotionEvent.getY(1);
                    this.mBeforeLength = (float) Math.sqrt(x * x + y * y);
                    this.mOX = (pMotionEvent.getX(0) + pMotionEvent.getX(1)) * 0.5f;
                    this.mOY = (pMotionEvent.getY(0) + pMotionEvent.getY(1)) * 0.5f;
                }
                {
                    // The pointer index is passed on as the touch id
                    final int idPointerDown = pMotionEvent.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                    final float xPointerDown = pMotionEvent.getX(idPointerDown);
                    final float yPointerDown = pMotionEvent.getY(idPointerDown);
                    this.queueEvent(new Runnable() {
                        public void run() {
                            GameRenderer.nativeTouchesBegin(idPointerDown, xPointerDown, yPointerDown);
                        }
                    });
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                // Only a tracked pinch scales. Example: mBeforeLength 200 with fingers now 100
                // apart gives scale 2.0, and spreading to 400 gives 0.5. Both distances must
                // exceed 10 so the ratio never divides by a near-zero length.
                if (this.mZoom && pMotionEvent.getPointerCount() >= 2) {
                    final float x = pMotionEvent.getX(0) - pMotionEvent.getX(1);
                    final float y = pMotionEvent.getY(0) - pMotionEvent.getY(1);
                    final float length = (float) Math.sqrt(x * x + y * y);
                    if (length > 10 && this.mBeforeLength > 10) {
                        final float scale = this.mBeforeLength / length;
                        this.queueEvent(new Runnable() {
                            public void run() {
                                // mOX and mOY are read when this runs on the GL thread, not when
                                // it is queued, so a later two-finger press can change the centre
                                // used.
                                GameRenderer.nativeScaleView(GameGLSurfaceView.this.mOX, GameGLSurfaceView.this.mOY, scale, scale);
                            }
                        });
                        // Each step scales relative to the previous move, not to the start of the
                        // pinch.
                        this.mBeforeLength = length;
                    }
                }
                // Every move, pinch or not, also forwards all current pointers to native.
                this.queueEvent(new Runnable() {
                    public void run() {
                        GameRenderer.nativeTouchesMove(ids, xs, ys);
                    }
                });
                break;
            }
            // ACTION_UP also has zero index bits, so the end is reported for pointer index 0 at
            // its final position.
            case MotionEvent.ACTION_UP:
                this.mZoom = false;
                final int idPointerNormalUp = pMotionEvent.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                final float xPointerNormalUp = pMotionEvent.getX(idPointerNormalUp);
                final float yPointerNormalUp = pMotionEvent.getY(idPointerNormalUp);
                this.queueEvent(new Runnable() {
                    public void run() {
                        GameRenderer.nativeTouchesEnd(idPointerNormalUp, xPointerNormalUp, yPointerNormalUp);
                    }
                });
                break;
            // Cancel reports every pointer captured from this event.
            case MotionEvent.ACTION_CANCEL:
                this.queueEvent(new Runnable() {
                    public void run() {
                        GameRenderer.nativeTouchesCancel(ids, xs, ys);
                    }
                });
                break;
        }

        // Every touch event is consumed, so nothing beneath the view receives it.
        return true;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean retValue = false;
        // Volume keys go to the superclass so the system can still change volume; any other key is
        // queued to native and marked handled.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                retValue = super.onKeyDown(keyCode, event);
                break;
            default:
                this.queueEvent(new Runnable() {
                    public void run() {
                        GameRenderer.nativeKeyDown(keyCode);
                    }
                });
                retValue = true;
                break;
        }

        return retValue;
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        boolean retValue = false;
        // Mirrors onKeyDown: volume keys go to the superclass and the rest go to nativeKeyUp.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                retValue = super.onKeyUp(keyCode, event);
                break;
            default:
                this.queueEvent(new Runnable() {
                    public void run() {
                        GameRenderer.nativeKeyUp(keyCode);
                    }
                });
                retValue = true;
                break;
        }

        return retValue;
    }

    @Override
    public void onSizeChanged(final int surfaceWidth, final int surfaceHeight, final int oldSurfaceWidth, final int oldSurfaceHeight) {
        // isInEditMode is true in a layout editor, where no renderer exists. Otherwise mRenderer
        // must already be set; the size is only stored here, and GameRenderer passes it to
        // nativeInit when the surface is created.
        if (!this.isInEditMode()) {
            this.mRenderer.setScreenWidthAndHeight(surfaceWidth, surfaceHeight);
            msLogger.info(GameGLSurfaceView.class.getName() + "#onSizeChanged(" + surfaceWidth + ", " + surfaceHeight + ")");
        }
    }

    protected void initView() {
        // Focusable in touch mode so the view can take key events back after the edit field has
        // had focus.
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        msGLSurfaceView = this;
        // A new wrapper and Handler replace any left from an earlier view.
        msTextInputWrapper = new GameTextInputWrapper(this);
        msHandler = new GameGLSurfaceViewHandler();
    }

    public void setGameRenderer(GameRenderer tRenderer) {
        this.mRenderer = tRenderer;
        // GLSurfaceView accepts setRenderer only once per view and needs it before setRenderMode,
        // so this method must be called once, before the view is attached.
        this.setRenderer(this.mRenderer);
        this.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }

    public GameEditField getEditField() {
        return mEditField;
    }

    public void setEditField(GameEditField tEditField) {
        this.mEditField = tEditField;
        // With a null field, or before initView, the field is only stored. The text watcher is not
        // attached here; the Handler attaches it when the keyboard opens.
        if (this.mEditField != null && msTextInputWrapper != null) {
            this.mEditField.setOnEditorActionListener(msTextInputWrapper);
            this.mEditField.setGLSurfaceView(this);
            this.requestFocus();
        }
    }

    /**
     * 设置编辑框的内容
     *
     * @param text 编辑框的内容
     */
    public void setEditText(final String text, final int start, final int end) {
        // Text and selection are sent to native on the GL thread; GameTextInputWrapper calls this
        // as the user edits.
        this.queueEvent(new Runnable() {
            public void run() {
                GameRenderer.nativeSetEditText(text, start, end);
            }
        });
    }

    public static void openIMEKeyboard(String originText, int start, int end) {
        // Callable from any thread, since only a message is posted and the Handler does the view
        // work on its own thread. Text, start and end travel boxed in an Object array in msg.obj.
        Message msg = new Message();
        msg.what = HANDLER_OPEN_IME_KEYBOARD;
        msg.obj = new Object[]{originText, start, end};
        msHandler.sendMessage(msg);
    }

    public static void closeIMEKeyboard() {
        Message msg = new Message();
        msg.what = HANDLER_CLOSE_IME_KEYBOARD;
        msHandler.sendMessage(msg);
    }

    public static class GameGLSurfaceViewHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_OPEN_IME_KEYBOARD:
                    // Nothing happens unless the edit field exists and accepts focus.
                    if (null != msGLSurfaceView.mEditField && msGLSurfaceView.mEditField.requestFocus()) {
                        // The watcher is removed while the text is set, so loading the text from
                        // native does not fire afterTextChanged and send it straight back. It is
                        // added again afterwards so the user's typing is forwarded.
                        msGLSurfaceView.mEditField.removeTextChangedListener(msTextInputWrapper);
                        Object[] params = (Object[]) msg.obj;
                        // A null text shows as an empty field.
                        msGLSurfaceView.mEditField.setText(params[0] == null ? "" : (String) params[0]);
                        msGLSurfaceView.mEditField.addTextChangedListener(msTextInputWrapper);
                        final InputMethodManager imm = (InputMethodManager) msGLSurfaceView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(msGLSurfaceView.mEditField, 0);
                    }
                    break;

                case HANDLER_CLOSE_IME_KEYBOARD:
                    if (null != msGLSurfaceView.mEditField) {
                        // Removing the watcher stops later edit-field changes from reaching
                        // native; the GL view then takes focus back so keys reach onKeyDown again.
                        msGLSurfaceView.mEditField.removeTextChangedListener(msTextInputWrapper);
                        final InputMethodManager imm = (InputMethodManager) msGLSurfaceView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(msGLSurfaceView.mEditField.getWindowToken(), 0);
                        msGLSurfaceView.requestFocus();
                    }
                    break;
            }
        }
    }

}

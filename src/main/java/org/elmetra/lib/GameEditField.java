package org.elmetra.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * GameEditField class is a EditText default derived class, because we want
 * known when the [back] key on android platform has been pressed. And then
 * set focus to GL surface view.
 */
public class GameEditField 
	extends EditText
{
	private final Context mContext;
	private GameGLSurfaceView mGLSurfaceView = null;
	
	public GameEditField(Context tContext) {
		super(tContext);
		mContext = tContext;
	}
	
	public GameEditField(Context tContext, AttributeSet attributeSet) {
		super(tContext, attributeSet);
		mContext = tContext;
	}
	
	public void setGLSurfaceView(GameGLSurfaceView surfaceView) {
		mGLSurfaceView = surfaceView;
	}	
	
	/**
	 * Back in the field gives focus to the GL view but still passes the key on.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mGLSurfaceView.requestFocus();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Pre-IME dispatch sees Back before the input method uses it to close the keyboard, so focus
	 * returns to the GL view in that case too.
	 */
	public boolean dispatchKeyEventPreIme(KeyEvent event) {
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			mGLSurfaceView.requestFocus();
		}
		return super.dispatchKeyEventPreIme(event);
	}
}

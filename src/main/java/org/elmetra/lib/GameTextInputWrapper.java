package org.elmetra.lib;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class GameTextInputWrapper implements TextWatcher, TextView.OnEditorActionListener {
	private final GameGLSurfaceView mGlSurfaceView;

	public GameTextInputWrapper(final GameGLSurfaceView glSurfaceView) {
		this.mGlSurfaceView = glSurfaceView;
	}

	private boolean isFullscreenEdit() {
		final EditText editField = this.mGlSurfaceView.getEditField();
		
		// If in fullscreen edit mode, the target input connection is the ExtractEditText of the fullscreen IME.
		// If not in fullscreen mode, the target is just our egitText.
		final InputMethodManager imm = (InputMethodManager) editField.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		return imm.isFullscreenMode();
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	public boolean onEditorAction(final TextView pTextView, final int pActionID, final KeyEvent pKeyEvent) {
		// If in fullscreen edit mode, we need to copy the text from that 
		// edit box to the native side, since as far as we know, it's never visible.
		if (this.mGlSurfaceView.getEditField() == pTextView && this.isFullscreenEdit()) {
			this.mGlSurfaceView.setEditText(pTextView.getText().toString(), pTextView.getSelectionStart(), pTextView.getSelectionEnd());
		}
		if(pActionID == EditorInfo.IME_ACTION_DONE) {
			this.mGlSurfaceView.requestFocus();
		}

		return false;
	}

	public void afterTextChanged(final Editable pEditable) {

		if (!this.isFullscreenEdit()) {

			final EditText editText = this.mGlSurfaceView.getEditField();
			this.mGlSurfaceView.setEditText(editText.getText().toString(), editText.getSelectionStart(), editText.getSelectionEnd());
		}

	}

	public void beforeTextChanged(final CharSequence pCharSequence, final int pStart, final int pCount, final int pAfter) { /* Nothing. */ }

	public void onTextChanged(final CharSequence pCharSequence, final int pStart, final int pBefore, final int pCount) { /* Nothing. */ }
}

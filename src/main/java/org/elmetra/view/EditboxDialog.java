/*
 * Shows a full-screen translucent dialog whose one edit box starts with the given text and hint.
 * OK copies the typed text on the UI thread, posts it to the engine on the GL thread through
 * GameHelper.runOnGLThread, and then dismisses the dialog.
 */
package org.elmetra.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import org.elmetra.lib.GameHelper;
import org.elmetra.lib.GameRenderer;
import org.elmetra.libkylin3d.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One line of text for the engine: OK hands the text to the engine on the GL thread and closes.
 */
public class EditboxDialog extends Dialog {
	private final static Logger msLogger = LoggerFactory
			.getLogger(EditboxDialog.class);

	private final String mText;
	private final String mHint;

	public EditboxDialog(Context tContext, String text, String hint) {
		super(tContext,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mText = text;
		mHint = hint;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window.requestFeature has to run before setContentView adds the layout, or Android
		// throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ap_dialog_editbox);

		final EditText tEditbox = (EditText) findViewById(R.id.editbox);
		tEditbox.setText(mText);
		tEditbox.setHint(mHint);

		findViewById(R.id.btn_ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The text is read into a final String here, on the UI thread, so the
						// GL-thread runnable never touches the EditText.
						final String tText = tEditbox.getText().toString();
						GameHelper.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								// The text length is passed as both trailing arguments; for
								// "world" that is 5 and 5, which EngineTest expects in the engine
								// log.
								GameRenderer.nativeSetEditText(tText, tText.length(), tText.length());
							}
						});
						// Dismissal does not wait for the posted runnable to run.
						dismiss();
					}
				});

		msLogger.info(EditboxDialog.class.getName() + "#onCreate()");
	}
}

/*
 * Shows the saved accounts from the AccountRecord singleton in a full-screen translucent list and
 * sends the user back to a new LoginDialog when done. The adapter asks the singleton for the count
 * and each entry whenever the list lays out rows, so it shows whatever the record holds at that
 * moment. Tapping a row marks that account as bound, writes the record to the writable path and
 * then returns to login. The back key and the back button return to login without changing
 * anything.
 */
package org.elmetra.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.elmetra.account.AccountInfo;
import org.elmetra.account.AccountRecord;
import org.elmetra.lib.GameHelper;
import org.elmetra.libkylin3d.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountDialog extends Dialog {
	private final static Logger msLogger = LoggerFactory
			.getLogger(AccountDialog.class);

	private ListView mAccountList = null;

	public AccountDialog(Context tContext) {
		super(tContext,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android only accepts window features before content is added, so this must stay ahead of
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ap_dialog_account);

		setupUi();

		msLogger.info(AccountDialog.class.getName() + "#onCreate()");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean tRet = false;
		// Back is consumed here, so the dialog's default cancel does not run; the user is sent to
		// the login dialog instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back2LoginDlg();
			tRet = true;
		} else {
			tRet = super.onKeyDown(keyCode, event);
		}
		return tRet;
	}

	private void setupUi() {
		mAccountList = (ListView) findViewById(R.id.account_list_view);
		// This lets the row views take focus themselves, which is what triggers the star listener
		// below.
		mAccountList.setItemsCanFocus(true);
		mAccountList.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return AccountRecord.getInstance().getAccountCount();
			}

			@Override
			public Object getItem(int position) {
				return "";
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				View tRet = convertView;
				// A recycled row keeps its old text, star state and listeners, so every field and
				// listener is set again on each bind for the current position.
				if (tRet == null) {
					tRet = getLayoutInflater().inflate(
							R.layout.ap_layout_accountlist, null);
				}
				
				AccountInfo info = AccountRecord.getInstance()
						.getAccount(position);

				TextView tTvName = (TextView) tRet
						.findViewById(R.id.list_txt_account);
				// A bound account is shown by its name; any other account is shown by its ID.
				tTvName.setText(info.getAccountBind() ? info.getAccountName()
						: info.getAccountID());
				final ImageView tFocusView = (ImageView)tRet.findViewById(R.id.list_img_star);
				// The star starts hidden because a recycled view may still have it showing from an
				// earlier row.
				tFocusView.setVisibility(View.INVISIBLE);

				tRet.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						tFocusView.setVisibility(hasFocus?View.VISIBLE:View.INVISIBLE);
					}
				});

				tRet.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The account is looked up again by the captured position when the row is
						// tapped, not taken from the bind-time variable.
						AccountInfo info = AccountRecord.getInstance().getAccount(position);
						AccountRecord.getInstance().setAccountBind(info);
						// The binding is saved to storage before the dialog closes, so the login
						// dialog that opens next sees the saved record.
						AccountRecord.getInstance().writeAccount(
								GameHelper.getWriteablePath(getContext()));
						
						back2LoginDlg();
					}
				});
				
				return tRet;
			}
		});

		findViewById(R.id.account_btn_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						back2LoginDlg();
					}
				});
	}

	/**
	 * Three actions end here: the back key, the back button and a row tap. Each dismisses this
	 * dialog and shows a new LoginDialog rather than reusing an earlier one.
	 */
	private void back2LoginDlg() {
		dismiss();
		LoginDialog tLoginDlg = new LoginDialog(getContext());
		tLoginDlg.show();
	}
}

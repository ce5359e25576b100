/*
 * Hosts the game by building a frame that stacks a hidden edit field, the GL surface, a progress
 * overlay and a web view. The activity also serves as the GameHelperCallback through which the
 * engine asks for native work. onCreate sets up analytics and folders, registers this activity
 * with GameHelper, restores Domain, reads stored accounts and builds the UI, in that order. Engine
 * requests are routed to the GL thread, to dialogs, to the web view, to GameCharge for purchases
 * and to GameLogin for login results. Login first tries silent account creation or silent login
 * against the "hzgamesapi" endpoint, and falls back to the login dialog on any failure.
 */
package org.elmetra.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.umeng.analytics.game.UMGameAgent;

import java.io.File;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;
import org.elmetra.account.AccountInfo;
import org.elmetra.account.AccountRecord;
import org.elmetra.libkylin3d.R;
import org.elmetra.net.AsyncHttp;
import org.elmetra.net.Domain;
import org.elmetra.view.EditboxDialog;
import org.elmetra.view.LoginDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GameActivity
	extends Activity
	implements GameHelperCallback
{
	private static final Logger msLogger
		= LoggerFactory.getLogger(GameActivity.class);

	private GameGLSurfaceView mGLSurfaceView = null;
	private View mProgressView = null;
	private GameWebView mWebView = null;

	/**
	 * Created during construction on the UI thread, so it posts to that thread; used only to delay
	 * the progress overlay.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Non-null only while an edit-box dialog is open, which lets showEditboxDialog keep at most
	 * one open at a time.
	 */
	private EditboxDialog mEditboxDialog = null;

	/**
	 * Posted with a delay by showProgressView, so quick operations never flash the overlay.
	 */
	private Runnable mShowProgressView = new Runnable() {
		@Override
		public void run() {
			mProgressView.setVisibility(View.VISIBLE);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// UMENG Analytics game init
		UMGameAgent.init(this);

		// Window flags and the no-title feature are set here because requestWindowFeature must
		// precede the setContentView call inside setupUi.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
		                     WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Create required path
		GameHelper.setPermission("700", getFilesDir().getAbsolutePath());
		// Creates the assets folder before its xy_save child, both with mode "700", after the
		// files dir itself is set to "700".
		GameHelper.createDir(new File(getFilesDir().getAbsolutePath(), "assets"), "700");
		GameHelper.createDir(new File(getFilesDir().getAbsolutePath(), "assets/xy_save"), "700");

		GameBitmap.setContext(this);

		// Restores Domain from the bundle that onSaveInstanceState fills; savedInstanceState is
		// null on a fresh start.
		Domain.onCreate(savedInstanceState);

		// From here on, GameHelper routes engine requests to this activity's callback methods.
		GameHelper.setGameHelperCallback(this);
		GameHelper.setContext(this);

		// Read account information
		AccountRecord.getInstance().readAccount(GameHelper.getWriteablePath(this));

		// Setup game UI
		setupUi();

		msLogger.info(GameActivity.class.getName() + "#onCreate()");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		Domain.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		UMGameAgent.onResume(this);
		// The GL view resumes after super.onResume, and onPause pauses it before super.onPause, so
		// the two calls mirror each other.
		mGLSurfaceView.onResume();
	}

	@Override
	protected void onPause() {
		mGLSurfaceView.onPause();
		UMGameAgent.onPause(this);

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		msLogger.info(GameActivity.class.getName() + "#onDestroy()");

		// Cancels requests started with this activity as context, such as the login calls in
		// doLogin.
		AsyncHttp.getInstance().cancelRequest(this, true);

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// Back is consumed and only opens the confirm dialog.
				pushQuitDialog();
				break;

			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}

		return result;
	}

	@Override
	public void runOnGLThread(Runnable eventRun) {
		// Hands the task to GLSurfaceView.queueEvent, which runs it on the surface's render
		// thread.
		mGLSurfaceView.queueEvent(eventRun);
	}

	@Override
	public void setGLBackground(int resId) {
		mGLSurfaceView.setBackgroundResource(resId);
	}

	@Override
	public void exitGame(boolean confirm) {
		// When confirm is true the player is asked first; when false the activity finishes and the
		// process terminates at once.
		if (confirm) {
			pushQuitDialog();
		} else {
			finish();
			GameHelper.terminateProcess();
		}
	}

	@Override
	public void doLogin(final String username, final String password) {
		// With no stored account, a new one is requested from the create endpoint; otherwise the
		// stored bound account logs in. Every failure, non-200 status or bad JSON ends in
		// doLogin2.
		if (AccountRecord.getInstance().getAccountCount() <= 0) {
			String url = Domain.getEndpoint("hzgamesapi", "/account/create");

			AsyncHttp.getInstance().doGet(this, url, new RequestParams(), new TextHttpResponseHandler() {
					@Override
					public void onFailure(int tStatusCode, Header[] tHeaders, String tResponse, Throwable throwable) {
						doLogin2(username, password);
					}

					@Override
					public void onSuccess(int tStatusCode, Header[] tHeaders, String tResponse) {
						// Only status 200 counts; any other success code falls back to the login
						// dialog.
						if (tStatusCode == HttpStatus.SC_OK) {
							try {
								JSONObject jData = new JSONObject(tResponse);

								AccountInfo tAccount = new AccountInfo(jData.getString("accountid"),
								                                       jData.getString("password"));

								// The bindname and bindpwd flags are true only for "T"; any other
								// value stores false.
								tAccount.setAccountName(jData.getString("username"),
								                        jData.getString("bindname").equals("T"));
								tAccount.setPassword(jData.getString("password"),
								                     jData.getString("bindpwd").equals("T"));

								// The new account is saved to the writable path before the engine
								// is told, so the next call takes the login branch because the
								// count is then above zero.
								AccountRecord.getInstance().setAccountBind(tAccount);
								AccountRecord.getInstance().writeAccount(GameHelper.getWriteablePath(GameActivity.this));

								// The engine receives a JSON string with ret 0 and the new account
								// id as platformid.
								JSONObject rspObj = new JSONObject();
								rspObj.put("ret", 0);
								rspObj.put("platformid", tAccount.getAccountID());

								GameHelper.onLoginComplete(rspObj.toString());
							} catch (JSONException eJson) {
								msLogger.debug(GameActivity.class.getName() + "#doLogin() auto regist failed!!!", eJson);
								doLogin2(username, password);
							}
						} else {
							doLogin2(username, password);
						}
					}
				});
		} else {
			// When the count is above zero, logs in with the account from getAccountBind, sending
			// its id and password as query parameters.
			AccountInfo tAccount = AccountRecord.getInstance().getAccountBind();

			String url = Domain.getEndpoint("hzgamesapi", "/account/login");
			RequestParams params = new RequestParams("account", tAccount.getAccountID(),
			                                         "password", tAccount.getPassword());

			AsyncHttp.getInstance().doGet(this, url, params, new TextHttpResponseHandler() {
					@Override
					public void onFailure(int tStatusCode, Header[] tHeaders, String tResponse, Throwable throwable) {
						doLogin2(username, password);
					}

					@Override
					public void onSuccess(int tStatusCode, Header[] tHeaders, String tResponse) {
						if (tStatusCode == HttpStatus.SC_OK) {
							try {
								JSONObject jData = new JSONObject(tResponse);

								JSONObject rspObj = new JSONObject();
								rspObj.put("ret", 0);
								// Here platformid is taken from the server reply, not from the
								// stored account.
								rspObj.put("platformid", jData.getString("accountid"));

								GameHelper.onLoginComplete(rspObj.toString());
							} catch (JSONException eJson) {
								msLogger.debug(GameActivity.class.getName() + "#doLogin() auto login failed!!!", eJson);
								doLogin2(username, password);
							}
						} else {
							doLogin2(username, password);
						}
					}
				});
		}
	}

	@Override
	public void doLogin2(final String username, final String password) {
		LoginDialog tDialog = new LoginDialog(this);
		tDialog.show();
	}

	@Override
	public void openIMEKeyboard(String originText, int start, int end) {
		// Static call, so the keyboard is driven through the GameGLSurfaceView class, not through
		// mGLSurfaceView.
		GameGLSurfaceView.openIMEKeyboard(originText, start, end);
	}

	@Override
	public void closeIMEKeyboard() {
		GameGLSurfaceView.closeIMEKeyboard();
	}

	@Override
	public void showProgressView(boolean bShow) {
		// Cancels any pending show first, so repeated calls never stack and a hide within the
		// delay wins: a show at 0 ms followed by a hide at 500 ms means the overlay never appears.
		mHandler.removeCallbacks(mShowProgressView);

		if (bShow) {
			// The overlay appears only if no hide arrives within 1000 ms.
			mHandler.postDelayed(mShowProgressView, 1000);
		} else {
			mProgressView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean purchase(String info) {
		// info is the JSON string that GameCharge parses; false means the JSON is malformed, the
		// channel is missing or unknown, or the action itself reported failure.
		return GameCharge.getInstance().doCharge(info);
	}

	@Override
	public boolean loginCallback(String accountInfo) {
		return GameLogin.getInstance().doLogin(accountInfo);
	}

	@Override
	public boolean showWebFromFile(String localUrl) {
		// Returns true whatever the web view does.
		mWebView.showFromFile(localUrl);
		return true;
	}

	@Override
	public boolean showWebFromUrl(String remoteUrl) {
		mWebView.showFromUrl(remoteUrl);
		return true;
	}

	@Override
	public void closeWebView() {
		mWebView.closeView();
	}

	@Override
	public void fadeOut() {
		// The engine's fade-out callback runs when the animation ends, not when it starts.
		playFade(R.anim.ap_game_fadeout, new Runnable() {
			@Override
			public void run() {
				GameHelper.onFadeOutCallback();
			}
		});
	}

	@Override
	public void fadeIn() {
		playFade(R.anim.ap_game_fadein, new Runnable() {
			@Override
			public void run() {
				GameHelper.onFadeInCallback();
			}
		});
	}

	/**
	 * Plays the fade on the game's view, and tells the engine when it ends.
	 */
	private void playFade(int animId, final Runnable onEnd) {
		// The animation runs on the GL view itself; the listener's start and repeat hooks are left
		// empty.
		Animation tAnimation = AnimationUtils.loadAnimation(this, animId);
		tAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				onEnd.run();
			}
		});
		mGLSurfaceView.startAnimation(tAnimation);
	}

	@Override
	public boolean isAccountBind() {
		// Reads the bind flag of the account that AccountRecord holds as bound.
		AccountInfo tAccount = AccountRecord.getInstance().getAccountBind();
		return tAccount.getAccountBind();
	}

	@Override
	public void bindAccount() {
		LoginDialog tDialog = new LoginDialog(this, true);
		tDialog.show();
	}

	@Override
	public void showEditboxDialog(String text, String hint) {
		// A call made while a dialog is open is ignored, along with its new text and hint.
		if (mEditboxDialog == null) {
			mEditboxDialog = new EditboxDialog(this, text, hint);
			// Both cancel and dismiss clear the field, so the next call may open a fresh dialog.
			mEditboxDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dlg) {
						mEditboxDialog = null;
					}
				});
			mEditboxDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dlg) {
						mEditboxDialog = null;
					}
				});
			mEditboxDialog.show();
		}
	}

	/**
	 * Must run before onResume, because it creates mGLSurfaceView, which onResume and onPause
	 * call.
	 */
	private void setupUi() {
		// FrameLayout draws later children on top: the edit field is at the bottom, then the GL
		// view, the progress overlay, and the web view on top; the last two start hidden.
		ViewGroup.LayoutParams tParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		                                                           ViewGroup.LayoutParams.MATCH_PARENT);

		FrameLayout tFrame = new FrameLayout(this);
		tFrame.setLayoutParams(tParam);

		// The edit field sits under the full-screen GL view, which covers it.
		GameEditField tEditfield = new GameEditField(this);
		tParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		                                    ViewGroup.LayoutParams.WRAP_CONTENT);
		tEditfield.setLayoutParams(tParam);
		tFrame.addView(tEditfield);

		// Create GLSurfaceView instance
		mGLSurfaceView = new GameGLSurfaceView(this);
		mGLSurfaceView.setBackgroundResource(R.drawable.background2);

		tParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		                                    ViewGroup.LayoutParams.MATCH_PARENT);
		mGLSurfaceView.setLayoutParams(tParam);
		tFrame.addView(mGLSurfaceView);

		// Create progress hint view
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mProgressView = inflater.inflate(R.layout.ap_layout_progress, tFrame, false);
		tParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		                                    ViewGroup.LayoutParams.MATCH_PARENT);
		mProgressView.setLayoutParams(tParam);
		tFrame.addView(mProgressView);
		mProgressView.setVisibility(View.GONE);

		// Create internal web view
		mWebView = new GameWebView(this);
		tParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
		                                    ViewGroup.LayoutParams.MATCH_PARENT);
		mWebView.setLayoutParams(tParam);
		tFrame.addView(mWebView);
		mWebView.setVisibility(View.GONE);

		// Set GLSurfaceView's GLSurfaceView.Render instance
		mGLSurfaceView.setGameRenderer(new GameRenderer(this));

		//! Associate EditText & GLSurfaceView instances.
		mGLSurfaceView.setEditField(tEditfield);

		//! Setup game content view
		setContentView(tFrame);
	}

	/**
	 * Same confirm dialog as at startup: OK finishes and terminates the process, and Cancel does
	 * nothing.
	 */
	private void pushQuitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.txt_exit_title)
			.setMessage(R.string.txt_exit_message)
			.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int whichButton) {
						finish();
						GameHelper.terminateProcess();
					}
				})
			.setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int whichButton) {
					}
				})
			.create().show();
	}
}

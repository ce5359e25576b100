/*
 * Runs the startup checks before the game starts, as a chain of asynchronous steps where each step
 * starts from the previous step's success callback. It fetches the domain XML for the channel,
 * registers its endpoints, and stops if any notice marks maintenance. It then asks the version
 * endpoint whether an update is needed. The result either opens GameUpdateActivity after the
 * player accepts the download size, or starts the activity class named in the "launcher" meta
 * string. Network and XML failures end in a quit dialog that cannot be dismissed, while a bad
 * version reply or unknown launcher class just finishes the activity.
 */
package org.elmetra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.elmetra.lib.GameHelper;
import org.elmetra.libkylin3d.R;
import org.elmetra.net.AsyncHttp;
import org.elmetra.net.Domain;
import org.elmetra.net.VersionFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LogoActivity extends Activity {
	private static final Logger msLogger = LoggerFactory.getLogger(LogoActivity.class);

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Activity brought to front by the launcher: don't boot a second time
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			// Window flags and the no-title feature are set before setContentView below, because
			// requestWindowFeature must come before content is set or Android throws.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
			                     WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			setContentView(R.layout.ap_activity_logo);

			// Starts the check chain; every later step happens inside HTTP callbacks.
			checkActiveNetwork();
		}
	}

	protected void onDestroy() {
		// Cancels through AsyncHttp the requests started with this activity as their context,
		// before the activity goes away.
		AsyncHttp.getInstance().cancelRequest(this, true);

		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		// Back is consumed (result stays true) and only opens the confirm dialog; other keys keep
		// the default handling.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				pushQuitDialog();
				break;

			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}

		return result;
	}

	/**
	 * Asks before quitting: OK finishes and ends the whole process through GameHelper, and Cancel
	 * only closes the dialog.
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

	/**
	 * Fatal-error variant that is not cancelable and has a single exit button, so the startup
	 * chain cannot be left half-done with the dialog dismissed.
	 */
	private void pushQuitDialog(String tMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(tMessage)
			.setCancelable(false)
			.setPositiveButton(R.string.txt_exit, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int whichId) {
						finish();
						GameHelper.terminateProcess();
					}
				})
			.create().show();
	}

	protected void checkActiveNetwork() {
		ConnectivityManager connectMgr
			= (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectMgr.getActiveNetworkInfo();
		// Only a mobile-type network shows the hint; no active network (null) or Wi-Fi shows
		// nothing, and the request below still goes out either way.
		if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			Toast.makeText(this, R.string.txt_no_wifi_prompt, 2000).show();
		}

		// Both values come from the app's meta strings: the URL to fetch and the channel sent as a
		// query parameter.
		updateDomain(GameHelper.getMetaString(this, "endpointgame"),
		             GameHelper.getMetaString(this, "channel"));
	}

	private void setupDomain(String xmlSource) {
		try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

			// Parses the whole response body from memory; a malformed body raises SAXException and
			// ends in the quit dialog.
			Document document = dBuilder.parse(new InputSource(new StringReader(xmlSource)));

			//! Retrieve endpoint name & url
			NodeList nListEndpoint = document.getElementsByTagName("endpoint");

			Element tElement = null;
			// Each endpoint element registers its name and url in Domain; with no endpoint
			// elements nothing is registered and the chain still continues to checkGame.
			for (int i = 0; i < nListEndpoint.getLength(); ++i) {
				tElement = (Element) nListEndpoint.item(i);
				Domain.setEndpoint(tElement.getAttribute("name"), tElement.getAttribute("url"));
			}

			//! Setup domain complete, going on checking game status...
			checkGame(document);
		} catch (ParserConfigurationException eParserConfig) {
			msLogger.debug(LogoActivity.class.getName() + "#setupDomain() error occurred!!!", eParserConfig);
			pushQuitDialog(getString(R.string.txt_connect_server_failed));
		} catch (SAXException eSax) {
			msLogger.debug(LogoActivity.class.getName() + "#setupDomain() error occurred!!!", eSax);
			pushQuitDialog(getString(R.string.txt_connect_server_failed));
		} catch (IOException eIO) {
			msLogger.debug(LogoActivity.class.getName() + "#setupDomain() error occurred!!!", eIO);
			pushQuitDialog(getString(R.string.txt_connect_server_failed));
		}
	}

	private void checkGame(Document document) {
		//! Get game maintain status

		NodeList nListNotice = document.getElementsByTagName("notice");

		Element tElement = null;
		// The first notice with maintain="true" shows its message in the fatal dialog and stops
		// the chain, so later notices are not read; any other value, including a missing attribute
		// (empty string), lets startup go on.
		for (int i = 0; i < nListNotice.getLength(); ++i) {
			tElement = (Element) nListNotice.item(i);
			if (tElement.getAttribute("maintain").equals("true")) {
				pushQuitDialog(tElement.getAttribute("message"));
				return;
			}
		}

		//! Check game version
		checkUpdate(Domain.getEndpoint("version"), GameHelper.getMetaString(this, "channel"));
	}

	/**
	 * Runs GameHelper.makeLibrary on a new thread so it does not block the UI thread, then posts
	 * back to the UI thread to start the game activity and close this one.
	 */
	private void launchGame(final Intent intent) {
		new Thread(new Runnable() {
				public void run() {
					GameHelper.makeLibrary(LogoActivity.this);

					runOnUiThread(new Runnable() {
							public void run() {
								startActivity(intent);
								LogoActivity.this.finish();
							}
						});
				}
			}).start();
	}

	private void updateDomain(String tUrl, String tChannel) {
		// Shows the checking text on the logo layout while the request is in flight.
		final TextView textView = (TextView) findViewById(R.id.app_logo_textview);
		textView.setText(R.string.txt_check_update);

		RequestParams params = new RequestParams("channel", tChannel);

		AsyncHttp.getInstance().doGet(this, tUrl, params, new TextHttpResponseHandler() {
				@Override
				public void onFailure(int tStatusCode, Header[] tHeaders, String tResponse, Throwable throwable) {
					//! Update failed, quit game
					pushQuitDialog(getString(R.string.txt_connect_server_failed));
				}

				@Override
				public void onSuccess(int tStatusCode, Header[] tHeaders, String tResponse) {
					//! Update succeed, going on checking game status
					setupDomain(tResponse);
				}
			});
	}

	private void checkUpdate(String tUrl, String tChannel) {
		final TextView textView = (TextView) findViewById(R.id.app_logo_textview);
		textView.setText(R.string.txt_check_update);

		RequestParams params = new RequestParams("channel", tChannel);
		// Sends the installed apk version code and the asset version that GameHelper.readVersion
		// returns for the given files-dir file and asset path.
		params.put("apkver", String.valueOf(GameHelper.getVersionCode(this)));
		params.put("assetver", String.valueOf(GameHelper.readVersion(new File(getFilesDir(), "westtravel.dat"), "assets/ver.dat")));

		AsyncHttp.getInstance().doGet(this, tUrl, params, new TextHttpResponseHandler() {
				@Override
				public void onFailure(int tStatusCode, Header[] tHeaders, String tResponse, Throwable throwable) {
					//! Update failed, quit game
					pushQuitDialog(getString(R.string.txt_connect_server_failed));
				}

				@Override
				public void onSuccess(int tStatusCode, Header[] tHeaders, String tResponse) {
					try {
						JSONObject jObject = new JSONObject(tResponse);

						Intent intent = new Intent();

						// A missing "update" key counts as false and goes straight to the
						// launcher.
						boolean bNeedUpdate = jObject.optBoolean("update", false);
						if (bNeedUpdate) {
							JSONObject jAssetObj  = jObject.optJSONObject("asset");
							JSONObject jApkObj    = jObject.optJSONObject("apk");

							// Three outcomes lead to the launcher: update is false, neither the
							// asset nor the apk object is present, or neither VersionFile is
							// valid; only a valid file opens the updater.
							if (jAssetObj != null || jApkObj != null) {
								final VersionFile assetFile = new VersionFile(jAssetObj);
								final VersionFile apkFile   = new VersionFile(jApkObj);

								if (assetFile.isValid() || apkFile.isValid()) {
									//! Running game updater
									intent.setClass(LogoActivity.this, GameUpdateActivity.class);
									// An invalid part is passed as a null extra, so
									// GameUpdateActivity receives only the parts that are valid.
									intent.putExtra("asset", assetFile.isValid() ? assetFile : null);
									intent.putExtra("apk", apkFile.isValid() ? apkFile : null);

									// Converts the byte total to megabytes for the prompt; for
									// example, 3145728 + 1048576 bytes gives 4194304 / 1048576 =
									// 4.0.
									long length = assetFile.getLength() + apkFile.getLength();
									String msg = String.format(getString(R.string.txt_update_resource_prompt), (float) length / (float) (1024 * 1024));

									AlertDialog.Builder builder = new AlertDialog.Builder(LogoActivity.this);
									// Not cancelable, so the player must choose: update opens the
									// updater and closes this activity, while exit only finishes
									// this activity without ending the process.
									builder.setMessage(msg)
										.setCancelable(false)
										.setPositiveButton(R.string.txt_update, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dlg, int whichId) {
													startActivity(intent);
													finish();
												}
											})
										.setNegativeButton(R.string.txt_exit, new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dlg, int whichId) {
													finish();
												}
											})
										.create().show();
								} else {
									//! Running game launcher
									intent.setClass(LogoActivity.this, Class.forName(GameHelper.getMetaString(LogoActivity.this, "launcher")));
									launchGame(intent);
								}
							} else {
								//! Running game launcher
								intent.setClass(LogoActivity.this, Class.forName(GameHelper.getMetaString(LogoActivity.this, "launcher")));
								launchGame(intent);
							}
						} else {
							//! Running game launcher
							intent.setClass(LogoActivity.this, Class.forName(GameHelper.getMetaString(LogoActivity.this, "launcher")));
							launchGame(intent);
						}
					} catch (JSONException | ClassNotFoundException eJson) {
						msLogger.debug(LogoActivity.class.getName() + "#checkUpdate() failed to launch game!!!", eJson);
						finish();
					}
				}
			});
	}
}

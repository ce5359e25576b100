/*
 * Brings the game's data file and its installable package up to date before the game starts,
 * driven by the "asset" and "apk" VersionFile extras. The asset goes first, and the package update
 * starts only after the asset succeeds. When neither is valid, the native library is prepared and
 * the launcher activity is opened. Each file comes either as a patch, which nativeMerge applies
 * into a ".tmp" file that is then checked by MD5, or as a full file checked the same way. A failed
 * patch offers the full download instead. All handlers share the planned total, the finished bytes
 * and the current file's bytes, from which setupUi draws progress.
 */
package org.elmetra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import java.io.File;

import org.apache.http.Header;
import org.elmetra.lib.GameHelper;
import org.elmetra.libkylin3d.R;
import org.elmetra.net.AsyncHttp;
import org.elmetra.net.VersionFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameUpdateActivity extends Activity {
	// slf4j
	private static final Logger msLogger = LoggerFactory.getLogger(GameUpdateActivity.class);

	// libpatchmerge.so
	static {
		// Loaded in the static initializer so that nativeMerge is bound before any instance can
		// call it; if the library cannot be found, class initialisation fails with
		// UnsatisfiedLinkError.
		System.loadLibrary("patchmerge");
	}

	// http client
	private AsyncHttp mAsyncHttp = AsyncHttp.getInstance();

	// request
	private RequestHandle mRequest = null;

	// content length
	private long mContentLength = 0;

	// size of finished downloads
	private long mDownload = 0;

	// currently downloaded size
	private long mTemporary = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature request below comes before setContentView, which Android requires;
		// requesting it after content is set throws.
		super.onCreate(savedInstanceState);

		// set orientation
		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// keep screen on
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// hide title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// layout
		setContentView(R.layout.ap_activity_update);

		// setup version file
		final VersionFile asset = (VersionFile) getIntent().getSerializableExtra("asset");
		// Both extras are optional; a null or invalid one is simply skipped in the steps below.
		final VersionFile apk = (VersionFile) getIntent().getSerializableExtra("apk");

		// calculate content length
		if (asset != null && asset.isValid()) {
			// mContentLength adds only what will really be fetched, the patch when one exists,
			// else the full file; a 2 MB asset patch plus a 10 MB full package gives 12 MB, the
			// denominator of the progress bar.
			mContentLength += (asset.hasPatch() ? asset.patchLength() : asset.fullLength());
		}

		if (apk != null && apk.isValid()) {
			mContentLength += (apk.hasPatch() ? apk.patchLength() : apk.fullLength());
		}

		// download
		if (asset != null && asset.isValid()) {
			// Only one download runs at a time; the asset's success handler starts the package
			// update, so the package is never fetched here when a valid asset exists.
			mRequest = asset.hasPatch() ? updateAssetPatch(asset) : updateAssetFull(asset);
		} else if (apk != null && apk.isValid()) {
			mRequest = apk.hasPatch() ? updateApkPatch(apk) : updateApkFull(apk);
		} else {
			launchGame();
		}
	}

	@Override
	protected void onDestroy() {
		// mRequest holds only the first download or the package download chained after the asset;
		// a handle that already finished or was cancelled is left alone.
		if (mRequest != null && !mRequest.isFinished() && !mRequest.isCancelled()) {
			mRequest.cancel(true);
		}

		// cancel the downloads started again (retries, full download after a failed patch) as well
		mAsyncHttp.cancelRequest(this, true);

		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is answered with a confirm dialog, and returning true consumes the key, so the
		// activity closes only through the OK button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			alertDialogBuilder.setTitle(R.string.txt_exit_title).setMessage(R.string.txt_exit_message).setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// exit
					finish();
				}
			}).setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
				// Cancel only dismisses the dialog; any running download keeps going.
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create().show();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Called during download progress to update the UI
	 * 
	 * @param speed
	 *            KB/s
	 */
	private void setupUi(final float speed) {
		// total length
		if (mContentLength != 0) {
			// The total is shown only once a planned length exists; 12582912 bytes prints as
			// "12.00M".
			TextView txtSize = (TextView) findViewById(R.id.txt_download_size);
			txtSize.setText(String.format("%.2fM", mContentLength / (1024.0f * 1024.0f)));
		}

		// progress
		final ProgressBar progress = (ProgressBar) findViewById(R.id.progress_download);
		// Percent done counts finished files plus the current file's bytes: 2 MB done and 5 MB of
		// the next out of 12 MB gives 58.33, truncated to 58; a zero total shows 0 instead of
		// dividing by zero.
		progress.setProgress(mContentLength == 0 ? 0 : (int) (((float) (mDownload + mTemporary) / (float) mContentLength) * 100));

		// net speed
		final TextView txtNetSpeed = (TextView) findViewById(R.id.txt_net_speed);
		// speed arrives already in KB/s, computed by the handler's onProgress.
		txtNetSpeed.setText(String.format("%.2fkb/s", speed));
	}

	/**
	 * prepare native library then launch launcher activity
	 */
	private void launchGame() {
		// prepare native library
		new Thread(new Runnable() {
			// GameHelper.makeLibrary runs on a worker thread so the UI thread is not blocked;
			// starting the next activity and finishing are posted back to the UI thread.
			public void run() {
				GameHelper.makeLibrary(GameUpdateActivity.this);

				// library ready
				runOnUiThread(new Runnable() {
					public void run() {
						// start launcher activity
						Class<?> launcherClass;

						try {
							Intent bootstrap = new Intent();
							// The launcher class name comes from the metadata key "launcher"; if
							// that class cannot be loaded the error is only logged and this
							// activity still finishes without starting anything.
							launcherClass = Class.forName(GameHelper.getMetaString(GameUpdateActivity.this, "launcher"));
							bootstrap.setClass(GameUpdateActivity.this, launcherClass);
							startActivity(bootstrap);

							finish();
						} catch (ClassNotFoundException e) {
							msLogger.debug(GameUpdateActivity.class.getName() + "#launchGame() error occurred!!!", e);

							finish();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * FileAsyncHttpResponseHandler adapter
	 */
	private abstract class FileAsyncHttpResponseHandlerAdapter extends FileAsyncHttpResponseHandler {
		/**
		 * Bytes written at the last speed sample; the next sample measures growth from here,
		 * alongside mTimeMills, the time of that sample.
		 */
		private long mLength = 0;

		private long mTimeMills = 0;

		public FileAsyncHttpResponseHandlerAdapter(Context context) {
			super(context);
		}

		public FileAsyncHttpResponseHandlerAdapter(File file) {
			super(file);
		}

		// the user's Retry; not loopj's onRetry, which tells of a retry that the library makes itself
		public abstract void onRetryDownload();

		/**
		 * The sampling window is reset at every request start, so a retried or follow-up download
		 * measures speed from its own zero.
		 */
		@Override
		public void onStart() {
			mLength = 0;
			mTimeMills = System.currentTimeMillis();
		}

		/**
		 * The partial file is removed before the dialog, so a retry starts over; the dialog cannot
		 * be dismissed, leaving only retry or closing the activity.
		 */
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
			// delete temporary file
			GameHelper.deleteFile(file);

			// network alert
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GameUpdateActivity.this);

			alertDialogBuilder.setMessage(R.string.txt_network_prompt).setCancelable(false).setPositiveButton(R.string.txt_retry, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Each subclass maps this to the method that created it, which issues a new
					// request with a fresh handler.
					onRetryDownload();
				}
			}).setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					GameUpdateActivity.this.finish();
				}
			}).create().show();
		}

		/**
		 * mTemporary follows every callback, while the UI is refreshed at most once a second.
		 */
		@Override
		public void onProgress(int bytesWritten, int totalSize) {
			// update temporary download size
			mTemporary = bytesWritten;

			long currentTimeMillis = System.currentTimeMillis();

			// Speed is bytes gained since the last sample over elapsed seconds, in KB: 512000 more
			// bytes after 2000 ms gives 512000 / 2.0 / 1024 = 250 KB/s.
			if ((currentTimeMillis - mTimeMills) >= 1000) {
				// speed update every second
				float speed = (bytesWritten - mLength) / ((currentTimeMillis - mTimeMills) / 1000.0f) / 1024.0f;

				setupUi(speed);

				mTimeMills = currentTimeMillis;
				mLength = bytesWritten;
			}
		}
	}

	/**
	 * if failed transfer to updateAssetFull(...)
	 * 
	 * @param asset
	 */
	private RequestHandle updateAssetPatch(final VersionFile asset) {
		// temporary desstination
		final File destination = new File(getFilesDir(), "westtravel.dat.patch");

		// download patch
		return mAsyncHttp.doGet(this, asset.url[VersionFile.PATCHFILE], new RequestParams(), new FileAsyncHttpResponseHandlerAdapter(destination) {
			// Retry fetches the patch again rather than falling back to the full file.
			@SuppressWarnings("synthetic-access")
			@Override
			public void onRetryDownload() {
				// restart download
				updateAssetPatch(asset);
			}

			@SuppressWarnings("synthetic-access")
			@Override
			public void onSuccess(int statusCode, Header[] headers, final File patchFile) {
				// temporary files
				final File oldFile = new File(getFilesDir(), "westtravel.dat");
				// The merge writes westtravel.dat.tmp, the same name updateAssetFull downloads
				// into, and westtravel.dat is replaced by it only after the MD5 check passes.
				final File newFile = new File(getFilesDir(), "westtravel.dat.tmp");

				// merge and check md5 in separate thread
				new Thread(new Runnable() {
					// The merge and the MD5 hash of the whole file run off the UI thread; every
					// dialog and counter change below is posted back through runOnUiThread.
					public void run() {
						// merge!
						if (nativeMerge(oldFile.getAbsolutePath(), newFile.getAbsolutePath(), patchFile.getAbsolutePath()) != 0) {
							// A non-zero nativeMerge result means the patch could not be applied;
							// the user may switch to the full file or quit.
							runOnUiThread(new Runnable() {
								public void run() {
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GameUpdateActivity.this);

									alertDialogBuilder.setMessage(R.string.txt_patch_failed).setCancelable(false).setPositiveButton(R.string.txt_download, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											mTemporary = 0;
											// The planned total swaps the patch size for the full
											// size: 12 MB total with a 2 MB patch and a 30 MB full
											// file becomes 40 MB; mTemporary is cleared because
											// the patch bytes no longer count.
											mContentLength = mContentLength - asset.patchLength() + asset.fullLength();

											updateAssetFull(asset);
										}
									}).setNegativeButton(R.string.txt_exit, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											finish();
										}
									}).create().show();
								}
							});

							// delete temporary file
							GameHelper.deleteFile(newFile, patchFile);
						} else if (!GameHelper.md5(newFile).equalsIgnoreCase(asset.checksum)) {
							// The merge succeeded but its output does not match the expected
							// checksum, so it is handled like a failed merge.
							runOnUiThread(new Runnable() {
								public void run() {
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GameUpdateActivity.this);

									alertDialogBuilder.setMessage(R.string.txt_patch_failed).setCancelable(false).setPositiveButton(R.string.txt_download, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											mTemporary = 0;
											mContentLength = mContentLength - asset.patchLength() + asset.fullLength();

											updateAssetFull(asset);
										}
									}).setNegativeButton(R.string.txt_exit, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											finish();
										}
									}).create().show();
								}
							});

							// delete temporary file
							GameHelper.deleteFile(newFile, patchFile);
						} else if (!GameHelper.renameFile(newFile, oldFile)) {
							// The checked file could not replace westtravel.dat; the same fallback
							// to the full download is offered.
							runOnUiThread(new Runnable() {
								public void run() {
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GameUpdateActivity.this);

									alertDialogBuilder.setMessage(R.string.txt_patch_failed).setCancelable(false).setPositiveButton(R.string.txt_download, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											mTemporary = 0;
											mContentLength = mContentLength - asset.patchLength() + asset.fullLength();

											updateAssetFull(asset);
										}
									}).setNegativeButton(R.string.txt_exit, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											finish();
										}
									}).create().show();
								}
							});

							// delete temporary file
							GameHelper.deleteFile(newFile, patchFile);
						} else {
							// download finished
							runOnUiThread(new Runnable() {
								public void run() {
									// The patch now counts as finished: its length moves into
									// mDownload and the current-file count is cleared, so progress
									// does not count it twice.
									mTemporary = 0;
									mDownload += asset.patchLength();

									// launch apk update
									final VersionFile apk = (VersionFile) getIntent().getSerializableExtra("apk");

									// The package update is read again from the intent and stored
									// in mRequest so onDestroy can cancel it.
									if (apk != null && apk.isValid()) {
										mRequest = apk.hasPatch() ? updateApkPatch(apk) : updateApkFull(apk);
									} else {
										launchGame();
									}
								}
							});

							// delete temporary file
							GameHelper.deleteFile(patchFile);
						}
					}
				}).start();
			}
		});
	}

	/**
	 * download
	 * 
	 * @param asset
	 */
	private RequestHandle updateAssetFull(final VersionFile asset) {
		// temporary desstination
		final File destination = new File(getFilesDir(), "westtravel.dat.tmp");

		// download
		return mAsyncHttp.doGet(this, asset.url[VersionFile.FULLFILE], new RequestParams(), new FileAsyncHttpResponseHandlerAdapter(destination) {
			@SuppressWarnings("synthetic-access")
			@Override
			public void onRetryDownload() {
				// restart download
				updateAssetFull(asset);
			}

			@SuppressWarnings("synthetic-access")
			@Override
			public void onSuccess(int statusCode, Header[] headers, File fullFile) {
				// local data file
				final File oldFile = new File(getFilesDir(), "westtravel.dat");

				// check md5 then replace local data with downloaded file
				if (!GameHelper.md5(fullFile).equalsIgnoreCase(asset.checksum) || !GameHelper.renameFile(fullFile, oldFile)) {
					// Either the MD5 does not match or the rename over westtravel.dat failed; both
					// show the network prompt, and a retry downloads the full file again.
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GameUpdateActivity.this);

					alertDialogBuilder.setMessage(R.string.txt_network_prompt).setCancelable(false).setPositiveButton(R.string.txt_retry, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							updateAssetFull(asset);
						}
					}).setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					}).create().show();

					// delete temporary file
					GameHelper.deleteFile(fullFile);

					// Returning here leaves the counters unchanged and stops the chain to the
					// package update.
					return;
				}

				mTemporary = 0;
				// The full length is what mContentLength planned for this step, after a patch
				// fallback too, so finished bytes and total stay in step.
				mDownload += asset.fullLength();

				// launch apk update
				final VersionFile apk = (VersionFile) getIntent().getSerializableExtra("apk");

				// As after a patch, the package update comes next, or the game starts when there
				// is none.
				if (apk != null && apk.isValid()) {
					mRequest = apk.hasPatch() ? updateApkPatch(apk) : updateApkFull(apk);
				} else {
					launchGame();
				}
			}
		});
	}

	/**
	 * if failed transfer to updateApkFull(...)
	 * 
	 * @param apk
	 */
	private RequestHandle updateApkPatch(final VersionFile apk) {
		// download patch
		return mAsyncHttp.doGet(this, apk.url[VersionFile.PATCHFILE], new RequestParams(), new FileAsyncHttpResponseHandlerAdapter(this) {
			// No destination file is given to this handler, so the library chooses where the patch
			// is saved.
			@SuppressWarnings("synthetic-access")
			@Override
			public void onRetryDownload() {
				// restart download
				updateApkPatch(apk);
			}

			@SuppressWarnings("synthetic-access")
			@Override
			public void onSuccess(int statusCode, Header[] headers, final File destination) {
				// temporary files
				final File oldFile = new File(getPackageResourcePath());
				// The base for the patch is the installed package at getPackageResourcePath(); the
				// merged package is written next to the downloaded patch, under the patch's path
				// plus ".tmp".
				final File newFile = new File(destination.getAbsolutePath() + ".tmp");

				// merge and check md5 in separate thread
				new Thread(new Runnable() {
					// As for the asset, merging and hashing run on a worker thread, and UI work is
					// posted back.
					public void run() {
						// merge!
						if (nativeMerge(oldFile.getAbsolutePath(), newFile.getAbsolutePath(), destination.getAbsolutePath()) != 0) {
							runOnUiThread(new Runnable() {
								public void run() {
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GameUpdateActivity.this);

									alertDialogBuilder.setMessage(R.string.txt_patch_failed).setCancelable(false).setPositiveButton(R.string.txt_download, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											mTemporary = 0;
											// Swaps the patch size for the full package size in
											// the planned total, as in the asset fallback.
											mContentLength = mContentLength - apk.patchLength() + apk.fullLength();

											updateApkFull(apk);
										}
									}).setNegativeButton(R.string.txt_exit, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											finish();
										}
									}).create().show();
								}
							});

							// delete temporary file
							GameHelper.deleteFile(newFile, destination);
						} else if (!GameHelper.md5(newFile).equalsIgnoreCase(apk.checksum)) {
							// A merged package with a wrong checksum is discarded, and the full
							// download is offered.
							runOnUiThread(new Runnable() {
								public void run() {
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GameUpdateActivity.this);

									alertDialogBuilder.setMessage(R.string.txt_patch_failed).setCancelable(false).setPositiveButton(R.string.txt_download, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											mTemporary = 0;
											mContentLength = mContentLength - apk.patchLength() + apk.fullLength();

											updateApkFull(apk);
										}
									}).setNegativeButton(R.string.txt_exit, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											finish();
										}
									}).create().show();
								}
							});

							// delete temporary file
							GameHelper.deleteFile(newFile, destination);
						} else {
							// download finished
							runOnUiThread(new Runnable() {
								// There is no rename step: the merged file itself goes to the
								// installer.
								public void run() {
									mTemporary = 0;
									mDownload += apk.patchLength();

									// make file readable for the package installer
									GameHelper.setPermission("755", newFile.getParentFile().getAbsolutePath());
									GameHelper.setPermission("644", newFile.getAbsolutePath());

									// launch new activity install apk
									final Intent intent = new Intent(Intent.ACTION_VIEW);

									intent.setDataAndType(Uri.parse("file://" + newFile.getAbsolutePath()), "application/vnd.android.package-archive");
									startActivity(intent);

									// The activity closes once the installer is started; the game
									// is not launched from here.
									finish();
								}
							});
						}
					}
				}).start();
			}
		});
	}

	/**
	 * download apk
	 * 
	 * @param apk
	 */
	private RequestHandle updateApkFull(final VersionFile apk) {
		// download
		return mAsyncHttp.doGet(this, apk.url[VersionFile.FULLFILE], new RequestParams(), new FileAsyncHttpResponseHandlerAdapter(this) {
			@SuppressWarnings("synthetic-access")
			@Override
			public void onRetryDownload() {
				// restart download
				updateApkFull(apk);
			}

			@SuppressWarnings("synthetic-access")
			@Override
			public void onSuccess(int statusCode, Header[] headers, final File destination) {
				// check md5
				if (!GameHelper.md5(destination).equalsIgnoreCase(apk.checksum)) {
					// Only the checksum is checked; the downloaded file is used in place, with no
					// rename.
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GameUpdateActivity.this);

					alertDialogBuilder.setMessage(R.string.txt_network_prompt).setCancelable(false).setPositiveButton(R.string.txt_retry, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							updateApkFull(apk);
						}
					}).setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					}).create().show();

					// delete temporary file
					GameHelper.deleteFile(destination);

					// Returning leaves the counters as they were and starts no installer.
					return;
				}

				mTemporary = 0;
				mDownload += apk.fullLength();

				// make file readable for the package installer
				GameHelper.setPermission("755", destination.getParentFile().getAbsolutePath());
				// Same permissions as after a merged patch, so the installer can read the
				// downloaded package.
				GameHelper.setPermission("644", destination.getAbsolutePath());

				// launch new activity install apk
				final Intent intent = new Intent(Intent.ACTION_VIEW);

				intent.setDataAndType(Uri.parse("file://" + destination.getAbsolutePath()), "application/vnd.android.package-archive");
				startActivity(intent);

				// Closes this activity after handing the package to the installer.
				finish();
			}
		});
	}

	/**
	 * Merge a patch into an old file
	 * 
	 * @param oldfile
	 * @param newfile
	 * @param patch
	 * @return non-zero on failure, 0 on success
	 */
	public static native int nativeMerge(String oldfile, String newfile, String patch);
}

/*
 * Bridges a native game engine and the Android host through static state and static methods.
 * Native-side requests such as login, keyboard, web views, fades and exit are posted through the
 * shared msGameHelperCallback onto the UI thread. Platform results are posted back through
 * runOnGLThread into GameRenderer's native methods. The forwarding methods do nothing, or return
 * false, while their callback is unset, so setGameHelperCallback and setContext must come before
 * them. File helpers pick the newer of a downloaded archive and the APK, extract libmagicTower.so
 * into app storage and chmod it, and other helpers give MD5 checksums, package and device facts,
 * and analytics events from JSON.
 */
package org.elmetra.lib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.umeng.analytics.game.UMGameAgent;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class GameHelper {
	
	private static final Logger msLogger = LoggerFactory.getLogger(GameHelper.class);
	
	/**
	 * Archive in the files dir that makeLibrary checks before the APK; it is read as a zip.
	 */
	public static final String msAssetFile = "westtravel.dat";
	public static final String msVersionFile = "ver.dat";
	/**
	 * Entry path of the native library inside either zip.
	 */
	public static final String msLibraryPath = "lib/armeabi/libmagicTower.so";
	/**
	 * Output path relative to getFilesDir(); its parent "libs" is created by makeLibrary.
	 */
	public static final String msLibraryFile = "libs/libmagicTower.so";
	
	/**
	 * Shared by every static forwarding method; while null, UI and GL requests are dropped and
	 * purchase and isAccountBind return false.
	 */
	private static GameHelperCallback msGameHelperCallback = null;
	private static GameEventCallback msGameEventCallback = null;
	private static GameDataCallback msGameDataCallback = null;
	/**
	 * Read by getPackageName and by the analytics onEvent call; null until setContext runs.
	 */
	private static Context msContext = null;
	private static MoreGameOnclickCallback msMoreGameOnclickCallback = null;
	
	public static interface MoreGameOnclickCallback{
		public abstract void moreGameCallBack(String moreGameIndex);
	}
	
	public static interface GameDataCallback{
		public abstract void userDataCallBack(String userData);
	}
	
	public static interface GameEventCallback{
		public abstract void userInfoCallBack(String userInfo);
	}
	
	public GameHelper(){
		
	}
	
	/**
	 * These setters are instance methods but write static fields, so the last call from any
	 * instance replaces the callback for all callers.
	 */
	public void setMoreGameOnclickCallback(MoreGameOnclickCallback callback)
	{
		msMoreGameOnclickCallback = callback;
	}
	public void setGameDataCallback(GameDataCallback callback)
	{
		msGameDataCallback = callback;
	}
	
	public void setGameEventCallback(GameEventCallback callback){
		msGameEventCallback = callback;
	}
	
	/**
	 * App-private files dir, unlike getWriteablePath0, which prefers external storage.
	 */
	public static String getWriteablePath(Context tContext) {
		return tContext.getFilesDir().getAbsolutePath();
	}
	
	/**
	 * Kill current process
	 */
	public static final void terminateProcess() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Ignore IOException, if occurs
	 * 
	 * @param closeable
	 */
	public static final void slientClose(Closeable closeable) {
		// A null argument is ignored, and a close failure is only logged at debug level.
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			msLogger.debug(GameHelper.class.getName() + "#slientClose() error occurred!!!", e);
		}
	}
	
	/**
	 * Closes in argument order; one failing close is logged and the rest are still closed, so
	 * callers list wrappers before the streams they wrap.
	 */
	public static final void slientClose(Closeable ... closeables) {
		for (Closeable closeable : closeables) {
			if (closeable != null) {
				try {
					closeable.close();
				} catch (IOException e) {
					msLogger.debug(GameHelper.class.getName() + "#slientClose() error occurred!!!", e);
				}
			}
		}
	}
	
	/**
	 * Same silent close for a ZipFile, called after its entry streams are closed.
	 */
	public static final void slientClose(ZipFile zipFile) {
		try {
			if (zipFile != null) {
				zipFile.close();
			}
		} catch (IOException e) {
			msLogger.debug(GameHelper.class.getName() + "#slientClose() error occurred!!!", e);
		}
	}
	
	/**
	 * Returns the external storage root when that path is non-empty and exists as a directory,
	 * else the internal files dir.
	 */
	public static final String getWriteablePath0(Context tContext) {
		String sWriteableDir = Environment.getExternalStorageDirectory().getAbsolutePath();

		if (sWriteableDir.length() <= 0) {
			sWriteableDir = tContext.getFilesDir().getAbsolutePath();
		} else {
			File fSdcardDir = new File(sWriteableDir);
			File fGameDir = new File(tContext.getFilesDir().getAbsolutePath());

			if (fSdcardDir.exists() && fSdcardDir.isDirectory()) {
				sWriteableDir = fSdcardDir.getAbsolutePath();
			} else {
				sWriteableDir = fGameDir.getAbsolutePath();
			}
		}
		
		return sWriteableDir;
	}
	
	/**
	 * Returns the first line of the zip entry, parsed as a long. Returns 0 when the zip can't be
	 * opened, the entry is absent or its first line is no number; an absent entry shows up as the
	 * NullPointerException caught below.
	 */
	public static final long readVersion(File zipFile, String sInnerFile) {
		ZipFile zfZipFile = null;
		InputStream isInputStream = null;
		InputStreamReader isrInputStreamReader = null;
		BufferedReader brBufferedReader = null;
		try {
			zfZipFile = new ZipFile(zipFile);
			isInputStream = zfZipFile.getInputStream(zfZipFile.getEntry(sInnerFile));
			isrInputStreamReader = new InputStreamReader(isInputStream, "UTF-8");
			brBufferedReader = new BufferedReader(isrInputStreamReader);
			// An empty entry makes readLine return null, and Long.parseLong(null) throws
			// NumberFormatException, so the result is 0.
			return Long.parseLong(brBufferedReader.readLine());
		} catch (IOException e) {
			msLogger.debug(GameHelper.class.getName() + "#readVersion() failed to read version!!!", e);
		} catch (NullPointerException e) {
			msLogger.debug(GameHelper.class.getName() + "#readVersion() failed to read version!!!", e);
		} catch (NumberFormatException e) {
			msLogger.debug(GameHelper.class.getName() + "#readVersion() failed to read version!!!", e);
		} finally {
			// Reader, wrapper and entry stream are closed before the ZipFile that owns the entry
			// stream.
			slientClose(brBufferedReader, isrInputStreamReader, isInputStream);
			slientClose(zfZipFile);
		}
		return 0;
	}
	
	/**
	 * Extracts the native library, preferring the downloaded archive when its version is at least
	 * the APK's. Example: no archive gives version 0, APK gives 3, so 0 >= 3 fails and the APK is
	 * used. If neither has a version entry, both are 0, the archive is tried first, and on failure
	 * the APK is the fallback. Returns false only when both extractions fail.
	 */
	public static final boolean makeLibrary(Context tContext){
		File fApkFile = new File(tContext.getPackageResourcePath());
		File fAdditionalFile = new File(tContext.getFilesDir(), msAssetFile);
		
		File fLibraryFile = new File(tContext.getFilesDir(), msLibraryFile);

		// mkdir creates only the last directory level; the files dir itself already exists.
		createDir(fLibraryFile.getParentFile(), "755");

		long lVersion0 = readVersion(fAdditionalFile, "assets/" + msVersionFile);
		long lVersion1 = readVersion(fApkFile, "assets/" + msVersionFile);

		// The && short-circuits, so the archive is opened only when its version passes; a failed
		// archive extraction falls through to the APK.
		if (lVersion0 >= lVersion1 && decompressFile(fAdditionalFile, fLibraryFile, msLibraryPath, "755")) return true;
		else if (decompressFile(fApkFile, fLibraryFile, msLibraryPath, "755")) return true;
		
		return false;
	}
	
	/**
	 * Copies one zip entry to outputFile in 1 KB chunks, replacing any existing content, then
	 * chmods it. An absent entry surfaces as a NullPointerException from getInputStream and, like
	 * an IOException, gives false.
	 */
	public static final boolean decompressFile(File zipFile, File outputFile, String sInnerFile, String sPermission) {
		ZipFile zfZipFile = null;
		InputStream isInputStream = null;
		OutputStream osOutputStream = null;
		byte[] tBuffer = new byte[1024];
		
		try {
			zfZipFile = new ZipFile(zipFile);
			isInputStream = zfZipFile.getInputStream(zfZipFile.getEntry(sInnerFile));
			osOutputStream = new FileOutputStream(outputFile);
			
			while (true) {
				int size = isInputStream.read(tBuffer);
				if (size == -1) {
					break;
				}
				osOutputStream.write(tBuffer, 0, size);
			}
			
			osOutputStream.flush();
			// setPermission only logs failures, so true is returned even if chmod fails.
			setPermission(sPermission, outputFile.getAbsolutePath());
			return true;
		} catch (IOException e) {
			msLogger.debug(GameHelper.class.getName() + "#decompressFile() failed to decompress file!!!", e);
		} catch (NullPointerException e) {
			msLogger.debug(GameHelper.class.getName() + "#decompressFile() failed to decompress file!!!", e);
		} finally {
			slientClose(osOutputStream, isInputStream);
			slientClose(zfZipFile);
		}
		return false;
	}
	
	/**
	 * The mkdir result is not checked; chmod runs whether or not the directory was created.
	 */
	public static final void createDir(File dir, String sPermission) {
		if (!dir.exists()) {
			dir.mkdir();
		}
		setPermission(sPermission, dir.getAbsolutePath());
	}
	
	public static final void setPermission(String sPermission, String file){
		try {
			String sChmodCmd = "chmod " + sPermission + " " + file;
			Process process = Runtime.getRuntime().exec(sChmodCmd);
			// waitFor blocks until chmod exits, so the mode is applied before the caller goes on;
			// the exit code is not checked.
			process.waitFor();
		} catch (Exception e) {
			msLogger.error(GameHelper.class.getName() + "#setPermission(" + sPermission + ", " + file
					+ ") error occurred!!!", e);
		}
	}

	/**
	 * Rename file from source to target
	 * 
	 * @param source
	 *            source file, origin file
	 * @param target
	 *            target file, new generating file
	 * @return true if rename successful
	 */
	public static final boolean renameFile(File source, File target) {
		// An existing target is deleted first; if that delete fails, false is returned and the
		// source is left untouched.
		if (target.exists()) {
			if (!target.delete()) {
				return false;
			}
		}
		return source.renameTo(target);
	}

	/**
	 * Null and absent files are skipped; a failed delete is only logged.
	 */
	public static final void deleteFile(File file) {
		if (file != null && file.exists()) {
			if (!file.delete()) msLogger.debug(GameHelper.class.getName() + "#deleteFile() failed to delete file["
					+ file.getAbsolutePath() + "]");
		}
	}

	/**
	 * Each entry goes through the single-file overload, so nulls in the array are allowed.
	 */
	public static final void deleteFile(File ... files) {
		for (File file : files) {
			deleteFile(file);
		}
	}
	
	/**
	 * 读取AndroidManifest.xml中配置的meta标签的String值
	 * @param tContext
	 * @param tMetaName
	 * @return String value of the meta tag
	 */
	public static final String getMetaString(Context tContext, String tMetaName)
	{
		String tResult = "";
		try {
			ApplicationInfo tAi = tContext.getPackageManager().getApplicationInfo
									(tContext.getPackageName(), 
											PackageManager.GET_META_DATA);
			Bundle tBundle = tAi.metaData;
			tResult = tBundle.getString(tMetaName);
		} catch (Exception e) {
			msLogger.error(GameHelper.class.getName() + "#getMetaString() error occurred!!!", e);
		}
		
		return tResult;
	}

	/**
	 * Returns "" if the package lookup throws.
	 */
	public static final String getVersionName(Context tContext) {
		String sVerName = "";// 版本号
		try {
			PackageInfo tPackageInfo = tContext.getPackageManager().getPackageInfo(tContext.getPackageName(), 0);
			sVerName = tPackageInfo.versionName;
		} catch (Exception e) {
			msLogger.error(GameHelper.class.getName() + "#getVersionName() error occurred!!!", e);
		}
		return sVerName;
	}

	/**
	 * Returns 0 if the package lookup throws.
	 */
	public static final int getVersionCode(Context tContext) {
		int iVerCode = 0;// 版本代码
		try {
			PackageInfo tPackageInfo = tContext.getPackageManager().getPackageInfo(tContext.getPackageName(), 0);
			iVerCode = tPackageInfo.versionCode;// 版本号
		} catch (Exception e) {
			msLogger.error(GameHelper.class.getName() + "#getVersionCode() error occurred!!!", e);
		}
		return iVerCode;
	}

	/**
	 * Devices reporting PHONE_TYPE_NONE get Settings.Secure.ANDROID_ID, others the telephony
	 * device id. Exceptions from either call are not caught here.
	 */
	public static final String getDeviceId(Context tContext) {
		String sDeviceId = "";
		TelephonyManager tTelephonyManager = (TelephonyManager) tContext.getSystemService(Context.TELEPHONY_SERVICE);
		sDeviceId = tTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ? Settings.Secure.getString(tContext.getContentResolver(), Settings.Secure.ANDROID_ID)
				: tTelephonyManager.getDeviceId();
		return sDeviceId;
	}

	/**
	 * Hashes the whole array in one digest call. BigInteger(1, …) treats the 16 bytes as positive,
	 * so a leading 0x80 byte does not yield a minus sign, and %X prints uppercase hex.
	 */
	public static final String md5(byte[] bytes) {
		String sResult = "";

		try {
			MessageDigest tMessageDigest = MessageDigest.getInstance("MD5");
			// Zero-padded to 32 hex digits. Returns "" if MD5 is unavailable.
			sResult = String.format("%032X", new BigInteger(1, tMessageDigest.digest(bytes)));
		} catch (Exception e) {
			msLogger.error(GameHelper.class.getName() + "#md5() error occurred!!!", e);
		}

		return sResult;
	}

	/**
	 * Streams the file in 1 KB blocks into the digest, so large files are never fully loaded; the
	 * stream is closed in finally whether or not reading succeeds.
	 */
	public static final String md5(File file) {
		MessageDigest md5;
		FileInputStream in = null;

		byte[] buffer = new byte[1024];

		String sMd5 = "";
		try {
			md5 = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);

			while (true) {
				int len = in.read(buffer);
				if (len == -1) break;
				md5.update(buffer, 0, len);
			}

			// Zero-padded to 32 hex digits too. Returns "" when the file can't be read.
			sMd5 = String.format("%032X", new BigInteger(1, md5.digest()));

		} catch (NoSuchAlgorithmException e) {
			msLogger.debug(GameHelper.class.getName() + "#md5() error occurred!!!", e);
		} catch (IOException e) {
			msLogger.debug(GameHelper.class.getName() + "#md5() error occurred!!!", e);
		} finally {
			slientClose(in);
		}

		return sMd5;
	}

	/**
	 * Returns "" for null bytes and for an unsupported charset name.
	 */
	public static final String getString(byte[] tBytes, String sCharset) {
		try {
			if (tBytes != null) return new String(tBytes, sCharset);
		} catch (UnsupportedEncodingException e) {
			msLogger.debug(GameHelper.class.getName() + "#getString() error occurred!!!", e);
		}
		return "";
	}

	/**
	 * Must be set before any UI or GL forwarding, or those requests are dropped.
	 */
	public static final void setGameHelperCallback(GameHelperCallback gameHelperCallback) {
		msGameHelperCallback = gameHelperCallback;
	}

	public static final void setContext(Context context) {
		msContext = context;
	}

	/**
	 * Silently drops the runnable when no callback is set.
	 */
	public static final void runOnGLThread(Runnable runnable) {
		if (msGameHelperCallback != null) {
			msGameHelperCallback.runOnGLThread(runnable);
		}
	}

	public static final void setGLBackground(final int resid)
	{
		if (msGameHelperCallback != null)
		{
			// The runnable reads msGameHelperCallback again when it runs on the UI thread, not
			// when it is posted; the other posted runnables do the same.
			msGameHelperCallback.runOnUiThread(new Runnable() {
				public void run()
				{
					msGameHelperCallback.setGLBackground(resid);
				}
			});

		}
	}
	
	public static final void exitGame(final boolean confirm) {
		if (msGameHelperCallback != null) {
			msGameHelperCallback.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					msGameHelperCallback.exitGame(confirm);
				}
			});
		}
	}

	/**
	 * Credentials are captured as finals for the posted runnable and handed to the callback on the
	 * UI thread.
	 */
	public static final void doLogin(final String tUsername, final String tPassword) {
		if (msGameHelperCallback != null) {
			msGameHelperCallback.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					msGameHelperCallback.doLogin(tUsername, tPassword);
				}
			});
		}
	}
	
	public static final void doLogin2(final String tUsername, final String tPassword) {
		if (msGameHelperCallback != null) {
			msGameHelperCallback.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					msGameHelperCallback.doLogin2(tUsername, tPassword);
				}
			});
		}
	}
	
	public static final void openIMEKeyboard(final String originText, final int maxLength, final int lineCount) {
		if (msGameHelperCallback != null) {
			msGameHelperCallback.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					msGameHelperCallback.openIMEKeyboard(originText, maxLength, lineCount);
				}
			});
		}
	}

	public static final void closeIMEKeyboard() {
		if (msGameHelperCallback != null) {
			msGameHelperCallback.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					msGameHelperCallback.closeIMEKeyboard();
				}
			});
		}
	}

	public static final void showProgressView(final boolean flag) {
		if (msGameHelperCallback != null) {
			msGameHelperCallback.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					msGameHelperCallback.showProgressView(flag);
				}
			});
		}
	}

	/**
	 * Unlike its neighbours, calls the callback on the caller's thread and returns its result
	 * directly.
	 */
	public static final boolean purchase(final String rspInfo) {
		if (msGameHelperCallback != null) {
			return msGameHelperCallback.purchase(rspInfo);
		}
		return false;
	}

	/**
	 * Returns true once the runnable is posted, not once the callback has handled it.
	 */
	public static final boolean loginCallback(final String rspInfo) {
		if (msGameHelperCallback != null) {
			msGameHelperCallback.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					msGameHelperCallback.loginCallback(rspInfo);
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * True means only that the request was posted to the UI thread.
	 */
	public static final boolean showWebFromFile(final String localHtmlPath) {
		if (msGameHelperCallback != null) {
			msGameHelperCallback.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					msGameHelperCallback.showWebFromFile(localHtmlPath);
				}
			});
			return true;
		}
		return false;
	}

	public static final boolean showWebFromUrl(final String url) {
		if (msGameHelperCallback != null) {
			msGameHelperCallback.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					msGameHelperCallback.showWebFromUrl(url);
				}
			});
			return true;
		}
		return false;
	}

	public static final void closeWebView() {
		if (msGameHelperCallback != null) {
			msGameHelperCallback.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					msGameHelperCallback.closeWebView();
				}
			});
		}
	}

	public static final void fadeOut() {
		if (msGameHelperCallback != null) {
			msGameHelperCallback.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					msGameHelperCallback.fadeOut();
				}
			});
		}
	}

	public static final void fadeIn() {
		if (msGameHelperCallback != null) {
			msGameHelperCallback.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					msGameHelperCallback.fadeIn();
				}
			});
		}
	}

	/**
	 * Gives "" until setContext has been called.
	 */
	public static final String getPackageName() {
		return msContext != null ? msContext.getPackageName() : "";
	}

	/**
	 * Delivers the login result to native code on the GL thread; with no callback set, it is
	 * dropped.
	 */
	public static final void onLoginComplete(final String loginInfo) {
		if (msGameHelperCallback != null) {
			msGameHelperCallback.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					GameRenderer.nativeLoginComplete(loginInfo);
				}
			});
		}
	}

	/**
	 * Same GL-thread hand-off for a purchase result.
	 */
	public static final void onChargeComplete(final String chargeInfo) {
		if (msGameHelperCallback != null) {
			msGameHelperCallback.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					GameRenderer.nativePurchaseResult(chargeInfo);
				}
			});
		}
	}

	public static final void onWebLoadFinished(final String url) {
		if (msGameHelperCallback != null) {
			msGameHelperCallback.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					GameRenderer.nativeWebLoadFinished(url);
				}
			});
		}
	}

	/**
	 * All three values are captured and passed unchanged to the native handler.
	 */
	public static final void onWebLoadErrorOccurred(final String url, final int errorCode, final String description) {
		if (msGameHelperCallback != null) {
			msGameHelperCallback.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					GameRenderer.nativeWebLoadErrorOccurred(url, errorCode, description);
				}
			});
		}
	}

	public static final void onWebCallback(final String callbackInfo) {
		if (msGameHelperCallback != null) {
			msGameHelperCallback.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					GameRenderer.nativeWebCallback(callbackInfo);
				}
			});
		}
	}

	/**
	 * Native notification that a fade-out finished, posted to the GL thread.
	 */
	public static final void onFadeOutCallback() {
		if (msGameHelperCallback != null) {
			msGameHelperCallback.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					GameRenderer.nativeFadeOutCallback();
				}
			});
		}
	}

	public static final void onFadeInCallback() {
		if (msGameHelperCallback != null) {
			msGameHelperCallback.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					GameRenderer.nativeFadeInCallback();
				}
			});
		}
	}
	
	/**
	 * Synchronous query on the caller's thread; false when no callback is set.
	 */
	public static final boolean isAccountBind(){
		if (msGameHelperCallback != null) {
			return	msGameHelperCallback.isAccountBind();
		}
		return false;
	}

	public static final void showEditboxDialog(final String inputText, final String messageHint){
		if (msGameHelperCallback != null){
			msGameHelperCallback.runOnUiThread(new Runnable() {
				public void run(){
					msGameHelperCallback.showEditboxDialog(inputText, messageHint);
				}
			});
		}
	}
	
	public static final void bindAccount(){
		if (msGameHelperCallback != null) {
			msGameHelperCallback.runOnUiThread(new Runnable() {
				public void run()
				{
					msGameHelperCallback.bindAccount();
				}
			});
		}
	}
	/**
	 * Reports the outcome of bindAccount back to native code on the GL thread.
	 */
	public static final void onAccountBind(final boolean result){
		if (msGameHelperCallback != null) {
			msGameHelperCallback.runOnGLThread(new Runnable() {
				public void run(){
					GameRenderer.nativeOnAccountBind(result);
				}
			});
		}
	}
	
	/**
	 * Traces to stdout on entry and again when the runnable runs on the GL thread.
	 */
	public static final void onReLogin(final String rspInfo){
		System.out.println("GameHelper::onReLogin");
		if (msGameHelperCallback != null){
			msGameHelperCallback.runOnGLThread(new Runnable() {
				public void run(){
					System.out.println("GameHelper::onReLogin::run");
					GameRenderer.nativeRelogin(rspInfo);
				}
			});
		}
	}
	
	/**
	 * Builds a JSON object with the keys "model" and "manufacturer" from Build and returns its
	 * text form; on JSONException the partly filled object is still returned.
	 */
	public static final String getDeviceInfo(){
		JSONObject rspInfo = new JSONObject();
		
		try {
			rspInfo.put("model", Build.MODEL);
			rspInfo.put("manufacturer", Build.MANUFACTURER);
			
		} catch (JSONException e) {
			msLogger.error(GameHelper.class.getName() + "#getDeviceInfo() error occurred!!!", e);
		}
		
		return rspInfo.toString();
	}
		
	/**
	 * Turns a JSON event from the game into a UMGameAgent analytics call. eventId is optional,
	 * giving "" through optString, but eventName, accountID, userID, paramInt and paramStr1 to
	 * paramStr4 are required: any missing key makes getString throw, and nothing is sent.
	 */
	public static final void userData_information_statistics(String userData){	  

		//参数的解析，
		try {
			JSONObject json = new JSONObject(userData);
			String eventId = json.optString("eventId");
			String eventName = json.getString("eventName");
			// Read only so that a missing accountID or userID aborts the event; the values are
			// unused.
			json.getString("accountID");
			json.getString("userID");
			String paramInt = json.getString("paramInt");
			String paramStr1 = json.getString("paramStr1");
			String paramStr2 = json.getString("paramStr2");
			String paramStr3 = json.getString("paramStr3");
			String paramStr4 = json.getString("paramStr4");
			
			// Both eventId and eventName must be non-empty; an absent eventId reads as "" and so
			// skips the event.
			if(!"".equals(eventId) && !"".equals(eventName)){
		
				// The three level events pass paramInt as the level identifier to the matching
				// UMGameAgent level call; every other name becomes a custom event.
				if(eventName.equals("enter_level_id")){
					/**
					 * 玩家进入某关卡时调用
					 */
					UMGameAgent.startLevel(paramInt);
				}else if(eventName.equals("pass_level_id")){
					/**
					 * 统计玩家成功完成某一关卡的情况
					 */				
					UMGameAgent.finishLevel(paramInt);
				}else if(eventName.equals("fail_level_id")){
					/**
					 * 统计玩家某一关卡的失败情况
					 */			
					UMGameAgent.failLevel(paramInt);
				}else{
					HashMap<String,String> map = new HashMap<String, String>();
					// Names quick_clear_level_4 through 6 also get a shared "quick_clear_level"
					// key alongside their own.
					if("quick_clear_level_4".equals(eventName) || "quick_clear_level_5".equals(eventName) || "quick_clear_level_6".equals(eventName)){
						map.put("quick_clear_level", "quick_clear_level");
					}
					map.put(eventName, eventName);
					map.put("paramInt", paramInt);
					map.put("paramStr1", paramStr1);
					map.put("paramStr2", paramStr2);
					map.put("paramStr3", paramStr3);
					map.put("paramStr4", paramStr4);
					// Needs msContext from setContext; the map holds the event name as a key plus
					// the five param values.
					UMGameAgent.onEvent(msContext, eventId, map);
				}
			}

		} catch (Exception e) {
			// Any parse or analytics failure is printed and swallowed, so callers never see it.
			e.printStackTrace();
			 
		}

	
		
	}
	
	/**
	 * Forwards on the caller's thread with no UI or GL hand-off, unlike the GameHelperCallback
	 * methods.
	 */
	public static final void moreGameCallBack(String moreGameIndex){
		if(msMoreGameOnclickCallback!= null){
			msMoreGameOnclickCallback.moreGameCallBack(moreGameIndex);
		}
	
	}
	
	/**
	 * Direct call on the caller's thread; ignored when no data callback is set.
	 */
	public static final void userDataCallBack(String userData){
		if(msGameDataCallback != null){
			msGameDataCallback.userDataCallBack(userData);
		}
	}
	
	/**
	 * Direct call on the caller's thread; ignored when no event callback is set.
	 */
	public static final void userInfoCallBack(String userInfo){
			if(msGameEventCallback != null){
				msGameEventCallback.userInfoCallBack(userInfo);
			}
	}
}

/*
 * Robolectric tests of GameActivity's bridge to the engine. Each test boots the game first and
 * keeps the activity's top frame. In that frame, child 0 is the GameEditField, 1 the
 * GameGLSurfaceView, 2 the progress overlay and 3 the GameWebView. Calls are made through
 * GameHelper, the views and the channel actions. The engine side is checked as ordered lines in
 * the engine log, and analytics calls are checked in UMGameAgent.RECORD. Delayed UI work is driven
 * by advancing the main looper's clock.
 */
package org.elmetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.umeng.analytics.game.UMGameAgent;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.elmetra.lib.GameActivity;
import org.elmetra.lib.GameEditField;
import org.elmetra.lib.GameGLSurfaceView;
import org.elmetra.lib.GameHelper;
import org.elmetra.lib.GamePadConvert;
import org.elmetra.lib.GameRenderer;
import org.elmetra.lib.GameWebView;
import org.elmetra.libkylin3d.R;
import org.elmetra.stubs.Device;
import org.elmetra.view.EditboxDialog;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

public class EngineTest extends AppTestBase {
	private GameActivity mGame;
	private ViewGroup mFrame;

	@Before
	public void startGame() throws Exception {
		// RECORD is cleared before boot so that the game's "init" call is the first entry
		// recorded.
		UMGameAgent.RECORD.clear();
		mGame = bootGame();
		mFrame = (ViewGroup) ((ViewGroup) mGame.findViewById(android.R.id.content)).getChildAt(0);
	}

	private GameGLSurfaceView glView() {
		return (GameGLSurfaceView) mFrame.getChildAt(1);
	}

	/**
	 * Advances the main looper's clock by millis and runs each task that falls due. With 0 it runs
	 * only the tasks already due.
	 */
	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static MotionEvent touch(int action, float... xy) {
		// Pairs of values give one pointer each, with ids 0, 1 and so on. For example, 50, 100,
		// 250, 100 gives pointer 0 at (50,100) and pointer 1 at (250,100). The remaining obtain
		// arguments keep meta state, buttons, device, edges, source and flags at 0, and both
		// precisions at 1.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void gameActivityBuildsItsViewsAndTellsTheEnginePauseAndResume() {
		// Boot creates the assets/xy_save folder under the files directory.
		assertTrue(new File(mGame.getFilesDir(), "assets/xy_save").isDirectory());
		assertTrue(mFrame.getChildAt(0) instanceof GameEditField);
		assertEquals(R.drawable.background2, shadowOf(glView().getBackground()).getCreatedFromResId());
		assertEquals(View.GONE, mFrame.getChildAt(2).getVisibility());
		assertTrue(mFrame.getChildAt(3) instanceof GameWebView);
		assertEquals(View.GONE, mFrame.getChildAt(3).getVisibility());
		awaitEngine("nativeOnResume");

		InstrumentationRegistry.getInstrumentation().callActivityOnPause(mGame);
		// The expected text spans consecutive log lines, so pause must be logged right after the
		// first resume.
		awaitEngine("nativeOnResume\nnativeOnPause");
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(mGame);
		awaitEngine("nativeOnResume\nnativeOnPause\nnativeOnResume");
		assertEquals("[init, onResume, onPause, onResume]", UMGameAgent.RECORD.toString());
	}

	@Test
	public void touchesPinchAndKeysReachTheEngineAndBackAsks() {
		glView().onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		// The pointer index, 1, is shifted into the action bits, giving two pointers 100 px apart.
		glView().onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
		glView().onTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 100, 250, 100));
		glView().onTouchEvent(touch(MotionEvent.ACTION_UP, 30, 40));
		glView().onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		glView().onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		// The move spreads the pointers from 100 to 200 px apart. The expected scale line carries
		// their starting midpoint, 150,100, and 0.50 twice. 29 is the value of KEYCODE_A.
		awaitEngine("nativeTouchesBegin 0 10.0 20.0\nnativeScaleView 150.0 100.0 0.50 0.50\n"
			+ "nativeTouchesMove 0:50.0,100.0 1:250.0,100.0\nnativeTouchesEnd 0 30.0 40.0\n"
			+ "nativeKeyDown 29\nnativeKeyUp 29");

		mGame.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back on the game activity asks before exiting, with the same message as the logo screen.
		assertEquals(mGame.getString(R.string.txt_exit_message),
			shadowOf((AlertDialog) Device.dialog()).getMessage().toString());
	}

	@Test
	public void surfaceCreatedInitsTheEngineAndClearsTheBackground() throws Exception {
		glView().onSizeChanged(800, 480, 0, 0);
		// mRenderer has no accessor, so it is read by reflection.
		Field field = GameGLSurfaceView.class.getDeclaredField("mRenderer");
		field.setAccessible(true);
		GameRenderer renderer = (GameRenderer) field.get(glView());
		renderer.onSurfaceCreated(null, null);
		renderer.onDrawFrame(null);
		String files = mGame.getFilesDir().getAbsolutePath();
		// nativeInit gets the size, the package name, the APK path, the files directory with a
		// trailing slash, and westtravel.dat inside it. The first frame must follow it.
		awaitEngine("nativeInit 800 480 org.elmetra.libkylin3d " + mGame.getPackageResourcePath() + " "
			+ files + "/ " + files + "/westtravel.dat\nnativeRender");
		// After the first frame, the GL view's background is gone.
		assertNull(glView().getBackground());
	}

	@Test
	public void keyboardEditFieldHandsEachChangeToTheEngine() {
		GameEditField field = (GameEditField) mFrame.getChildAt(0);
		InputMethodManager imm = (InputMethodManager) mGame.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Opening the keyboard puts "abc" in the field, focuses it and shows the soft input.
		GameHelper.openIMEKeyboard("abc", 0, 3);
		idleFor(0);
		assertEquals("abc", field.getText().toString());
		assertTrue(field.hasFocus());
		assertTrue(shadowOf(imm).isSoftInputVisible());

		field.onCreateInputConnection(new EditorInfo()).commitText("d", 1);
		// Each commit reaches the engine. Committing "d" gives "dabc" with both numbers 1.
		awaitEngine("nativeSetEditText dabc 1 1");
		GameHelper.closeIMEKeyboard();
		idleFor(0);
		assertFalse(shadowOf(imm).isSoftInputVisible());
		assertTrue(glView().hasFocus());
		field.onCreateInputConnection(new EditorInfo()).commitText("e", 1);
		// Once the keyboard is closed, focus returns to the GL view, and a commit must not reach
		// the engine within 300 ms.
		assertFalse(Device.idleUntil(() -> engine().contains("deabc"), 300));
	}

	@Test
	public void editBoxOpensOnceAndOkHandsItsText() {
		GameHelper.showEditboxDialog("hello", "type here");
		// While the first box is open, a second request shows nothing, so only one dialog is ever
		// shown.
		GameHelper.showEditboxDialog("again", "ignored");
		EditboxDialog dialog = (EditboxDialog) ShadowDialog.getLatestDialog();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		EditText box = (EditText) dialog.findViewById(R.id.editbox);
		assertEquals("hello", box.getText().toString());
		assertEquals("type here", box.getHint().toString());

		box.setText("world");
		press(dialog.findViewById(R.id.btn_ok));
		assertFalse(dialog.isShowing());
		awaitEngine("nativeSetEditText world 5 5");
		GameHelper.showEditboxDialog("next", "");
		// After OK dismisses the box, a new request opens a fresh dialog.
		assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void progressOverlayShowsAfterASecondUnlessHiddenFirst() {
		View overlay = mFrame.getChildAt(2);
		GameHelper.showProgressView(true);
		// The overlay shows only once a full 1000 ms has passed: at 999 ms it is still gone, and 1
		// ms later it is visible.
		idleFor(999);
		assertEquals(View.GONE, overlay.getVisibility());
		idleFor(1);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		GameHelper.showProgressView(false);
		assertEquals(View.GONE, overlay.getVisibility());

		// Hiding it at 500 ms cancels the pending show, so it is still gone 1000 ms later.
		GameHelper.showProgressView(true);
		idleFor(500);
		GameHelper.showProgressView(false);
		idleFor(1000);
		assertEquals(View.GONE, overlay.getVisibility());
	}

	@Test
	public void webViewPagesErrorsAndCommandsReachTheEngine() throws Exception {
		GameWebView web = (GameWebView) mFrame.getChildAt(3);
		WebViewClient client = shadowOf(web).getWebViewClient();
		String page = "file:///" + mGame.getFilesDir().getAbsolutePath() + "/assets/help/index.html";
		// showWebFromFile takes a path under the files directory's assets folder and loads it as a
		// file URL.
		assertTrue(GameHelper.showWebFromFile("/help/index.html"));
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		// The test drives the client's callbacks itself. A finished page makes the web view
		// visible.
		client.onPageFinished(web, page);
		assertEquals(View.VISIBLE, web.getVisibility());

		assertTrue(GameHelper.showWebFromUrl("http://127.0.0.1:18080/news"));
		assertEquals("http://127.0.0.1:18080/news", shadowOf(web).getLastLoadedUrl());
		client.onPageFinished(web, "http://127.0.0.1:18080/news");
		client.onReceivedError(web, -2, "unreachable", "http://127.0.0.1:18080/news");
		// The page bridge is registered under the name "Game".
		Object game = shadowOf(web).getJavascriptInterface("Game");
		// from target 17 on, page script reaches only the bridge's @JavascriptInterface methods
		assertTrue(mGame.getApplicationInfo().targetSdkVersion >= 17);
		Method sendCommand = game.getClass().getMethod("sendCommand", String.class);
		assertTrue("page script can't reach Game.sendCommand", sendCommand.isAnnotationPresent(JavascriptInterface.class));
		sendCommand.invoke(game, "{\"cmd\":1}");
		// A file page is reported by the path given to showWebFromFile, and a URL page by its URL.
		// The error line carries the code and the description.
		awaitEngine("nativeWebLoadFinished /help/index.html\nnativeWebLoadFinished http://127.0.0.1:18080/news\n"
			+ "nativeWebLoadErrorOccurred http://127.0.0.1:18080/news -2 unreachable\nnativeWebCallback {\"cmd\":1}");

		GameHelper.closeWebView();
		assertEquals(View.GONE, web.getVisibility());
	}

	@Test
	public void fadesEndInTheirCallbacks() {
		// Each fade reports its own callback once 1000 ms have passed.
		GameHelper.fadeOut();
		idleFor(1000);
		awaitEngine("nativeFadeOutCallback");
		GameHelper.fadeIn();
		idleFor(1000);
		awaitEngine("nativeFadeOutCallback\nnativeFadeInCallback");
	}

	@Test
	public void purchaseAndSignInGoToTheChannelsStandIns() {
		// A purchase goes to the action registered for its JSON "channel". It returns true for
		// "local" and false for an unknown channel or text that is not JSON.
		assertTrue(GameHelper.purchase("{\"channel\":\"local\",\"productid\":\"gems\"}"));
		awaitEngine("nativePurchaseResult {\"ret\":1}");
		assertFalse(GameHelper.purchase("{\"channel\":\"elsewhere\"}"));
		assertFalse(GameHelper.purchase("not json"));

		assertTrue(GameHelper.loginCallback("{\"channel\":\"local\"}"));
		awaitEngine("nativePurchaseResult {\"ret\":1}\nnativeLoginComplete {\"ret\":1}");
		assertFalse(mGame.loginCallback("{\"channel\":\"elsewhere\"}"));
	}

	/**
	 * Builds an event with fixed parameters. The eventId key is added only when id is not null.
	 */
	private static String event(String id, String name) throws Exception {
		JSONObject event = new JSONObject().put("eventName", name).put("accountID", "a1").put("userID", "u1")
			.put("paramInt", "3").put("paramStr1", "s1").put("paramStr2", "").put("paramStr3", "").put("paramStr4", "");
		return (id == null ? event : event.put("eventId", id)).toString();
	}

	@Test
	public void levelAndCustomEventsReachTheAnalytics() throws Exception {
		UMGameAgent.RECORD.clear();
		GameHelper.userData_information_statistics(event("e1", "enter_level_id"));
		GameHelper.userData_information_statistics(event("e2", "pass_level_id"));
		GameHelper.userData_information_statistics(event("e3", "fail_level_id"));
		GameHelper.userData_information_statistics(event("e4", "quick_clear_level_4"));
		// With no eventId and with a removed paramStr4, events produce no record. org.json's put
		// with a null value removes the key.
		GameHelper.userData_information_statistics(event(null, "enter_level_id"));
		GameHelper.userData_information_statistics(new JSONObject(event("e5", "boss")).put("paramStr4", null).toString());
		// The three level names call startLevel, finishLevel and failLevel with paramInt, 3. The
		// quick_clear_level_4 event goes to onEvent, whose map holds the string parameters plus
		// both the prefix and the full name as keys.
		assertEquals("[startLevel 3, finishLevel 3, failLevel 3, onEvent e4 {paramInt=3, paramStr1=s1, paramStr2=, "
			+ "paramStr3=, paramStr4=, quick_clear_level=quick_clear_level, quick_clear_level_4=quick_clear_level_4}]",
			UMGameAgent.RECORD.toString());
	}

	@Test
	public void exitAndTheOtherEngineCalls() {
		GameHelper.setGLBackground(R.drawable.background2);
		assertEquals(R.drawable.background2, shadowOf(glView().getBackground()).getCreatedFromResId());
		assertEquals("{\"model\":\"" + Build.MODEL + "\",\"manufacturer\":\"" + Build.MANUFACTURER + "\"}",
			GameHelper.getDeviceInfo());
		assertEquals("org.elmetra.libkylin3d", GameHelper.getPackageName());
		// The telephony service's device id is set here, and getDeviceId must return it unchanged.
		shadowOf((TelephonyManager) mGame.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		assertEquals("356938035643809", GameHelper.getDeviceId(mGame));
		assertEquals("1.0", GameHelper.getVersionName(mGame));
		assertEquals(1, GameHelper.getVersionCode(mGame));
		assertEquals(mGame.getFilesDir().getAbsolutePath(), GameHelper.getWriteablePath(mGame));
		// The external storage directory is created so that getWriteablePath0 returns it.
		Environment.getExternalStorageDirectory().mkdirs();
		assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), GameHelper.getWriteablePath0(mGame));

		List<String> heard = new ArrayList<String>();
		// Callbacks set on a new GameHelper instance are the ones the static callback methods
		// call.
		GameHelper helper = new GameHelper();
		helper.setMoreGameOnclickCallback(index -> heard.add("more " + index));
		helper.setGameDataCallback(data -> heard.add("data " + data));
		helper.setGameEventCallback(info -> heard.add("info " + info));
		GameHelper.moreGameCallBack("2");
		GameHelper.userDataCallBack("d");
		GameHelper.userInfoCallBack("i");
		assertEquals("[more 2, data d, info i]", heard.toString());
		// Gamepad B maps to Back, A to DPAD center and media stop to Menu. Other keys pass through
		// unchanged.
		assertEquals(KeyEvent.KEYCODE_BACK, GamePadConvert.keyConvert(KeyEvent.KEYCODE_BUTTON_B));
		assertEquals(KeyEvent.KEYCODE_DPAD_CENTER, GamePadConvert.keyConvert(KeyEvent.KEYCODE_BUTTON_A));
		assertEquals(KeyEvent.KEYCODE_MENU, GamePadConvert.keyConvert(KeyEvent.KEYCODE_MEDIA_STOP));
		assertEquals(KeyEvent.KEYCODE_A, GamePadConvert.keyConvert(KeyEvent.KEYCODE_A));

		// With true, exitGame asks first, and the negative answer keeps the process alive. With
		// false, it finishes the activity and kills the process at once.
		GameHelper.exitGame(true);
		AlertDialog dialog = (AlertDialog) Device.dialog();
		assertEquals(mGame.getString(R.string.txt_exit_message), shadowOf(dialog).getMessage().toString());
		press(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		GameHelper.exitGame(false);
		assertTrue(mGame.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}

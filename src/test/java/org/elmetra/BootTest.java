/*
 * Robolectric tests of the start-up screen, LogoActivity. They boot to the game with the
 * GameServer from AppTestBase, with a packed data file that has no version number, and with the
 * server in maintenance or stopped. Another test uses a mobile connection and then brings the logo
 * screen to the front again. Outcomes are read from the dialogs and toasts shown, the activities
 * finished or started, whether the process was killed, and the engine log.
 */
package org.elmetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.elmetra.activity.GameLauncherActivity;
import org.elmetra.activity.LogoActivity;
import org.elmetra.lib.GameHelper;
import org.elmetra.libkylin3d.R;
import org.elmetra.stubs.Device;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class BootTest extends AppTestBase {
	@Test
	public void logoScreenSaysItIsChecking() {
		Activity logo = Device.launch();
		TextView text = (TextView) logo.findViewById(R.id.app_logo_textview);
		// Right after launch, the logo screen shows the checking-for-update text.
		assertEquals(logo.getString(R.string.txt_check_update), text.getText().toString());
	}

	@Test
	public void bootReachesTheLauncherAndTheEngine() throws Exception {
		assertEquals(GameLauncherActivity.class, bootGame().getClass());
		awaitEngine("nativeOnResume");
	}

	@Test
	public void aStoredPackWhoseVersionIsNoNumberReadsAsVersion0() throws Exception {
		// The stored pack is a zip that holds only an empty assets/ver.dat entry. Boot must still
		// reach the engine with it in place.
		File stored = new File(RuntimeEnvironment.getApplication().getFilesDir(), GameHelper.msAssetFile);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(stored))) {
			zip.putNextEntry(new ZipEntry("assets/ver.dat"));
		}
		bootGame();
		awaitEngine("nativeOnResume");
	}

	@Test
	public void maintenanceShowsTheServersMessageAndExitEndsTheProcess() throws Exception {
		// A maintain.txt in the server's data folder makes the logo screen show its text in a
		// message that cannot be cancelled.
		Files.write(new File(mData, "maintain.txt").toPath(), "Back at noon".getBytes(StandardCharsets.UTF_8));
		Activity logo = Device.launch();
		AlertDialog dialog = awaitMessage("Back at noon");
		assertFalse(shadowOf(dialog).isCancelable());
		press(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		// OK both finishes the logo screen and kills the process.
		assertTrue(logo.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void serverDownGivesConnectFailed() {
		mServer.stop();
		mServer = null;
		Activity logo = Device.launch();
		AlertDialog dialog = awaitMessage(logo.getString(R.string.txt_connect_server_failed));
		assertFalse(shadowOf(dialog).isCancelable());
		// No activity is started after the failure, so boot stops at this message.
		assertNull(shadowOf(logo).getNextStartedActivity());
	}

	@Test
	public void mobileDataWarnsBackAsksAndBroughtToFrontFinishes() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is a connected mobile one. The test expects a toast warning that
		// there is no Wi-Fi.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
			ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		Activity logo = Device.launch();
		assertEquals(logo.getString(R.string.txt_no_wifi_prompt), ShadowToast.getTextOfLatestToast());

		logo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) Device.dialog();
		assertEquals(logo.getString(R.string.txt_exit_message), shadowOf(dialog).getMessage().toString());
		// The negative button of the exit question only closes it and leaves the process alive.
		press(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		// A new LogoActivity whose intent has FLAG_ACTIVITY_BROUGHT_TO_FRONT must already be
		// finishing when onCreate returns.
		Intent again = new Intent(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		assertTrue(Robolectric.buildActivity(LogoActivity.class, again).create().get().isFinishing());
	}
}

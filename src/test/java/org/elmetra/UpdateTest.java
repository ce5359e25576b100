package org.elmetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.elmetra.activity.GameLauncherActivity;
import org.elmetra.activity.GameUpdateActivity;
import org.elmetra.lib.GameHelper;
import org.elmetra.libkylin3d.R;
import org.elmetra.stubs.Device;
import org.elmetra.stubs.GameServer;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class UpdateTest extends AppTestBase {
	/**
	 * An asset pack as makeLibrary reads it: its version and the engine with padding bytes after
	 * it, so that an extracted engine tells its pack. Its md5 starts with 0.
	 */
	private static byte[] pack(long version, int padding) throws Exception {
		byte[] engine;
		try (ZipFile apk = new ZipFile(RuntimeEnvironment.getApplication().getPackageResourcePath());
		     InputStream in = apk.getInputStream(apk.getEntry(GameHelper.msLibraryPath))) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			byte[] pad = new byte[padding];
			new Random(version).nextBytes(pad);
			bytes.write(pad);
			engine = bytes.toByteArray();
		}
		for (int n = 0; ; n++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				zip.putNextEntry(new ZipEntry("assets/ver.dat"));
				zip.write((version + "\n").getBytes(StandardCharsets.UTF_8));
				zip.putNextEntry(new ZipEntry(GameHelper.msLibraryPath));
				zip.write(engine);
				zip.setComment(String.valueOf(n));
			}
			if (md5(bytes.toByteArray()).startsWith("0")) {
				return bytes.toByteArray();
			}
		}
	}

	private static String md5(byte[] bytes) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
	}

	private File serve(String name, byte[] bytes) throws Exception {
		File file = new File(mData, name);
		file.getParentFile().mkdirs();
		return Files.write(file.toPath(), bytes).toFile();
	}

	private static File files(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	/** Boots to the update dialog and presses Update: the update screen as Android starts it. */
	private static Activity pressUpdate() throws Exception {
		Activity logo = Device.launch();
		assertTrue(Device.idleUntil(() -> Device.dialog() instanceof AlertDialog, 10000));
		press(((AlertDialog) Device.dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		Activity update = Device.follow(logo);
		assertTrue(update instanceof GameUpdateActivity);
		return update;
	}

	/** Waits until the update screen asks for the game activity, its engine extracted. */
	private static void awaitGame(Activity update) throws Exception {
		assertTrue(Device.idleUntil(() -> update.isFinishing(), 20000));
		Intent game = shadowOf(update).getNextStartedActivity();
		assertEquals(GameLauncherActivity.class.getName(), game.getComponent().getClassName());
	}

	@Test
	public void updateDialogShowsTheSizeAndUpdateStartsTheUpdater() throws Exception {
		serve("asset/2.zip", pack(2, 3 * 1024 * 1024));
		Activity logo = Device.launch();
		assertTrue(Device.idleUntil(() -> Device.dialog() instanceof AlertDialog, 10000));
		AlertDialog dialog = (AlertDialog) Device.dialog();
		float mib = new File(mData, "asset/2.zip").length() / (1024f * 1024f);
		assertEquals(String.format(logo.getString(R.string.txt_update_resource_prompt), mib),
			shadowOf(dialog).getMessage().toString());
		assertTrue(String.format("%.1f", mib).startsWith("3."));

		press(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		Intent intent = shadowOf(logo).getNextStartedActivity();
		assertEquals(GameUpdateActivity.class.getName(), intent.getComponent().getClassName());
		assertNotNull(intent.getSerializableExtra("asset"));
		assertTrue(logo.isFinishing());
	}

	@Test
	public void fullAssetPackIsCheckedInstalledAndGivesTheEngine() throws Exception {
		byte[] pack = pack(2, 4000);
		serve("asset/2.zip", pack);
		awaitGame(pressUpdate());
		assertArrayEquals(pack, Files.readAllBytes(files(GameHelper.msAssetFile).toPath()));
		try (ZipFile zip = new ZipFile(files(GameHelper.msAssetFile))) {
			assertEquals(zip.getEntry(GameHelper.msLibraryPath).getSize(), files(GameHelper.msLibraryFile).length());
		}
	}

	@Test
	public void assetPatchIsMergedAndABrokenOneOffersTheFullDownload() throws Exception {
		byte[] old = pack(1, 3000);
		byte[] pack = pack(2, 5000);
		serve("asset/1.zip", old);
		serve("asset/2.zip", pack);
		Files.write(files(GameHelper.msAssetFile).toPath(), old);
		awaitGame(pressUpdate());
		assertArrayEquals(pack, Files.readAllBytes(files(GameHelper.msAssetFile).toPath()));

		Files.write(files(GameHelper.msAssetFile).toPath(), old);
		serve("patch/asset-1-2.patch", "not a patch".getBytes(StandardCharsets.UTF_8));
		Activity update = pressUpdate();
		AlertDialog dialog = awaitMessage(update.getString(R.string.txt_patch_failed));
		press(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		awaitGame(update);
		assertArrayEquals(pack, Files.readAllBytes(files(GameHelper.msAssetFile).toPath()));
	}

	@Test
	public void apkUpdateEndsInTheInstallIntent() throws Exception {
		byte[] apk = Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getPackageResourcePath()).toPath());
		byte[] newer = pack(9, 2000);
		serve("apk/1.apk", apk);
		serve("apk/2.apk", newer);
		for (boolean patch : new boolean[] { true, false }) {
			if (!patch) {
				new File(mData, "apk/1.apk").delete();
			}
			Activity update = pressUpdate();
			assertTrue(Device.idleUntil(() -> update.isFinishing(), 20000));
			Intent install = shadowOf(update).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertArrayEquals(newer, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		}
	}

	@Test
	public void progressScreenShowsSizeProgressAndSpeed() throws Exception {
		serve("asset/2.zip", pack(2, 200 * 1024));
		serve("rate.txt", "80".getBytes(StandardCharsets.UTF_8));
		Activity update = pressUpdate();
		TextView speed = (TextView) update.findViewById(R.id.txt_net_speed);
		assertTrue(Device.idleUntil(() -> speed.getText().length() > 0, 10000));
		assertTrue(speed.getText().toString(), speed.getText().toString().matches("\\d+\\.\\d\\dkb/s"));
		String size = String.format("%.2fM", new File(mData, "asset/2.zip").length() / (1024f * 1024f));
		assertEquals(size, ((TextView) update.findViewById(R.id.txt_download_size)).getText().toString());
		int progress = ((ProgressBar) update.findViewById(R.id.progress_download)).getProgress();
		assertTrue(String.valueOf(progress), progress > 0 && progress < 100);
		awaitGame(update);
	}

	/**
	 * Boots to the update screen, as Android starts it, with the server gone so that its download
	 * fails; then starts the server again and presses Retry.
	 */
	private ActivityController<GameUpdateActivity> retryAFailedDownload(byte[] pack) throws Exception {
		serve("asset/2.zip", pack);
		Activity logo = Device.launch();
		assertTrue(Device.idleUntil(() -> Device.dialog() instanceof AlertDialog, 10000));
		mServer.stop();
		long start = SystemClock.uptimeMillis();
		press(((AlertDialog) Device.dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		ActivityController<GameUpdateActivity> update = Robolectric.buildActivity(GameUpdateActivity.class,
			shadowOf(logo).getNextStartedActivity()).create();
		// the library tries a refused connection again by itself, 1.5 s apart, and the user hears of it
		// once; the main thread takes a few tasks at a time, as a cascade of downloads would never let it idle
		for (int round = 0; round < 2; round++) {
			Thread.sleep(1000);
			for (int task = 0; task < 100 && !shadowOf(Looper.getMainLooper()).isIdle(); task++) {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
		String prompt = update.get().getString(R.string.txt_network_prompt);
		assertTrue("a retry that the library made started another download", ShadowDialog.getShownDialogs().stream()
			.filter(shown -> shown.isShowing() && prompt.equals(String.valueOf(shadowOf((AlertDialog) shown).getMessage()))).count() <= 1);
		update.start().resume().visible();
		AlertDialog dialog = awaitMessage(prompt);
		long waited = SystemClock.uptimeMillis() - start;
		assertTrue(waited + " ms before the failure showed", waited < 60000);
		mServer = GameServer.start(mData);
		press(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
		return update;
	}

	@Test
	public void failedDownloadOffersRetryWhichDownloadsAgainUnlessTheUserLeaves() throws Exception {
		byte[] pack = pack(2, 30000);
		serve("rate.txt", "10".getBytes(StandardCharsets.UTF_8));
		ActivityController<GameUpdateActivity> left = retryAFailedDownload(pack);
		left.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		press(awaitMessage(left.get().getString(R.string.txt_exit_message)).getButton(DialogInterface.BUTTON_POSITIVE));
		assertTrue(left.get().isFinishing());
		left.pause().stop().destroy();
		assertFalse("the retried download went on after the user left", Device.idleUntil(
			() -> files(GameHelper.msAssetFile).exists() || shadowOf(left.get()).peekNextStartedActivity() != null, 6000));

		new File(mData, "rate.txt").delete();
		Activity update = retryAFailedDownload(pack).get();
		awaitGame(update);
		assertArrayEquals(pack, Files.readAllBytes(files(GameHelper.msAssetFile).toPath()));
	}
}

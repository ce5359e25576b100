package org.elmetra;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.elmetra.account.AccountRecord;
import org.elmetra.lib.GameActivity;
import org.elmetra.stubs.Device;
import org.elmetra.stubs.GameServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test gets the stub game server on a fresh data folder, an empty engine log and no saved
 * accounts in memory.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final File ENGINE_LOG = new File(System.getenv("ENGINE_LOG"));

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	protected File mData;
	protected GameServer mServer;

	@Before
	public void startServer() throws Exception {
		Files.write(ENGINE_LOG.toPath(), new byte[0]);
		resetAccounts();
		mData = mFolder.newFolder("data");
		mServer = GameServer.start(mData);
	}

	/** Forgets the accounts in memory, as a new process would. */
	protected static void resetAccounts() throws Exception {
		Field instance = AccountRecord.class.getDeclaredField("msInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@After
	public void stopServer() {
		if (mServer != null) {
			mServer.stop();
		}
	}

	/** Presses a view as a user does and lets the main thread act on it. */
	protected static void press(View view) {
		assertTrue(view.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the dialog shown last is a message box with the text. */
	protected static AlertDialog awaitMessage(final String text) {
		assertTrue("no message " + text, Device.idleUntil(() -> Device.dialog() instanceof AlertDialog
			&& text.equals(String.valueOf(shadowOf((AlertDialog) Device.dialog()).getMessage())), 20000));
		return (AlertDialog) Device.dialog();
	}

	protected static String engine() {
		try {
			return new String(Files.readAllBytes(ENGINE_LOG.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	/** Waits until the engine has been given a line that starts with the text. */
	protected static void awaitEngine(final String line) {
		assertTrue("engine never got " + line + " in:\n" + engine(),
			Device.idleUntil(() -> ("\n" + engine()).contains("\n" + line), 10000));
	}

	/** Boots from LogoActivity, as Android starts it, to the game activity. */
	protected static GameActivity bootGame() throws Exception {
		final Activity logo = Device.launch();
		assertTrue(Device.idleUntil(() -> logo.isFinishing(), 10000));
		Activity game = Device.follow(logo);
		assertNotNull(game);
		return (GameActivity) game;
	}
}

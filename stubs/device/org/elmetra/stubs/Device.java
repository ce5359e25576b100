package org.elmetra.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.elmetra.activity.LogoActivity;
import org.elmetra.lib.GameActivity;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Stand-in for the Android device (stubs/): under Robolectric it does what Android would, starts
 * the activity an intent names and idles the main looper, and prints what each screen shows.
 * main() is the start command: it starts the stub game server on the data folder named by the
 * property "data" (default stubs/data), boots LogoActivity as the launcher does, and follows the
 * app until the game activity is up or a dialog waits for a choice.
 */
public final class Device {
	/** Idles the main looper until the condition holds; false when the time runs out first. */
	public static boolean idleUntil(BooleanSupplier condition, long millis) {
		long deadline = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Starts LogoActivity with the launcher's MAIN/LAUNCHER intent. */
	public static Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(LogoActivity.class, intent).setup().get();
	}

	/** Starts the activity that the given one asked for, as Android would, or gives null. */
	public static Activity follow(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null) {
			return null;
		}
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The showing dialog that came last, or null. */
	public static Dialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The texts of the visible views under a view, one per line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(view instanceof Button ? "[" : "").append(((TextView) view).getText())
				.append(view instanceof Button ? "]" : "").append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}

	private static String screen(Activity activity) {
		Dialog dialog = dialog();
		String shown = "== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finished)" : "") + "\n"
			+ texts(activity.getWindow().getDecorView());
		if (dialog instanceof AlertDialog) {
			shown += "-- dialog: " + shadowOf((AlertDialog) dialog).getMessage() + "\n";
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
				Button button = ((AlertDialog) dialog).getButton(which);
				shown += button != null && button.getText().length() > 0 ? "[" + button.getText() + "]\n" : "";
			}
		} else if (dialog != null) {
			shown += "-- dialog:\n" + texts(dialog.getWindow().getDecorView());
		}
		return shown;
	}

	public static void main(String[] args) {
		System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static final class Start {
		@Test
		public void start() throws Exception {
			GameServer server = GameServer.start(new File(System.getProperty("data", "stubs/data")));
			try {
				Activity activity = launch();
				String shown = "";
				while (true) {
					final Activity current = activity;
					final String seen = screen(current);
					if (!seen.equals(shown)) {
						System.out.print(shown = seen);
					}
					if (current instanceof GameActivity) {
						Thread.sleep(500);
						System.out.println("== the game activity is up");
						return;
					}
					if (dialog() != null && !(dialog() instanceof android.app.ProgressDialog)) {
						System.out.println("== a dialog waits for a choice");
						return;
					}
					boolean moved = idleUntil(() -> shadowOf(current).peekNextStartedActivity() != null
						|| !screen(current).equals(seen), 30000);
					if (!moved) {
						System.out.println("== nothing more happens");
						return;
					}
					Activity next = follow(current);
					if (next != null) {
						activity = next;
					} else if (shadowOf(current).peekNextStartedActivity() != null) {
						System.out.println("== " + shadowOf(current).getNextStartedActivity());
						return;
					}
				}
			} finally {
				server.stop();
			}
		}
	}
}

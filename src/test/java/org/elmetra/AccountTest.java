/*
 * Robolectric tests of the account screens. Each test boots the game from LogoActivity through
 * bootGame, talks to the GameServer that AppTestBase starts on a fresh data folder, and drives
 * login through GameHelper. The private helpers find the newest shown dialog of a type, wait on
 * Device.idleUntil, and type into or read fields by id. Results are checked three ways: in
 * AccountRecord, in the dialogs' views, and as lines in the engine log. Some tests stop or restart
 * the server partway through to reach the failure branches.
 */
package org.elmetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.elmetra.account.AccountInfo;
import org.elmetra.account.AccountRecord;
import org.elmetra.activity.GameLauncherActivity;
import org.elmetra.lib.GameActivity;
import org.elmetra.lib.GameHelper;
import org.elmetra.libkylin3d.R;
import org.elmetra.stubs.Device;
import org.elmetra.stubs.GameServer;
import org.elmetra.view.AccountDialog;
import org.elmetra.view.LoginDialog;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppTestBase {
	/**
	 * Walks the shown dialogs from newest to oldest and returns the first one of the type, or null
	 * if there is none. This finds the LoginDialog even when a message box or AccountDialog was
	 * shown after it.
	 */
	private static <T extends Dialog> T latest(Class<T> type) {
		for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
			Dialog dialog = ShadowDialog.getShownDialogs().get(i);
			if (type.isInstance(dialog)) {
				return type.cast(dialog);
			}
		}
		return null;
	}

	private static void awaitShowing(Class<? extends Dialog> type) {
		// The condition is re-checked while the main looper idles, for up to 10000 ms. A failure
		// is reported under the dialog type's simple name.
		assertTrue(type.getSimpleName(), Device.idleUntil(() -> latest(type) != null && latest(type).isShowing(), 10000));
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	/** Asserts that each view of the page is laid out with its whole text on one line. */
	private static void laidOut(Dialog dialog, int... ids) {
		for (int id : ids) {
			TextView view = (TextView) dialog.findViewById(id);
			// A zero width means the view was never measured, and more than one line means its
			// text wrapped. Either one fails, and the message gives the resource entry name and
			// the width.
			assertTrue(dialog.getContext().getResources().getResourceEntryName(id) + " is " + view.getWidth() + " px wide", view.getWidth() > 0 && view.getLineCount() == 1);
		}
	}

	/** Lets the engine log in with no saved account: the server creates one. */
	private static AccountInfo autoLogin() {
		// Empty name and password mean nothing was typed. The test then waits until exactly one
		// account is saved.
		GameHelper.doLogin("", "");
		assertTrue(Device.idleUntil(() -> AccountRecord.getInstance().getAccountCount() == 1, 10000));
		AccountInfo account = AccountRecord.getInstance().getAccountBind();
		// awaitEngine matches from the start of a log line, so this needs a login result of 0
		// whose platformid is the new account's ID.
		awaitEngine("nativeLoginComplete {\"ret\":0,\"platformid\":\"" + account.getAccountID() + "\"}");
		return account;
	}

	private static LoginDialog openLogin() {
		GameHelper.doLogin2("", "");
		awaitShowing(LoginDialog.class);
		LoginDialog login = latest(LoginDialog.class);
		// The account field is filled some time after the dialog shows, so the test waits for it
		// before reading.
		assertTrue(Device.idleUntil(() -> text(login, R.id.login_edit_account).length() > 0, 10000));
		return login;
	}

	/** Fills the create screen, opened from the login screen, and presses Create. */
	private static void create(LoginDialog login, String name, String password) {
		// The create screen is part of the same LoginDialog, so its views are looked up on login.
		press(login.findViewById(R.id.login_btn_create));
		laidOut(login, R.id.create_edit_account, R.id.create_edit_password, R.id.create_btn_create, R.id.create_btn_cancel);
		type(login, R.id.create_edit_account, name);
		type(login, R.id.create_edit_password, password);
		press(login.findViewById(R.id.create_btn_create));
	}

	@Test
	public void doLoginCreatesThenLogsInAndARefusalOpensTheLoginDialog() throws Exception {
		GameActivity game = bootGame();
		AccountInfo account = autoLogin();
		assertTrue(new File(game.getFilesDir(), "tb_hzgames_account.tab").isFile());

		// A second login with a saved account must reuse it: the count stays at 1.
		GameHelper.doLogin("", "");
		// The first line is matched in full. The second login's line is matched only by its name.
		awaitEngine("nativeLoginComplete {\"ret\":0,\"platformid\":\"" + account.getAccountID() + "\"}\nnativeLoginComplete");
		assertEquals(1, AccountRecord.getInstance().getAccountCount());

		// A new server on the same data folder replaces the running one. After this, the test
		// expects doLogin to end in the LoginDialog rather than a silent login.
		mServer.stop();
		mServer = GameServer.start(mData);
		GameHelper.doLogin("", "");
		awaitShowing(LoginDialog.class);
	}

	@Test
	public void bindAccountOpensBindModeAndBackTellsTheEngine() throws Exception {
		GameActivity game = bootGame();
		// With the server down, bindAccount still opens the LoginDialog, and a network-failed
		// message follows it.
		mServer.stop();
		GameHelper.bindAccount();
		awaitShowing(LoginDialog.class);
		LoginDialog unsaved = latest(LoginDialog.class);
		press(awaitMessage(game.getString(R.string.txt_network_failed)).getButton(AlertDialog.BUTTON_POSITIVE));
		// Back closes the dialog that was opened for binding and reports an unbound result to the
		// engine.
		unsaved.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(unsaved.isShowing());
		awaitEngine("nativeOnAccountBind false");
		// The log is emptied so that the later wait for "nativeOnAccountBind false" cannot match
		// the line written here.
		Files.write(ENGINE_LOG.toPath(), new byte[0]);

		mServer = GameServer.start(mData);
		autoLogin();
		assertFalse(GameHelper.isAccountBind());
		GameHelper.bindAccount();
		awaitShowing(LoginDialog.class);
		LoginDialog login = latest(LoginDialog.class);
		// In bind mode, for the account made by auto login, both the login button and the account
		// field are disabled.
		assertFalse(login.findViewById(R.id.login_btn_login).isEnabled());
		assertFalse(login.findViewById(R.id.login_edit_account).isEnabled());
		login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(login.isShowing());
		awaitEngine("nativeOnAccountBind false");
	}

	@Test
	public void loginWithTypedAccountEmptyFieldsAndWrongPassword() throws Exception {
		GameActivity game = bootGame();
		LoginDialog login = openLogin();
		String id = text(login, R.id.login_edit_account);
		String password = text(login, R.id.login_edit_password);
		laidOut(login, R.id.login_edit_account, R.id.login_edit_password, R.id.login_btn_login, R.id.login_btn_bind,
			R.id.login_btn_create, R.id.login_btn_switch);

		type(login, R.id.login_edit_password, "");
		press(login.findViewById(R.id.login_btn_login));
		// An empty password leaves the account tip blank and puts the request for a password in
		// the second tip.
		assertEquals("", text(login, R.id.login_txt_tips0));
		assertEquals(game.getString(R.string.txt_please_enter_hzpassword), text(login, R.id.login_txt_tips1));

		type(login, R.id.login_edit_password, "wrong1");
		press(login.findViewById(R.id.login_btn_login));
		// A wrong password brings up the login-failed message. After OK the LoginDialog stays open
		// for another try.
		press(awaitMessage(game.getString(R.string.txt_login_failed)).getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(login.isShowing());

		type(login, R.id.login_edit_password, password);
		press(login.findViewById(R.id.login_btn_login));
		awaitEngine("nativeLoginComplete {\"ret\":0,\"platformid\":\"" + id + "\"}");
		assertFalse(login.isShowing());
		// A successful login stores the typed password in the saved record.
		assertEquals(password, AccountRecord.getInstance().getAccountById(id).getPassword());
	}

	@Test
	public void createChecksTheNameAndRegistersABoundAccount() throws Exception {
		GameActivity game = bootGame();
		LoginDialog login = openLogin();
		create(login, "ab", "secret12");
		// The test expects the two-letter name "ab" to be refused with the format error, shown in
		// the create screen's first tip.
		assertEquals(game.getString(R.string.txt_hzaccount_format_error), text(login, R.id.create_txt_tips0));

		type(login, R.id.create_edit_account, "player_1");
		type(login, R.id.create_edit_password, "secret12");
		press(login.findViewById(R.id.create_btn_create));
		// A successful create returns to the login screen with the new name in the account field.
		assertTrue(Device.idleUntil(() -> "player_1".equals(text(login, R.id.login_edit_account)), 10000));
		AccountInfo account = AccountRecord.getInstance().getAccountBind();
		assertTrue(account.getAccountBind() && account.getPasswordBind());
		assertEquals("secret12", account.getPassword());
		// The new account becomes the bound one and is the second account saved.
		assertEquals(2, AccountRecord.getInstance().getAccountCount());
	}

	@Test
	public void bindANameThenSetAPasswordReportsTheBind() throws Exception {
		GameActivity game = bootGame();
		autoLogin();
		GameHelper.bindAccount();
		awaitShowing(LoginDialog.class);
		LoginDialog login = latest(LoginDialog.class);
		// The bind button is enabled only some time after the dialog shows, so the test waits
		// before pressing it.
		assertTrue(Device.idleUntil(() -> login.findViewById(R.id.login_btn_bind).isEnabled(), 10000));
		press(login.findViewById(R.id.login_btn_bind));
		assertTrue(Device.idleUntil(() -> login.findViewById(R.id.bind_edit_username).isShown(), 10000));
		laidOut(login, R.id.bind_edit_username, R.id.bind_btn_alter_username);

		type(login, R.id.bind_edit_username, "hero_007");
		press(login.findViewById(R.id.bind_btn_alter_username));
		assertTrue(Device.idleUntil(() -> login.findViewById(R.id.password_edit_password0).isShown(), 10000));
		// The name change is already stored before the password step begins.
		assertEquals("hero_007", AccountRecord.getInstance().getAccountBind().getAccountName());
		laidOut(login, R.id.password_edit_password0, R.id.password_edit_password1, R.id.password_btn_alter_password);

		type(login, R.id.password_edit_password0, "newpass1");
		type(login, R.id.password_edit_password1, "newpass2");
		press(login.findViewById(R.id.password_btn_alter_password));
		// Two different passwords bring up the not-match message, and the dialog stays open.
		press(awaitMessage(game.getString(R.string.txt_hzpassword_not_match)).getButton(AlertDialog.BUTTON_POSITIVE));

		type(login, R.id.password_edit_password1, "newpass1");
		press(login.findViewById(R.id.password_btn_alter_password));
		// Matching passwords report a successful bind to the engine, close the dialog and save the
		// new password.
		awaitEngine("nativeOnAccountBind true");
		assertFalse(login.isShowing());
		assertTrue(GameHelper.isAccountBind());
		assertEquals("newpass1", AccountRecord.getInstance().getAccountBind().getPassword());
	}

	@Test
	public void switchPicksAnotherSavedAccount() throws Exception {
		bootGame();
		AccountInfo first = autoLogin();
		LoginDialog login = openLogin();
		create(login, "player_2", "secret12");
		assertTrue(Device.idleUntil(() -> AccountRecord.getInstance().getAccountCount() == 2, 10000));

		press(login.findViewById(R.id.login_btn_switch));
		AccountDialog accounts = latest(AccountDialog.class);
		ListView list = (ListView) accounts.findViewById(R.id.account_list_view);
		// The list puts the account created last first: player_2 in row 0 and the auto-login
		// account in row 1. getView with a null convertView builds a fresh row each time.
		assertEquals(2, list.getAdapter().getCount());
		View row0 = list.getAdapter().getView(0, null, list);
		assertEquals("player_2", ((TextView) row0.findViewById(R.id.list_txt_account)).getText().toString());
		View row1 = list.getAdapter().getView(1, null, list);
		assertEquals(first.getAccountID(), ((TextView) row1.findViewById(R.id.list_txt_account)).getText().toString());
		// Giving a row focus shows its star image.
		row1.getOnFocusChangeListener().onFocusChange(row1, true);
		assertEquals(View.VISIBLE, row1.findViewById(R.id.list_img_star).getVisibility());

		// Pressing a row closes the AccountDialog, binds that account, and puts its ID in the
		// LoginDialog's account field.
		press(row1);
		assertFalse(accounts.isShowing());
		assertEquals(first, AccountRecord.getInstance().getAccountBind());
		LoginDialog back = latest(LoginDialog.class);
		assertEquals(first.getAccountID(), text(back, R.id.login_edit_account));
	}

	@Test
	public void savedAccountsAreReadBackAfterARestart() throws Exception {
		bootGame();
		AccountInfo account = autoLogin();
		// Clearing the in-memory singleton means the new launcher activity can only get the
		// account back from the saved file.
		resetAccounts();
		Robolectric.buildActivity(GameLauncherActivity.class).setup();
		AccountInfo read = AccountRecord.getInstance().getAccountBind();
		assertNotNull(read);
		assertEquals(account.getAccountID(), read.getAccountID());
		assertEquals(account.getPassword(), read.getPassword());
	}
}

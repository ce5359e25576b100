/*
 * Full-screen account dialog that lets a player log in, create an account, bind a user name and
 * set a password, showing one page at a time in a ViewFlipper. Each page is an inner AccountAction
 * built in setupUi from its own layout. setCurrentAction switches pages, and the dialog passes key
 * presses to the active page. Every server call is an asynchronous GET through AsyncHttp behind a
 * progress dialog that cannot be cancelled; a 200 response is parsed as JSON, merged into the
 * shared AccountRecord as the bound account and written out, while other statuses, parse errors
 * and network errors raise an alert. A successful login reports the account id to GameHelper and
 * closes the dialog; in bind mode, pressing back or finishing a password change reports the
 * binding state instead.
 */
package org.elmetra.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;
import org.elmetra.account.AccountInfo;
import org.elmetra.account.AccountRecord;
import org.elmetra.lib.GameHelper;
import org.elmetra.libkylin3d.R;
import org.elmetra.net.AsyncHttp;
import org.elmetra.net.Domain;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginDialog extends Dialog {
    /**
     * Shared by every instance; the parse-failure paths log here at debug level with the exception
     * attached.
     */
    private static final Logger   msLogger = LoggerFactory
                                                   .getLogger(LoginDialog.class);

    /**
     * Holds the four page views in the order setupUi adds them: login at index 0, registration 1,
     * name binding 2, password 3. It stays null until onCreate runs setupUi.
     */
    private ViewFlipper mViewFlipper = null;

    /**
     * One object per page, created with the dialog; each keeps its own view and tip labels once
     * setupAction has run.
     */
    private AccountAction mLoginAction = new LoginAction();
    private AccountAction mRegistAction = new RegistAction();
    private AccountAction mBindAction = new BindAction();
    private AccountAction mPasswordAction = new PasswordAction();
    /**
     * Page that receives key presses; null until setupUi selects the login page, which is why
     * onKeyDown checks it before delegating.
     */
    private AccountAction mCurrentAction = null;

    /**
     * Created without a looper argument, so it posts to the thread that constructed the dialog;
     * LoginAction.setActive uses it to defer the automatic account request.
     */
    private Handler mHandler = new Handler();

    /**
     * In bind mode the login page locks its inputs, and both back on the login page and a finished
     * password change report to GameHelper.onAccountBind and dismiss, instead of continuing inside
     * the dialog.
     */
    private boolean mBindMode = false;

    /**
     * Sentinel for setCurrentAction meaning "leave the flipper's animation as it is"; Android
     * resource ids are positive, so -1 cannot match a real animation.
     */
    private static final int FLIPPER_ANIMATION_NONE = -1;

    /**
     * Translucent full-screen theme without a title bar; starts outside bind mode.
     */
    public LoginDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        mBindMode = false;
    }

    /**
     * Bind mode has to be chosen before show() triggers onCreate for the login page to lock its
     * fields, because that locking happens only once, in LoginAction.setupAction.
     */
    public LoginDialog(Context context, boolean bind) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        mBindMode = bind;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature has to run before setContentView; Android rejects window feature requests
        // once content has been added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.ap_dialog_login);

        // Builds all pages and activates the login page, which may queue a request for a new
        // account.
        setupUi();

        msLogger.info(LoginDialog.class.getName() + "#onCreate()");
    }

    /**
     * The active page handles the key first; every page returns true only for BACK, so other keys,
     * and the case where no page is active yet, fall through to the default Dialog handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return (mCurrentAction != null && mCurrentAction.onKeyDown(keyCode,
                event)) || super.onKeyDown(keyCode, event);
    }

    /**
     * Affects later back presses and password completion; the disabled login fields are decided
     * only once, during onCreate, so changing the mode afterwards does not unlock or lock them.
     */
    public void setBindMode(boolean bind) {
        mBindMode = bind;
    }

    /**
     * Inflates each page layout without a parent and adds it to the flipper before calling its
     * setupAction, so the indexOfChild lookup in each setActive finds the view. The add order
     * fixes the child indexes: login 0, registration 1, binding 2, password 3.
     */
    private void setupUi() {
        mViewFlipper = (ViewFlipper) findViewById(R.id.ap_account_flipper_view_root);

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The same wrap-content parameters are reused for every page.
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        View view = inflater.inflate(R.layout.ap_layout_login, null);
        mViewFlipper.addView(view, lp);
        mLoginAction.setupAction(view);

        view = inflater.inflate(R.layout.ap_layout_regist, null);
        mViewFlipper.addView(view, lp);
        mRegistAction.setupAction(view);

        view = inflater.inflate(R.layout.ap_layout_bind, null);
        mViewFlipper.addView(view, lp);
        mBindAction.setupAction(view);

        view = inflater.inflate(R.layout.ap_layout_password, null);
        mViewFlipper.addView(view, lp);
        mPasswordAction.setupAction(view);

        // The first page is shown without animations, so the initial selection does not slide.
        setCurrentAction(mLoginAction, FLIPPER_ANIMATION_NONE,
                FLIPPER_ANIMATION_NONE);

        // The keyboard starts hidden and the window resizes when it appears instead of being
        // overlapped by it.
        getWindow().setSoftInputMode(
                LayoutParams.SOFT_INPUT_STATE_HIDDEN
                        | LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Switches which page gets keys, sets the flipper's in and out animations and lets the page
     * show itself. Animations stay set on the flipper after the call, so passing
     * FLIPPER_ANIMATION_NONE reuses whatever the previous switch set. Forward moves slide in from
     * the right and out to the left; returns to the login page pass flipin_from_left and
     * flipout_to_right.
     */
    private void setCurrentAction(AccountAction action, int in, int out) {
        mCurrentAction = action;

        if (in != FLIPPER_ANIMATION_NONE) {
            mViewFlipper.setInAnimation(getContext(), in);
        }

        if (out != FLIPPER_ANIMATION_NONE) {
            mViewFlipper.setOutAnimation(getContext(), out);
        }

        // setActive performs the actual flip and resets the page's fields, so the animations must
        // already be set when it runs.
        mCurrentAction.setActive();
    }

    /**
     * Plain information alert; the OK handler is empty because an AlertDialog button closes the
     * alert by itself.
     */
    private void showMessageBox(String strMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(strMessage)
                .setPositiveButton(R.string.txt_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                            }
                        }).create().show();
    }

    /**
     * Asks before quitting: OK ends the whole process through GameHelper.terminateProcess, Cancel
     * only closes the alert and leaves the login page active.
     */
    private void pushQuitDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setTitle(R.string.txt_exit_title)
                .setMessage(R.string.txt_exit_message)
                .setPositiveButton(R.string.txt_ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GameHelper.terminateProcess();
                            }

                        })
                .setNegativeButton(R.string.txt_cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }

                        }).create().show();
    }

    /**
     * Page contract: setupAction binds a page to its inflated view once, setActive runs every time
     * the page becomes current, and onKeyDown returns true when the page consumed the key.
     */
    private interface AccountAction {
        void setupAction(View view);

        void setActive();

        boolean onKeyDown(int keyCode, KeyEvent event);
    }

    /**
     * First page. It shows the stored bound account, logs in with it, opens registration or
     * AccountDialog, and its bind button verifies the credentials before moving on to the binding
     * or password page. With no stored account it asks the server to create one automatically.
     */
    private class LoginAction implements AccountAction {
        private View mActionView = null;

        /**
         * Tips under the account and password fields; they show a prompt when their field is empty
         * on submit and are cleared otherwise.
         */
        private TextView mTipView0 = null;
        private TextView mTipView1 = null;

        @Override
        public void setupAction(View view) {
            mActionView = view;

            mTipView0 = (TextView) mActionView.findViewById(R.id.login_txt_tips0);
            mTipView0.setText("");

            mTipView1 = (TextView) mActionView.findViewById(R.id.login_txt_tips1);
            mTipView1.setText("");

            // The bind button's enabled and focusable state is driven only by the two text
            // watchers below.
            final Button buttonBind = (Button) mActionView.findViewById(R.id.login_btn_bind);

            final EditText accountEdit = (EditText) mActionView.findViewById(R.id.login_edit_account);
            final EditText passwordEdit = (EditText) mActionView.findViewById(R.id.login_edit_password);
            // Both watchers run the same check: the bind button is usable only while both fields
            // hold at least one character, e.g. account "guest01" with an empty password disables
            // it. Calls to setText from setAccountInfo trigger these watchers too.
            accountEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start,
                        int before, int count) {
                    String account = accountEdit.getText().toString();
                    String password = passwordEdit.getText().toString();
                    buttonBind.setEnabled(account.length() > 0 && password.length() > 0);
                    buttonBind.setFocusable(account.length() > 0 && password.length() > 0);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            // Mirrors the account watcher so that editing either field re-evaluates the button.
            passwordEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start,
                        int before, int count) {
                    String account = accountEdit.getText().toString();
                    String password = passwordEdit.getText().toString();
                    buttonBind.setEnabled(account.length() > 0 && password.length() > 0);
                    buttonBind.setFocusable(account.length() > 0 && password.length() > 0);
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                        int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            mActionView.findViewById(R.id.login_btn_bind).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bindAccount();
                        }
                    });
            mActionView.findViewById(R.id.login_btn_create).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setCurrentAction(mRegistAction,
                                    R.anim.ap_account_flipin_from_right,
                                    R.anim.ap_account_flipout_to_left);
                        }
                    });
            mActionView.findViewById(R.id.login_btn_login).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loginAccount();
                        }
                    });
            // Closes this dialog before showing AccountDialog on the same context, so only one of
            // the two is on screen.
            mActionView.findViewById(R.id.login_btn_switch).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dismiss();

                            AccountDialog dialog = new AccountDialog(
                                    getContext());
                            dialog.show();
                        }
                    });

            // Bind mode leaves only the bind button usable. These lookups go through the dialog's
            // findViewById, which finds the buttons because the page view is already attached to
            // the flipper.
            if (mBindMode) {
                accountEdit.setFocusable(false);
                accountEdit.setFocusableInTouchMode(false);
                accountEdit.setEnabled(false);
                passwordEdit.setFocusable(false);
                passwordEdit.setFocusableInTouchMode(false);
                passwordEdit.setEnabled(false);

                findViewById(R.id.login_btn_login).setEnabled(false);
                findViewById(R.id.login_btn_create).setEnabled(false);
                findViewById(R.id.login_btn_switch).setEnabled(false);
                findViewById(R.id.login_btn_bind).requestFocus();
            }
        }

        /**
         * Flips to this page if needed, then loads the bound account from AccountRecord into the
         * form. With no bound account it posts registAccount to the handler, so the request starts
         * after the current call, which during onCreate is the dialog's own setup, has returned.
         */
        @Override
        public void setActive() {

            // Skips setDisplayedChild when the page is already shown, as on the first activation,
            // where the login page is child 0.
            if (!mActionView.equals(mViewFlipper.getCurrentView())) {
                mViewFlipper.setDisplayedChild(mViewFlipper
                        .indexOfChild(mActionView));
            }

            // The record is read again on every activation, so an account saved by another page
            // appears in the form when the user returns here.
            AccountInfo account = AccountRecord.getInstance().getAccountBind();
            if (account != null) {
                setAccountInfo(account);
            } else {
                mHandler.post(new Runnable(){

                    @Override
                    public void run() {
                        registAccount();
                    }});
            }
        }

        /**
         * Only BACK is consumed. In bind mode it reports true to GameHelper.onAccountBind only
         * when a bound account exists and its getAccountBind() is true, then closes the dialog;
         * otherwise back opens the quit confirmation instead of closing.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean handled = false;

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mBindMode) {
                    AccountInfo info = AccountRecord.getInstance()
                            .getAccountBind();
                    GameHelper.onAccountBind(info != null && info.getAccountBind());

                    dismiss();
                } else {
                    pushQuitDialog();
                }

                handled = true;
            }

            return handled;
        }

        /**
         * Fills the form from a stored account. The account field shows the name when
         * getAccountBind() is true and the raw account id otherwise. The password is masked when
         * getPasswordBind() is true and shown in clear otherwise. Focus then moves to the login
         * button.
         */
        private void setAccountInfo(AccountInfo account) {
            EditText editView = (EditText) mActionView
                    .findViewById(R.id.login_edit_account);
            editView.setText(account.getAccountBind()
                    ? account.getAccountName() : account.getAccountID());

            editView = (EditText) mActionView
                    .findViewById(R.id.login_edit_password);
            editView.setText(account.getPassword());
            if (account.getPasswordBind()) {
                editView.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            } else {
                editView.setInputType(InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }

            mActionView.findViewById(R.id.login_btn_login).requestFocus();
        }

        /**
         * Asks the server for a new account with an empty parameter set; registComplete stores the
         * reply as the bound account. The progress dialog is indeterminate and not cancelable, so
         * the page waits until one of the two callbacks dismisses it.
         */
        private void registAccount() {
            final ProgressDialog progressDialog = ProgressDialog.show(
                    getContext(), "",
                    getContext().getString(R.string.txt_wait_process), true,
                    false);

            String strUrl = Domain.getEndpoint("hzgamesapi",
                "/account/create");
            RequestParams params = new RequestParams();
            AsyncHttp.getInstance().doGet(getContext(), strUrl, params,
                    new BinaryHttpResponseHandler(new String[] { ".*" }) {
                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                byte[] binaryData, Throwable error) {
                            progressDialog.dismiss();

                            registException(error);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                byte[] binaryData) {
                            progressDialog.dismiss();

                            registComplete(statusCode, binaryData);
                        }
                    });
        }

        /**
         * Sends the typed account and password to the login path. If either field is empty nothing
         * is sent; instead each tip shows its prompt only when its own field is empty, e.g. a
         * filled account and an empty password show just the password prompt and clear the account
         * tip.
         */
        private void loginAccount() {
            String strCtxt0 = ((EditText) mActionView
                    .findViewById(R.id.login_edit_account)).getText()
                    .toString();
            String strCtxt1 = ((EditText) mActionView
                    .findViewById(R.id.login_edit_password)).getText()
                    .toString();

            if (strCtxt0.length() > 0 && strCtxt1.length() > 0) {
                final ProgressDialog progressDialog = ProgressDialog.show(
                        getContext(), "",
                        getContext().getString(R.string.txt_wait_process), true,
                        false);

                String strUrl = Domain.getEndpoint("hzgamesapi",
                    "/account/login");
                RequestParams params = new RequestParams("account", strCtxt0,
                        "password", strCtxt1);
                AsyncHttp.getInstance().doGet(getContext(), strUrl, params,
                        new BinaryHttpResponseHandler(new String[] { ".*" }) {
                            @Override
                            public void onFailure(int statusCode,
                                    Header[] headers, byte[] binaryData,
                                    Throwable error) {
                                progressDialog.dismiss();

                                loginException(error);
                            }

                            @Override
                            public void onSuccess(int statusCode,
                                    Header[] headers, byte[] binaryData) {
                                progressDialog.dismiss();

                                loginComplete(statusCode, binaryData);
                            }
                        });
            } else {
                mTipView0.setText((strCtxt0.length() > 0) ? "" : getContext()
                        .getString(R.string.txt_please_enter_hzaccount));
                mTipView1.setText((strCtxt1.length() > 0) ? "" : getContext()
                        .getString(R.string.txt_please_enter_hzpassword));
            }
        }

        /**
         * Verifies the typed credentials through the inquire path; bindComplete then chooses the
         * next page. Empty fields are handled the same way as in loginAccount.
         */
        private void bindAccount() {
            String strCtxt0 = ((EditText) mActionView
                    .findViewById(R.id.login_edit_account)).getText()
                    .toString();
            String strCtxt1 = ((EditText) mActionView
                    .findViewById(R.id.login_edit_password)).getText()
                    .toString();

            if (strCtxt0.length() > 0 && strCtxt1.length() > 0) {
                final ProgressDialog progressDialog = ProgressDialog.show(
                        getContext(), "",
                        getContext().getString(R.string.txt_wait_process), true,
                        false);

                String strUrl = Domain.getEndpoint("hzgamesapi",
                    "/account/inquire");
                RequestParams params = new RequestParams("account", strCtxt0,
                        "password", strCtxt1);
                AsyncHttp.getInstance().doGet(getContext(), strUrl, params,
                        new BinaryHttpResponseHandler(new String[] { ".*" }) {
                            @Override
                            public void onFailure(int statusCode,
                                    Header[] headers, byte[] binaryData,
                                    Throwable error) {
                                progressDialog.dismiss();

                                bindException(error);
                            }

                            @Override
                            public void onSuccess(int statusCode,
                                    Header[] headers, byte[] binaryData) {
                                progressDialog.dismiss();

                                bindComplete(statusCode, binaryData);
                            }
                        });
            } else {
                mTipView0.setText((strCtxt0.length() > 0) ? "" : getContext()
                        .getString(R.string.txt_please_enter_hzaccount));
                mTipView1.setText((strCtxt1.length() > 0) ? "" : getContext()
                        .getString(R.string.txt_please_enter_hzpassword));
            }
        }

        /**
         * The four connection-level errors (unknown host, connect timeout, socket error, socket
         * timeout) all give the generic network message; any other cause gives the registration
         * failure text.
         */
        private void registException(Throwable caught) {
            if (caught instanceof UnknownHostException) {
                showMessageBox(getContext().getString(
                        R.string.txt_network_failed));
            } else if (caught instanceof ConnectTimeoutException) {
                showMessageBox(getContext().getString(
                        R.string.txt_network_failed));
            } else if (caught instanceof SocketException) {
                showMessageBox(getContext().getString(
                        R.string.txt_network_failed));
            } else if (caught instanceof SocketTimeoutException) {
                showMessageBox(getContext().getString(
                        R.string.txt_network_failed));
            } else {
                showMessageBox(getContext().getString(R.string.txt_regist_failed));
            }
        }

        /**
         * Only status 200 is parsed; any other status that reaches onSuccess gets the failure
         * alert. The body is decoded as UTF-8 JSON and must carry accountid, password, username,
         * bindname and bindpwd; a missing key or bad JSON throws into the catch. A flag is true
         * only when its field is exactly "T", so "t" or "true" count as false. The password
         * generated by the server is stored and shown, since the user typed none.
         */
        private void registComplete(int intStatus, byte[] abContent) {
            if (intStatus == HttpStatus.SC_OK) {
                try {
                    String strContent = GameHelper.getString(abContent,
                        "UTF-8");
                    JSONObject jsonRet = new JSONObject(strContent);

                    // 将帐号信息保存本地
                    AccountInfo account = AccountRecord.getInstance()
                            .getAccountById(jsonRet.getString("accountid"));
                    // An existing record with the same id is reused and updated, so repeating the
                    // request does not add a second entry for it.
                    if (account == null) {
                        account = new AccountInfo(jsonRet
                                .getString("accountid"), jsonRet
                                .getString("password"));
                    }

                    account.setAccountName(jsonRet.getString("username"),
                            jsonRet.getString("bindname").equals("T"));
                    account.setPassword(jsonRet.getString("password"), jsonRet
                            .getString("bindpwd").equals("T"));

                    // The account becomes the bound one and the whole record is written out before
                    // the form is refreshed.
                    AccountRecord.getInstance().setAccountBind(account);
                    AccountRecord.getInstance().writeAccount(
                            GameHelper.getWriteablePath(getContext()));

                    // Filling the fields also re-evaluates the bind button through the text
                    // watchers.
                    setAccountInfo(account);
                } catch (Exception e) {
                    // Parse failures are logged at debug level only; the user just sees the
                    // registration failure alert.
                    msLogger.debug(
                            LoginDialog.class.getName()
                                    + "#registComplete() parse regist result failed!!!",
                            e);

                    showMessageBox(getContext().getString(
                            R.string.txt_regist_failed));
                }
            } else {
                showMessageBox(getContext().getString(R.string.txt_regist_failed));
            }
        }

        /**
         * Same network-error mapping as registException; other causes give the login failure text.
         */
        private void loginException(Throwable caught) {
            if (caught instanceof UnknownHostException) {
                showMessageBox(getContext().getString(
                        R.string.txt_network_failed));
            } else if (caught instanceof ConnectTimeoutException) {
                showMessageBox(getContext().getString(
                        R.string.txt_network_failed));
            } else if (caught instanceof SocketException) {
                showMessageBox(getContext().getString(
                        R.string.txt_network_failed));
            } else if (caught instanceof SocketTimeoutException) {
                showMessageBox(getContext().getString(
                        R.string.txt_network_failed));
            } else {
                showMessageBox(getContext().getString(R.string.txt_login_failed));
            }
        }

        /**
         * Unlike registration, the password kept is the one typed into the form, since the
         * response's password field is not read here; the id comes from the response. After
         * saving, the game is told the login succeeded and the dialog closes.
         */
        private void loginComplete(int intStatus, byte[] abContent) {
            if (intStatus == HttpStatus.SC_OK) {
                try {
                    String strContent = GameHelper.getString(abContent,
                        "UTF-8");
                    JSONObject jsonRet = new JSONObject(strContent);

                    // 将帐号信息保存本地
                    AccountInfo account = AccountRecord.getInstance()
                            .getAccountById(jsonRet.getString("accountid"));
                    // A new record starts with an empty password, which setPassword below replaces
                    // with the typed one.
                    if (account == null) {
                        account = new AccountInfo(jsonRet
                                .getString("accountid"), "");
                    }

                    String strCtxt = ((EditText) mActionView
                            .findViewById(R.id.login_edit_password)).getText()
                            .toString();

                    account.setAccountName(jsonRet.getString("username"),
                            jsonRet.getString("bindname").equals("T"));
                    account.setPassword(strCtxt, jsonRet.getString("bindpwd")
                            .equals("T"));

                    AccountRecord.getInstance().setAccountBind(account);
                    AccountRecord.getInstance().writeAccount(
                            GameHelper.getWriteablePath(getContext()));

                    // 回馈游戏结果
                    JSONObject jsonRsp = new JSONObject();
                    // The game receives a JSON string such as {"ret":0,"platformid":"1001"} for
                    // account id 1001; getString keeps the id quoted and ret is always 0 on this
                    // path.
                    jsonRsp.put("ret", 0);
                    jsonRsp.put("platformid", jsonRet.getString("accountid"));
                    GameHelper.onLoginComplete(jsonRsp.toString());

                    // Dismissal comes after the callback, so an exception thrown from
                    // onLoginComplete keeps the dialog open and shows the login failure alert.
                    dismiss();
                } catch (Exception e) {
                    msLogger.debug(
                            getClass().getName()
                                    + "#loginComplete() parse login result failed!!!",
                            e);

                    showMessageBox(getContext().getString(
                            R.string.txt_login_failed));
                }
            } else {
                showMessageBox(getContext().getString(R.string.txt_login_failed));
            }
        }

        /**
         * Same network-error mapping; any other cause gives the inquiry failure text.
         */
        private void bindException(Throwable caught) {
            if (caught instanceof UnknownHostException) {
                showMessageBox(getContext().getString(
                        R.string.txt_network_failed));
            } else if (caught instanceof ConnectTimeoutException) {
                showMessageBox(getContext().getString(
                        R.string.txt_network_failed));
            } else if (caught instanceof SocketException) {
                showMessageBox(getContext().getString(
                        R.string.txt_network_failed));
            } else if (caught instanceof SocketTimeoutException) {
                showMessageBox(getContext().getString(
                        R.string.txt_network_failed));
            } else {
                showMessageBox(getContext().getString(
                        R.string.txt_inquire_failed));
            }
        }

        /**
         * Saves the verified account with the typed password, then moves forward: to the password
         * page when account.getAccountBind() is true, otherwise to the name-binding page. Status
         * and JSON handling match loginComplete.
         */
        private void bindComplete(int intStatus, byte[] abContent) {
            if (intStatus == HttpStatus.SC_OK) {
                try {
                    String strContent = GameHelper.getString(abContent,
                        "UTF-8");
                    JSONObject jsonRet = new JSONObject(strContent);

                    // 将帐号信息保存本地
                    AccountInfo account = AccountRecord.getInstance()
                            .getAccountById(jsonRet.getString("accountid"));
                    if (account == null) {
                        account = new AccountInfo(jsonRet
                                .getString("accountid"), "");
                    }

                    String strCtxt = ((EditText) mActionView
                            .findViewById(R.id.login_edit_password)).getText()
                            .toString();

                    account.setAccountName(jsonRet.getString("username"),
                            jsonRet.getString("bindname").equals("T"));
                    account.setPassword(strCtxt, jsonRet.getString("bindpwd")
                            .equals("T"));

                    AccountRecord.getInstance().setAccountBind(account);
                    AccountRecord.getInstance().writeAccount(
                            GameHelper.getWriteablePath(getContext()));

                    setCurrentAction(account.getAccountBind()
                            ? mPasswordAction : mBindAction,
                            R.anim.ap_account_flipin_from_right,
                            R.anim.ap_account_flipout_to_left);
                } catch (Exception e) {
                    msLogger.debug(
                            LoginDialog.class.getName()
                                    + "#bindComplete() parse inquire result failed!!!",
                            e);

                    showMessageBox(getContext().getString(
                            R.string.txt_inquire_failed));
                }
            } else {
                showMessageBox(getContext()
                        .getString(R.string.txt_inquire_failed));
            }
        }
    }

    /**
     * Registration page: the user picks a name and password, which are checked locally and sent to
     * the regist path; success returns to the login page, which then shows the new bound account.
     */
    private class RegistAction implements AccountAction {
        private View mActionView = null;

        private TextView mTipView0 = null;
        private TextView mTipView1 = null;

        @Override
        public void setupAction(View view) {
            mActionView = view;

            mTipView0 = (TextView) mActionView.findViewById(R.id.create_txt_tips0);
            mTipView0.setText("");

            mTipView1 = (TextView) mActionView.findViewById(R.id.create_txt_tips1);
            mTipView1.setText("");

            mActionView.findViewById(R.id.create_btn_create)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            registAccount();
                        }
                    });

            mActionView.findViewById(R.id.create_btn_cancel)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setCurrentAction(mLoginAction,
                                    R.anim.ap_account_flipin_from_left,
                                    R.anim.ap_account_flipout_to_right);
                        }
                    });
        }

        /**
         * Both fields are cleared every time the page is shown, so input from an earlier attempt
         * does not reappear after leaving and returning.
         */
        @Override
        public void setActive() {
            if (!mActionView.equals(mViewFlipper.getCurrentView())) {
                mViewFlipper.setDisplayedChild(mViewFlipper
                        .indexOfChild(mActionView));
            }

            ((EditText) mActionView.findViewById(R.id.create_edit_account))
                    .setText("");
            ((EditText) mActionView.findViewById(R.id.create_edit_password))
                    .setText("");
        }

        /**
         * BACK returns to the login page with the left-to-right slide; other keys go to the
         * dialog.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean handled = false;

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                setCurrentAction(mLoginAction,
                        R.anim.ap_account_flipin_from_left,
                        R.anim.ap_account_flipout_to_right);

                handled = true;
            }

            return handled;
        }

        /**
         * Checks run in order and stop at the first failure: both fields non-empty, then the name
         * pattern, then the password pattern. Names are 6 to 10 letters, digits, underscores or
         * hyphens; passwords are 6 to 16 letters or digits. E.g. "player_1" with "abc123" passes,
         * "ab_1" is too short, "abc12!" fails on the "!". A format error writes only its own tip
         * and leaves the other tip unchanged.
         */
        private void registAccount() {
            String strCtxt0 = ((EditText) mActionView
                    .findViewById(R.id.create_edit_account)).getText()
                    .toString();
            String strCtxt1 = ((EditText) mActionView
                    .findViewById(R.id.create_edit_password)).getText()
                    .toString();

            if (strCtxt0.length() > 0 && strCtxt1.length() > 0) {
                if (!Pattern.matches("[\\da-zA-Z0-9_-]{6,10}", strCtxt0)) {
                    mTipView0.setText(getContext().getString(
                            R.string.txt_hzaccount_format_error));
                } else if (!Pattern.matches("[\\da-zA-Z0-9]{6,16}", strCtxt1)) {
                    mTipView1.setText(getContext().getString(
                            R.string.txt_hzpassword_format_error));
                } else {
                    final ProgressDialog progressDialog = ProgressDialog.show(
                            getContext(), "",
                            getContext().getString(R.string.txt_wait_process),
                            true, false);

                    String strUrl = Domain.getEndpoint("hzgamesapi",
                        "/account/regist");
                    RequestParams params = new RequestParams("username",
                            strCtxt0, "password", strCtxt1);
                    AsyncHttp.getInstance().doGet(getContext(), strUrl, params,
                            new BinaryHttpResponseHandler(
                                    new String[] { ".*" }) {
                                @Override
                                public void onFailure(int statusCode,
                                        Header[] headers, byte[] binaryData,
                                        Throwable error) {
                                    progressDialog.dismiss();

                                    registException(error);
                                }

                                @Override
                                public void onSuccess(int statusCode,
                                        Header[] headers, byte[] binaryData) {
                                    progressDialog.dismiss();

                                    registComplete(statusCode, binaryData);
                                }
                            });
                }
            } else {
                // Each tip shows its prompt only when its own field is empty, so a prompt from an
                // earlier attempt is cleared once that field is filled.
                mTipView0.setText((strCtxt0.length() > 0) ? "" : getContext()
                        .getString(R.string.txt_please_enter_username));
                mTipView1.setText((strCtxt1.length() > 0) ? "" : getContext()
                        .getString(R.string.txt_please_enter_hzpassword));
            }
        }

        /**
         * Same network-error mapping as on the login page; other causes give the registration
         * failure text.
         */
        private void registException(Throwable caught) {
            if (caught instanceof UnknownHostException) {
                showMessageBox(getContext().getString(
                        R.string.txt_network_failed));
            } else if (caught instanceof ConnectTimeoutException) {
                showMessageBox(getContext().getString(
                        R.string.txt_network_failed));
            } else if (caught instanceof SocketException) {
                showMessageBox(getContext().getString(
                        R.string.txt_network_failed));
            } else if (caught instanceof SocketTimeoutException) {
                showMessageBox(getContext().getString(
                        R.string.txt_network_failed));
            } else {
                showMessageBox(getContext()
                        .getString(R.string.txt_regist_failed));
            }
        }

        /**
         * Stores the password typed on this page, not one from the response, reading it before the
         * page switch. Switching to the login page runs LoginAction.setActive, which reloads the
         * just-bound account into the login form.
         */
        private void registComplete(int intStatus, byte[] abContent) {
            if (intStatus == HttpStatus.SC_OK) {
                try {
                    String strContent = GameHelper.getString(abContent,
                        "UTF-8");
                    JSONObject jsonRet = new JSONObject(strContent);

                    // 将帐号信息保存本地
                    AccountInfo account = AccountRecord.getInstance()
                            .getAccountById(jsonRet.getString("accountid"));
                    if (account == null) {
                        account = new AccountInfo(jsonRet
                                .getString("accountid"), "");
                    }

                    String strCtxt = ((EditText) mActionView
                            .findViewById(R.id.create_edit_password)).getText()
                            .toString();

                    account.setAccountName(jsonRet.getString("username"),
                            jsonRet.getString("bindname").equals("T"));
                    account.setPassword(strCtxt, jsonRet.getString("bindpwd")
                            .equals("T"));

                    AccountRecord.getInstance().setAccountBind(account);
                    AccountRecord.getInstance().writeAccount(
                            GameHelper.getWriteablePath(getContext()));

                    setCurrentAction(mLoginAction,
                            R.anim.ap_account_flipin_from_left,
                            R.anim.ap_account_flipout_to_right);
                } catch (Exception e) {
                    msLogger.debug(
                            getClass().getName()
                                    + "#registComplete() parse regist result failed!!!",
                            e);

                    showMessageBox(getContext().getString(
                            R.string.txt_regist_failed));
                }
            } else {
                showMessageBox(getContext().getString(R.string.txt_regist_failed));
            }
        }
    }

    /**
     * Name-binding page: attaches a chosen user name to the currently bound account through the
     * binding path, then continues to the password page.
     */
    private class BindAction implements AccountAction {
        private View mActionView = null;

        private TextView mTipView = null;

        @Override
        public void setupAction(View view) {
            mActionView = view;

            mTipView = (TextView) mActionView.findViewById(R.id.bind_txt_tips0);
            mTipView.setText("");

            mActionView.findViewById(R.id.bind_btn_alter_username)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bindAccount();
                        }
                    });
        }

        /**
         * The name field is cleared every time the page is shown.
         */
        @Override
        public void setActive() {
            if (!mActionView.equals(mViewFlipper.getCurrentView())) {
                mViewFlipper.setDisplayedChild(mViewFlipper
                        .indexOfChild(mActionView));
            }

            ((EditText) mActionView.findViewById(R.id.bind_edit_username))
                    .setText("");
        }

        /**
         * BACK returns to the login page with the left-to-right slide; other keys go to the
         * dialog.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean handled = false;

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                setCurrentAction(mLoginAction,
                        R.anim.ap_account_flipin_from_left,
                        R.anim.ap_account_flipout_to_right);

                handled = true;
            }

            return handled;
        }

        /**
         * Uses the same 6-to-10 character name pattern as registration. It expects AccountRecord
         * to already hold a bound account, whose id is sent with the name; this page is reached
         * only from LoginAction.bindComplete, which stores one first.
         */
        private void bindAccount() {
            String strCtxt = ((EditText) mActionView
                    .findViewById(R.id.bind_edit_username)).getText()
                    .toString();

            if (strCtxt.length() > 0) {
                if (!Pattern.matches("[\\da-zA-Z0-9_-]{6,10}", strCtxt)) {
                    mTipView.setText(getContext().getString(
                            R.string.txt_hzaccount_format_error));
                } else {
                    final ProgressDialog progressDialog = ProgressDialog.show(
                            getContext(), "",
                            getContext().getString(R.string.txt_wait_process),
                            true, false);

                    // getAccountBind() is dereferenced without a null check below, so a bound
                    // account must exist when the request is built.
                    AccountInfo account = AccountRecord.getInstance()
                            .getAccountBind();

                    String strUrl = Domain.getEndpoint("hzgamesapi",
                        "/account/binding");
                    RequestParams params = new RequestParams("accountid",
                            account.getAccountID(), "username", strCtxt);
                    AsyncHttp.getInstance().doGet(getContext(), strUrl, params,
                            new BinaryHttpResponseHandler(
                                    new String[] { ".*" }) {
                                @Override
                                public void onFailure(int statusCode,
                                        Header[] headers, byte[] binaryData,
                                        Throwable error) {
                                    progressDialog.dismiss();

                                    bindException(error);
                                }

                                @Override
                                public void onSuccess(int statusCode,
                                        Header[] headers, byte[] binaryData) {
                                    progressDialog.dismiss();

                                    bindComplete(statusCode, binaryData);
                                }
                            });
                }
            } else {
                // An empty name only writes the prompt; no request is sent.
                mTipView.setText(getContext().getString(
                        R.string.txt_please_enter_username));
            }
        }

        /**
         * Same network-error mapping; other causes give the name-binding failure text.
         */
        private void bindException(Throwable caught) {
            if (caught instanceof UnknownHostException) {
                showMessageBox(getContext().getString(
                        R.string.txt_network_failed));
            } else if (caught instanceof ConnectTimeoutException) {
                showMessageBox(getContext().getString(
                        R.string.txt_network_failed));
            } else if (caught instanceof SocketException) {
                showMessageBox(getContext().getString(
                        R.string.txt_network_failed));
            } else if (caught instanceof SocketTimeoutException) {
                showMessageBox(getContext().getString(
                        R.string.txt_network_failed));
            } else {
                showMessageBox(getContext().getString(
                        R.string.txt_bindname_failed));
            }
        }

        /**
         * Updates only the name and its bound flag; the stored password stays as it was, so the
         * password page can send it as the current one. Success always continues to the password
         * page.
         */
        private void bindComplete(int intStatus, byte[] abContent) {
            if (intStatus == HttpStatus.SC_OK) {
                try {
                    String strContent = GameHelper.getString(abContent,
                        "UTF-8");
                    JSONObject jsonRet = new JSONObject(strContent);

                    // 保存帐号信息
                    AccountInfo account = AccountRecord.getInstance()
                            .getAccountById(jsonRet.getString("accountid"));
                    if (account == null) {
                        account = new AccountInfo(jsonRet
                                .getString("accountid"), "");
                    }

                    account.setAccountName(jsonRet.getString("username"),
                            jsonRet.getString("bindname").equals("T"));

                    AccountRecord.getInstance().setAccountBind(account);
                    AccountRecord.getInstance().writeAccount(
                            GameHelper.getWriteablePath(getContext()));

                    setCurrentAction(mPasswordAction,
                            R.anim.ap_account_flipin_from_right,
                            R.anim.ap_account_flipout_to_left);
                } catch (Exception e) {
                    msLogger.debug(
                            getClass().getName()
                                    + "#bindComplete() parse bind result failed!!!",
                            e);

                    showMessageBox(getContext().getString(
                            R.string.txt_bindname_failed));
                }
            } else {
                showMessageBox(getContext().getString(
                        R.string.txt_bindname_failed));
            }
        }
    }

    /**
     * Password page: the new password is typed twice, checked and sent together with the stored
     * one; success either ends bind mode or returns to the login page.
     */
    private class PasswordAction implements AccountAction {
        private View    mActionView = null;
        private TextView mTipView0 = null;
        private TextView mTipView1 = null;

        @Override
        public void setupAction(View view) {
            mActionView = view;

            mTipView0 = (TextView) mActionView
                    .findViewById(R.id.password_txt_tips0);
            mTipView0.setText("");

            mTipView1 = (TextView) mActionView
                    .findViewById(R.id.password_txt_tips1);
            mTipView1.setText("");

            mActionView.findViewById(R.id.password_btn_alter_password)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            doPassword();
                        }
                    });
        }

        /**
         * Both password fields are cleared every time the page is shown.
         */
        @Override
        public void setActive() {
            if (!mActionView.equals(mViewFlipper.getCurrentView())) {
                mViewFlipper.setDisplayedChild(mViewFlipper
                        .indexOfChild(mActionView));
            }

            ((EditText) mActionView.findViewById(R.id.password_edit_password0))
                    .setText("");
            ((EditText) mActionView.findViewById(R.id.password_edit_password1))
                    .setText("");
        }

        /**
         * BACK returns to the login page with the left-to-right slide; other keys go to the
         * dialog.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean handled = false;

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                setCurrentAction(mLoginAction,
                        R.anim.ap_account_flipin_from_left,
                        R.anim.ap_account_flipout_to_right);

                handled = true;
            }

            return handled;
        }

        /**
         * Checks run in order and stop at the first failure: empty first field, empty confirmation
         * and mismatch each raise an alert, then the 6-to-16 letters-or-digits pattern is reported
         * in the tip under the confirmation. E.g. "abc123" twice passes, "abc123" with "abc124"
         * gives the mismatch alert, and "abc" twice fails the pattern.
         */
        private void doPassword() {
            String strCtxt0 = ((EditText) mActionView
                    .findViewById(R.id.password_edit_password0)).getText()
                    .toString();
            String strCtxt1 = ((EditText) mActionView
                    .findViewById(R.id.password_edit_password1)).getText()
                    .toString();

            if (strCtxt0.length() <= 0) {
                showMessageBox(getContext().getString(
                        R.string.txt_enter_hzpassword));
            } else if (strCtxt1.length() <= 0) {
                showMessageBox(getContext().getString(
                        R.string.txt_enter_confirm_hzpassword));
            } else if (!strCtxt0.equals(strCtxt1)) {
                showMessageBox(getContext().getString(
                        R.string.txt_hzpassword_not_match));
            } else if (!Pattern.matches("[\\da-zA-Z0-9]{6,16}", strCtxt0)) {
                mTipView1.setText(getContext().getString(
                        R.string.txt_hzpassword_format_error));
            } else {
                final ProgressDialog progressDialog = ProgressDialog.show(
                        getContext(), "",
                        getContext().getString(R.string.txt_wait_process),
                        true, false);

                // As on the binding page, a bound account must already exist, since its id and
                // stored password are read without a null check.
                AccountInfo account = AccountRecord.getInstance()
                        .getAccountBind();

                String strUrl = Domain.getEndpoint("hzgamesapi",
                    "/account/password");
                // password1 carries the password stored on the bound account and password2 the new
                // one from the confirmation field, which by this point equals the first field.
                RequestParams params = new RequestParams("account",
                        account.getAccountID(), "password1",
                        account.getPassword(), "password2", strCtxt1);
                AsyncHttp.getInstance().doGet(getContext(), strUrl, params,
                        new BinaryHttpResponseHandler(new String[] { ".*" }) {
                            @Override
                            public void onFailure(int statusCode,
                                    Header[] headers, byte[] binaryData,
                                    Throwable error) {
                                progressDialog.dismiss();

                                passwordException(error);
                            }

                            @Override
                            public void onSuccess(int statusCode,
                                    Header[] headers, byte[] binaryData) {
                                progressDialog.dismiss();

                                passwordComplete(statusCode, binaryData);
                            }
                        });
            }
        }

        /**
         * Same network-error mapping; other causes give the password failure text.
         */
        private void passwordException(Throwable caught) {
            if (caught instanceof UnknownHostException) {
                showMessageBox(getContext().getString(
                        R.string.txt_network_failed));
            } else if (caught instanceof ConnectTimeoutException) {
                showMessageBox(getContext().getString(
                        R.string.txt_network_failed));
            } else if (caught instanceof SocketException) {
                showMessageBox(getContext().getString(
                        R.string.txt_network_failed));
            } else if (caught instanceof SocketTimeoutException) {
                showMessageBox(getContext().getString(
                        R.string.txt_network_failed));
            } else {
                showMessageBox(getContext().getString(
                        R.string.txt_password_failed));
            }
        }

        /**
         * Saves the new password from the first field, already equal to the confirmation, with its
         * bound flag taken from bindpwd. In bind mode the game receives account.getAccountBind()
         * and the dialog closes; otherwise the login page returns and its setActive shows the
         * updated account.
         */
        private void passwordComplete(int intStatus, byte[] abContent) {
            if (intStatus == HttpStatus.SC_OK) {
                try {
                    String strContent = GameHelper.getString(abContent,
                        "UTF-8");
                    JSONObject jsonRet = new JSONObject(strContent);

                    // 将帐号信息保存本地
                    AccountInfo account = AccountRecord.getInstance()
                            .getAccountById(jsonRet.getString("accountid"));
                    if (account == null) {
                        account = new AccountInfo(jsonRet
                                .getString("accountid"), "");
                    }

                    // The field is read before any page switch; PasswordAction.setActive, which
                    // clears it, runs only when this page is activated again.
                    String strCtxt = ((EditText) mActionView
                            .findViewById(R.id.password_edit_password0))
                            .getText().toString();

                    account.setAccountName(jsonRet.getString("username"),
                            jsonRet.getString("bindname").equals("T"));
                    account.setPassword(strCtxt, jsonRet.getString("bindpwd")
                            .equals("T"));

                    AccountRecord.getInstance().setAccountBind(account);
                    AccountRecord.getInstance().writeAccount(
                            GameHelper.getWriteablePath(getContext()));

                    if (mBindMode) {
                        GameHelper.onAccountBind(account.getAccountBind());

                        dismiss();
                    } else {
                        setCurrentAction(mLoginAction,
                                R.anim.ap_account_flipin_from_left,
                                R.anim.ap_account_flipout_to_right);
                    }
                } catch (Exception e) {
                    msLogger.debug(
                            LoginDialog.class.getName()
                                    + "#passwordComplete() parse password result failed!!!",
                            e);

                    showMessageBox(getContext().getString(
                            R.string.txt_password_failed));
                }
            } else {
                showMessageBox(getContext().getString(
                        R.string.txt_password_failed));
            }
        }
    }
}

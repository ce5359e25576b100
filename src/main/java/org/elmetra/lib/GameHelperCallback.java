/*
 * Declares, with no behaviour of its own, the host operations the library expects: account login
 * and binding, purchases, web page display, progress and edit dialogs, soft keyboard control,
 * fades and exit. Implementations also supply runOnUiThread and runOnGLThread for moving work
 * between threads.
 */
package org.elmetra.lib;

public interface GameHelperCallback {

    void doLogin(String username, String password);

    void doLogin2(String username, String password);

    void bindAccount();

    boolean loginCallback(String accountInfo);

    boolean isAccountBind();

    boolean purchase(String info);

    boolean showWebFromFile(final String localUrl);

    boolean showWebFromUrl(final String remoteUrl);

    void closeWebView();

    void setGLBackground(final int resId);

    void showProgressView(boolean show);

    void showEditboxDialog(final String text, final String hint);

    void runOnUiThread(Runnable r);

    void runOnGLThread(Runnable r);

    void closeIMEKeyboard();

    void openIMEKeyboard(String originText, int start, int end);

    void exitGame(boolean confirm);

    void fadeIn();

    void fadeOut();
}

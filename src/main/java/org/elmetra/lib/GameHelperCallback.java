package org.elmetra.lib;

public interface GameHelperCallback {

    void doLogin(String data1, String data2);

    void doLogin2(String data1, String data2);

    void bindAccount();

    boolean loginCallback(String result);

    boolean isAccountBind();

    boolean purchase(String param);

    boolean showWebFromFile(final String remoteUrl);

    boolean showWebFromUrl(final String remoteUrl);

    void closeWebView();

    void setGLBackground(final int backgroundType);

    void showProgressView(boolean show);

    void showEditboxDialog(final String title, final String content);

    void runOnUiThread(Runnable r);

    void runOnGLThread(Runnable r);

    void closeIMEKeyboard();

    void openIMEKeyboard(String originText, int start, int end);

    void exitGame(boolean exit);

    void fadeIn();

    void fadeOut();
}

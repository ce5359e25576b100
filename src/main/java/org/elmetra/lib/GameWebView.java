/*
 * Wraps a WebView that shows game pages from local files or the network and reports back to the
 * game. Pages talk to the game through a script bridge named "Game", whose sendCommand forwards a
 * string to GameHelper.onWebCallback. GameWebViewClient logs page events, makes the view visible
 * and focused each time a page finishes, and forwards load completion and errors to GameHelper.
 * closeView stops loading and hides the view, and Back key events reach the WebView under another
 * key code.
 */
package org.elmetra.lib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameWebView extends WebView {
	private static final Logger msLogger = LoggerFactory.getLogger(GameWebView.class); //日志记录器

	public GameWebView(Context tContext) {
		super(tContext);
		this.initView(tContext);
	}
	
	public GameWebView(Context tContext, AttributeSet attribSet) {
		super(tContext, attribSet);
		this.initView(tContext);
	}
	
	public GameWebView(Context tContext, AttributeSet attribSet, int defStyle) {
		super(tContext, attribSet, defStyle);
		this.initView(tContext);
	}
	
	public void showFromFile(final String localPath) {
		this.loadUrl("file:///" + this.getContext().getFilesDir().getAbsolutePath() + "/assets" + localPath);
	}
	
	public void showFromUrl(final String remoteUrl) {
		this.loadUrl(remoteUrl);
	}
	
	public void closeView() {
		// Only hides the view; the next finished page load makes it visible again in
		// onPageFinished.
		this.stopLoading();
		this.setVisibility(View.GONE);
	}
	
	/**
	 * Page scripts call this on a WebView background thread, not the UI thread, so
	 * GameHelper.onWebCallback is reached from that thread.
	 */
	@JavascriptInterface
	public void sendCommand(final String rspContent) {
		msLogger.debug(GameWebView.class.getName() + "#sendCommand(" + rspContent + ")");
		GameHelper.onWebCallback(rspContent);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initView(Context tContext) {
        // No cache, so each load fetches the page again; a wide viewport with overview mode fits
        // the page to the view's width.
        this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        this.getSettings().setBuiltInZoomControls(false);
        this.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setDefaultTextEncodingName("UTF-8");
        this.getSettings().setUseWideViewPort(true);
        this.getSettings().setLoadWithOverviewMode(true);
        this.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // A transparent background lets whatever lies behind the view show through where the page
        // draws nothing.
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        this.setWebViewClient(new GameWebViewClient());
        // Exposes this object to page scripts as window.Game; from API 17 on, only methods marked
        // @JavascriptInterface, here sendCommand, can be called.
        this.addJavascriptInterface(this, "Game");
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean retValue = false;
		// Back is handed to the superclass as a new KeyEvent with code 10086, so the WebView's own
		// handling never receives KEYCODE_BACK. The new event keeps only the action, not the time,
		// repeat count or meta state.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			retValue = super.onKeyDown(10086, new KeyEvent(event.getAction(), 10086));
		}
		else {
			retValue = super.onKeyDown(keyCode, event);
		}
		return retValue;
	}
	
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		boolean retValue = false;
		// Same remap as onKeyDown, for the key-up half.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			retValue = super.onKeyUp(10086, new KeyEvent(event.getAction(), 10086));
		}
		else {
			retValue = super.onKeyUp(keyCode, event);
		}
		return retValue;
	}
	
	private final class GameWebViewClient extends WebViewClient{
        @Override
        public void onLoadResource(WebView tWebView, String remoteUrl) {
        	msLogger.info(GameWebViewClient.class.getName() + "#onLoadResource() " + remoteUrl);
            super.onLoadResource(tWebView, remoteUrl);
        }

        @Override
        public void onPageFinished(WebView tWebView, String remoteUrl) {
        	msLogger.info(GameWebViewClient.class.getName() + "#onPageFinished() " + remoteUrl);
            super.onPageFinished(tWebView, remoteUrl);
            
            // Every finished load shows and focuses the view, so it appears only once content is
            // ready.
            tWebView.setVisibility(View.VISIBLE);
            tWebView.requestFocusFromTouch();
            tWebView.requestFocus();
            
            String prefix = "file:///" + GameWebView.this.getContext().getFilesDir().getAbsolutePath() + "/assets";
            // Local pages are reported with the prefix built in showFromFile removed, so the
            // callback gets the same relative path, such as "/help.html"; any other URL is
            // reported whole.
            if(remoteUrl.startsWith(prefix)) {
            	GameHelper.onWebLoadFinished(remoteUrl.substring(prefix.length(), remoteUrl.length()));
            }
            else {
            	GameHelper.onWebLoadFinished(remoteUrl);
            }
        }

        @Override
        public void onPageStarted(WebView tWebView, String remoteUrl, Bitmap tBitmap) {
        	msLogger.info(GameWebViewClient.class.getName() + "#onPageStarted() " + remoteUrl);
            super.onPageStarted(tWebView, remoteUrl, tBitmap);
        }

        @Override
        public void onReceivedError(WebView tWebView, int errorCode, String description, String failingUrl) {
        	msLogger.info(GameWebViewClient.class.getName() + "#onReceivedError(" + errorCode + ", " + description + ", " + failingUrl);
            super.onReceivedError(tWebView, errorCode, description, failingUrl);
            // The error is logged, passed to the superclass, then forwarded to GameHelper with the
            // URL, code and description.
            GameHelper.onWebLoadErrorOccurred(failingUrl, errorCode, description);
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView tWebView, KeyEvent event) {
        	msLogger.info(GameWebViewClient.class.getName() + "#shouldOverrideKeyEvent()");
            return super.shouldOverrideKeyEvent(tWebView, event);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView tWebView, String remoteUrl) {
        	msLogger.info(GameWebViewClient.class.getName() + "#shouldOverrideUrlLoading() " + remoteUrl);
            // The superclass default does not override loading, so links open inside this WebView.
            return super.shouldOverrideUrlLoading(tWebView, remoteUrl);
        }
	}
}

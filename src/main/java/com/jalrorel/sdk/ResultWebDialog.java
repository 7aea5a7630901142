/*
 * Shows a URL in a WebView inside a dialog and reports completion to a single OnResultListener.
 * Callers use showResultDialog, which posts a ShowDialogTask so the dialog is built on the UI
 * thread. If the requested size covers the whole display, the dialog uses a full-screen theme;
 * otherwise the window is set to the requested size, clipped to the display. The page can end the
 * dialog by navigating to the close URL, and the user can end it by pressing Back on the first
 * page of history. Both paths post a DismissDialogTask, which notifies the listener once with a
 * null result and then dismisses.
 */
package com.jalrorel.sdk;

import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalrorel.sdk.android.AppCtrl;

class ResultWebDialog
        extends Dialog
        implements android.content.DialogInterface.OnCancelListener, android.content.DialogInterface.OnDismissListener {

    
    /** Interface for communication with web result page */
    private class UrlInterceptClient extends WebViewClient {
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url != null) {
                try {
                    if ("s3e://close".equals(url)) {
                        dismissOnUiThread();
                    } else if (url.startsWith("s3e://open_url:") || url.startsWith("s3e://http")) {
                        // open the link in the external browser
                        
                        String hurl;
                        if (url.startsWith("s3e://open_url:")) {
                            hurl = url.substring("s3e://open_url:".length());
                        } else {
                            hurl = url.substring("s3e://".length());
                        }
                        
                        // A URL that is exactly one of the prefixes leaves an empty remainder and
                        // opens nothing.
                        if (hurl != null && hurl.length() > 0) {
                            Utils.openBrowser(hurl);
                        }
                    } else {
                        view.loadUrl(url);
                    }
                    
                } catch (Throwable t) {
                    // Errors are printed, and the navigation is still reported as handled.
                    t.printStackTrace();
                }
            }
            
            return true;
        }
    }

    /** Intercept certain buttons to implement arbitrary behaviour */
    private class ResultWebView extends WebView {
        
        /**
         * JavaScript is enabled for the result page, and the view is made focusable so that key
         * presses reach the overrides below.
         */
        public ResultWebView() {
            super(AppCtrl.context, null, android.R.attr.webViewStyle);
                        
            WebSettings ws = getSettings();
            ws.setJavaScriptEnabled(true);
            
            setWebViewClient(new UrlInterceptClient());
            setFocusable(true);
            setFocusableInTouchMode(true);
        }
        
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // must eat search as well
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            boolean handled = true;
            
            // Back first walks the page history, and only on the first page does it close the
            // dialog.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // go back in history page if possible, else dismiss the dialog
                if (canGoBack()) {
                    goBack();
                } else {
                    dismissOnUiThread();
                }
            } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                // pass
            } else {
                handled = super.onKeyUp(keyCode, event);
            }
            
            return handled;
        }
        
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    // Touch down or up takes focus if the view lacks it, so that later Back
                    // presses reach this view; the event is still passed on to the WebView.
                    if (!hasFocus()) {
                        requestFocus();
                    }
                    break;
            }
            
            return super.onTouchEvent(event);
        }

    }
    
    
    /**
     * Set once by the constructor and cleared after the first notification.
     */
    private OnResultListener resultListener = null;
    
    ResultWebDialog(String url, OnResultListener rl, int width, int height) {
        // fitsScreen runs twice, once to pick the theme and again below to decide on sizing; both
        // calls read the same display metrics.
        super(AppCtrl.context, fitsScreen(width, height)
              ? android.R.style.Theme_Black_NoTitleBar_Fullscreen
              : android.R.style.Theme_Black_NoTitleBar);
        
        resultListener = rl;
        ResultWebView webView = new ResultWebView();
        webView.loadUrl(url);
        setContentView(webView);
        webView.requestFocus(android.view.View.FOCUS_DOWN);
        
        // Example: an 800x600 request on a 720x1280 display does not fit, so the window becomes
        // min(800,720)=720 wide by min(600,1280)=600 high.
        if (!fitsScreen(width, height)) {
            // size the dialog
            DisplayMetrics dm = new DisplayMetrics();
            AppCtrl.context.getWindowManager().getDefaultDisplay().getMetrics(dm);
            
            // set the layout params of this window
            getWindow().setLayout(Math.min(width, dm.widthPixels), Math.min(height, dm.heightPixels));
            
            // The smaller window leaves the area around it undimmed.
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }
    
    /**
     * Posting the task makes the notification and the dismissal run on the UI thread in that
     * order; the yield gives other threads, such as the UI thread, a chance to run.
     */
    private void dismissOnUiThread() {
        AppCtrl.context.runOnUiThread(new DismissDialogTask(this));
        Thread.yield();
    }
    
    /**
     * Callable from any thread, because the dialog is constructed and shown inside the posted
     * ShowDialogTask.
     */
    public static final void showResultDialog(String url, OnResultListener rl, int width, int height) {
        AppCtrl.context.runOnUiThread(new ShowDialogTask(url, rl, width, height));
        Thread.yield();
    }
    
    private static final boolean fitsScreen(int width, int height) {
        DisplayMetrics dm = new DisplayMetrics();
        AppCtrl.context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        // True only when both sizes reach or exceed the display: a 720x1280 request on a 720x1280
        // display fits, while 720x1000 does not.
        return width >= dm.widthPixels && height >= dm.heightPixels;
    }
    
    /**
     * Being synchronized and clearing the listener means the dismiss task, cancel and dismiss
     * callbacks together deliver at most one callback, and it always carries null.
     */
    final synchronized void notifyResult() {
        if (resultListener != null) {
            resultListener.onResult(null);
        }
        resultListener = null;
    }
    
    public void onCancel(android.content.DialogInterface dialog) {
        // Goes through notifyResult, so a cancel after an earlier notification has no effect.
        notifyResult();
    }

    public void onDismiss(android.content.DialogInterface dialog) {
        notifyResult();
    }
    
}

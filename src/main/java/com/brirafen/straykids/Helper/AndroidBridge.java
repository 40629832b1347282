/*
 * Bridges page JavaScript to the app. callFromJavaScript passes each command string to the
 * listener set through setCustomJavascriptListener, on the activity's UI thread.
 */
package com.brirafen.straykids.Helper;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/** Added to the poster page as "Android": the page calls Android.callFromJavaScript('enter-concert'). */
public class AndroidBridge {

    private final Activity mActivity;
    private CustomJavaScriptListener mListener;

    public AndroidBridge(WebView webView, Activity activity) {
        mActivity = activity;
    }

    public void setCustomJavascriptListener(CustomJavaScriptListener listener) {
        mListener = listener;
    }

    @JavascriptInterface
    public void callFromJavaScript(final String command) {
        // WebView calls interface methods on a background thread, so the command moves to the UI
        // thread. The listener is read there, and with none set the command is dropped.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onCallFromJavaScript(command);
                }
            }
        });
    }
}

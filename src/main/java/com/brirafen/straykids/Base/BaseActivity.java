/*
 * Base for the app's screens: onCreate sets up the process-wide image loader once and exposes it
 * to subclasses as mImageLoader, and the helpers build simple dialogs. Subclasses must call
 * super.onCreate before using mImageLoader.
 */
package com.brirafen.straykids.Base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.brirafen.straykids.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class BaseActivity extends Activity {

    protected ImageLoader mImageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mImageLoader = ImageLoader.getInstance();
        // The loader is a singleton shared by every activity, so only the first activity created
        // initialises it, with default settings.
        if (!mImageLoader.isInited()) {
            mImageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
    }

    public void showAlertView(String title, String message, Activity parent) {
        showAlertView(title, message, parent, null);
    }

    /**
     * The dialog is not cancelable, so it closes only through its button. A null positive listener
     * still closes it, just with no callback.
     */
    public void showAlertView(String title, String message, Activity parent, DialogInterface.OnClickListener positive) {
        new AlertDialog.Builder(parent).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), positive).show();
    }

    /**
     * Cancel closes the dialog without a callback, so only OK runs the positive action.
     */
    public void showConfirmView(String title, String message, Activity parent, DialogInterface.OnClickListener positive) {
        new AlertDialog.Builder(parent).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(getString(R.string.kSTRING_ALERT_OK), positive)
                .setNegativeButton(getString(R.string.kSTRING_ALERT_CANCEL), null).show();
    }

    /**
     * The caller supplies both button labels and both actions, and the dialog has no title.
     */
    public void showAlertViewNoTitle(String message, Activity parent, String positiveText, DialogInterface.OnClickListener positive,
                                     String negativeText, DialogInterface.OnClickListener negative) {
        new AlertDialog.Builder(parent).setMessage(message).setCancelable(false)
                .setPositiveButton(positiveText, positive)
                .setNegativeButton(negativeText, negative).show();
    }
}

/*
 * Shows the loading image full-screen, then closes itself after two seconds using a handler posted
 * on the main thread. This hands control back to whatever screen started it.
 */
package com.brirafen.straykids.Splash;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.brirafen.straykids.Base.BaseActivity;
import com.brirafen.straykids.R;

/** Shows the loading image over the main screen for a moment, then closes itself. */
public class SplashActivity extends BaseActivity {

    /**
     * In milliseconds, so the image stays up for two seconds.
     */
    private static final long SPLASH_PERIOD = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.drawable.app_loading_img);
        setContentView(imageView);

        // A Handler created in onCreate posts to the main thread, so finish runs on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, SPLASH_PERIOD);
    }
}

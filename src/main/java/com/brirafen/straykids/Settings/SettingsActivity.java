/*
 * Shows the installed version name, read from the package manager, under a label. Three click
 * handlers follow: two load the privacy URL and the open-source list URL from GeneralHelper into
 * one shared web view, each replacing the other's page, and the third opens the store URL with an
 * ACTION_VIEW intent.
 */
package com.brirafen.straykids.Settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.brirafen.straykids.Base.BaseActivity;
import com.brirafen.straykids.Helper.GeneralHelper;
import com.brirafen.straykids.R;

/** The app's version, its privacy and open-source pages, and its store page. */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Starts empty, so if the package lookup fails the label still shows, with nothing after
        // the colon.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.settings_versionview)).setText(getString(R.string.kSTRING_APPLICATION_VERSION) + ": " + version);
    }

    /**
     * Both this handler and doOpenSource load into the same settings_webview, so the last one
     * tapped decides what is shown.
     */
    public void doPrivacy(View view) {
        ((WebView) findViewById(R.id.settings_webview)).loadUrl(GeneralHelper.getInstance(this).getPrivacyUrl());
    }

    public void doOpenSource(View view) {
        ((WebView) findViewById(R.id.settings_webview)).loadUrl(GeneralHelper.getInstance(this).getOpenSourceListUrl());
    }

    public void doStore(View view) {
        // The store URL goes to whichever app handles ACTION_VIEW for it; this screen stays open
        // underneath.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GeneralHelper.getInstance(this).getGoogleStoreUrl())));
    }
}

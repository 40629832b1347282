/*
 * Loads the permission guide page from the URL that GeneralHelper supplies into the web view.
 * doAgree is wired as a click handler: it records the agreement flag, copies the server's guide
 * version into the local version, and closes with RESULT_OK.
 */
package com.brirafen.straykids.Permission;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.brirafen.straykids.Base.BaseActivity;
import com.brirafen.straykids.Helper.GeneralHelper;
import com.brirafen.straykids.R;

/** Shows the permission guide; agreeing stores the agreement with the guide's version. */
public class PermissionGuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_guide);

        WebView webView = (WebView) findViewById(R.id.permission_webview);
        webView.loadUrl(GeneralHelper.getInstance(this).getPermissionGuideUrl());
    }

    public void doAgree(View view) {
        GeneralHelper generalHelper = GeneralHelper.getInstance(this);
        generalHelper.setAgreeLocalPermissionGuide(1);
        // Records the version the server reports right now as the one agreed to, so the local copy
        // matches it.
        generalHelper.setLocalPermissionGuideVersion(generalHelper.getServerPermissionGuideVersion());
        setResult(RESULT_OK);
        finish();
    }
}

/*
 * Shows the bundled Q&A page. When the server setting getAppUseFirmwareInit is 1, it reveals a
 * button whose handler asks for confirmation and only then closes the screen with RESULT_OK.
 */
package com.brirafen.straykids.QnA;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.brirafen.straykids.Base.BaseActivity;
import com.brirafen.straykids.Helper.GeneralHelper;
import com.brirafen.straykids.R;

/** Q&A page; when the server allows it, the firmware initialise, which returns RESULT_OK once confirmed. */
public class QnAActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qna);

        ((WebView) findViewById(R.id.qna_webview)).loadUrl("file:///android_asset/html/qna.html");
        // Only the value 1 makes the init button visible; any other value leaves it as the layout
        // defines it.
        if (GeneralHelper.getInstance(this).getAppUseFirmwareInit() == 1) {
            findViewById(R.id.qna_init_button).setVisibility(View.VISIBLE);
        }
    }

    public void doFirmwareInit(View view) {
        showConfirmView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRMWARE_INIT), this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs from the confirm dialog's listener, so the caller gets RESULT_OK only after
                // the user confirms; without that the screen stays open.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}

/*
 * Asks an installed barcode scanner, through the SCAN intent action, to read the ticket's code. It
 * then looks that code up in the downloaded seat file current.json by walking zones, rows and
 * seats in order. The first matching seat, with its zone and row, goes to
 * StadiumActivity.registerSeat. A cancelled scan or missing data closes the screen. A missing
 * scanner, no match or a malformed file shows the no-seat alert instead.
 */
package com.brirafen.straykids.Place;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.brirafen.straykids.Base.BaseActivity;
import com.brirafen.straykids.Helper.DownloadHelper;
import com.brirafen.straykids.R;
import com.brirafen.straykids.Stadium.StadiumActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Seat choice by the ticket's code: an installed barcode scanner app reads it, the seat file names its seat. */
public class PlaceActivity extends BaseActivity {

    private static final int REQUEST_SCAN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setText(R.string.kSTRING_PLACE_SCAN);
        setContentView(textView);

        try {
            // The screen itself only shows a prompt; the scan runs in the external app, and its
            // result comes back through onActivityResult.
            startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), REQUEST_SCAN);
        } catch (ActivityNotFoundException e) {
            // With no app answering the SCAN action, the same no-seat alert that a failed lookup
            // shows appears here.
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_TICKET_NO_SEAT), this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan, another request code or a null intent closes the screen without any
        // alert.
        if (requestCode != REQUEST_SCAN || resultCode != RESULT_OK || data == null) {
            finish();
            return;
        }
        String code = data.getStringExtra("SCAN_RESULT");
        JSONObject seatFile = DownloadHelper.getInstance(this).loadLocalVersion("current.json");
        try {
            // A missing seat file becomes an empty zone list, so the loops do nothing and the
            // no-seat alert follows.
            JSONArray zones = seatFile == null ? new JSONArray() : seatFile.getJSONArray("zones");
            for (int z = 0; z < zones.length(); z++) {
                JSONArray rows = zones.getJSONObject(z).getJSONArray("rows");
                for (int r = 0; r < rows.length(); r++) {
                    JSONArray seats = rows.getJSONObject(r).getJSONArray("seats");
                    for (int s = 0; s < seats.length(); s++) {
                        // The first seat whose code matches wins, and later duplicates are never
                        // reached. equals is called on the file's string, so a null scan result
                        // never matches.
                        if (seats.getJSONObject(s).getString("code").equals(code)) {
                            StadiumActivity.registerSeat(this, seatFile, zones.getJSONObject(z), rows.getJSONObject(r), seats.getJSONObject(s));
                            // Returning here skips the alert below; registerSeat itself finishes
                            // this activity.
                            return;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A missing key or a wrong type ends the search and falls through to the same alert as
            // no match.
            e.printStackTrace();
        }
        showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_TICKET_NO_SEAT), this);
    }
}

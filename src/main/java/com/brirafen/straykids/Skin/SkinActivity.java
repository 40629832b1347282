/*
 * Lists a fixed main-skin entry first, followed by the names in the images array of
 * skin_version.json, loaded through DownloadHelper. Picking the main entry stores index 100 as the
 * current skin at once. Picking a member entry downloads its profile and background images on a
 * worker thread, and stores that entry's array index only after both downloads succeed. mImages is
 * shared by the list setup and the download thread, and list position p maps to array index p - 1.
 */
package com.brirafen.straykids.Skin;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brirafen.straykids.Base.BaseActivity;
import com.brirafen.straykids.Helper.Constants;
import com.brirafen.straykids.Helper.DownloadHelper;
import com.brirafen.straykids.Helper.GeneralHelper;
import com.brirafen.straykids.R;

import org.json.JSONArray;
import org.json.JSONObject;

/** The skins: the main skin (index 100) and the member skins of skin_version.json (their index in it). */
public class SkinActivity extends BaseActivity {

    /**
     * Stored instead of an array index, so the main skin is told apart from member skins at
     * indexes 0 to 99.
     */
    private static final int MAIN_SKIN_INDEX = 100;
    /**
     * Starts as an empty array, so a missing file or a missing images key leaves only the main
     * entry, and download never sees null.
     */
    private JSONArray mImages = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        setContentView(listView);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        // Added before any member names, so it always sits at position 0.
        adapter.add(getString(R.string.kSTRING_SKIN_MAIN));
        JSONObject skins = DownloadHelper.getInstance(this).loadLocalVersion("skin_version.json");
        try {
            if (skins != null) {
                mImages = skins.getJSONArray("images");
            }
            for (int i = 0; i < mImages.length(); i++) {
                adapter.add(mImages.getJSONObject(i).getString("name"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    GeneralHelper.getInstance(SkinActivity.this).setCurrentSkinIdx(MAIN_SKIN_INDEX);
                    finish();
                } else {
                    // Position 0 is the main entry, so a tap on position 3 downloads mImages entry
                    // 2.
                    download(position - 1);
                }
            }
        });
    }

    /** Fetches the member skin's images off the main thread, then makes it the current skin. */
    private void download(final int index) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject image = mImages.getJSONObject(index);
                    DownloadHelper downloadHelper = DownloadHelper.getInstance(SkinActivity.this);
                    // The profile image is fetched first. If it fails, the background is not tried
                    // and the current skin stays unchanged.
                    downloadHelper.doDownload(Constants.MEMBERIMAGE_PROFILE_URL + image.getString("profilePath"), image.getString("profileName"));
                    downloadHelper.doDownload(Constants.MEMBERIMAGE_BACKGROUND_URL + image.getString("backgroundPath"), image.getString("backgroundName"));
                    // The skin index is changed and the screen closed on the UI thread, only after
                    // both files have downloaded.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            GeneralHelper.getInstance(SkinActivity.this).setCurrentSkinIdx(index);
                            finish();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, including a missing key in the entry, shows the alert and
                    // leaves the list open so another skin can be picked.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_INFO_DATA_DOWNLOAD_FAILED), SkinActivity.this);
                        }
                    });
                }
            }
        }).start();
    }
}

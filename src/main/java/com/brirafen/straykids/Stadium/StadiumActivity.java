/*
 * Loads current.json and walks the user through three list levels that share one list and one
 * adapter: the zones array, then the chosen zone's rows, then the chosen row's seats. mZone and
 * mRow record how far the choice has gone. mShown holds the array behind the current list, so a
 * click position maps back to its JSON object. The final pick goes through registerSeat, which
 * PlaceActivity also calls after a scan. It stores the concert name and a ConcertAllData in
 * GeneralHelper, broadcasts the seat's three indexes inside this app, opens PlaceResultActivity
 * and finishes the calling activity.
 */
package com.brirafen.straykids.Stadium;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brirafen.straykids.Base.BaseActivity;
import com.brirafen.straykids.Common.Service.BLEService;
import com.brirafen.straykids.Helper.DownloadHelper;
import com.brirafen.straykids.Helper.GeneralHelper;
import com.brirafen.straykids.Place.PlaceResultActivity;
import com.brirafen.straykids.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Seat choice from the seat file (current.json): zone, then row, then seat. */
public class StadiumActivity extends BaseActivity {

    /**
     * The whole seat file; its name and date go into the stored seat.
     */
    private JSONObject mSeatFile;
    /**
     * The chosen zone; null while the zones are listed.
     */
    private JSONObject mZone;
    /**
     * The chosen row; null while zones or rows are listed.
     */
    private JSONObject mRow;
    /**
     * The array listed right now, in adapter order, so a click's position indexes it directly.
     */
    private JSONArray mShown;
    private ArrayAdapter<String> mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stadium);

        mSeatFile = DownloadHelper.getInstance(this).loadLocalVersion("current.json");
        // Without the file, the list is never set up and mListAdapter stays null; only the alert
        // shows.
        if (mSeatFile == null) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_INFO_DATA_DOWNLOAD_FAILED), this);
            return;
        }
        mListAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.stadium_listview);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // There is no back step: each click only moves one level deeper, from zone to
                    // row to seat.
                    choose(mShown.getJSONObject(position));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        try {
            ((TextView) findViewById(R.id.stadium_titleview)).setText(mSeatFile.getString("name"));
            // A missing name or zones key leaves the list empty.
            show(mSeatFile.getJSONArray("zones"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void show(JSONArray items) throws JSONException {
        mShown = items;
        // Clearing first keeps adapter positions equal to the indexes in items.
        mListAdapter.clear();
        for (int i = 0; i < items.length(); i++) {
            mListAdapter.add(items.getJSONObject(i).getString("name"));
        }
    }

    /**
     * The two null checks decide the level. With no zone chosen, the item is a zone; with a zone
     * but no row, it is a row; otherwise it is a seat. For example, clicks on positions 2, then 0,
     * then 5 pick zones[2], its rows[0], and that row's seats[5].
     */
    private void choose(JSONObject item) throws JSONException {
        if (mZone == null) {
            mZone = item;
            show(item.getJSONArray("rows"));
        } else if (mRow == null) {
            mRow = item;
            show(item.getJSONArray("seats"));
        } else {
            registerSeat(this, mSeatFile, mZone, mRow, item);
        }
    }

    /** Saves the seat, has MainActivity write it to the stick (ACTION_ADD_SEAT), and opens the result. */
    public static void registerSeat(Activity activity, JSONObject seatFile, JSONObject zone, JSONObject row, JSONObject seat) throws JSONException {
        GeneralHelper generalHelper = GeneralHelper.getInstance(activity);
        // The name is stored before the other keys are read, so if a later getString or getInt
        // throws, the name is already saved but nothing has been broadcast.
        generalHelper.setConcertName(seatFile.getString("name"));
        generalHelper.setConcertAllData(new ConcertAllData(seatFile.getString("date"),
                zone.getString("name"), zone.getInt("index"), row.getString("name"), row.getInt("index"),
                seat.getString("name"), seat.getInt("index"), seat.getString("controlData")));

        // setPackage limits delivery to receivers in this app's own package.
        Intent addSeat = new Intent(BLEService.ACTION_ADD_SEAT).setPackage(activity.getPackageName());
        // The zone index travels under the extra key sector.
        addSeat.putExtra("sector", zone.getInt("index"));
        addSeat.putExtra("row", row.getInt("index"));
        addSeat.putExtra("seat", seat.getInt("index"));
        activity.sendBroadcast(addSeat);

        // The result screen opens before the caller finishes, so back from the result does not
        // return to the seat choice.
        activity.startActivity(new Intent(activity, PlaceResultActivity.class));
        activity.finish();
    }

    /** A registered seat: the concert date (yyyy-MM-dd), zone, row and seat with their indexes, and the interactive data. */
    public static class ConcertAllData {
        private final String date;
        private final String zone;
        private final int zoneIndex;
        private final String row;
        private final int rowIndex;
        private final String seat;
        private final int seatIndex;
        /**
         * Kept as the seat file's controlData string; this class does not interpret it.
         */
        private final String controlData;

        /**
         * Fills every text with an empty string and every index with 0.
         */
        public ConcertAllData() {
            this("", "", 0, "", 0, "", 0, "");
        }

        public ConcertAllData(String date, String zone, int zoneIndex, String row, int rowIndex, String seat, int seatIndex, String controlData) {
            this.date = date;
            this.zone = zone;
            this.zoneIndex = zoneIndex;
            this.row = row;
            this.rowIndex = rowIndex;
            this.seat = seat;
            this.seatIndex = seatIndex;
            this.controlData = controlData;
        }

        public String getDate() { return date; }
        public String getZone() { return zone; }
        public int getZoneIndex() { return zoneIndex; }
        public String getRow() { return row; }
        public int getRowIndex() { return rowIndex; }
        public String getSeat() { return seat; }
        public int getSeatIndex() { return seatIndex; }
        public String getControlData() { return controlData; }
    }
}

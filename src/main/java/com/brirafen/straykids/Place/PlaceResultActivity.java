/*
 * Shows the stored concert seat and date after a ticket is registered, and on demand reads the
 * same data back from a connected Bluetooth device so the two can be compared in a dialog.
 * onCreate fills the screen from the ConcertAllData held by GeneralHelper and binds BLEService,
 * which reconnects to the last saved device. A tap on the ticket-info view writes one command, and
 * each broadcast reply triggers the next request in a fixed chain: seat, firmware version, then
 * three interactive-data blocks. The receiver is registered only between onResume and onPause, so
 * replies that arrive while paused are not handled. After the last block, the gathered device
 * fields are matched against the app's data and shown in one message.
 */
package com.brirafen.straykids.Place;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirafen.straykids.Base.BaseActivity;
import com.brirafen.straykids.Common.CustomViews.DoneButton;
import com.brirafen.straykids.Common.Service.BLEService;
import com.brirafen.straykids.Helper.GeneralHelper;
import com.brirafen.straykids.R;
import com.brirafen.straykids.Stadium.StadiumActivity;
import com.brirafen.straykids.Stadium.StadiumActivity.ConcertAllData;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;

import me.grantland.widget.AutofitTextView;

/**
 * Screen for the result of seat registration, with a done action, a retry action that restarts
 * seat entry, and a device check that runs over BLE.
 */
public class PlaceResultActivity extends BaseActivity {

    /**
     * Created in onCreate and used to delay each follow-up BLE write; the delayed request methods
     * do nothing while it is null.
     */
    private Handler mHandler;
    /**
     * Set when the service binds and cleared when it disconnects, so code that writes to the
     * device must find it non-null first.
     */
    private BLEService mLeService;
    /**
     * String forms of the stored zone, row and seat indices, filled by setTicketDate.
     */
    public String mSector = null;
    public String mRow = null;
    public String mSeat = null;
    /**
     * Raw seat reply from the device, expected as four space-separated decimal numbers; cleared
     * before each new check and set when the seat broadcast arrives.
     */
    private String mTicketInfo;
    /**
     * Firmware version text from the device reply, cleared at the start of each check and shown as
     * is in the result message.
     */
    private String mFirmwareVersion;
    boolean isConnected = false;
    /**
     * Delay in milliseconds before the firmware request; the three interactive-data requests use a
     * separate 500 ms delay.
     */
    private final static long WAIT_PERIOD = 300L;
    /**
     * Result of bindService, so finish unbinds only when the bind was accepted.
     */
    boolean mIsBound = false;
    /**
     * Concert data being shown; every later comparison in makeDeviceMessage reads from it, so it
     * must be set by calculateBarcode before a check runs.
     */
    private StadiumActivity.ConcertAllData mConcertAllData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set enter effect
        this.overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_place_result);

        // Handler on the main thread, so the delayed writes and the receiver callbacks all run on
        // the UI thread.
        mHandler = new Handler();

        // Fills the views before the service binds, so the screen does not wait on Bluetooth.
        refreshUI();

        //Start BLE Service
        Intent gattServiceIntent = new Intent(this, BLEService.class);
        // BIND_AUTO_CREATE starts the service if needed; the device connection itself begins later
        // in onServiceConnected.
        mIsBound = bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Lists the broadcast actions the receiver handles. The plain interactive-data action is
     * registered here, but onReceive has no branch for it, so it has no effect.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brirafen.straykids.ble.scan0000.ACTION_REQUEST_SEAT");
        intentFilter.addAction("com.brirafen.straykids.ble.scan0000.ACTION_FIRMWARE_VERSION");
        intentFilter.addAction("com.brirafen.straykids.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA");
        intentFilter.addAction("com.brirafen.straykids.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA_C6");
        intentFilter.addAction("com.brirafen.straykids.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA_C8");
        intentFilter.addAction("com.brirafen.straykids.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA_CA");
        return intentFilter;
    }

    /**
     * Applies the asset fonts, chooses title and button text from the launching intent, and then
     * loads the stored concert data into the date and seat views.
     */
    public void refreshUI() {
        Intent intent = getIntent();

        Typeface light = Typeface.createFromAsset(this.getAssets(), "fonts/light_font.otf");
        Typeface regular = Typeface.createFromAsset(this.getAssets(), "fonts/regular_font.otf");
        Typeface bold = Typeface.createFromAsset(this.getAssets(), "fonts/bold_font.otf");
        AutofitTextView navi_title_tv = (AutofitTextView) findViewById(R.id.place_result_navititleview);
        AutofitTextView title_tv = (AutofitTextView) findViewById(R.id.place_titleview);
        AutofitTextView dateview_tv = (AutofitTextView) findViewById(R.id.place_result_dateview);
        AutofitTextView ticketview_tv = (AutofitTextView) findViewById(R.id.place_result_ticketview);
        DoneButton donebutton = (DoneButton) findViewById(R.id.place_result_donebutton);
        DoneButton retrybutton = (DoneButton) findViewById(R.id.place_result_retrybutton);

        navi_title_tv.setTypeface(bold);
        title_tv.setTypeface(light);
        dateview_tv.setTypeface(light);
        ticketview_tv.setTypeface(light);
        donebutton.setTypeface(bold);
        retrybutton.setTypeface(bold);

        //바코드 중복 여부 검사
        boolean hasBarcode = intent.getBooleanExtra("hasBarcode", false);
        // The "hasBarcode" extra defaults to false, so an intent without it shows the success
        // texts rather than the already-registered texts.
        if (hasBarcode) {
            title_tv.setText(getString(R.string.kSTRING_TICKET_ALREADY));
            donebutton.setText(R.string.kSTRING_STADIUM_CHECK);
        } else {
            title_tv.setText(getString(R.string.kSTRING_TICKET_SUCCESS));
            donebutton.setText(R.string.kSTRING_BARCODE_DONE);
        }

        // Data comes from GeneralHelper, not from the intent, so it shows whatever was last saved.
        ConcertAllData concertAllData = GeneralHelper.getInstance(this).getConcertAllData();
        calculateBarcode(concertAllData);
    }

    /**
     * Unbinds before leaving so the service connection does not outlive the activity.
     */
    @Override
    public void finish() {

        if(mIsBound)
            unbindService(serviceConnection);

        // set finish effect
        this.overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
        // The transition is set before super.finish so the exit animation applies to this close.
        super.finish();
    }

    /**
     * Guard against overlapping checks: it is set on the first tap and cleared when the result
     * dialog is dismissed, when the device is not ready, or when the screen resumes.
     */
    private boolean mIsOneClickCheck = false;
    @Override
    protected void onResume() {
        super.onResume();
        // Resetting here means a check cut off by leaving the screen does not block later taps.
        mIsOneClickCheck = false;

        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from inside this app.
        registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter(), RECEIVER_NOT_EXPORTED);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the register call in onResume, so the receiver is only live while the screen
        // is in the foreground.
        unregisterReceiver(gattUpdateReceiver);
    }

    /**
     * Splits the stored seat reply into four tokens and shows the comparison message; nothing is
     * shown when no reply is stored.
     */
    private void showDeviceMessage() {

        if(!TextUtils.isEmpty(mTicketInfo)){
            StringTokenizer st = new StringTokenizer(mTicketInfo, " ");
            String sector = null, row = null, seat = null, subseat = null;
            // Each pass takes four tokens, so for a single reply such as "12 3 0 7" the variables
            // end as sector 12, row 3, seat 0, subseat 7.
            while (st.hasMoreTokens()) {
                sector = st.nextToken();
                row = st.nextToken();
                seat = st.nextToken();
                subseat = st.nextToken();
            }

            String message = makeDeviceMessage(sector, row, seat, subseat);
            showAlertViewNoTitleOneClickCheck(message, this, null);
        }
    }

    /**
     * Builds the dialog text: concert name and date, the stored zone, row and seat for each index
     * that matches the device tokens, a failure line if any check failed, then app and firmware
     * versions and the raw values from both sides.
     */
    private String makeDeviceMessage(String sectorIdx, String rowIdx, String seatIdx, String subSeatIdx) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getString(R.string.kSTRING_STADIUM_RESULT));
        stringBuilder.append(System.getProperty("line.separator"));
        stringBuilder.append(System.getProperty("line.separator"));
        stringBuilder.append(GeneralHelper.getInstance(this).getConcertName());
        stringBuilder.append(System.getProperty("line.separator"));
        stringBuilder.append(System.getProperty("line.separator"));

        //Date
        String ticketDate = mConcertAllData.getDate();
        // The stored date is expected as year-month-day split on "-"; fewer than three parts would
        // fail the index reads.
        String[] splitDate = ticketDate.split("-");
        String year = splitDate[0];
        String month = splitDate[1];
        String day = splitDate[2];

        stringBuilder.append(getTicketDateString(year, month, day));
        stringBuilder.append(System.getProperty("line.separator"));

        // Starts true and is cleared by any compared field that differs, which adds the data-check
        // failure line.
        boolean result = true;

        //Sector
        if (mConcertAllData.getZoneIndex() == Integer.parseInt(sectorIdx)) {
            // The zone must always match; a device zone that does not parse as an integer throws
            // here.
            String sector = mConcertAllData.getZone();
            stringBuilder.append(sector);

        } else {
            result = false;
        }

        // A device row of 0 skips the row check, so the row is neither shown nor counted as a
        // mismatch. The Java literal " \\ " writes one backslash with a space on each side.
        if (Integer.parseInt(rowIdx) != 0) {
            if (mConcertAllData.getRowIndex() == Integer.parseInt(rowIdx)) {
                String roword = mConcertAllData.getRow();
                stringBuilder.append(" \\ ");
                stringBuilder.append(roword);
            } else {
                result = false;
            }
        }


        // When the device seat is 0, the subseat alone is compared to the stored seat index, and a
        // subseat of 0 skips the check too.
        if (Integer.parseInt(seatIdx) == 0) {
            if (Integer.parseInt(subSeatIdx) != 0) {
                if (mConcertAllData.getSeatIndex() == Integer.parseInt(subSeatIdx)) {
                    String seatord = mConcertAllData.getSeat();
                    stringBuilder.append(" \\ ");
                    stringBuilder.append(seatord);
                } else {
                    result = false;
                }
            }
        } else {
            int cheerbong_seat = Integer.parseInt(seatIdx);
            int cheerbong_sub_seat = Integer.parseInt(subSeatIdx);
            // Otherwise seat and subseat form one index as seat times 100 plus subseat: seat 3,
            // subseat 7 gives 307, which must equal the stored seat index.
            int total_seat = (cheerbong_seat * 100) + cheerbong_sub_seat;

            if (mConcertAllData.getSeatIndex() == total_seat) {
                String seatord = mConcertAllData.getSeat();
                stringBuilder.append(seatord);
            } else {
                result = false;
            }
        }

        // The failure note sits directly under the seat line, before the version section.
        if( !result ) {
            stringBuilder.append(System.getProperty("line.separator"));
            stringBuilder.append(getString(R.string.kSTRING_DATA_CHECK_FAIL));
        }

        stringBuilder.append(System.getProperty("line.separator"));
        stringBuilder.append(System.getProperty("line.separator"));
        stringBuilder.append(System.getProperty("line.separator"));

        String version = "";

        // The app version comes from the package's versionName; if the lookup fails it stays the
        // empty string and the line still prints.
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        stringBuilder.append(getString(R.string.kSTRING_APPLICATION_VERSION) + ": " + version);
        stringBuilder.append(System.getProperty("line.separator"));

        stringBuilder.append(getString(R.string.kSTRING_FIRMWARE_VERSION) + ": " + mFirmwareVersion);
        stringBuilder.append(System.getProperty("line.separator"));
        stringBuilder.append(System.getProperty("line.separator"));

        // Shows the app's indices in hex with the seat split back into its two parts, so a seat
        // index of 1215 prints as c and f, which lines up with the device values printed below.
        stringBuilder.append(getString(R.string.kSTRING_APP_SEAT_ROW_DATA) + ": " + Integer.toHexString(mConcertAllData.getZoneIndex()) + "," + Integer.toHexString(mConcertAllData.getRowIndex()) + "," + Integer.toHexString(mConcertAllData.getSeatIndex() / 100) + "," + Integer.toHexString(mConcertAllData.getSeatIndex() % 100));

        // The device seat line is added only when a reply was stored, converting each decimal
        // token to hex: "12 3 0 7" becomes "c,3,0,7".
        if (mTicketInfo != null) {
            String[] s = mTicketInfo.split(" ");

            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(Integer.toHexString(Integer.parseInt(s[0]))).append(",");
            stringBuffer.append(Integer.toHexString(Integer.parseInt(s[1]))).append(",");
            stringBuffer.append(Integer.toHexString(Integer.parseInt(s[2]))).append(",");
            stringBuffer.append(Integer.toHexString(Integer.parseInt(s[3])));
            stringBuilder.append(System.getProperty("line.separator"));
            stringBuilder.append(getString(R.string.kSTRING_CHEERBONG_SEAT_ROW_DATA) + ": " + stringBuffer.toString());
            stringBuilder.append(System.getProperty("line.separator"));
        }

        stringBuilder.append(System.getProperty("line.separator"));
        stringBuilder.append(getString(R.string.kSTRING_APP_INTERACTIVIE_DATA) + ": " + mConcertAllData.getControlData());
        stringBuilder.append(System.getProperty("line.separator"));
        // Device interactive data is the comma-joined list built by the three receiver branches;
        // any spaces are turned into commas for display.
        stringBuilder.append(getString(R.string.kSTRING_CHEERBONG_INTERACTIVIE_DATA) + ": " + mInteractiveData.replaceAll(" ", ","));

        return stringBuilder.toString();
    }

    /**
     * Button handler that just closes the screen.
     */
    public void doDone(View view) {
        finish();
    }

    /**
     * Asks for confirmation before leaving; cancelling keeps the current data and screen.
     */
    public void doRetry(View view) {
        showAlertViewNoTitle(getString(R.string.kSTRING_PLACE_CHANGE_INFO_ALERT), this, getString(R.string.kSTRING_ALERT_CHANGE), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears the saved concert data with an empty ConcertAllData so the next screen
                // starts with no seat.
                GeneralHelper.from(PlaceResultActivity.this).setConcertAllData(new ConcertAllData());

                // A setting of 1 goes back to PlaceActivity; any other value goes to
                // StadiumActivity.
                if (GeneralHelper.getInstance(PlaceResultActivity.this).getAppUseQRcode() == 1) {
                    Intent intent = new Intent(PlaceResultActivity.this, PlaceActivity.class);
                    PlaceResultActivity.this.startActivity(intent);
                }
                else{
                    Intent intent = new Intent(PlaceResultActivity.this, StadiumActivity.class);
                    PlaceResultActivity.this.startActivity(intent);
                }

                PlaceResultActivity.this.finish();
            }
        }, getString(R.string.kSTRING_ALERT_CANCEL), null);
    }

    /**
     * Result dialog that cannot be cancelled by touching outside; only its OK button closes it,
     * and that button clears the one-tap guard. The positive argument is not used.
     */
    public void showAlertViewNoTitleOneClickCheck(String message, Activity parent, DialogInterface.OnClickListener positive) {

        AlertDialog.Builder builder = new AlertDialog.Builder(parent);
        builder.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.kSTRING_ALERT_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mIsOneClickCheck = false;
            }
        });
        AlertDialog Alert = builder.create();
        Alert.show();
    }

    /**
     * Starts a device check. Taps are ignored while a check is running, and nothing is sent when
     * the service or its GATT services are missing.
     */
    public void doTicketInfo(View view) {

        if( mIsOneClickCheck )
            return;

        mIsOneClickCheck = true;

        // Clears the guard before returning so the user can retry once the device is connected.
        if(mLeService == null || mLeService.getSupportedGattServices() == null) {
            mIsOneClickCheck = false;
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), this);
            return;
        }

        // Shows the waiting overlay, which stays visible until the last interactive-data reply
        // hides it.
        LinearLayout downloadView = (LinearLayout) findViewById(R.id.downloadView);
        downloadView.setVisibility(View.VISIBLE);
        TextView textview = (TextView) downloadView.findViewById(R.id.textView);
        textview.setText(R.string.kSTRING_WAIT_PLEASE);

        // Clears the previous results so the message reflects only replies from this run.
        mTicketInfo = null;
        mFirmwareVersion = null;
        requestTicketInfo();
    }

    /**
     * First write of the chain; the seat broadcast that answers it drives the next request.
     */
    private void requestTicketInfo() {
        mLeService.writeRXCharacteristic(new byte[]{(byte) 0xff, (byte) 0xc3, 0x00, (byte) 0xff});
    }

    private void sendRequestFirmwareVersion() {
        mLeService.writeRXCharacteristic(new byte[]{(byte) 0xff, (byte) 0xb4, 0x00, (byte) 0xff});
    }

    /**
     * Each of the three interactive-data requests writes its own four-byte command after 500 ms,
     * and the receiver branch for each reply schedules the next one.
     */
    private void getControlDataC6() {
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLeService.writeRXCharacteristic(new byte[]{(byte) 0xff, (byte) 0xc6, 0x00, (byte) 0xff});
                }
            }, 500);
        }
    }

    private void getControlDataC8() {
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLeService.writeRXCharacteristic(new byte[]{(byte) 0xff, (byte) 0xc8, 0x00, (byte) 0xff});
                }
            }, 500);
        }
    }

    private void getControlDataCA() {
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mLeService.writeRXCharacteristic(new byte[]{(byte) 0xff, (byte) 0xca, 0x00, (byte) 0xff});
                }
            }, 500);
        }
    }

    /**
     * Sent WAIT_PERIOD after the seat reply is handled, using the same delayed-write pattern.
     */
    private void requestFirmwareVersion() {
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendRequestFirmwareVersion();
                }
            }, WAIT_PERIOD);
        }
    }

    /**
     * Runs after the firmware reply; it shows the waiting overlay again and starts the
     * interactive-data requests.
     */
    private void getControlData() {
        LinearLayout downloadView = (LinearLayout) findViewById(R.id.downloadView);
        downloadView.setVisibility(View.VISIBLE);
        TextView textview = (TextView) downloadView.findViewById(R.id.textView);
        textview.setText(R.string.kSTRING_WAIT_PLEASE);

        getControlDataC6();
    }


    /**
     * Connection to the local BLEService binder; it keeps mLeService current and starts the device
     * connection.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        // Callback from the service that only writes the sent text to the log.
        private BLEService.ICallback mCallback = new BLEService.ICallback() {

            @Override
            public void sendData(String str) {
                Log.d("Main Activity", "MainActivity, Service Callback : " + str);
            }

        };

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast relies on BLEService returning its LocalBinder from the bind.
            mLeService = ((BLEService.LocalBinder) service).getService();
            // A failed initialize is only logged, and the callback and connect steps still run
            // afterwards.
            if (!mLeService.initialize()) {
                Log.d("Main Activity", "Unable to initialize Bluetooth");
            }

            mLeService.registerCallback(mCallback);
            // Connects on the UI thread to the last device address saved by GeneralHelper, and
            // skips the connect when none is saved.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String lastDeviceAddress = GeneralHelper.getInstance(PlaceResultActivity.this).getLastDevice();
                    Log.d("lastDeviceAddress", "" + lastDeviceAddress);
                    if (lastDeviceAddress != null)
                        mLeService.connect(lastDeviceAddress);
                }
            });

            Log.d("Main Activity", "Service Connected, MainActivity");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the reference makes doTicketInfo report that a connection is needed.
            mLeService = null;
            Log.d("Main Activity", "Service Disconnected, MainActivity");
        }

    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("", "" + resultCode);
    }

    public void doBack(View view) {
        back();
    }

    public void back() {
        finish();
    }

    /**
     * Saves the data for makeDeviceMessage and fills the date and seat views from it.
     */
    public void calculateBarcode(ConcertAllData concertAllData) {
        this.mConcertAllData = concertAllData;

        setTicketDate(concertAllData);
         setPlace(concertAllData);
    }

    /**
     * Turns year, month and day strings into a long, locale-formatted date. Integer.valueOf throws
     * on text that is not a number.
     */
    private String getTicketDateString(String strYear, String strMonth, String strDay) {
        Calendar cal = Calendar.getInstance();
        // Calendar months start at zero, so month "5" is set as 4; the time of day is left at the
        // current time, which the date format does not show.
        cal.set(Integer.valueOf(strYear), Integer.valueOf(strMonth) - 1, Integer.valueOf(strDay));

        DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
        df.setTimeZone(cal.getTimeZone());
        df.setCalendar(cal);
        return df.format(cal.getTime());
    }

    /**
     * Besides showing the underlined date, this stores the three indices as strings in the public
     * fields.
     */
    private void setTicketDate(ConcertAllData concertAllData) {

        this.mSector = concertAllData.getZoneIndex() + "";
        this.mRow = concertAllData.getRowIndex() + "";
        this.mSeat = concertAllData.getSeatIndex() + "";

        String ticketDate = concertAllData.getDate();
        String[] splitDate = ticketDate.split("-");
        String year = splitDate[0];
        String month = splitDate[1];
        String day = splitDate[2];

        String date = getTicketDateString(year, month, day);
        AutofitTextView dateview_tv = (AutofitTextView) findViewById(R.id.place_result_dateview);
        SpannableString content = new SpannableString(date);
        // Underlines the whole date text; the span flags are 0.
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

        dateview_tv.setText(content);
    }

    /**
     * Maps a number to an upper-case letter by adding 64: 1 gives "A", 26 gives "Z".
     */
    private String getChangedSectorString(String sector) {
        int number = Integer.valueOf(sector);
        char alphabet = (char) (number + 64);
        return Character.toString(alphabet);
    }

    /**
     * Joins zone, row and seat names with single spaces, leaving out any part whose index is 0,
     * and shows the result underlined.
     */
    private void setPlace(ConcertAllData concertAllData) {

        StringBuffer ticketview_text = new StringBuffer();

        if (concertAllData.getZoneIndex() != 0)
            ticketview_text.append(concertAllData.getZone());

        if (concertAllData.getRowIndex() != 0)
            ticketview_text.append(" ").append(concertAllData.getRow());

        if (concertAllData.getSeatIndex() != 0)
            ticketview_text.append(" ").append(concertAllData.getSeat());

        String ticketview = ticketview_text.toString();

        AutofitTextView ticketview_tv = (AutofitTextView) findViewById(R.id.place_result_ticketview);
        SpannableString content = new SpannableString(ticketview);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        ticketview_tv.setText(content);
    }


    /**
     * Holds the same seat string as mTicketInfo and is only logged.
     */
    private String mRequestSeatExtraData = "";
    /**
     * Collects the device interactive values as decimal numbers joined by commas: the C6 reply
     * replaces it and the C8 and CA replies append to it, so one full run holds 11 + 8 + 14 = 33
     * values.
     */
    private String mInteractiveData = "";
    /**
     * Reacts to each BLE reply by storing its data and starting the next request, so the replies
     * must arrive in order: seat, firmware, C6, C8, CA.
     */
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A seat reply stores the raw string and then asks for the firmware version.
            if ("com.brirafen.straykids.ble.scan0000.ACTION_REQUEST_SEAT".equals(action)) {
                mTicketInfo = intent.getStringExtra("BLE_REQUEST_SEAT");
                mRequestSeatExtraData = intent.getStringExtra("BLE_REQUEST_SEAT");
                Log.d("data", "" + mRequestSeatExtraData);
                requestFirmwareVersion();
            }
            else if ("com.brirafen.straykids.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA_C6".equals(action)) {

                String data = intent.getStringExtra("BLE_REQUEST_INTERACTIVE_DATA");
                StringBuffer datagroup = new StringBuffer();
                // Token 0 is skipped and tokens 1 to 11 are parsed as decimal, so the reply needs
                // at least 12 tokens or the read fails.
                String[] s = data.split(" ");
                datagroup.append(Integer.parseInt(s[1])).append(",");
                datagroup.append(Integer.parseInt(s[2])).append(",");
                datagroup.append(Integer.parseInt(s[3])).append(",");
                datagroup.append(Integer.parseInt(s[4])).append(",");
                datagroup.append(Integer.parseInt(s[5])).append(",");
                datagroup.append(Integer.parseInt(s[6])).append(",");
                datagroup.append(Integer.parseInt(s[7])).append(",");
                datagroup.append(Integer.parseInt(s[8])).append(",");
                datagroup.append(Integer.parseInt(s[9])).append(",");
                datagroup.append(Integer.parseInt(s[10])).append(",");
                datagroup.append(Integer.parseInt(s[11]));
                mInteractiveData = datagroup.toString();
                Log.d("data_c6", "" + mInteractiveData);

                // C8 is requested only after C6 is parsed, which keeps one request in flight at a
                // time.
                getControlDataC8();
            }
            else if ("com.brirafen.straykids.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA_C8".equals(action)) {
                String data = intent.getStringExtra("BLE_REQUEST_INTERACTIVE_DATA");
                StringBuffer datagroup = new StringBuffer();
                String[] s = data.split(" ");
                datagroup.append(Integer.parseInt(s[1])).append(",");
                datagroup.append(Integer.parseInt(s[2])).append(",");
                datagroup.append(Integer.parseInt(s[3])).append(",");
                datagroup.append(Integer.parseInt(s[4])).append(",");
                datagroup.append(Integer.parseInt(s[5])).append(",");
                datagroup.append(Integer.parseInt(s[6])).append(",");
                datagroup.append(Integer.parseInt(s[7])).append(",");
                datagroup.append(Integer.parseInt(s[8]));

                Log.d("data_c8", "" + data);
                // A comma joins the C8 values to the C6 list, using tokens 1 to 8 of this reply.
                mInteractiveData += ",";
                mInteractiveData += datagroup.toString();


                getControlDataCA();
            }
            else if ("com.brirafen.straykids.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA_CA".equals(action)) {
                // The CA reply ends the chain, so the waiting overlay is hidden before the last 14
                // values (tokens 1 to 14) are appended.
                findViewById(R.id.downloadView).setVisibility(View.GONE);
                Log.d("data", "ACTION_REQUEST_INTERACTIVE_DATA");
                String data = intent.getStringExtra("BLE_REQUEST_INTERACTIVE_DATA");
                StringBuffer datagroup = new StringBuffer();
                String[] s = data.split(" ");
                datagroup.append(Integer.parseInt(s[1])).append(",");
                datagroup.append(Integer.parseInt(s[2])).append(",");
                datagroup.append(Integer.parseInt(s[3])).append(",");
                datagroup.append(Integer.parseInt(s[4])).append(",");
                datagroup.append(Integer.parseInt(s[5])).append(",");
                datagroup.append(Integer.parseInt(s[6])).append(",");
                datagroup.append(Integer.parseInt(s[7])).append(",");
                datagroup.append(Integer.parseInt(s[8])).append(",");
                datagroup.append(Integer.parseInt(s[9])).append(",");
                datagroup.append(Integer.parseInt(s[10])).append(",");
                datagroup.append(Integer.parseInt(s[11])).append(",");
                datagroup.append(Integer.parseInt(s[12])).append(",");
                datagroup.append(Integer.parseInt(s[13])).append(",");
                datagroup.append(Integer.parseInt(s[14]));

                mInteractiveData += ",";
                mInteractiveData += datagroup.toString();

                // All device data is in place now, so the comparison dialog is built and shown.
                showDeviceMessage();
            }
            else if ("com.brirafen.straykids.ble.scan0000.ACTION_FIRMWARE_VERSION".equals(action)) {
                // The firmware reply is stored as is, and the interactive-data requests start.
                mFirmwareVersion = intent.getStringExtra("BLE_FIRMWARE_VERSION");
                getControlData();
            }
        }
    };

}

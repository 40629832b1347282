/*
 * Hosts the app's main screen for a Bluetooth light stick. It binds BLEService, listens for its
 * GATT broadcasts, and turns buttons, sliders, the side menu and commands from a WebView page or
 * an AWS IoT MQTT feed into short byte frames written to the stick. Startup runs onCreate, then a
 * StartUpServer call 3 s later that picks a concert server, applies it with SetServerUrl and
 * downloads app settings; only then are the service bound and the receiver registered. After
 * ConnectActivity returns, doBackgroundVersionCheck chooses between a firmware update, a seat-file
 * download and a read of the stick's stored control data. Shared flags such as isConnected,
 * mC5state, isTwoSecond and isDownloadEnd coordinate these asynchronous steps and the blocking
 * download overlay.
 */
package com.brirafen.straykids.Main;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brirafen.straykids.AWS.AWSIOTEventCallback;
import com.brirafen.straykids.AWS.AWSIOTHandler;
import com.brirafen.straykids.Base.BaseActivity;
import com.brirafen.straykids.Common.Animation.ControlView_Animation;
import com.brirafen.straykids.Common.Animation.LeftView_Animation;
import com.brirafen.straykids.Common.CustomViews.Left_ListView_Adapter;
import com.brirafen.straykids.Common.Service.BLEService;
import com.brirafen.straykids.Connect.ConnectActivity;
import com.brirafen.straykids.Helper.APIClient;
import com.brirafen.straykids.Helper.AndroidBridge;
import com.brirafen.straykids.Helper.AnimationHelper;
import com.brirafen.straykids.Helper.BlueToothHelper;
import com.brirafen.straykids.Helper.Constants;
import com.brirafen.straykids.Helper.CustomJavaScriptListener;
import com.brirafen.straykids.Helper.DownloadHelper;
import com.brirafen.straykids.Helper.GeneralHelper;
import com.brirafen.straykids.Helper.WebViewClientImpl;
import com.brirafen.straykids.Permission.PermissionGuideActivity;
import com.brirafen.straykids.Place.PlaceActivity;
import com.brirafen.straykids.Place.PlaceResultActivity;
import com.brirafen.straykids.QnA.QnAActivity;
import com.brirafen.straykids.R;
import com.brirafen.straykids.Settings.SettingsActivity;
import com.brirafen.straykids.Skin.SkinActivity;
import com.brirafen.straykids.Splash.SplashActivity;
import com.brirafen.straykids.Stadium.StadiumActivity;
import com.brirafen.straykids.Update.UpdateActivity;
import com.google.android.material.snackbar.Snackbar;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.utils.L;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements CustomJavaScriptListener {

    /**
     * Message codes handled by UpdateCheckHandler.handleMessage. The factory-initialization result
     * is sent and matched as the literal 3 rather than through a named constant.
     */
    final int RESULT_DO_NOT_NEED_APP_UPDATE = 0;
    final int RESULT_NEED_APP_UPDATE = 1;
    final int RESULT_NEED_FIRMWARE_UPDATE = 2;
    /**
     * Request code for ConnectActivity. onActivityResult uses it to start the post-connection
     * version check or a factory initialization.
     */
    final int RESULT_ACTIVITY_CONNECT = 10;
    /**
     * Request code for the phone-state and SMS permission request made by the push switch;
     * onRequestPermissionsResult matches on it.
     */
    final int REQUEST_SMS_CALL_STATE = 11;
    /**
     * Request code for QnAActivity. A RESULT_OK from that screen starts a factory firmware
     * initialization, reconnecting first when needed.
     */
    final int RESULT_ACTIVITY_QNA = 11;

    /**
     * Delay in milliseconds between service discovery and the firmware-version request sent by
     * addGetFirmwareVersion.
     */
    private static final long WAIT_PERIOD = 300;    // 0.3 seconds

    /**
     * Last toast shown for an IoT command that arrived while the stick was not fully connected. It
     * is kept so the next such message can cancel it instead of queueing another.
     */
    Toast mToast;
    private ListView leftListView;
    private Left_ListView_Adapter leftListAdapter;
    private RelativeLayout baseView;
    private RelativeLayout leftView;
    private RelativeLayout controlView;

    /**
     * Width of the side menu, read once after the first layout; openLeftView slides baseView right
     * by this amount.
     */
    float leftViewWidth;
    /**
     * Touch-down coordinates. Drags subtract them from raw screen coordinates so the dragged view
     * keeps its offset under the finger.
     */
    float oldXvalue;
    float oldYvalue;

    /**
     * Open or closed state of the side menu and the bottom control panel. Animations, touch
     * handling and the toggle buttons all branch on these.
     */
    boolean isOpenLeftView = false;
    boolean isOpenControlView = false;

    /**
     * Last slider positions sent. A progress callback carrying the same value is ignored, so no
     * duplicate frame is written.
     */
    int brightnessValue;
    int colorValue;

    /**
     * Bound Bluetooth service, set in onServiceConnected and cleared in onServiceDisconnected. The
     * write paths call it directly, so the service must be bound before any of them runs.
     */
    private BLEService leService;
    /**
     * isConnected turns true on service discovery and false on GATT disconnect. isConnectedFully
     * turns true only after ConnectActivity returns OK with a network available, and it gates the
     * IoT commands.
     */
    boolean isConnected = false;
    boolean isConnectedFully = false;
    /**
     * Guards onWindowFocusChanged so the layout measurement runs only on the first focus gain.
     */
    boolean isFirstLaunched = false;
    /**
     * Mirrors the push switch. Call and SMS broadcasts are relayed to the stick only while it is
     * true.
     */
    boolean isPush = false;
    /**
     * Set before reconnecting from the QnA flow. openConnectActivity passes it to ConnectActivity
     * and then clears it.
     */
    boolean mIsFactoryFirmwareInitializing = false;

    private AWSIOTHandler iot_handler;
    private WebView mWebView;
    Context mContext;
    private Handler mHandler;
    /**
     * Comma-separated control data built from the stick's replies. It is rebuilt across the C6, C8
     * and CA read replies (or the C5, C7 and C9 write replies) and compared with the stored
     * concert data.
     */
    private String mInteractiveData = "";
    /**
     * Firmware version reported by the stick; it stays 1.0.0 until ACTION_FIRMWARE_VERSION
     * arrives. mServerVersion holds the last server firmware version, which the update dialogs
     * pass to UpdateActivity.
     */
    private String mFirmwareVersion = "1.0.0";
    private String mServerVersion = "1.0.0";

    /**
     * Schedule picked in the single-choice list. It is held here until the user confirms it in the
     * follow-up dialog.
     */
    private String mConcertStadiumName;
    private String mConcertStadiumServerAddr;

    /**
     * True between onResume and onPause. The control-data check uses it to decide whether to
     * compare or reset, and whether a mismatch alert may be shown.
     */
    private boolean mIsResume = false;

    /**
     * While true, onResume skips refreshMainUI. processRegistBLEandRefreshUI and the app-update
     * message both clear it.
     */
    private boolean mIsDoingAppVersionCheck = false;
    /**
     * States of the zero-write sequence. With NONE, C5 and C7 replies start no further writes.
     * DATE_CHECK and NEW_JSON_SEAT record why the reset started, and the C9 reply uses them to
     * pick the success message.
     */
    final int C5_STATE_NONE = 0;
    final int C5_STATE_DATE_CHECK = 1;
    final int C5_STATE_NEW_JSON_SEAT = 2;
    private int mC5state = C5_STATE_NONE;

    /**
     * Handshake for the download overlay. mDownloadCheckRunnable sets isTwoSecond after 2 s,
     * completion paths set isDownloadEnd, and whichever comes second hides the overlay, so it
     * stays up for at least 2 s. isDownloadFail decides whether a failure alert follows.
     */
    private boolean isTwoSecond = false;
    private boolean isDownloadEnd = false;
    private boolean isDownloadFail = false;
    /**
     * Seat file version from the server settings. doBackgroundVersionCheck compares it with the
     * saved version, and it is saved only after a successful seat download.
     */
    private String mNewSeatFileVersion = "";

    /**
     * Device taken from the most recent pairing-request broadcast.
     */
    private BluetoothDevice mDevice;

    /**
     * Name and path of a server firmware file, carried to the update dialogs through Message.obj.
     */
    private class FirmwareInfo {
        private String name;
        private String path;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        // Replies are only logged here; the stick's data reaches this activity through
        // gattUpdateReceiver broadcasts instead.
        private BLEService.ICallback mCallback = new BLEService.ICallback() {
            @Override
            public void sendData(String data) {
                Log.d("Main Activity", "MainActivity, Service Callback : " + data);
            }
        };

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            leService = ((BLEService.LocalBinder) service).getService();
            // A failed initialize is only logged; callback registration and the reconnect prompt
            // still run.
            if (!leService.initialize()) {
                Log.d("Main Activity", "Unable to initialize Bluetooth");
            }
            leService.registerCallback(mCallback);
            final String lastDeviceAddress = GeneralHelper.from(MainActivity.this).getLastDevice();
            Log.d("lastDeviceAddress", "" + lastDeviceAddress);
            // With a saved address the user can reconnect to it or forget it. Answering no clears
            // the saved device, so the prompt does not come back on the next binding.
            if (lastDeviceAddress != null) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
                alertBuilder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                alertBuilder.setMessage(getString(R.string.kSTRING_ALERT_RECONNECT)).setCancelable(false).setPositiveButton(getString(R.string.kSTRING_ALERT_YES),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                openConnectActivity(lastDeviceAddress);
                            }
                        }).setNegativeButton(getString(R.string.kSTRING_ALERT_NO),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                GeneralHelper.from(MainActivity.this).setLastDevice(null);
                            }
                        });
                AlertDialog alert = alertBuilder.create();
                alert.show();
            }
            Log.d("Main Activity", "Service Connected, MainActivity");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropped when the service connection is lost; any later write needs a fresh binding.
            leService = null;
            Log.d("Main Activity", "Service Disconnected, MainActivity");
        }
    };

    /**
     * Dispatches broadcasts by action string. It updates the connection flags, parses stick
     * replies into mInteractiveData, and drives the read and zero-write chains by calling the next
     * step from each reply.
     */
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.brirafen.straykids.ble.scan0000.ACTION_GATT_CONNECTED".equals(action)) {
                Log.d("Main Activity", "gattUpdateReceiver, GATT_CONNECTED");
            } else if ("com.brirafen.straykids.ble.scan0000.ACTION_GATT_DISCONNECTED".equals(action)) {
                Log.d("Main Activity", "gattUpdateReceiver, GATT_DISCONNECTED");
                isConnected = false;
                isConnectedFully = false;
                checkBluetooth();
                if (isOpenControlView) {
                    closeControlView(true);
                }
                leService.close();
            } else if ("com.brirafen.straykids.ble.scan0000.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                Log.d("Main Activity", "gattUpdateReceiver, GATT_SERVICE_DISCOVERED");
                isConnected = true;
                checkBluetooth();

                addGetFirmwareVersion();

            } else if ("com.brirafen.straykids.ble.scan0000.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.d("Main Activity", "gattUpdateReceiver, DATA_AVAILABLE");
            } else if ("com.brirafen.straykids.ble.scan0000.ACTION_BATTERY_RESIDUAL".equals(action)) {
                // The battery extra is hexadecimal: "4B" parses to 75, which is shown between the
                // prefix and suffix strings.
                int data = Integer.parseInt(intent.getStringExtra("BLE_BATTERY_RESIDUAL"), 16);
                showAlertView(getString(R.string.kSTRING_ALERT_BATTERY_PREFIX) + data + getString(R.string.kSTRING_ALERT_BATTERY_SUFFIX), getString(R.string.kSTRING_ALERT_BATTERY_INFO), MainActivity.this);
            } else if ("com.brirafen.straykids.ble.scan0000.ACTION_FIRMWARE_VERSION".equals(action)) {
                // Kept for the version comparisons in checkFirmwareVersion, downloadServerSetting
                // and doBackgroundVersionCheck.
                mFirmwareVersion = intent.getStringExtra("BLE_FIRMWARE_VERSION");
                Log.d("test", "m2Firmware version: " + intent.getStringExtra("BLE_FIRMWARE_VERSION"));
            } else if ("com.brirafen.straykids.ble.scan0000.ACTION_REQUEST_SEAT".equals(action)) {
                Log.d("test", intent.getStringExtra("BLE_REQUEST_SEAT"));
                Log.d("test", intent.getStringExtra("SEAT_SECTOR") + "" + intent.getStringExtra("SEAT_ROW열" + intent.getStringExtra("SEAT_SEAT") + ""));
            } else if ("com.brirafen.straykids.ble.scan0000.ACTION_ADD_INTERACTIVE_DATA_C5".equals(action)) {
                String data = intent.getStringExtra("BLE_ADD_INTERACTIVE_DATA");
                // Split on single spaces. Fewer than 13 tokens throws
                // ArrayIndexOutOfBoundsException, and a non-numeric token throws
                // NumberFormatException, both inside onReceive.
                String[] strArr = data.split(" ");
                StringBuffer sb = new StringBuffer();
                sb.append(Integer.parseInt(strArr[1]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[2]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[3]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[4]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[5]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[6]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[7]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[8]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[9]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[10]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[11]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[12]));
                mInteractiveData = sb.toString();

                // The C7 write follows only while a zero-write sequence is active, so an
                // unsolicited reply starts no writes.
                if (mC5state == C5_STATE_NEW_JSON_SEAT ||
                         mC5state == C5_STATE_DATE_CHECK) {
                    setControlDataZeroC7();
                }
            } else if ("com.brirafen.straykids.ble.scan0000.ACTION_ADD_INTERACTIVE_DATA_C7".equals(action)) {
                String data = intent.getStringExtra("BLE_ADD_INTERACTIVE_DATA");
                String[] strArr = data.split(" ");
                StringBuffer sb = new StringBuffer();
                sb.append(Integer.parseInt(strArr[1]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[2]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[3]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[4]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[5]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[6]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[7]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[8]));
                mInteractiveData += ",";
                mInteractiveData += sb.toString();

                Log.d("data_c8", "" + data);
                if (mC5state == C5_STATE_NEW_JSON_SEAT ||
                        mC5state == C5_STATE_DATE_CHECK) {
                    setControlDataZeroC9();
                }
            } else if ("com.brirafen.straykids.ble.scan0000.ACTION_ADD_INTERACTIVE_DATA_C9".equals(action)) {
                String data = intent.getStringExtra("BLE_ADD_INTERACTIVE_DATA");
                String[] strArr = data.split(" ");
                StringBuffer sb = new StringBuffer();
                sb.append(Integer.parseInt(strArr[1]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[2]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[3]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[4]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[5]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[6]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[7]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[8]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[9]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[10]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[11]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[12]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[13]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[14]));
                mInteractiveData += ",";
                mInteractiveData += sb.toString();
                MainActivity.this.findViewById(R.id.downloadView).setVisibility(View.GONE);
                GeneralHelper.getInstance(MainActivity.this).setConcertAllData(new StadiumActivity.ConcertAllData());

                // The success message depends on why the sequence started. Setting mC5state back
                // to NONE afterwards stops any further chaining.
                if(mC5state == C5_STATE_DATE_CHECK) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
                    alertBuilder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                    alertBuilder.setMessage(getString(R.string.kSTRING_ALERT_INTERACTIVIE_DATA_DEFAULT_WRITE_SUCCESS)).setCancelable(false).setPositiveButton(getString(R.string.kSTRING_ALERT_OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                }
                if(mC5state == C5_STATE_NEW_JSON_SEAT) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
                    alertBuilder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                    alertBuilder.setMessage(getString(R.string.kSTRING_ALERT_INTERACTIVIE_DATA_NEW_JSON_SUCCESS)).setCancelable(false).setPositiveButton(getString(R.string.kSTRING_ALERT_OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                }
                mC5state = C5_STATE_NONE;
            } else if ("com.brirafen.straykids.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA".equals(action)){

            } else if ("com.brirafen.straykids.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA_C6".equals(action)){
                String data = intent.getStringExtra("BLE_REQUEST_INTERACTIVE_DATA");
                String[] strArr = data.split(" ");
                StringBuffer sb = new StringBuffer();
                sb.append(Integer.parseInt(strArr[1]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[2]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[3]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[4]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[5]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[6]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[7]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[8]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[9]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[10]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[11]));
                mInteractiveData = sb.toString();
                Log.d("data_c6", "" + mInteractiveData);
                getControlDataC8();
            } else if ("com.brirafen.straykids.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA_C8".equals(action)){
                String data = intent.getStringExtra("BLE_REQUEST_INTERACTIVE_DATA");
                String[] strArr = data.split(" ");
                StringBuffer sb = new StringBuffer();
                sb.append(Integer.parseInt(strArr[1]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[2]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[3]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[4]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[5]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[6]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[7]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[8]));
                mInteractiveData += ",";
                mInteractiveData += sb.toString();
                Log.d("data_c8", "" + data);
                getControlDataCA();
            } else if ("com.brirafen.straykids.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA_CA".equals(action)){
                MainActivity.this.findViewById(R.id.downloadView).setVisibility(View.GONE);
                Log.d("data", "ACTION_REQUEST_INTERACTIVE_DATA");
                String data = intent.getStringExtra("BLE_REQUEST_INTERACTIVE_DATA");
                String[] strArr = data.split(" ");
                StringBuffer sb = new StringBuffer();
                sb.append(Integer.parseInt(strArr[1]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[2]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[3]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[4]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[5]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[6]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[7]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[8]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[9]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[10]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[11]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[12]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[13]));
                sb.append(",");
                sb.append(Integer.parseInt(strArr[14]));
                mInteractiveData += ",";
                mInteractiveData += sb.toString();
                GeneralHelper generalHelper = GeneralHelper.getInstance(MainActivity.this);
                StadiumActivity.ConcertAllData concertAllData = generalHelper.getConcertAllData();
                Log.d("data", "ACTION_REQUEST_INTERACTIVE_DATA mInteractiveData = "+mInteractiveData);
                Log.d("data", "ACTION_REQUEST_INTERACTIVE_DATA mConcertAllData.getControlData() = "+concertAllData.getControlData());
                // No check runs when there is no stored control data to compare with.
                if(concertAllData != null && !TextUtils.isEmpty(concertAllData.getControlData())) {
                    String[] controlDatas = concertAllData.getControlData().split(",");
                    int val = Integer.parseInt(strArr[0]);
                    if(val == 1) {
                        Log.e("data", "ACTION_REQUEST_INTERACTIVE_DATA");
                        // If the stick's data is all zero, the ticket is not valid, or the screen
                        // is not resumed, the data is only compared. Otherwise the stick is reset
                        // through the zero-write sequence in the DATE_CHECK state.
                        if (GeneralHelper.getInstance(MainActivity.this).isControlDataZero(mInteractiveData) || !generalHelper.ticketValidData() || !mIsResume) {
                            // compareTo returns 0 only for identical strings, so "1,2" and "1, 2"
                            // count as different.
                            boolean isSameData = concertAllData.getControlData().compareTo(mInteractiveData) == 0;
                            if (isSameData) {
                                Log.e("data", "same ok");
                            } else {
                                Log.e("data", "wrong");
                            }
                            if(!isSameData) {
                                // The mismatch alert appears only while the screen is resumed.
                                if (mIsResume) {
                                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
                                    alertBuilder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                                    alertBuilder.setMessage(getString(R.string.kSTRING_ALERT_DIFFERENT_INTERACTIVIE_DATA)).setCancelable(false).setPositiveButton(getString(R.string.kSTRING_ALERT_OK),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            });
                                    AlertDialog alert = alertBuilder.create();
                                    alert.show();
                                }
                            }
                        }else{
                            Log.d("test","addInteractiveData C5_STATE_DATE_CHECK ");
                            setControlDataZero(C5_STATE_DATE_CHECK);
                        }
                    } else {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
                        alertBuilder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                        alertBuilder.setMessage(getString(R.string.kSTRING_ALERT_INTERACTIVIE_DATA_READ_FAIL)).setCancelable(false).setPositiveButton(getString(R.string.kSTRING_ALERT_OK),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        AlertDialog alert = alertBuilder.create();
                        alert.show();
                    }
                }
            } else if(intent.getAction().equals("android.bluetooth.device.action.PAIRING_REQUEST")) {
                Log.d("Main Activity","** pairing request**");
                try
                {
                    mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.d("mymy","PIN :  "+intent.getIntExtra("android.bluetooth.device.extra.PAIRING_KEY", 0));
                    Log.d("mymy","BONDED : "+mDevice.getName());
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            } else if (intent.getAction().equals("com.brirafen.straykids.ble.scan0000.ACTION_SMS_RECEIVED")) {
                if(!isPush) {
                    return;
                }
                leService.writeRXCharacteristic(new byte[]{(byte) 0xff, (byte) 0xd1, 0x00, (byte) 0xff});
                Log.d("test", "received sms");
            } else if (intent.getAction().equals("com.brirafen.straykids.ble.scan0000.ACTION_CALL_STATE_RINGING")) {
                if(!isPush) {
                    return;
                }
                leService.writeRXCharacteristic(new byte[]{(byte) 0xff, (byte) 0xd2, 0x00, (byte) 0xff});
                Log.d("test", "received call");
            } else if (intent.getAction().equals("com.brirafen.straykids.ble.scan0000.ACTION_CALL_STATE_OFFHOOK") ||
                    intent.getAction().equals("com.brirafen.straykids.ble.scan0000.ACTION_CALL_STATE_IDLE")) {
                if(!isPush) {
                    return;
                }
                leService.writeRXCharacteristic(new byte[]{(byte) 0xff, (byte) 0xd3, 0x00, (byte) 0xff});
                Log.d("test", "offhook call");
            } else if (intent.getAction().equals("com.brirafen.straykids.ble.scan0000.ACTION_ADD_SEAT")) {
                if(!isConnected) {
                    showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), MainActivity.this);
                    return;
                }
                int sector = intent.getIntExtra("sector", 0);
                int row = intent.getIntExtra("row", 0);
                int seat = intent.getIntExtra("seat", 0);
                // The seat number is split in base 100 to fit two bytes: seat 1234 becomes 12 and
                // 34, and seat 7 becomes 0 and 7.
                byte[] byteSeat = new byte[2];
                byteSeat[0] = (byte) (seat/100);
                byteSeat[1] = (byte) (seat%100);
                // Frames start and end with 0xff, and the third byte equals the number of payload
                // bytes that follow, four here: sector, row and the two seat halves. Sector and
                // row keep only their low 8 bits.
                byte[] byteArr = {(byte) 0xff, (byte) 0xc1, 0x04, (byte) sector, (byte) row, byteSeat[0], byteSeat[1], (byte) 0xff};
                leService.writeRXCharacteristic(byteArr);
                Log.d("test", "add a seat" + sector + "-" + row +"-"+ (seat/100) +"-"+ (seat%100));
            }

            // Runs for every branch that does not return early, keeping the bottom title in step
            // with isConnected.
            refreshBottomTitle();
        }
    };

    /**
     * Builds the screen and opens SplashActivity over it. It also clears the in-memory connection
     * state, removes cached version files after an app update, initializes the views and schedules
     * the server flow. Binding the service waits for that flow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String versionName = Build.VERSION.RELEASE;
        int versionCode = Build.VERSION.SDK_INT;
        System.out.println("Android Version Name: " + versionName);
        System.out.println("Android Version Code: " + versionCode);
        overridePendingTransition(R.anim.start_enter, R.anim.start_exit);
        setContentView(R.layout.activity_main);

        // Both handlers are created here on the main thread, so posted runnables and
        // UpdateCheckHandler messages run on the main thread.
        mUpdateHandler = new UpdateCheckHandler();
        mHandler = new Handler();
        // The splash screen is started over this one while the main views are built underneath it.
        startActivity(new Intent(MainActivity.this, SplashActivity.class));

        mIsResume = false;
        mContext = this;
        isConnected = false;
        isConnectedFully = false;
        mC5state = C5_STATE_NONE;

        BlueToothHelper.getInstance().addSearchName("Stray Kids Light Stick");
        // Must run before any version JSON is read, because it deletes the cached version files
        // when the installed version name has changed.
        lastAppVersionCheck();

        initBaseView();
        initListView();
        initControlView();
        refreshUI();
        refreshBottomTitle();
        initWebView();
        initHtmlPage();

        // ask for the server after a short delay
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 3 s after creation. StartUpServer is what eventually binds BLE, so
                        // nothing talks to the stick before then.
                        StartUpServer();
                    }
                }, 3000);
            }
        });
    }

    /**
     * Battery guide dialog; its OK button continues with StartUpServer.
     */
    public void showBatteryNotice() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
        alertBuilder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
        alertBuilder.setMessage(getString(R.string.kSTRING_BATTERY_GUIDE)).setCancelable(false).setPositiveButton(getString(R.string.kSTRING_ALERT_OK),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        StartUpServer();
                    }
                });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Copies an asset into private app storage. The whole asset is read into memory one byte at a
     * time, then written under its name with slashes removed, so "html/a.html" is stored as
     * "htmla.html". Errors are logged, not thrown.
     */
    public void assetFileToAppFilesDir(String fileName)
    {
        try {
            InputStream ins = getResources().getAssets().open(fileName);

            BufferedInputStream bif = new BufferedInputStream(ins);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int result = bif.read();
            while(result != -1) {
                baos.write(result);
                result = bif.read();
            }
            bif.close();

            FileOutputStream fos = null;

            try {
                fos = openFileOutput(fileName.replace("/",""), Context.MODE_PRIVATE);
                fos.write(baos.toByteArray());
                fos.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }catch (Exception e) {
            Log.e("Error: ", e.getMessage());
        }
    }

    /**
     * Rebuilds every server-derived URL in Constants from one base address. It must run before
     * those URLs are read, such as CONCERT_SEATS_URL in DownloadConcertSeatsTask or the main image
     * URLs in setMainImage. With base S, seats resolve to S + Constants.API +
     * "seats/search/current", and firmware files to S + "/downloads/firmware/".
     */
    public void SetServerUrl(String str)
    {
        Constants.MAIN_SERVER = str;
        Constants.MAIN_SERVER_BASEAPI_URL = Constants.MAIN_SERVER+Constants.API;

        Constants.DOWNLOAD_SERVER_URL = Constants.MAIN_SERVER + "/downloads/";
        Constants.FIRMWARE_SERVER_URL = Constants.DOWNLOAD_SERVER_URL + "firmware/";
        Constants.MAINIMAGE_PROFILE_URL = Constants.DOWNLOAD_SERVER_URL + "mainskin/profile/";
        Constants.MAINIMAGE_BACKGROUND_URL = Constants.DOWNLOAD_SERVER_URL + "mainskin/background/";

        Constants.MEMBERIMAGE_PROFILE_URL =  Constants.DOWNLOAD_SERVER_URL + "memberskin/profile/";
        Constants.MEMBERIMAGE_BACKGROUND_URL = Constants.DOWNLOAD_SERVER_URL+ "memberskin/background/";

        Constants.CONCERT_SEATS_URL = Constants.MAIN_SERVER_BASEAPI_URL + "seats/search/current";

        Constants.FIRMWARE_STATISTICS_URL = Constants.MAIN_SERVER_BASEAPI_URL + "user/update/firmwareStatistics";
        Constants.SEAT_STATISTICS_URL = Constants.MAIN_SERVER_BASEAPI_URL + "user/update/seatStatistics";
    }

    /**
     * Chooses the concert server. A saved stadium is offered for confirmation, and declining it or
     * having none opens the schedule list. Confirming applies the saved address, downloads the
     * settings, then binds BLE and refreshes the UI, in that order.
     */
    public void StartUpServer()
    {
        final String strSelected = GeneralHelper.getInstance(MainActivity.this).getSelectConcertStadiumServerAddr();
        String strName = GeneralHelper.getInstance(MainActivity.this).getSelectConcertStadiumName();
        // A null or empty name means no stadium has been chosen yet.
        if(strName!=null&&strName.length() > 0 )
        {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
            alertBuilder.setMessage(getString(R.string.kSTRING_SELECT_CONCERT_CONFIRM)).setCancelable(false).setPositiveButton(getString(R.string.kSTRING_ALERT_OK),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            SetServerUrl(strSelected);
                            downloadServerSetting();
                            processRegistBLEandRefreshUI();
                        }
                    }).setNegativeButton(getString(R.string.kSTRING_ALERT_NO),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            showConcertScheduleList();
                        }
                    });
            AlertDialog alert = alertBuilder.create();
            alert.setTitle(strName);
            alert.show();
        } else {
            showConcertScheduleList();
        }
    }


    /**
     * Checks location before BLE use. With the network location provider off, it offers the
     * location settings screen. Otherwise, if the permission is denied, a guide dialog leads to
     * the runtime request.
     */
    private void checkPermission() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isNetwork = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!isNetwork) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
            alertBuilder.setMessage(getString(R.string.kSTRING_LOCATION_SOURCE_SETTINGS_INFO)).setCancelable(false).setPositiveButton(getString(R.string.kSTRING_ALERT_SETTING),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(gpsOptionsIntent, 2);
                        }
                    }).setNegativeButton(getString(R.string.kSTRING_ALERT_CANCEL),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = alertBuilder.create();
            alert.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
            alert.show();
        } else {
            // Reached only when the network provider is on; a granted permission shows nothing.
            if(GeneralHelper.getInstance(MainActivity.this).hasLocationPermissions(MainActivity.this) == PackageManager.PERMISSION_DENIED) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
                alertBuilder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                alertBuilder.setMessage(getString(R.string.kSTRING_LOCATIONALLOW_GUIDE)).setCancelable(false).setPositiveButton(getString(R.string.kSTRING_ALERT_OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // From Android 12 (API 31), Bluetooth scanning and connecting need
                                // their own runtime permissions, so they join the location pair.
                                // Older versions ask for location only.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    final int requestCode = 10;
                                    List<String> permissionList = new ArrayList<>();
                                    permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                                    permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                                    permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
                                    permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
                                    String [] permissionArr = permissionList.toArray(new String[permissionList.size()]);
                                    ActivityCompat.requestPermissions(MainActivity.this, permissionArr, requestCode);
                                } else {
                                    final int requestCode = 10;
                                    List<String> permissionList = new ArrayList<>();
                                    permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                                    permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                                    String [] permissionArr = permissionList.toArray(new String[permissionList.size()]);
                                    ActivityCompat.requestPermissions(MainActivity.this, permissionArr, requestCode);
                                }
                            }
                        });

                AlertDialog alert = alertBuilder.create();
                alert.show();
            }
        }
    }

    /**
     * Fetches concert schedules. An empty list falls back to the front server. Otherwise a
     * single-choice dialog records the picked item, and OK asks for confirmation. A failed request
     * shows a network alert but still binds BLE, so the stick stays usable.
     */
    public void showConcertScheduleList() {
        APIClient.concertSchedules(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Log.d("test", "ConcertSchedules: " + response.getString("schedules"));
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                    final JSONArray jSchedules = response.getJSONArray("schedules");
                    // With no schedules, the front server is saved with an empty name. The next
                    // StartUpServer therefore finds no name and shows the list again.
                    if(jSchedules.length() == 0) {
                        SetServerUrl(Constants.FRONT_SERVER);
                        GeneralHelper.getInstance(MainActivity.this).setSelectConcertStadiumName("");
                        GeneralHelper.getInstance(MainActivity.this).setSelectConcertStadiumServerAddr(Constants.FRONT_SERVER);
                        downloadServerSetting();
                        processRegistBLEandRefreshUI();
                        return;
                    }
                    List<String> listItems = new ArrayList<String>();
                    for(int i = 0; i < jSchedules.length(); i++ ) {
                        JSONObject jObject = jSchedules.getJSONObject(i);
                        listItems.add(jObject.getString("name"));
                    }
                    alertDialog.setTitle(getString(R.string.kSTRING_STADIUM_SELECT));
                    alertDialog.setCancelable(false).setPositiveButton(getString(R.string.kSTRING_ALERT_OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // OK with nothing picked reopens the list, since the dialog is
                                    // not cancelable any other way.
                                    if (mConcertStadiumServerAddr == null) {
                                        showConcertScheduleList();
                                        return;
                                    }
                                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
                                    // Confirming saves the pick and applies it in the same order
                                    // as StartUpServer; declining starts the list over.
                                    alertBuilder.setMessage(getString(R.string.kSTRING_SELECT_CONCERT_CONFIRM)).setCancelable(false).setPositiveButton(getString(R.string.kSTRING_ALERT_OK),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    SetServerUrl(mConcertStadiumServerAddr);
                                                    GeneralHelper.getInstance(MainActivity.this).setSelectConcertStadiumName(mConcertStadiumName);
                                                    GeneralHelper.getInstance(MainActivity.this).setSelectConcertStadiumServerAddr(mConcertStadiumServerAddr);
                                                    downloadServerSetting();
                                                    processRegistBLEandRefreshUI();
                                                }
                                            }).setNegativeButton(getString(R.string.kSTRING_ALERT_NO),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    showConcertScheduleList();
                                                }
                                            });
                                    AlertDialog alert = alertBuilder.create();
                                    alert.setTitle(mConcertStadiumName);
                                    alert.show();
                                }
                            });
                    // No item is preselected (-1). Tapping an item only records its name and url
                    // for OK to apply. A missing url key leaves the address null, so OK then
                    // reopens the list.
                    alertDialog.setSingleChoiceItems(listItems.toArray(new String[listItems.size()]), -1,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    JSONObject jObject = null;
                                    String name = null;
                                    String addr = null;
                                    try {
                                        jObject = jSchedules.getJSONObject(item);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        name = jObject.getString("name");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        addr = jObject.getString("url");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    mConcertStadiumName = name;
                                    mConcertStadiumServerAddr = addr;
                                }
                            });
                    alertDialog.show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FAILED_NETWORK), MainActivity.this);
                processRegistBLEandRefreshUI();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Compares the installed version name with the stored one. On a change it deletes the cached
     * main, skin and seat JSON files so they are fetched again, then stores the new name.
     */
    private void lastAppVersionCheck() {
        GeneralHelper generalHelper = GeneralHelper.from(MainActivity.this);
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (!TextUtils.equals(generalHelper.getLastAppVersionCheck(), versionName)) {
            DownloadHelper.getInstance(mContext).removeLocalVersion("main_version.json");
            DownloadHelper.getInstance(mContext).removeLocalVersion("skin_version.json");
            DownloadHelper.getInstance(mContext).removeLocalVersion("current.json");
            generalHelper.setLastAppVersionCheck(versionName);
        }
    }

    /**
     * Shows the control top bar when the server setting is 1 and hides it when it is 0; any other
     * value leaves the visibility unchanged.
     */
    private void checkHomeLightModeUI() {
        RelativeLayout top_layout = (RelativeLayout) findViewById(R.id.control_top_layout);
        if (GeneralHelper.getInstance(MainActivity.this).getUseLightControl() == 1) {
            top_layout.setVisibility(View.VISIBLE);
        } else if (GeneralHelper.getInstance(MainActivity.this).getUseLightControl() == 0) {
            top_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches skin metadata and, on a background thread, rewrites skin_version.json when it is
     * missing locally or its version string differs, flagging a skin download. Any error during
     * that clears the flag. A failed request is only logged.
     */
    private void downloadSkinMeta() {
        Log.d("test", "응응 downloadSkinMeta");
        APIClient.skinVersion(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject localObj = DownloadHelper.getInstance(MainActivity.this).loadLocalVersion("skin_version.json");

                            String serverId = response.getString("version");
                            long updated = response.getLong("updated");

                            if (localObj == null || !TextUtils.equals(serverId, localObj.getString("version"))) {
                                DownloadHelper.getInstance(MainActivity.this).writeFile(response.toString().getBytes(), "skin_version.json");
                                GeneralHelper.getInstance(mContext).setSkinDownload(true);
                                Log.d("test", "downloadSkinMeta setSkinDownload(true);");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            GeneralHelper.getInstance(mContext).setSkinDownload(false);
                            Log.d("test", "downloadSkinMeta setSkinDownload(false);");
                        }
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.d("다운로드 실패", "인터넷연결 오류 또는 서버오류");
            }
        });
    }
    /**
     * Fetches main image metadata and reads its fields on the callback thread. A background task
     * then downloads the profile and background images when the local main_version.json is missing
     * or has a different version. Finally the UI thread shows the profile image from app storage.
     */
    private void setMainImage() {
        Log.d("test","setMainImage");
        APIClient.mainImageVersion(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                final JSONObject localObj;
                final String serverId;
                final long updated;
                final String profilePath;
                final String profileName;
                final String backgroundPath;
                final String backgroundName;
                try {
                    localObj = DownloadHelper.getInstance(MainActivity.this).loadLocalVersion("main_version.json");

                    serverId = response.getString("version");
                    updated = response.getLong("updated");
                    profilePath = response.getString("profilePath");
                    profileName = response.getString("profileName");
                    backgroundPath = response.getString("backgroundPath");
                    backgroundName = response.getString("backgroundName");

                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Versions are compared as exact strings.
                                if (localObj == null || !TextUtils.equals(serverId, localObj.getString("version"))) {
                                        // The metadata is written before the images. If a download
                                        // then throws, the catch below deletes main_version.json
                                        // so the next run tries again.
                                        DownloadHelper.getInstance(MainActivity.this).writeFile(response.toString().getBytes(), "main_version.json");
                                        DownloadHelper.getInstance(MainActivity.this).doDownload(Constants.MAINIMAGE_PROFILE_URL+profilePath,profileName);
                                        DownloadHelper.getInstance(MainActivity.this).doDownload(Constants.MAINIMAGE_BACKGROUND_URL+backgroundPath,backgroundName);
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ImageView imageView = (ImageView) findViewById(R.id.imageView);
                                        // The image is displayed even when nothing was downloaded,
                                        // reusing the file saved on an earlier run.
                                        mImageLoader.displayImage("file://"+mContext.getFilesDir().getPath()+"/"+profileName, imageView);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                File profile = new File(mContext.getFilesDir(), "main_version.json");
                                profile.delete();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
        });
    }


    /**
     * Applies the bundled regular font to the screen's titles and makes the download overlay
     * consume every touch. While the overlay is visible, the screen under it cannot be used.
     */
    public void refreshUI() {
        Typeface light_typeface = Typeface.createFromAsset(getAssets(), "fonts/light_font.otf");
        Typeface regular_typeface = Typeface.createFromAsset(getAssets(), "fonts/regular_font.otf");
        Typeface bold_typeface = Typeface.createFromAsset(getAssets(), "fonts/bold_font.otf");

        TextView controltitleview = (TextView) findViewById(R.id.main_controltitleview);
        TextView lefttitleview = (TextView) findViewById(R.id.main_lefttitleview);
        TextView modetitleview = (TextView) findViewById(R.id.main_control_modetitleview);
        TextView colortitleview = (TextView) findViewById(R.id.main_control_colortitleview);
        TextView brightnesstitleview = (TextView) findViewById(R.id.main_control_brightnesstitleview);

        LinearLayout mDownloadView = (LinearLayout) findViewById(R.id.downloadView);

        controltitleview.setTypeface(regular_typeface);
        lefttitleview.setTypeface(regular_typeface);
        modetitleview.setTypeface(regular_typeface);
        colortitleview.setTypeface(regular_typeface);
        brightnesstitleview.setTypeface(regular_typeface);

        mDownloadView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return  true;//통과시키지않는다
            }
        });
    }

    /**
     * Unbinds and unregisters before finishing. Both calls expect registBLEService to have run,
     * since unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    @Override
    public void finish() {
        unbindService(serviceConnection);
        unregisterReceiver(gattUpdateReceiver);
        overridePendingTransition(R.anim.end_enter, R.anim.end_exit);
        super.finish();
    }

    public void refreshBottomTitle() {
        TextView controltitleview = (TextView) findViewById(R.id.main_controltitleview);
        controltitleview.setText(isConnected ? getString(R.string.kSTRING_CONTROL_CONNECTED) : getString(R.string.kSTRING_CONTROL_DISCONNECTED));
    }

    /**
     * Actions delivered to gattUpdateReceiver. Every action that onReceive handles appears here,
     * and a new branch there needs its action added here too.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.brirafen.straykids.ble.scan0000.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.brirafen.straykids.ble.scan0000.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.brirafen.straykids.ble.scan0000.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.brirafen.straykids.ble.scan0000.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.brirafen.straykids.ble.scan0000.ACTION_BATTERY_RESIDUAL");
        intentFilter.addAction("com.brirafen.straykids.ble.scan0000.ACTION_FIRMWARE_VERSION");

        intentFilter.addAction("com.brirafen.straykids.ble.scan0000.ACTION_SMS_RECEIVED");
        intentFilter.addAction("com.brirafen.straykids.ble.scan0000.ACTION_CALL_STATE_IDLE");
        intentFilter.addAction("com.brirafen.straykids.ble.scan0000.ACTION_CALL_STATE_RINGING");
        intentFilter.addAction("com.brirafen.straykids.ble.scan0000.ACTION_CALL_STATE_OFFHOOK");
        intentFilter.addAction("com.brirafen.straykids.ble.scan0000.ACTION_ADD_SEAT");
        intentFilter.addAction("com.brirafen.straykids.ble.scan0000.ACTION_REQUEST_SEAT");
        intentFilter.addAction("com.brirafen.straykids.ble.scan0000.ACTION_ADD_INTERACTIVE_DATA");
        intentFilter.addAction("com.brirafen.straykids.ble.scan0000.ACTION_ADD_INTERACTIVE_DATA_C5");
        intentFilter.addAction("com.brirafen.straykids.ble.scan0000.ACTION_ADD_INTERACTIVE_DATA_C7");
        intentFilter.addAction("com.brirafen.straykids.ble.scan0000.ACTION_ADD_INTERACTIVE_DATA_C9");
        intentFilter.addAction("com.brirafen.straykids.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA");
        intentFilter.addAction("com.brirafen.straykids.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA_C6");
        intentFilter.addAction("com.brirafen.straykids.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA_C8");
        intentFilter.addAction("com.brirafen.straykids.ble.scan0000.ACTION_REQUEST_INTERACTIVE_DATA_CA");
        intentFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        return intentFilter;
    }

    /**
     * When the update download is complete, the snackbar is displayed pop up to the users to call their
     * attention and give them a gentle reminder to install the latest version of the application.
     */
    private void popupSnackbarForCompleteUpdateAndUnregister() {
        Snackbar snackbar =
                Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content),
                        "An update has just been downloaded.",
                        Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("RESTART", view -> {

        });
        snackbar.show();

        unregisterInstallStateUpdListener();
    }

    /**
     * Marks the screen as resumed and refreshes the main UI, unless an app version check is still
     * pending.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mIsResume = true;

        if(!mIsDoingAppVersionCheck) {
            refreshMainUI();
        }
        checkInAppUpdateOnResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Cleared so the control-data check treats the screen as not visible.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mIsResume = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        unregisterInstallStateUpdListener();
        super.onDestroy();
    }

    /**
     * Sends the user to the home screen instead of finishing, so the activity, its service binding
     * and its receiver stay alive.
     */
    @Override
    public void onBackPressed() {
        Log.d("", "onBackPressed Called");
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
    }

    /**
     * Skin indexes below 100 take their background from entry skinIdx of the images array in
     * skin_version.json. Index 100 and above use the background from main_version.json. With no
     * local skin file, the layout's own image stays.
     */
    public void refreshSkin() {
        int skinIdx = GeneralHelper.from(this).getCurrentSkinIdx();
        ImageView background = (ImageView) findViewById(R.id.main_bg_imageview);
        ImageButton buttonLeft = (ImageButton) findViewById(R.id.main_navi_left_button);
        Log.d("skinIdx", "" + skinIdx);
        if (skinIdx<100) {
            JSONObject localObj = DownloadHelper.getInstance(mContext).loadLocalVersion("skin_version.json");
            if (localObj != null) {
                try {
                    JSONArray jArr = localObj.getJSONArray("images");
                    // An index past the end of the images array throws JSONException, which is
                    // caught and logged, leaving the current background in place.
                    JSONObject jSeatObj = jArr.getJSONObject(skinIdx);
                    String bgImgSrc = jSeatObj.getString("backgroundName");
                    mImageLoader.displayImage("file://" + getFilesDir() + "/" + bgImgSrc, background);
                    Log.d("MainActivity", "load from local disk");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.d("MainActivity", "load from resource");
            }
            buttonLeft.setImageResource(R.drawable.actionbar_menu);
        } else {
            setSkinBackground();
            buttonLeft.setImageResource(R.drawable.actionbar_menu);
        }
    }

    /**
     * Shows the downloaded background named in main_version.json. It falls back to the loading
     * image when there is no metadata, no metadata file, or any error.
     */
    private void setSkinBackground() {
        try {
            JSONObject localObj = DownloadHelper.getInstance(MainActivity.this).loadLocalVersion("main_version.json");
            ImageView background = (ImageView) findViewById(R.id.main_bg_imageview);

            if(localObj!=null) {
            String bgImgSrc = localObj.getString("backgroundName");
            File profile = new File(getFilesDir(), "main_version.json");
            if (profile.exists()) {
                mImageLoader.displayImage("file://" + getFilesDir().getPath() + "/" + bgImgSrc, background);
            } else {
                profile.delete();
                background.setImageResource(R.drawable.app_loading_img);
            }
            } else {
                background.setImageResource(R.drawable.app_loading_img);
            }
        } catch (Exception e) {
            ImageView background = (ImageView) findViewById(R.id.main_bg_imageview);
            background.setImageResource(R.drawable.app_loading_img);
            e.printStackTrace();
        }
    }


    /**
     *  Actvities associated with initialization after update
     */

    public class UpdateCheckHandler extends Handler {
        /**
         * Handles results posted by the firmware callbacks on the main thread. Code 0 binds BLE
         * and refreshes, 1 offers the app update, 2 offers a firmware update, and 3 offers the
         * factory initialization. Codes 2 and 3 read a FirmwareInfo from msg.obj.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RESULT_DO_NOT_NEED_APP_UPDATE :
                    processRegistBLEandRefreshUI();
                    break;

                case RESULT_NEED_APP_UPDATE :
                    mIsDoingAppVersionCheck = false;
                    showAppUpdateDialog();
                    break;

                case RESULT_NEED_FIRMWARE_UPDATE:
                    Log.d("test", "11111RESULT_NEED_FIRMWARE_UPDATE1111");
                    showFirmwareUpdateDialog(msg.obj);
                    break;
                case 3:
                    Log.d("test", "11111RESULT_NEED_FACTORY_FIRMWARE_UPDATE1111");
                    showFirmwareInitializeUpdateDialog(msg.obj);
                    break;
            }
        }
    }

    /**
     * Created in onCreate; startFirmwareUpdate and FirmwareInitializeStart post to it.
     */
    private UpdateCheckHandler mUpdateHandler;


    /**
     * Rebuilds the side menu adapter for the current isConnected on the UI thread, since broadcast
     * handlers also call it.
     */
    public void checkBluetooth() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                leftListAdapter = new Left_ListView_Adapter(getApplicationContext(), isConnected);
                leftListView = (ListView) findViewById(R.id.left_listview);
                leftListView.setAdapter(leftListAdapter);
            }
        });
    }

    /**
     * Waits for the first focus because view sizes are zero until the first layout pass has run.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (isFirstLaunched == false) {
            isFirstLaunched = true;
            getRelativeLayoutInfo();
            checkHomeLightModeUI();
        }
    }

    /**
     * Parks the control panel so only its top bar shows: with a base height of 1920 and a top bar
     * of 160, the panel sits at y = 1760. It also records the menu width for openLeftView.
     */
    private void getRelativeLayoutInfo() {
        RelativeLayout top_layout = (RelativeLayout) findViewById(R.id.control_top_layout);
        controlView.setY(baseView.getHeight() - top_layout.getHeight());
        controlView.setVisibility(View.VISIBLE);

        RelativeLayout leftViewInfo = (RelativeLayout) findViewById(R.id.left_layout);
        leftViewWidth = leftViewInfo.getWidth();
        Log.d("leftviewWidth", "" + leftViewWidth);
    }

    /**
     * Builds the side menu. Positions 0 to 5 map to connect or disconnect, battery, place,
     * firmware, QnA and settings.
     */
    public void initListView() {
        leftListAdapter = new Left_ListView_Adapter(getApplicationContext(), isConnected);
        leftListView = (ListView) findViewById(R.id.left_listview);
        leftListView.setAdapter(leftListAdapter);
        leftListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    // Disconnecting asks first and then forgets the saved device, so the next
                    // binding offers no reconnect.
                    if (isConnected) {
                        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
                        alertBuilder.setMessage(getString(R.string.kSTRING_QUESTION_DISCONNECT)).setCancelable(false).setPositiveButton(getString(R.string.kSTRING_ALERT_YES),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        leService.disconnect();
                                        GeneralHelper.from(MainActivity.this).setLastDevice(null);
                                    }
                                }).setNegativeButton(getString(R.string.kSTRING_ALERT_NO),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        AlertDialog alert = alertBuilder.create();
                        alert.show();
                    } else {
                        openConnectActivity();
                    }
                } else if (position == 1) {
                    doBattery(null);
                } else if (position == 2) {
                    doPlace();
                } else if (position == 3) {
                    doFirmware(null);
                } else if (position == 4) {
                    openQnaActivity();
                } else if (position == 5) {
                    openSettingsActivity();
                }
            }
        });
        leftListAdapter.notifyDataSetChanged();
    }

    /**
     * Sets up the poster WebView. Touches are also fed to the control panel, JavaScript is
     * enabled, and the page reaches this activity through the "Android" bridge, whose listener is
     * onCallFromJavaScript.
     */
    public void initWebView() {
        mWebView = (WebView) findViewById(R.id.poster_webview);
        mWebView.setOnTouchListener(new View.OnTouchListener() {

            // Returning false lets the WebView handle the same touch as well.
            public boolean onTouch(View touchedView, MotionEvent event) {
                controlView.onTouchEvent(event);
                return false;
            }
        });
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        final AndroidBridge jsBridge = new AndroidBridge(mWebView, this);
        jsBridge.setCustomJavascriptListener(this);
        // Initial scale 1, combined with overview mode and a wide viewport, fits the page to the
        // screen width.
        mWebView.setInitialScale(1);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setScrollbarFadingEnabled(false);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        mWebView.addJavascriptInterface(jsBridge, "Android");

        WebViewClientImpl webViewClient = new WebViewClientImpl(this);
        mWebView.setWebViewClient(webViewClient);
        /**
         * WebView 안의 화면에서 alert 이벤트를 감지하기 위해서는 WebChromeClient 를 포함하고있어야한다.
         */
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(final WebView view, String url, final String message, final JsResult result) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(getString(R.string.kSTRING_ALERT_TITLE))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }
        });
    }

    /**
     * Sets the bundled open-source list and a permission guide chosen by language (Korean,
     * Japanese, Chinese, otherwise English) as defaults. downloadServerSetting later replaces both
     * with URLs from the server.
     */
    public void initHtmlPage(){

        GeneralHelper.getInstance(this).setOpenSourceListUrl("file:///android_asset/html/aos_open_source.html");

        String url;
        String language = GeneralHelper.getInstance(mContext).getLanguage();
        if (language.equalsIgnoreCase("ko")) {
            url = "file:///android_asset/html/aos_access_right_kor.html";
        } else if (language.equalsIgnoreCase("ja")) {
            url = "file:///android_asset/html/aos_access_right_jpn.html";
        } else if (language.equalsIgnoreCase("zh")) {
            url = "file:///android_asset/html/aos_access_right_chn.html";
        } else {
            url = "file:///android_asset/html/aos_access_right_eng.html";
        }
        GeneralHelper.getInstance(this).setPermissionGuideUrl(url);
    }

    /**
     * Lets the whole base view be dragged to reveal the side menu, and hides the dim layer at once
     * with a zero-length fade.
     */
    public void initBaseView() {
        baseView = (RelativeLayout) findViewById(R.id.base_layout);
        baseView.setOnTouchListener(touchListener);

        ImageView dimView = (ImageView) findViewById(R.id.main_dim_view);
        AnimationHelper.getInstance().alphaAnimation(dimView, false, 0);
    }

    /**
     * Hides the control panel until getRelativeLayoutInfo places it, then wires up the sliders and
     * the push switch.
     */
    public void initControlView() {
        controlView = (RelativeLayout) findViewById(R.id.control_layout);
        controlView.setOnTouchListener(controlTouchListener);
        controlView.setVisibility(View.INVISIBLE);

        SeekBar colorSlider = (SeekBar) findViewById(R.id.control_color_slider);
        colorSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each new position is sent immediately. doColor casts it to one byte, so only its
                // low 8 bits reach the stick.
                if (colorValue != progress) {
                    colorValue = progress;
                    doColor(progress);
                    Log.d("colorSlider", "onProgressChanged : " + progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final SeekBar brightnessSlider = (SeekBar) findViewById(R.id.control_brightness_slider);
        brightnessSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (brightnessValue != progress) {
                    brightnessValue = progress;
                    doBrightness(progress);
                    Log.d("colorSlider", "onProgressChanged : " + progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        Switch pushSwitch = (Switch)findViewById(R.id.main_push_switch);
        // Turning push on registers the call and SMS relay when both permissions are already
        // granted, and requests them otherwise. Turning it off leaves the relay registered; the
        // isPush checks in gattUpdateReceiver then stop the frames.
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                isPush = checked;
                Log.d("", "" + checked);
                if(isPush) {
                    int readPhoneStatePermissionCheck = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE);
                    int receiveSMSPermissionCheck = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECEIVE_SMS);
                    if (readPhoneStatePermissionCheck == PackageManager.PERMISSION_GRANTED && receiveSMSPermissionCheck == PackageManager.PERMISSION_GRANTED) {
                        init();
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.READ_PHONE_STATE) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.RECEIVE_SMS)) {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS}, REQUEST_SMS_CALL_STATE);
                    } else {
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS}, REQUEST_SMS_CALL_STATE);
                    }
                }
            }
        });
    }

    private boolean mIsPhoneReceiverRegistered = false;

    /** Hands the system's phone-state and SMS broadcasts on as the app's call and text actions. */
    public void init() {
        // Registers only once; later calls from the switch or the permission result return here.
        if (mIsPhoneReceiverRegistered) {
            return;
        }
        mIsPhoneReceiverRegistered = true;
        IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = BLEService.ACTION_SMS_RECEIVED;
                // A phone-state change maps RINGING and OFFHOOK to their own actions and any other
                // state to IDLE. An SMS keeps the default SMS_RECEIVED action.
                if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
                    String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    action = TelephonyManager.EXTRA_STATE_RINGING.equals(state) ? BLEService.ACTION_CALL_STATE_RINGING
                            : TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) ? BLEService.ACTION_CALL_STATE_OFFHOOK : BLEService.ACTION_CALL_STATE_IDLE;
                }
                // Scoped to this package, so only this app's receivers get the relayed action.
                sendBroadcast(new Intent(action).setPackage(getPackageName()));
            }
        }, filter, Context.RECEIVER_EXPORTED);
    }

    /**
     * onClick Event.
     */

    private void openControlView(boolean isDelay) {
        // Slides the panel up until its bottom meets the base view: a base of 1920 and a panel of
        // 800 give y = 1120. With isDelay set, the listener plays the top-bar, arrow and dim
        // animations once the slide ends.
        isOpenControlView = true;
        ControlView_Animation controlAni = new ControlView_Animation(controlView, controlView.getY(), baseView.getHeight() - controlView.getHeight());
        controlAni.setDuration(300);
        if (isDelay) {
            controlAni.setAnimationListener(new openControlViewAnimationListener());
        }
        controlView.startAnimation(controlAni);
    }

    /**
     * Reads isOpenControlView when the slide ends, so one listener serves both opening and
     * closing.
     */
    private final class openControlViewAnimationListener
            implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation first) {

        }

        @Override
        public void onAnimationEnd(Animation first) {

            RelativeLayout top_layout = (RelativeLayout) findViewById(R.id.control_top_layout);
            ImageButton open_btn = (ImageButton) findViewById(R.id.control_open_button);
            TextView title_view = (TextView) findViewById(R.id.main_controltitleview);
            ImageView dimView = (ImageView) findViewById(R.id.main_dim_view);
            if (isOpenControlView) {
                // Opening moves the top bar down by the title height, turns the arrow to 180
                // degrees, fades out the title and mask, and fades in the dim layer over 250 ms.
                // Closing reverses each step.
                AnimationHelper.getInstance().moveAnimation(top_layout, 0, 0, 0, title_view.getHeight(), 250);
                AnimationHelper.getInstance().rotateAnimation(open_btn, 0, 180, 250);
                AnimationHelper.getInstance().alphaAnimation(title_view, false, 250);
                AnimationHelper.getInstance().alphaAnimation(findViewById(R.id.control_mask_imageview), false, 250);

                AnimationHelper.getInstance().alphaAnimation(dimView, true, 250);

            } else {
                AnimationHelper.getInstance().moveAnimation(top_layout, 0, 0, title_view.getHeight(), 0, 250);
                AnimationHelper.getInstance().rotateAnimation(open_btn, 180, 0, 250);
                AnimationHelper.getInstance().alphaAnimation(title_view, true, 250);
                AnimationHelper.getInstance().alphaAnimation(findViewById(R.id.control_mask_imageview), true, 250);

                AnimationHelper.getInstance().alphaAnimation(dimView, false, 250);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Slides the panel back so only the top bar stays visible, the same resting position that
     * getRelativeLayoutInfo sets.
     */
    private void closeControlView(boolean isDelay) {
        isOpenControlView = false;

        RelativeLayout top_layout = (RelativeLayout) findViewById(R.id.control_top_layout);
        ControlView_Animation controlAni = new ControlView_Animation(controlView, controlView.getY(), baseView.getHeight() - top_layout.getHeight());
        controlAni.setDuration(300);
        if (isDelay) {
            controlAni.setAnimationListener(new openControlViewAnimationListener());
        }
        controlView.startAnimation(controlAni);
    }

    /**
     * Slides baseView right by the menu width to uncover the side menu; closeLeftView slides it
     * back to 0, and refreshMainUI calls it with 0 ms to snap the menu shut.
     */
    private void openLeftView(int delayMillis) {

        isOpenLeftView = true;
        LeftView_Animation leftViewAni = new LeftView_Animation(baseView, baseView.getX(), leftViewWidth);
        leftViewAni.setDuration(delayMillis);
        baseView.startAnimation(leftViewAni);
    }

    private void closeLeftView(int delayMillis) {

        isOpenLeftView = false;
        LeftView_Animation leftViewAni = new LeftView_Animation(baseView, baseView.getX(), 0);
        leftViewAni.setDuration(delayMillis);
        baseView.startAnimation(leftViewAni);
    }

    private View.OnTouchListener controlTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // While the side menu is open, touches pass through (false) and the panel does not
            // move.
            if (isOpenLeftView) {
                return false;
            }

            if (!isConnected) {
                return false;
            }
            if (isConnected) {
                return false;
            }

            RelativeLayout top_layout = (RelativeLayout) findViewById(R.id.control_top_layout);

            int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
            float statusBarHeight = mContext.getResources().getDimensionPixelSize(resourceId);

            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                oldYvalue = motionEvent.getY();
            } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                if (motionEvent.getRawY() - oldYvalue - statusBarHeight <= baseView.getHeight() - controlView.getHeight()) {
                    view.setY(baseView.getHeight() - controlView.getHeight());
                } else if (motionEvent.getRawY() - oldYvalue - statusBarHeight > baseView.getHeight() - top_layout.getHeight()) {
                    view.setY(baseView.getHeight() - top_layout.getHeight());
                } else {
                    view.setY(motionEvent.getRawY() - oldYvalue - statusBarHeight);
                }
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if (isOpenControlView) {
                    if (view.getY() <= baseView.getHeight() - controlView.getHeight() + top_layout.getHeight()) {
                        openControlView(false);
                    } else {
                        closeControlView(true);
                    }
                } else {
                    if (view.getY() <= baseView.getHeight() - top_layout.getHeight() * 2.0f) {
                        openControlView(true);
                    } else {
                        closeControlView(false);
                    }
                }
            }

            return true;
        }
    };
    /**
     * Drags the base view horizontally to reveal the menu. The down position is view-relative
     * while moves use raw screen x, so the finger keeps its offset, and x is clamped between 0 and
     * the menu width. On release past half the width the menu opens, otherwise it closes: with a
     * 600 px menu, 320 opens and 280 closes.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            leftView = (RelativeLayout) findViewById(R.id.left_layout);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                oldXvalue = event.getX();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (event.getRawX() - oldXvalue >= leftView.getWidth()) {
                    v.setX(leftView.getWidth());
                } else if (event.getRawX() - oldXvalue <= 0) {
                    v.setX(0);
                } else {
                    v.setX(event.getRawX() - oldXvalue);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (v.getX() >= leftView.getWidth() / 2.0f) {
                    openLeftView(250);
                } else {
                    closeLeftView(250);
                }
            }
            return true;
        }
    };

    public void doBack(View v) {
        onBackPressed();
    }

    /**
     * Without a connection the button opens ConnectActivity; with one it toggles the control
     * panel.
     */
    public void doControlView(View v) {

        if (!isConnected) {
            openConnectActivity();
            return;
        }

        if (isOpenControlView) {
            closeControlView(true);
        } else {
            openControlView(true);
        }
    }

    /**
     * Opening the menu closes the control panel first, so both are never open together.
     */
    public void doLeftView(View v) {

        if (isOpenLeftView) {
            closeLeftView(250);
        } else {
            if (isOpenControlView) {
                closeControlView(true);
            }
            openLeftView(250);
        }
    }

    /**
     * Prefers the YouTube app by package name. When it is not installed, startActivity throws
     * ActivityNotFoundException and the URL goes to any viewer.
     */
    public void doYoutube(View v) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage("com.google.android.youtube");
            intent.setData(Uri.parse(GeneralHelper.getInstance(MainActivity.this).getYoutubeUrl()));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(GeneralHelper.getInstance(MainActivity.this).getYoutubeUrl()));
            startActivity(intent);
        }
    }

    /**
     * Requests the battery level, which arrives later as ACTION_BATTERY_RESIDUAL. When
     * disconnected, the alert's OK opens ConnectActivity.
     */
    public void doBattery(View v) {
        if (!isConnected) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), MainActivity.this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    openConnectActivity();
                }
            });
            return;
        }
        byte[] byteArr = {(byte) 0xff, (byte) 0xb2, 0x00, (byte) 0xff};
        leService.writeRXCharacteristic(byteArr);

    }

    public void doCheerbongReset() {
        if (!isConnected) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), MainActivity.this);
            return;
        }
        byte[] byteArr = {};
        leService.writeRXCharacteristic(byteArr);
    }

    /**
     * Delays the version request by WAIT_PERIOD after service discovery. Without mHandler, nothing
     * is sent.
     */
    private void addGetFirmwareVersion() {
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getFirmwareVersion();
                }
            }, WAIT_PERIOD);
        } else {
            return;
        }
    }

    public void getFirmwareVersion() {
        Log.d("Main Activity", "getFirmwareVersion()");
        if (!isConnected) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), MainActivity.this);
            return;
        }
        byte[] byteArr = {(byte) 0xff, (byte) 0xb4, 0x00, (byte) 0xff};
        leService.writeRXCharacteristic(byteArr);
    }

    /**
     * Starts the C6, C8, CA read chain with the overlay shown. Each reply handler in
     * gattUpdateReceiver sends the next request, and the CA reply hides the overlay.
     */
    private void getControlData() {
        findViewById(R.id.downloadView).setVisibility(View.VISIBLE);
        getControlDataC6();
    }

    /**
     * Each request goes out 500 ms after the call. The connection is checked when the write is
     * scheduled, not when the delayed write runs.
     */
    private void getControlDataC6(){
        if (!isConnected) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), MainActivity.this);
            return;
        }
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    byte[] byteArr = {(byte) 0xff, (byte) 0xc6, 0x00, (byte) 0xff};
                    leService.writeRXCharacteristic(byteArr);
                }
            }, 500);
        } else {
            return;
        }
    }

    private void getControlDataC8(){
        if (!isConnected) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), MainActivity.this);
            return;
        }
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    byte[] byteArr = {(byte) 0xff, (byte) 0xc8, 0x00, (byte) 0xff};
                    leService.writeRXCharacteristic(byteArr);
                }
            }, 500);
        } else {
            return;
        }
    }

    private void getControlDataCA(){
        if (!isConnected) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), MainActivity.this);
            return;
        }
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    byte[] byteArr = {(byte) 0xff, (byte) 0xca, 0x00, (byte) 0xff};
                    leService.writeRXCharacteristic(byteArr);
                }
            }, 500);
        } else {
            return;
        }
    }


    /**
     * Starts the zero-write sequence. It records the reason (DATE_CHECK or NEW_JSON_SEAT) in
     * mC5state, shows the wait overlay and sends C5. While the state is set, the C5 and C7 reply
     * handlers send C7 and C9, and the C9 reply resets the state.
     */
    private void setControlDataZero(int val) {
        LinearLayout downloadView = (LinearLayout)findViewById(R.id.downloadView);
        downloadView.setVisibility(View.VISIBLE);
        TextView text = (TextView) downloadView.findViewById(R.id.mTextView);
        text.setText(R.string.kSTRING_WAIT_PLEASE);
        mC5state = val;
        setControlDataZeroC5();
    }

    /**
     * Writes a frame whose length byte 0x0d matches its 13 zero payload bytes. When disconnected,
     * only the overlay is hidden and mC5state stays as set.
     */
    private void setControlDataZeroC5(){
        if (!isConnected) {
            findViewById(R.id.downloadView).setVisibility(View.GONE);
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), MainActivity.this);
            return;
        }
        LinearLayout downloadView = (LinearLayout)findViewById(R.id.downloadView);
        downloadView.setVisibility(View.VISIBLE);
        TextView text = (TextView) downloadView.findViewById(R.id.mTextView);
        text.setText(R.string.kSTRING_WAIT_PLEASE);

        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    byte[] byteArrC5 = {(byte) 0xff, (byte) 0xc5, 0x0d, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xff};
                    leService.writeRXCharacteristic(byteArrC5);
                    Log.d("data c5", "data send!");
                }
            }, 500);
        } else {
            return;
        }
    }

    /**
     * Same pattern, with ten zero payload bytes after the length byte 0x0a.
     */
    private void setControlDataZeroC7(){
        if (!isConnected) {
            findViewById(R.id.downloadView).setVisibility(View.GONE);
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), MainActivity.this);
            return;
        }
        LinearLayout downloadView = (LinearLayout)findViewById(R.id.downloadView);
        downloadView.setVisibility(View.VISIBLE);
        TextView text = (TextView) downloadView.findViewById(R.id.mTextView);
        text.setText(R.string.kSTRING_WAIT_PLEASE);

        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    byte[] byteArr = {(byte) 0xff, (byte) 0xc7, 0x0a, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xff};
                    leService.writeRXCharacteristic(byteArr);
                    Log.d("data c7", "data send!");
                }
            }, 500);
        } else {
            return;
        }
    }

    /**
     * Fifteen zero payload bytes after the length byte 0x0f; the reply to this frame ends the
     * sequence.
     */
    private void setControlDataZeroC9(){
        if (!isConnected) {
            findViewById(R.id.downloadView).setVisibility(View.GONE);
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), MainActivity.this);
            return;
        }
        LinearLayout downloadView = (LinearLayout)findViewById(R.id.downloadView);
        downloadView.setVisibility(View.VISIBLE);
        TextView text = (TextView) downloadView.findViewById(R.id.mTextView);
        text.setText(R.string.kSTRING_WAIT_PLEASE);

        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    byte[] byteArr = {(byte) 0xff, (byte) 0xc9, 0x0f, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xff};
                    leService.writeRXCharacteristic(byteArr);
                    Log.d("data c9", "data send!");
                }
            }, 500);
        } else {
            return;
        }
    }

    /**
     * Needs a connection. An empty saved concert date leads to seat selection; otherwise the saved
     * result opens directly.
     */
    public void doPlace() {
        if (!isConnected) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), MainActivity.this, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    openConnectActivity();
                }
            });
            return;
        }

        openPlaceActivity(GeneralHelper.from(MainActivity.this).getConcertDate());
    }

    public void doFirmware(View v) {
        checkFirmwareVersion();
    }
    /**
     * Manual firmware check from the menu. It needs a connection and a network, then compares
     * versions as integers after removing the dots. For example, server "1.0.3" gives 103 against
     * device "1.0.2" at 102, so the stick is disconnected and UpdateActivity starts. A null
     * version does nothing.
     */
    public void checkFirmwareVersion() {
        if (!isConnected) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRST_CONNECT), MainActivity.this);
            return;
        }
        if (getWhatKindOfNetwork(this) == false) {
            showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FAILED_NETWORK), MainActivity.this);
            return;
        }
        APIClient.firmwareVersion(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.isNull("version")) return;
                    Log.d("test", "Server version: " + response.getString("version") + " device version: " + mFirmwareVersion);

                    if (Integer.parseInt(response.getString("version").replace(".", "")) > Integer.parseInt(mFirmwareVersion.replace(".", ""))) {
                        leService.disconnect();
                            Intent intent = new Intent(MainActivity.this, UpdateActivity.class);
                            intent.putExtra("FIRMWARE_FILE_NAME", response.getString("name"));
                            intent.putExtra("FIRMWARE_FILE_PATH", response.getString("path"));
                            startActivity(intent);
                    } else {
                        showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRMWARE_RECENT), MainActivity.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FAILED_NETWORK), MainActivity.this);
            }
        });
    }

    /**
     * Fetches the latest firmware, keeps its version for the dialog, and posts the file to
     * UpdateCheckHandler, which shows the dialog on the main thread.
     */
    public void startFirmwareUpdate() {
         APIClient.firmwareVersion(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.isNull("version")) return;
                    final FirmwareInfo info = new FirmwareInfo();
                    info.name = response.getString("name");
                    info.path = response.getString("path");
                    mServerVersion = response.getString("version");
                    Message message = mUpdateHandler.obtainMessage();
                    message.what = RESULT_NEED_FIRMWARE_UPDATE;
                    message.obj = info;
                    mUpdateHandler.sendMessage( message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FAILED_NETWORK), MainActivity.this);
            }
        });
    }

    /**
     * Same flow as startFirmwareUpdate but for the factory-initialization image, posted as message
     * 3.
     */
    public void FirmwareInitializeStart() {
        APIClient.firmwareInitializeVersion(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.isNull("version")) return;
                    final FirmwareInfo info = new FirmwareInfo();
                    info.name = response.getString("name");
                    info.path = response.getString("path");
                    mServerVersion = response.getString("version");
                    Message message = mUpdateHandler.obtainMessage();
                    message.what = 3;
                    message.obj = info;
                    mUpdateHandler.sendMessage( message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FAILED_NETWORK), MainActivity.this);
            }
        });
    }
    /**
     * True when ConnectivityManager reports an active network of any type. Callers compare the
     * boxed result with == false, which unboxes it.
     */
    public static Boolean getWhatKindOfNetwork(Context context) {
        boolean checkNetwork = false;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mMobile = connManager.getActiveNetworkInfo();
        if (mMobile != null) {
            checkNetwork = true;
        }
        return checkNetwork;
    }

    /**
     * Keeps the overlay up for at least 2 s while app settings download. Success stores every
     * setting in GeneralHelper, sets up the poster and the home UI, then runs either the in-app
     * update check or the permission guide. Failure falls back to reading the stick's control
     * data.
     */
    public void  downloadServerSetting(){
        findViewById(R.id.downloadView).setVisibility(View.VISIBLE);
        isTwoSecond = false;
        isDownloadEnd = false;
        if (mHandler != null) {
            mHandler.postDelayed(mDownloadCheckRunnable, 2000);
        }
        APIClient.appSettingVersion(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Without a firmware version the response is treated as empty, and nothing is
                    // stored.
                    if (response.isNull("firmwareVersion")) {
                        isDownloadEnd = true;
                        if(isTwoSecond) {
                            findViewById(R.id.downloadView).setVisibility(View.GONE);
                        }
                        return;
                    }
                    Log.d("test", "Server version 2: " + response.getString("firmwareVersion") + " device version: " + mFirmwareVersion);
                    // Dotted versions become integers, e.g. "1.2.3" gives 123. A non-numeric part
                    // throws NumberFormatException, which escapes the JSONException catch below.
                    int serverVer = Integer.parseInt(response.getString("firmwareVersion").replace(".", ""));
                    int appVer = Integer.parseInt(mFirmwareVersion.replace(".", ""));
                    mNewSeatFileVersion = response.getString("seatFileVersion");
                    int appUseQRcode = response.getInt("appUseQRcode");
                    int useLightControl = response.getInt("appUseLightControl");
                    String mainSkinVersion = response.getString("mainSkinVersion");
                    String memberSkinVersion = response.getString("memberSkinVersion");
                    String maxVersion = response.getString("firmwareVersion");
                    String youtubeUrl = response.getString("youtubeUrl");
                    String privacyUrl = response.getString("privacyUrl");
                    String storeUrl = response.getString("androidAppStoreUrl");
                    String permissionGuideUrl = response.getString("aosPermissionGuideUrl");
                    String opensourceUrl = response.getString("aosOpensourceUrl");
                    int appUseFirmwareInit = response.getInt("appUseFirmwareInit");
                    int appUseInAppUpdate = response.getInt("minimumUpdate");
                    int appUsePoster = response.getInt("appUsePoster");
                    String posterVersion = response.getString("posterVersion");

                    GeneralHelper.getInstance(MainActivity.this).setAppUseQRcode(appUseQRcode);
                    GeneralHelper.getInstance(MainActivity.this).setUseLightControl(useLightControl);
                    GeneralHelper.getInstance(MainActivity.this).setMainSkinVersion(mainSkinVersion);
                    GeneralHelper.getInstance(MainActivity.this).setMemberSkinVersion(memberSkinVersion);
                    GeneralHelper.getInstance(MainActivity.this).setFirmwareServerVersion(maxVersion);
                    GeneralHelper.getInstance(MainActivity.this).setYoutubeUrl(youtubeUrl);
                    GeneralHelper.getInstance(MainActivity.this).setGoogleStoreUrl(storeUrl);
                    GeneralHelper.getInstance(MainActivity.this).setPrivacyUrl(privacyUrl);
                    GeneralHelper.getInstance(MainActivity.this).setUseLightControl(useLightControl);
                    GeneralHelper.getInstance(MainActivity.this).setAppUsePoster(appUsePoster);
                    GeneralHelper.getInstance(MainActivity.this).setAppUseFirmwareInit(appUseFirmwareInit);
                    GeneralHelper.getInstance(MainActivity.this).setAppUseInAppUpdate(appUseInAppUpdate);
                    GeneralHelper.getInstance(MainActivity.this).setPosterVersion(posterVersion);
                    GeneralHelper.getInstance(MainActivity.this).setPermissionGuideUrl(permissionGuideUrl);
                    GeneralHelper.getInstance(MainActivity.this).setOpenSourceListUrl(opensourceUrl);

                    // A poster flag of 1 loads the poster page in the current language; any other
                    // value removes the poster views.
                    if(GeneralHelper.getInstance(MainActivity.this).getAppUsePoster() == 1) {
                        String language = GeneralHelper.getInstance(mContext).getLanguage();
                        mWebView.loadUrl(Constants.POSTER_CURRENT_URL + "?lang="+language);
                    } else {
                        RelativeLayout posterView = (RelativeLayout) findViewById(R.id.poster_layout);
                        posterView.removeAllViews();
                    }
                    checkHomeLightModeUI();

                    // Trimmed so that doBackgroundVersionCheck compares it as a clean string.
                    mFirmwareVersion = mFirmwareVersion.trim();
                    isDownloadEnd = true;
                    if(isTwoSecond) {
                        findViewById(R.id.downloadView).setVisibility(View.GONE);
                    }
                    if (appUseInAppUpdate == 1) {
                        checkInAppUpdate();
                    } else {
                        final int agreeLocalPermissionVersion = GeneralHelper.getInstance(MainActivity.this).getAgreeLocalPermissionGuide();
                        String serverVersion = GeneralHelper.getInstance(MainActivity.this).getServerPermissionGuideVersion();
                        String localVersion = GeneralHelper.getInstance(MainActivity.this).getLocalPermissionGuideVersion();
                        // The permission guide is skipped only when the user has agreed (a nonzero
                        // value) and the server's guide version equals the local one, ignoring
                        // case. Otherwise PermissionGuideActivity runs with request code 12, whose
                        // result calls checkPermission.
                        if (agreeLocalPermissionVersion != 0 && serverVersion.equalsIgnoreCase(localVersion)) {
                            checkPermission();
                        } else {
                            Intent intent = new Intent(MainActivity.this, PermissionGuideActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("data", "Test Popup");
                            startActivityForResult(intent, 12);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    findViewById(R.id.downloadView).setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // On failure the control-data read still runs. The network alert appears now if 2
                // s have already passed; otherwise isDownloadFail lets mDownloadCheckRunnable show
                // a failure alert.
                isDownloadEnd = true;
                Log.d("test","getControlData 33 ");
                getControlData();
                if(isTwoSecond) {
                    findViewById(R.id.downloadView).setVisibility(View.GONE);
                    showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FAILED_NETWORK), MainActivity.this);
                } else {
                    isDownloadFail = true;
                }
            }
        });

    }

    /**
     * Runs after ConnectActivity returns OK. If the stored server firmware differs from the
     * device's, a firmware update is offered. Otherwise a changed seat file version starts a seat
     * download, and an unchanged one reads the stick's control data.
     */
    public void doBackgroundVersionCheck() {
        LinearLayout mDownloadView = ((LinearLayout)findViewById(R.id.downloadView));
        mDownloadView.setVisibility(View.VISIBLE);
        isTwoSecond = false;
        isDownloadEnd = false;

        if (mHandler != null) {
            mHandler.postDelayed(mDownloadCheckRunnable, 2000);
        }
        checkHomeLightModeUI();

        String serverVer = GeneralHelper.getInstance(MainActivity.this).getFirmwareServerVersion();
        serverVer = serverVer.trim();
        mFirmwareVersion = mFirmwareVersion.trim();
        // Compared as trimmed strings, so any difference, even "1.0.0" against "1.00", counts as a
        // new version.
        if (!serverVer.equals(mFirmwareVersion)) {
            isDownloadEnd = true;
            if(isTwoSecond) {
                mDownloadView.setVisibility(View.GONE);
            }
            startFirmwareUpdate();
        } else {
            Log.d("test","old json ver = " + GeneralHelper.getInstance(MainActivity.this).getSeatFileVersion());
            Log.d("test","new json ver = " + mNewSeatFileVersion);
            if(!TextUtils.equals(GeneralHelper.getInstance(MainActivity.this).getSeatFileVersion(), mNewSeatFileVersion)) {
                Log.d("test","mDownloadConcertSeatsTask.execute(); 1");
                // A download still running is cancelled before the new task starts, so the new
                // task replaces it.
                if (mDownloadConcertSeatsTask != null && mDownloadConcertSeatsTask.getStatus() == AsyncTask.Status.RUNNING) {
                    mDownloadConcertSeatsTask.cancel(true);
                }
                mDownloadConcertSeatsTask = new DownloadConcertSeatsTask();
                mDownloadConcertSeatsTask.execute();
                Log.d("test","mDownloadConcertSeatsTask.execute(); 2");
            } else {
                isDownloadEnd = true;
                Log.d("test","getControlData 22 ");
                getControlData();
                if(isTwoSecond) {
                    mDownloadView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Mode commands share a four-byte frame with an empty payload (length byte 0x00). They return
     * silently when disconnected, unlike the menu actions, which show an alert.
     */
    public void doLedOff(View v) {
        if (!isConnected) {
            return;
        }
        byte[] byteArr = {(byte) 0xff, (byte) 0xa2, 0x00, (byte) 0xff};
        leService.writeRXCharacteristic(byteArr);
    }

    public void doLedOn(View v) {
        if (!isConnected) {
            return;
        }
        byte[] byteArr = {(byte) 0xff, (byte) 0xa1, 0x00, (byte) 0xff};
        leService.writeRXCharacteristic(byteArr);
        leService.writeRXCharacteristic(byteArr);
    }

    public void doParty(View v) {
        if (!isConnected) {
            return;
        }
        byte[] byteArr = {(byte) 0xff, (byte) 0xa3, 0x00, (byte) 0xff};
        leService.writeRXCharacteristic(byteArr);
    }

    public void doTherapy(View v) {
        if (!isConnected) {
            return;
        }
        byte[] byteArr = {(byte) 0xff, (byte) 0xa4, 0x00, (byte) 0xff};
        leService.writeRXCharacteristic(byteArr);
    }

    public void doTwoColor(View v) {
        if (!isConnected) {
            return;
        }
        byte[] byteArr = {(byte) 0xff, (byte) 0xa5, 0x00, (byte) 0xff};
        leService.writeRXCharacteristic(byteArr);
    }

    public void doCandle(View v) {
        if (!isConnected) {
            return;
        }
        byte[] byteArr = {(byte) 0xff, (byte) 0xa6, 0x00, (byte) 0xff};
        leService.writeRXCharacteristic(byteArr);
    }

    public void doRainbow(View v) {
        if (!isConnected) {
            return;
        }
        byte[] byteArr = {(byte) 0xff, (byte) 0xa7, 0x00, (byte) 0xff};
        leService.writeRXCharacteristic(byteArr);
    }

    /**
     * One-byte payload: a value of 200 is cast to the byte -56, whose bit pattern 0xC8 is sent.
     */
    public void doColor(int i) {
        if (!isConnected) {
            return;
        }
        byte[] byteArr = {(byte) 0xff, (byte) 0xa8, 0x01, (byte) i, (byte) 0xff};
        leService.writeRXCharacteristic(byteArr);
    }

    public void doBrightness(int i) {
        if (!isConnected) {
            return;
        }
        byte[] byteArr = {(byte) 0xff, (byte) 0xaa, 0x01, (byte) i, (byte) 0xff};
        leService.writeRXCharacteristic(byteArr);
    }

    /**
     * Three payload bytes for r, g and b; values above 255 keep only their low 8 bits.
     */
    public void doRGB(int r, int g, int b) {
        if (!isConnected) {
            return;
        }
        byte rgb_temp[] = {(byte) 0xff, (byte) 0xa9, 0x03, (byte) r, (byte) g, (byte) b, (byte) 0xff};
        leService.writeRXCharacteristic(rgb_temp);
    }

    /**
     * Dispatches returning activities. 530 is the in-app update flow. RESULT_ACTIVITY_CONNECT
     * continues into the version check or a factory initialization. RESULT_ACTIVITY_QNA starts
     * initialization, reconnecting first if needed. 12 follows the permission guide.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 530) {
            if (resultCode != RESULT_OK) {
                L.d("Update flow failed! Result code: " + resultCode);
                unregisterInstallStateUpdListener();
                // If the update is cancelled or fails,
                // you can request to start the update again.
                checkInAppUpdate();
            }
        } else if (requestCode == RESULT_ACTIVITY_CONNECT) {
            Log.d("test", "[MainActivity]onActivityResult OK");
            if (resultCode == RESULT_OK) {
                Log.d("test", "onActivityResult RESULT_OK");
                if (getWhatKindOfNetwork(this) == false) {
                    showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FAILED_NETWORK), MainActivity.this);
                    return;
                }
                // Counts as fully connected only when the connect screen succeeded and a network
                // exists; IoT commands need this.
                isConnectedFully = true;
                doBackgroundVersionCheck();
            } else if (resultCode == 3) {
                FirmwareInitializeStart();
            } else {
                Log.d("test", "onActivityResult FAIL");
            }
        } else if (requestCode == RESULT_ACTIVITY_QNA) {
            Log.d("test", "RESULT_ACTIVITY_QNA");
            if (resultCode == RESULT_OK) {
                if(isConnected) {
                    FirmwareInitializeStart();
                } else {
                    // The flag goes along with the next openConnectActivity, so ConnectActivity
                    // receives FACTORY_FIRMWARE_INITIALIZE as true.
                    mIsFactoryFirmwareInitializing = true;
                    final String lastDeviceAddress = GeneralHelper.from(MainActivity.this).getLastDevice();
                    if (lastDeviceAddress != null) {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
                        alertBuilder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                        alertBuilder.setMessage(getString(R.string.kSTRING_ALERT_RECONNECT)).setCancelable(false).setPositiveButton(getString(R.string.kSTRING_ALERT_YES),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        openConnectActivity(lastDeviceAddress);
                                    }
                                }).setNegativeButton(getString(R.string.kSTRING_ALERT_NO),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        openConnectActivity();
                                    }
                                });
                        AlertDialog alert = alertBuilder.create();
                        alert.show();
                    } else {
                        openConnectActivity();
                    }
                }
            }
        } else if (requestCode == 12) {
            checkPermission();
        }
    }


    /**
     * Passes the factory flag once and then clears it, so later connections are normal ones.
     */
    public void openConnectActivity() {
        Intent connectIntent = new Intent(MainActivity.this, ConnectActivity.class);
        connectIntent.putExtra("FACTORY_FIRMWARE_INITIALIZE", mIsFactoryFirmwareInitializing);
        startActivityForResult(connectIntent, RESULT_ACTIVITY_CONNECT);
        mIsFactoryFirmwareInitializing = false;
    }
    /**
     * With a null address nothing is started, but the flag is still cleared.
     */
    public void openConnectActivity(String address) {
        if (address != null) {
            Intent connectIntent = new Intent(MainActivity.this, ConnectActivity.class);
            connectIntent.putExtra("REQUEST_DEVICE_ADDRESS", address);
            connectIntent.putExtra("FACTORY_FIRMWARE_INITIALIZE", mIsFactoryFirmwareInitializing);
            startActivityForResult(connectIntent, RESULT_ACTIVITY_CONNECT);
        }
        mIsFactoryFirmwareInitializing = false;
    }

    public void openSkinActivity() {
        Intent skinActivityIntent = new Intent(MainActivity.this, SkinActivity.class);
        startActivity(skinActivityIntent);
    }

    public void openQnaActivity() {
        Intent qnaActivityIntent = new Intent(MainActivity.this, QnAActivity.class);
        startActivityForResult(qnaActivityIntent, RESULT_ACTIVITY_QNA);
    }

    public void openSettingsActivity() {
        Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
        startActivity(settingsIntent);
    }

    /**
     * An empty saved concert date leads to selection: QR scanning when appUseQRcode is 1,
     * otherwise the stadium list. A saved date opens PlaceResultActivity directly.
     */
    public void openPlaceActivity(final String version) {
        if (TextUtils.isEmpty(version)) {
            if (GeneralHelper.getInstance(MainActivity.this).getAppUseQRcode() == 1) {
                startActivity(new Intent(MainActivity.this, PlaceActivity.class));
            }
            else {
                startActivity(new Intent(MainActivity.this, StadiumActivity.class));
            }
        } else {
            Intent it = new Intent(MainActivity.this, PlaceResultActivity.class);
            it.putExtra("hasBarcode", true);
            startActivity(it);
        }
    }

    /**
     * Downloads the seat JSON on a background thread. Success saves the new seat file version and
     * resets the stick's control data in the NEW_JSON_SEAT state; failure reads the current
     * control data instead. onPostExecute runs on the main thread, so it can touch the overlay.
     */
    private class DownloadConcertSeatsTask extends AsyncTask<Object, Integer, Long> {
        @Override
        protected Long doInBackground(Object... params) {
            // Reset at the start of each run so a previous failure does not carry into this
            // result.
            isDownloadFail = false;
            try {
                Log.d("test","doDownload");
                DownloadHelper.getInstance(MainActivity.this).doDownload(Constants.CONCERT_SEATS_URL, "current.json");
            } catch (Exception e) {
                e.printStackTrace();
                isDownloadFail = true;
                return -1L;
            }
            return 0L;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Long result) {
            isDownloadEnd = true;
            if(isTwoSecond) {
                findViewById(R.id.downloadView).setVisibility(View.GONE);
                if(isDownloadFail) {
                    showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_INFO_DATA_DOWNLOAD_FAILED), MainActivity.this);
                }
            }

            if(!isDownloadFail) {
                GeneralHelper.getInstance(MainActivity.this).setSeatFileVersion(mNewSeatFileVersion);
                Log.d("test","setControlDataZero C5_STATE_NEW_JSON_SEAT ");
                setControlDataZero(C5_STATE_NEW_JSON_SEAT);
            } else {
                Log.d("test","getControlData 11 ");
                getControlData();
            }
        }
    }

    private DownloadConcertSeatsTask mDownloadConcertSeatsTask;

    /**
     * Posted 2 s after an overlay download starts. It marks the minimum time as passed and, if the
     * download has already ended, hides the overlay and shows the failure alert when needed.
     */
    Runnable mDownloadCheckRunnable = new Runnable() {
        @Override
        public void run() {
            if(MainActivity.this != null) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isTwoSecond = true;
                        if(isDownloadEnd) {
                            LinearLayout mDownloadView = ((LinearLayout)findViewById(R.id.downloadView));
                            mDownloadView.setVisibility(View.GONE);
                            if(isDownloadFail) {
                                showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_INFO_DATA_DOWNLOAD_FAILED), MainActivity.this);
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Clears the pending version-check flag, binds the service and registers the receiver, then
     * refreshes the menu, skin, side menu and images.
     */
    private void processRegistBLEandRefreshUI() {
        mIsDoingAppVersionCheck = false;
        registBLEService();
        refreshMainUI();

    }
    private void registBLEService() {
        Intent gattServiceIntent = new Intent(MainActivity.this, BLEService.class);
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        // Registered as not exported, so broadcasts from other apps are not delivered to it.
        registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Refreshes the views from current state and starts the image and skin metadata downloads.
     * onResume also calls it, so it runs on every return to the screen.
     */
    private void refreshMainUI() {
        checkBluetooth();
        refreshSkin();
        closeLeftView(0);
        setMainImage();
        downloadSkinMeta();
    }

    /**
     * App Update 설정
     */
    private void goMarket() {

        // Opens the store page for this package; BLE registration still runs afterwards.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
        startActivity(intent);

        registBLEService();
    }
    /**
     * Offers the app update. Declining continues with BLE registration, the same as a no-update
     * result.
     */
    private void showAppUpdateDialog() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
        alertBuilder.setMessage(getString(R.string.kSTRING_ALERT_APP_UPDATE)).setCancelable(false).setPositiveButton(getString(R.string.kSTRING_ALERT_APP_UPDATE_CONFIRM),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        goMarket();
                    }
                }).setNegativeButton(getString(R.string.kSTRING_ALERT_NO),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        processRegistBLEandRefreshUI();
                    }
                });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * FIRMWARE_UPDATE Dialog 설정
     * @param object
     */
    private void showFirmwareUpdateDialog(Object object) {
        // Confirming disconnects the stick before UpdateActivity starts, passing it the file and
        // both versions.
        FirmwareInfo info = (FirmwareInfo) object;
        final String name = info.name;
        final String path = info.path;
        Log.d("test", "call showFirmwareUpdateDialog1");
        showConfirmView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FIRMWARE_NEED), MainActivity.this, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                leService.disconnect();
                Log.d("test", "call showFirmwareUpdateDialog2");
                Intent intent = new Intent(MainActivity.this, UpdateActivity.class);
                intent.putExtra("FIRMWARE_FILE_NAME", name);
                intent.putExtra("FIRMWARE_FILE_PATH", path);
                intent.putExtra("FIRMWARE_OLD_VER", mFirmwareVersion);
                intent.putExtra("FIRMWARE_NEW_VER", mServerVersion);
                startActivity(intent);
            }
        });
    }

    /**
     * Unlike the normal update dialog, this keeps the connection and sets
     * FACTORY_FIRMWARE_INITIALIZE; answering No does nothing.
     */
    private void showFirmwareInitializeUpdateDialog(Object object) {
        FirmwareInfo info = (FirmwareInfo) object;
        final String name = info.name;
        final String path = info.path;
        Log.d("test", "call showFirmwareUpdateDialog1");
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
        alertBuilder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
        alertBuilder.setMessage(getString(R.string.kSTRING_ALERT_FIRMWARE_INIT)).setCancelable(false).setPositiveButton(getString(R.string.kSTRING_ALERT_YES),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(MainActivity.this, UpdateActivity.class);
                        intent.putExtra("FIRMWARE_FILE_NAME", name);
                        intent.putExtra("FIRMWARE_FILE_PATH", path);
                        intent.putExtra("FIRMWARE_OLD_VER", mFirmwareVersion);
                        intent.putExtra("FIRMWARE_NEW_VER", mServerVersion);
                        intent.putExtra("FACTORY_FIRMWARE_INITIALIZE", true);
                        startActivity(intent);
                    }
                }).setNegativeButton(getString(R.string.kSTRING_ALERT_NO),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Calls the page's changeState function with the command inside single quotes, e.g.
     * changeState('turn on').
     */
    @Override
    public void callToJavaScript(String command) {
        mWebView.loadUrl("javascript:changeState('" + command + "')");
    }

    /**
     * Handles page commands, ignoring case. Entering a concert needs a connected stick (otherwise
     * the reconnect prompt or the connect screen opens), then starts IoT and loads playing.html.
     * The exit and first-page commands drop IoT and reload the poster.
     */
    @Override
    public void onCallFromJavaScript(String command) {
        Log.d("kang",command);
        if (command.equalsIgnoreCase("enter-concert")) {
            if (!isConnected) {
                final String lastDeviceAddress = GeneralHelper.from(MainActivity.this).getLastDevice();
                if (lastDeviceAddress != null) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
                    alertBuilder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                    alertBuilder.setMessage(getString(R.string.kSTRING_ALERT_RECONNECT)).setCancelable(false).setPositiveButton(getString(R.string.kSTRING_ALERT_YES),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    openConnectActivity(lastDeviceAddress);
                                }
                            }).setNegativeButton(getString(R.string.kSTRING_ALERT_NO),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    openConnectActivity();
                                }
                            });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                    return;
                } else {
                    openConnectActivity();
                }
            } else {
                startAwsIot();
                mWebView.loadUrl("file:///android_asset/playing.html");
            }
        }else if (command.equalsIgnoreCase("exit-concert")) {       // 콘서트종료
            disconnectAwsIotAndGoFirstPage();
        }else if( command.equalsIgnoreCase("enter-test-concert")) {
            // For a test concert, the poster version's testMode decides the path: false shows the
            // ended notice and reloads the poster, true follows the enter-concert path. Every
            // field read here must exist, since a missing key throws and the catch drops the
            // command silently.
            APIClient.posterVersion(new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                    try {
                        final JSONObject localObj = DownloadHelper.getInstance(MainActivity.this).loadLocalVersion("main_version.json");
                        final String serverId = response.getString("id");
                        final String updated = response.getString("updated");
                        final String profilePath = response.getString("imagePath");
                        final String profileName = response.getString("name");
                        final String backgroundPath = response.getString("html");
                        final String backgroundName = response.getString("url");
                        final boolean showType = response.getBoolean("showType");
                        final String version = response.getString("version");
                        final String title = response.getString("title");
                        final String subTitle = response.getString("subtitle");
                        final String startdate = response.getString("startdate");
                        final String enddate = response.getString("enddate");
                        final boolean testMode = response.getBoolean("testMode");
                        final String testStartDate = response.getString("testStartDate");
                        final String testEndDate = response.getString("testEndDate");

                        try {
                            if(!testMode) {
                                showConfirmView(getString(R.string.kSTRING_ALERT_TITLE), "테스트 연동이 종료되었습니다.", MainActivity.this, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.d("test", "confirm  test mode ended");
                                        String language = GeneralHelper.getInstance(mContext).getLanguage();
                                        mWebView.loadUrl(Constants.POSTER_CURRENT_URL + "?lang="+language);
                                    }
                                });
                                return;
                            } else {
                                if (!isConnected) {
                                    final String lastDeviceAddress = GeneralHelper.from(MainActivity.this).getLastDevice();
                                    if (lastDeviceAddress != null) {
                                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.this);
                                        alertBuilder.setTitle(getString(R.string.kSTRING_ALERT_TITLE));
                                        alertBuilder.setMessage(getString(R.string.kSTRING_ALERT_RECONNECT)).setCancelable(false).setPositiveButton(getString(R.string.kSTRING_ALERT_YES),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        openConnectActivity(lastDeviceAddress);
                                                    }
                                                }).setNegativeButton(getString(R.string.kSTRING_ALERT_NO),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        openConnectActivity();
                                                    }
                                                });
                                        AlertDialog alert = alertBuilder.create();
                                        alert.show();
                                        return;
                                    } else {
                                        openConnectActivity();
                                    }
                                } else {
                                    startAwsIot();
                                    mWebView.loadUrl("file:///android_asset/playing.html");
                                }
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                }
            });
        }else if (command.equalsIgnoreCase("exit-test-concert")) {       //테스트콘서트종료
            disconnectAwsIotAndGoFirstPage();
        }else if (command.equalsIgnoreCase("goto-firstpage")) {       //첫 화면으로 가기
            disconnectAwsIotAndGoFirstPage();
        }
    }

    /**
     * Reads index.html line by line into one string without line breaks; returns null when reading
     * fails.
     */
    private String getHtmlFromAsset() {
        StringBuilder str = new StringBuilder();
        String html = null;
        try {
            InputStream is = getAssets().open("index.html");
            if (is != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = br.readLine()) != null) {
                    str.append(line);
                }
                html = str.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return html;
    }

    /**
     * The asset base URL lets relative links in the page resolve to bundled assets.
     */
    private void loadHtmlPage() {
        String html = getHtmlFromAsset();
        if (html != null) {
            mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        } else {
            Toast.makeText(this, "", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts IoT only when a network exists. Any earlier handler is disconnected first, which also
     * reloads the poster; the caller then loads playing.html. Each incoming message is a command,
     * split on colons.
     */
    private void startAwsIot() {
        if(!getWhatKindOfNetwork(MainActivity.this)) {
           showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_ALERT_FAILED_NETWORK), MainActivity.this);
            return;
        }
        disconnectAwsIot();
        iot_handler = new AWSIOTHandler(new AWSIOTEventCallback() {
            @Override
            public void onEvent(String message) {
                Log.d("", message);
                if(isConnectedFully) {
                    String[] command = message.split(":");
                    int len = command.length;
                    // Any empty token rejects the whole message: ":5" splits into "" and "5" and
                    // is dropped. A trailing colon, as in "color:", is removed by split and leaves
                    // one unmatched token.
                    for (int i = 0; command.length > i; i++) {
                        if (command[i].length() == 0) {
                            Log.d("", "잘못된 메시지가 수신되었습니다.");
                            return;
                        }
                    }
                    // One token names a mode. Two tokens give color or bright with a decimal value
                    // ("color:40" calls doColor(40)). Four tokens give rgb ("rgb:255:0:128"). Two-
                    // and four-token messages tell the page "turn on" before matching, and a
                    // non-numeric value throws NumberFormatException.
                    if (len == 1) {
                        if (message.equalsIgnoreCase("turn on")) {
                            callToJavaScript("turn on");
                            doLedOn(null);
                        } else if (message.equalsIgnoreCase("turn off")) {
                            callToJavaScript("turn off");
                            doLedOff(null);
                        } else if (message.equalsIgnoreCase("party")) {
                            callToJavaScript("turn on");
                            doParty(null);
                        } else if (message.equalsIgnoreCase("twocolor")) {
                            callToJavaScript("turn on");
                            doTwoColor(null);
                        } else if (message.equalsIgnoreCase("candle")) {
                            callToJavaScript("turn on");
                            doCandle(null);
                        } else if (message.equalsIgnoreCase("colory")) {
                            callToJavaScript("turn on");
                            doTherapy(null);
                        } else if (message.equalsIgnoreCase("rainbow")) {
                            callToJavaScript("turn on");
                            doRainbow(null);
                        }
                    } else if (len == 2) {
                        callToJavaScript("turn on");
                        if (command[0].equalsIgnoreCase("color")) {
                            int value = Integer.parseInt(command[1]);
                            doColor(value);
                        } else if (command[0].equalsIgnoreCase("bright")) {
                            int value = Integer.parseInt(command[1]);
                            doBrightness(value);
                        }
                    } else if (len == 4) {
                        callToJavaScript("turn on");
                        if (command[0].equalsIgnoreCase("rgb")) {
                            int r = Integer.parseInt(command[1]);
                            int g = Integer.parseInt(command[2]);
                            int b = Integer.parseInt(command[3]);
                            doRGB(r, g, b);
                        }
                    }
                } else {
                    // Cancels the previous toast so repeated messages do not pile up.
                    if(mToast!=null)
                        mToast.cancel();
                    mToast = Toast.makeText(MainActivity.this,getString(R.string.kSTRING_CONTROL_DISCONNECTED), Toast.LENGTH_SHORT);
                    mToast.show();
                }
            }
        });
        iot_handler.startIoT(this);
    }

    /**
     * Closes the MQTT connection if one exists and returns the page to the poster in the current
     * language; disconnectAwsIotAndGoFirstPage takes the same steps.
     */
    public void disconnectAwsIot() {
        if(iot_handler != null) {
            iot_handler.disconnectMqtt();
            iot_handler = null;
        }
        if(mWebView != null ) {
            String language = GeneralHelper.getInstance(mContext).getLanguage();
            mWebView.loadUrl(Constants.POSTER_CURRENT_URL + "?lang="+language);
        }

    }

    public void disconnectAwsIotAndGoFirstPage() {
        if(iot_handler != null) {
            iot_handler.disconnectMqtt();
            iot_handler = null;
        }
        if(mWebView != null ) {
            String language = GeneralHelper.getInstance(mContext).getLanguage();
            mWebView.loadUrl(Constants.POSTER_CURRENT_URL + "?lang="+language);
        }

    }

    /**
     * Handles only the SMS and call-state request. The relay registers when the first result,
     * READ_PHONE_STATE, is granted, whatever RECEIVE_SMS received. An empty result array does
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_SMS_CALL_STATE: {
                if (grantResults.length > 0) {
                    if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        init();
                    } else {

                    }
                }
                return;
            }
        }
    }

    private void checkInAppUpdate() {
    }

    private void checkInAppUpdateOnResume() {
    }

    private void unregisterInstallStateUpdListener() {
    }

}

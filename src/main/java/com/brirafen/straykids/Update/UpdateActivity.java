/*
 * Two things must arrive before any bytes go out: the firmware bytes from a download on a worker
 * thread, and the BLEService binding. Each arrival calls connect, which goes ahead only once both
 * are present, and only once. The GATT broadcast receiver then starts sending when services are
 * discovered, or fails on a disconnect. send schedules every frame on one main-thread Handler at
 * fixed 20 ms steps. finish cancels those callbacks and releases the receiver and the binding
 * together.
 */
package com.brirafen.straykids.Update;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brirafen.straykids.Base.BaseActivity;
import com.brirafen.straykids.Common.Service.BLEService;
import com.brirafen.straykids.Helper.Constants;
import com.brirafen.straykids.Helper.DownloadHelper;
import com.brirafen.straykids.Helper.GeneralHelper;
import com.brirafen.straykids.R;

/**
 * Downloads the firmware file, connects to the last light stick and sends the file in frames:
 * E1 with the file's size, E2 with each part of it, E3 with the sum of its bytes.
 */
public class UpdateActivity extends BaseActivity {

    /**
     * Payload bytes per E2 frame; the last part may be shorter.
     */
    private static final int PART_SIZE = 16;
    /**
     * Milliseconds between scheduled frames.
     */
    private static final long FRAME_PERIOD = 20;

    /**
     * Created on the UI thread, so every frame is written from there, and finish can cancel all
     * pending frames in one call.
     */
    private final Handler mHandler = new Handler();
    private BLEService mLeService;
    private byte[] mFirmware;
    /**
     * Set once connect starts an attempt. It stops connect from running twice and makes the
     * receiver ignore broadcasts that arrive before it.
     */
    private boolean mConnecting;
    /**
     * Set when sending begins, so later broadcasts, including a disconnect in mid-transfer, are
     * ignored.
     */
    private boolean mSending;
    private TextView mStatusView;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        // Final so the download thread can read the extras.
        final Intent intent = getIntent();
        ((TextView) findViewById(R.id.update_titleview)).setText(intent.getBooleanExtra("FACTORY_FIRMWARE_INITIALIZE", false)
                ? R.string.kSTRING_FIRMWARE_INIT_TITLE : R.string.kSTRING_FIRMWARE_UPDATE_TITLE);
        mStatusView = (TextView) findViewById(R.id.update_statusview);
        mProgressBar = (ProgressBar) findViewById(R.id.update_progressbar);
        if (intent.getStringExtra("FIRMWARE_NEW_VER") != null) {
            mStatusView.setText(intent.getStringExtra("FIRMWARE_OLD_VER") + " → " + intent.getStringExtra("FIRMWARE_NEW_VER"));
        }

        // The filter listens for service discovery and disconnect.
        IntentFilter filter = new IntentFilter(BLEService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BLEService.ACTION_GATT_DISCONNECTED);
        // Registered before binding, so a broadcast that follows connect has a receiver.
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out.
        registerReceiver(gattUpdateReceiver, filter, RECEIVER_NOT_EXPORTED);
        bindService(new Intent(this, BLEService.class), serviceConnection, BIND_AUTO_CREATE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final String name = intent.getStringExtra("FIRMWARE_FILE_NAME");
                try {
                    // Downloads from Constants.FIRMWARE_SERVER_URL plus the path extra, saved
                    // under the name extra; the returned bytes are what send frames.
                    final byte[] firmware = DownloadHelper.getInstance(UpdateActivity.this).doDownload(Constants.FIRMWARE_SERVER_URL + intent.getStringExtra("FIRMWARE_FILE_PATH"), name);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Handed over on the UI thread, so connect reads mFirmware and
                            // mLeService on the same thread as the service callback.
                            mFirmware = firmware;
                            connect();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fail(R.string.kSTRING_INFO_DATA_DOWNLOAD_FAILED);
                        }
                    });
                }
            }
        }).start();
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mLeService = ((BLEService.LocalBinder) service).getService();
            mLeService.initialize();
            // Whichever of the download or the binding finishes second gets through connect's
            // checks.
            connect();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mLeService = null;
        }
    };

    /** Once the file and the service are both there. */
    private void connect() {
        // For example, if the binding arrives first, connect finds mFirmware null and returns; the
        // download callback later finds both set and connects.
        if (mLeService == null || mFirmware == null || mConnecting) {
            return;
        }
        mConnecting = true;
        String address = GeneralHelper.getInstance(this).getLastDevice();
        // With no saved device address, or when connect returns false, the update ends with the
        // connect-failed alert.
        if (address == null || !mLeService.connect(address)) {
            fail(R.string.kSTRING_CONNECT_FAILED);
        }
    }

    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts before connect, or after sending began, change nothing.
            if (!mConnecting || mSending) {
                return;
            }
            if (BLEService.ACTION_GATT_SERVICES_DISCOVERED.equals(intent.getAction())) {
                mSending = true;
                mLeService.enableTXNotification();
                mStatusView.setText(R.string.kSTRING_FIRMWARE_SENDING);
                send();
            } else {
                // The only other action registered is ACTION_GATT_DISCONNECTED, so this branch is
                // a drop before services were found.
                fail(R.string.kSTRING_CONNECT_FAILED);
            }
        }
    };

    private void send() {
        // Adds the unsigned byte values. Only the low byte is sent: bytes 0xF0 and 0x20 add up to
        // 0x110, and 0x10 is sent.
        int sum = 0;
        for (byte b : mFirmware) {
            sum += b & 0xff;
        }
        // Ceiling division: a 40-byte file gives 3 parts of 16, 16 and 8 bytes.
        final int parts = (mFirmware.length + PART_SIZE - 1) / PART_SIZE;
        mProgressBar.setMax(parts);
        // The size goes out as two bytes, high byte first, so only its low 16 bits are kept; 40 is
        // sent as 0x00 0x28. This frame is posted with no delay.
        write(frame(0xe1, new byte[]{(byte) (mFirmware.length >> 8), (byte) mFirmware.length}, 0, 2), 0);
        for (int i = 0; i < parts; i++) {
            final int part = i;
            // Part i is posted at 20 ms times (i + 1), so with 3 parts the E2 frames leave at 20,
            // 40 and 60 ms.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int from = part * PART_SIZE;
                    // For the last part, mFirmware.length - from is the remainder, for example 40
                    // - 32 = 8.
                    mLeService.writeRXCharacteristic(frame(0xe2, mFirmware, from, Math.min(PART_SIZE, mFirmware.length - from)));
                    mProgressBar.setProgress(part + 1);
                }
            }, FRAME_PERIOD * (i + 1));
        }
        // The E3 checksum frame follows one step after the last part: 80 ms in the 3-part example.
        write(frame(0xe3, new byte[]{(byte) sum}, 0, 1), FRAME_PERIOD * (parts + 1));
        // The done alert comes one step later again, at 100 ms for 3 parts, and its OK finishes
        // the screen.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(R.string.kSTRING_FIRMWARE_DONE), UpdateActivity.this, finishOnOk);
            }
        }, FRAME_PERIOD * (parts + 2));
    }

    private void write(final byte[] frame, long delay) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLeService.writeRXCharacteristic(frame);
            }
        }, delay);
    }

    /**
     * Layout: 0xFF, the command, the payload length, the payload bytes, then 0xFF, so a frame is
     * length + 4 bytes and a 16-byte part becomes 20 bytes.
     */
    private static byte[] frame(int command, byte[] payload, int from, int length) {
        byte[] frame = new byte[length + 4];
        frame[0] = (byte) 0xff;
        frame[1] = (byte) command;
        frame[2] = (byte) length;
        System.arraycopy(payload, from, frame, 3, length);
        frame[frame.length - 1] = (byte) 0xff;
        return frame;
    }

    private final DialogInterface.OnClickListener finishOnOk = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    /**
     * Clearing mConnecting makes the receiver ignore further broadcasts while the alert is up.
     */
    private void fail(int message) {
        mConnecting = false;
        showAlertView(getString(R.string.kSTRING_ALERT_TITLE), getString(message), this, finishOnOk);
    }

    @Override
    public void finish() {
        // Pending frames are dropped before the service is unbound, so none are written after the
        // screen closes.
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(gattUpdateReceiver);
        unbindService(serviceConnection);
        super.finish();
    }
}

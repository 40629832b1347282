/*
 * Binds to BLEService, then either connects to the address it was given or runs a BLE scan whose
 * matches fill a list for the user to tap. The outcome arrives as a GATT broadcast: discovered
 * services save the address, set the result and finish, while a disconnect shows the failure.
 * finish releases the scan, the receiver and the binding together.
 */
package com.brirafen.straykids.Connect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brirafen.straykids.Base.BaseActivity;
import com.brirafen.straykids.Common.Service.BLEService;
import com.brirafen.straykids.Helper.BlueToothHelper;
import com.brirafen.straykids.Helper.GeneralHelper;
import com.brirafen.straykids.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Connects the light stick: to REQUEST_DEVICE_ADDRESS when given, else to the one the user taps among
 * those a scan finds under BlueToothHelper's names. Returns RESULT_OK, or 3 for a factory initialise.
 */
public class ConnectActivity extends BaseActivity {

    private BLEService mLeService;
    private BluetoothLeScanner mScanner;
    private String mAddress;
    private TextView mStatusView;
    private ArrayAdapter<String> mListAdapter;
    /**
     * Kept in step with mListAdapter: each device added here adds exactly one row there, so a
     * tapped row's position indexes its device.
     */
    private final List<BluetoothDevice> mDevices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);

        mStatusView = (TextView) findViewById(R.id.connect_statusview);
        mListAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.connect_listview);
        listView.setAdapter(mListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Scanning stops once a device is picked, so no more rows appear while connecting.
                stopScan();
                connect(mDevices.get(position).getAddress());
            }
        });

        IntentFilter filter = new IntentFilter(BLEService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BLEService.ACTION_GATT_DISCONNECTED);
        // Registered before binding, so it is already listening when a connect, which only starts
        // after the bind, sends its broadcasts. RECEIVER_NOT_EXPORTED keeps other apps' broadcasts
        // out.
        registerReceiver(gattUpdateReceiver, filter, RECEIVER_NOT_EXPORTED);
        bindService(new Intent(this, BLEService.class), serviceConnection, BIND_AUTO_CREATE);
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mLeService = ((BLEService.LocalBinder) service).getService();
            // Runs before either path below uses the service.
            mLeService.initialize();
            String address = getIntent().getStringExtra("REQUEST_DEVICE_ADDRESS");
            if (address != null) {
                connect(address);
            } else {
                startScan();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mLeService = null;
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Only names listed in BlueToothHelper pass, and a device already in the list is
            // skipped, because a BLE scan reports the same device repeatedly.
            if (BlueToothHelper.getInstance().getSearchNames().contains(device.getName()) && !mDevices.contains(device)) {
                mDevices.add(device);
                mListAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        }
    };

    private void startScan() {
        // With no adapter, or no scanner as when Bluetooth is off, the screen shows the failure
        // and no scan starts.
        mScanner = mLeService.btAdapter == null ? null : mLeService.btAdapter.getBluetoothLeScanner();
        if (mScanner == null) {
            mStatusView.setText(R.string.kSTRING_CONNECT_FAILED);
            return;
        }
        mStatusView.setText(R.string.kSTRING_CONNECT_SEARCHING);
        mScanner.startScan(scanCallback);
    }

    private void stopScan() {
        if (mScanner != null) {
            mScanner.stopScan(scanCallback);
            // Cleared so that a second call, as from finish after a tap, does nothing.
            mScanner = null;
        }
    }

    private void connect(String address) {
        // Stored first, because the receiver ignores every broadcast until this is set.
        mAddress = address;
        mStatusView.setText(R.string.kSTRING_CONNECT_CONNECTING);
        // False means the connect could not start. Otherwise the outcome comes later, as a
        // broadcast.
        if (!mLeService.connect(address)) {
            mStatusView.setText(R.string.kSTRING_CONNECT_FAILED);
        }
    }

    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before any connect was requested, such as during scanning,
            // are ignored.
            if (mAddress == null) {
                return;
            }
            if (BLEService.ACTION_GATT_SERVICES_DISCOVERED.equals(intent.getAction())) {
                // On success, TX notifications are turned on, the address is saved as the last
                // device, and the result is 3 when the caller asked for a factory initialise, else
                // RESULT_OK.
                mLeService.enableTXNotification();
                GeneralHelper.from(ConnectActivity.this).setLastDevice(mAddress);
                ConnectActivity.this.setResult(getIntent().getBooleanExtra("FACTORY_FIRMWARE_INITIALIZE", false) ? 3 : RESULT_OK);
                finish();
            } else {
                // The only other registered action is a disconnect, which shows the failure and
                // leaves the screen open.
                mStatusView.setText(R.string.kSTRING_CONNECT_FAILED);
            }
        }
    };

    @Override
    public void finish() {
        // Releases the scan, the receiver and the service binding before the activity closes.
        stopScan();
        unregisterReceiver(gattUpdateReceiver);
        unbindService(serviceConnection);
        super.finish();
    }
}

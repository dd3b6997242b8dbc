/*
 * Lists nearby named Bluetooth devices and lets the user pick one as the print device, pairing it
 * first when needed. show() registers the broadcast receiver, then starts discovery or asks the
 * system to turn Bluetooth on. The receiver adds found devices, swaps the button and the search
 * indicator as discovery starts and finishes, and starts discovery once the adapter is enabled.
 * Tapping an item stores it as the result extras, and the dialog closes with RESULT_OK once the
 * device is paired. onDismissed cancels discovery and unregisters the receiver, so each show
 * registers it again.
 */
package com.renteria.view.common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.expand.util.IntentData;
import com.renteria.R;
import com.renteria.unit.L;
import com.renteria.view.base.BaseActivity;
import com.renteria.view.base.BaseTitleDialog;
import com.renteria.view.base.DismissView;

import java.lang.reflect.Method;

/**
 * 搜索打印设备
 */
public class SearchBluetoothDeviceDialog extends BaseTitleDialog {
    private Button mBtnOk;
    private View mLayoutSearch;
    private ProgressBar mPrbSearch;
    private ListView mLsvItems;

    private BluetoothAdapter mBluetoothAdapter;

    private ValueTextAdapter mAdapter;

    public SearchBluetoothDeviceDialog(BaseActivity activity) {
        super(activity, R.layout.dialog_search_bluetooth_device);
        setTitle("搜索打印设备");

        mLsvItems = (ListView) findViewById(R.id.lsvItems);
        mLayoutSearch = findViewById(R.id.layoutSearch);
        mPrbSearch = (ProgressBar) findViewById(R.id.prbSearch);
        mBtnOk = (Button) findViewById(R.id.btnOk);
        mBtnOk.setOnClickListener(mOnClick);

        // Each item's value is the MAC address and its text is the device name, as added by the
        // receiver. An empty address only shows a toast and keeps the dialog open.
        mLsvItems.setOnItemClickListener(new DismissView.OnOneItemClick() {
            @Override
            public void onOneItemClick(AdapterView<?> parent, View view, int position, long id) {
                //获取选中项值
                ValueText item = mAdapter.getItem(position);
                saveUseLog("Click", item.getFullText());
                String macAddress = item.getValue(null);
                if (TextUtils.isEmpty(macAddress))
                    mActivity.showToastDialog("该蓝牙打印机无效，请重新搜索！");
                else {
                    setResultExtras(item);

                    // Discovery is stopped first because an ongoing Bluetooth scan slows down
                    // pairing and connections on Android.
                    mBluetoothAdapter.cancelDiscovery();
                    BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(macAddress);
                    if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                        showWaitingMask(100000, "正在配对打印机...");
                        new AsyncTask<BluetoothDevice, Void, BluetoothDevice>() {
                            @Override
                            protected BluetoothDevice doInBackground(BluetoothDevice... params) {
                                BluetoothDevice device = params[0];
                                try {
                                    // createBond is called by reflection, then the bond state is
                                    // polled once a second while it is BOND_BONDING. index counts
                                    // down from 100 and the loop stops when it reaches 0, so the
                                    // wait lasts at most 100 polls, about 100 seconds. Failures
                                    // are logged and the device is still returned.
                                    int index = 100;
                                    Method creMethod = BluetoothDevice.class.getMethod("createBond");
                                    creMethod.invoke(device);
                                    do {
                                        try {
                                            Thread.sleep(1000);
                                        } catch (Exception e) {
                                        }
                                    } while (device.getBondState() == BluetoothDevice.BOND_BONDING && 0 < --index);
                                } catch (Exception e) {
                                    L.e(getLogTag("createBond"), e);
                                }

                                return device;
                            }

                            @Override
                            protected void onPostExecute(BluetoothDevice device) {
                                closeWaitingMask();
                                if (device.getBondState() != BluetoothDevice.BOND_BONDED)
                                    mActivity.showToastDialog("配对失败，请换一个蓝牙打印机试试！");
                                else {
                                    setResultCode(Activity.RESULT_OK);
                                    SearchBluetoothDeviceDialog.this.dismiss();
                                }
                            }
                        }.execute(bluetoothDevice);
                    } else {
                        // Devices already bonded, or still bonding, close the dialog at once with
                        // RESULT_OK.
                        setResultCode(Activity.RESULT_OK);
                        dismiss();
                    }
                }
            }
        });

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        mAdapter = new ValueTextAdapter(mActivity);
        mLsvItems.setAdapter(mAdapter);
    }

    /**
     * Registered on the dialog's context each time show runs, and unregistered again in
     * onDismissed.
     */
    private void initIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        getContext().registerReceiver(receiver, intentFilter);
    }

    private DismissView.OnOneClick mOnClick = new DismissView.OnOneClick() {
        @Override
        public void onOneClick(View v) {
            saveUseLog("Click", v);
            hideSoftInput();

            try {
                switch (v.getId()) {
                    case R.id.btnOk:
                        // When Bluetooth is off, only the system enable request is made; the
                        // STATE_CHANGED branch of the receiver starts discovery after the user
                        // turns it on.
                        if (!mBluetoothAdapter.isEnabled()) {
                            openBluetooth(mActivity);
                        } else {
                            mAdapter.clear();
                            mAdapter.notifyDataSetChanged();
                            mBluetoothAdapter.startDiscovery();
                        }
                        break;
                }
            } catch (Exception e) {
                L.e("OpenDoorRecord.onClick", e);
            }
        }
    };

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String address = device.getAddress();
                String name = device.getName();
                // Devices are kept unique by name, so two printers with the same name appear once,
                // and unnamed devices are skipped. The item is added on the receiver's thread, and
                // the refresh is posted to the UI thread.
                if (!TextUtils.isEmpty(name) && !mAdapter.contains(name)) {
                    mAdapter.add(new ValueText(address, name));
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action))
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBtnOk.setVisibility(View.INVISIBLE);
                        mLayoutSearch.setVisibility(View.VISIBLE);
                    }
                });
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBtnOk.setVisibility(View.VISIBLE);
                        mLayoutSearch.setVisibility(View.INVISIBLE);
                    }
                });
            else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
                if (mBluetoothAdapter.isEnabled())
                    mBluetoothAdapter.startDiscovery();
        }
    };

    @Override
    public void show() {
        super.show();
        //打开窗口后查找蓝牙设备
        initIntentFilter();

        // If a scan is already running, the current list is kept and only the search indicator is
        // shown.
        if (mBluetoothAdapter.isDiscovering()) {
            mBtnOk.setVisibility(View.INVISIBLE);
            mLayoutSearch.setVisibility(View.VISIBLE);
        } else if (!mBluetoothAdapter.isEnabled())
            openBluetooth(mActivity);
        else {
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
            mBluetoothAdapter.startDiscovery();
        }
    }

    @Override
    protected void onDismissed(int resultCode, IntentData resultData) {
        // unregisterReceiver throws when the receiver is not registered, for example when the
        // dialog is dismissed without having been shown, so that error is ignored.
        mBluetoothAdapter.cancelDiscovery();

        try {
            getContext().unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
        super.onDismissed(resultCode, resultData);
    }

    /**
     * Only starts the system request; the result is not awaited, and the receiver reacts to the
     * state change instead.
     */
    private void openBluetooth(BaseActivity activity) {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivity(enableBtIntent);
    }
}

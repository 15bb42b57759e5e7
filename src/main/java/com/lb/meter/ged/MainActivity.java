/*
 * Starts the app: it sizes the screen into PubParam, builds BluetoothLeClass with two listeners,
 * hands it to PubParam and shows MeterView. The Comm button calls SetView, which scans for 3000 ms
 * and then lets the user pick a device to connect to. Once services are found, the module is asked
 * for an ack and the link is marked connected. The first control notification after that is
 * checked as the ack, and every other notification goes to PubParam.recvData. Back must be pressed
 * twice within two seconds to close.
 */
package com.lb.meter.ged;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.UUID;

/**
 * The launcher: shows the full-screen MeterView, searches for the controller's BLE module and
 * joins BluetoothLeClass to PubParam.
 */
public class MainActivity extends Activity {
	/**
	 * Set to the newest MainActivity in onCreate and never cleared here.
	 */
	public static MainActivity instance;

	/**
	 * Scan length in milliseconds; the delayed runnable in SetView stops the scan after it.
	 */
	private static final long SCAN_PERIOD = 3000;
	/**
	 * Only notifications on this characteristic can be taken as the ack answer.
	 */
	private static final UUID CTRL_UUID = UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495cb9");

	private BluetoothLeClass mBLE = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	/**
	 * Devices from the current scan; cleared at each SetView and only changed on the UI thread.
	 */
	private ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private Handler mHandler = new Handler();
	/**
	 * Time of the last Back press in ms; starting at 0 makes the first press always show the hint.
	 */
	private long exitTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// MeterView works from the portrait size: short side as width, long side as height.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Example: a 1920x1080 landscape screen gives iWidth 1080 and iHeight 1920.
		PubParam.getInstance().iWidth = Math.min(dm.widthPixels, dm.heightPixels);
		PubParam.getInstance().iHeight = Math.max(dm.widthPixels, dm.heightPixels);

		mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
		mBLE = new BluetoothLeClass(this);
		mBLE.initialize();
		// Both listeners are set before setBLE, and a connection only starts from the device
		// dialog, so no callback arrives without a listener.
		mBLE.setOnServiceDiscoverListener(mOnServiceDiscover);
		mBLE.setOnDataAvailableListener(mOnDataAvailable);
		PubParam.getInstance().setBLE(mBLE);

		// Built last, after the size and the BLE object are already in PubParam.
		setContentView(new MeterView(this));
	}

	/**
	 * The meter's Comm button: scans for SCAN_PERIOD, then lists the devices found.
	 */
	public void SetView() {
		// With location off the user is sent toward location settings and no scan starts.
		if (!UiHelper.isLocationEnabled(this)) {
			UiHelper.toOpenGPS(this);
			return;
		}
		// Cleared first so the dialog lists only what this scan finds.
		mDevices.clear();
		mBluetoothAdapter.startLeScan(mLeScanCallback);
		// The Handler is created on the main thread, so stopping the scan and showing the dialog
		// run there after SCAN_PERIOD.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				showDevices();
			}
		}, SCAN_PERIOD);
	}

	private void showDevices() {
		// Nothing found: a getDev(1) toast and no dialog.
		if (mDevices.isEmpty()) {
			Toast.makeText(this, PubParam.getInstance().getDev(1), Toast.LENGTH_SHORT).show();
			return;
		}
		String[] names = new String[mDevices.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = mDevices.get(i).getName() + "\n" + mDevices.get(i).getAddress();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(PubParam.getInstance().getDev(0));
		builder.setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Toast.makeText(MainActivity.this, PubParam.getInstance().getDev(2), Toast.LENGTH_SHORT).show();
				// which indexes mDevices in the same order as names; late scan results only
				// append, so earlier indices stay valid.
				mBLE.connect(mDevices.get(which).getAddress());
			}
		});
		builder.show();
	}

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Scan results can arrive off the main thread; posting them keeps every change to
			// mDevices on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A device advertises many times per scan; contains keeps one entry each.
					if (!mDevices.contains(device)) mDevices.add(device);
				}
			});
		}
	};

	private BluetoothLeClass.OnServiceDiscoverListener mOnServiceDiscover = new BluetoothLeClass.OnServiceDiscoverListener() {
		@Override
		public void onServiceDiscover(BluetoothGatt gatt) {
			// Nothing is sent and bConnect stays false unless getGattService returns true.
			if (mBLE.getGattService()) {
				mBLE.sendBackAck();
				mBLE.startTran();
				PubParam.bConnect = true;
			}
		}
	};

	/**
	 * BluetoothLeClass hands notifications on as onCharacteristicChanged. While CtrlState is 1 the
	 * next notification on the control characteristic is the module's answer to sendBackAck.
	 */
	private BluetoothLeClass.OnDataAvailableListener mOnDataAvailable = new BluetoothLeClass.OnDataAvailableListener() {
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] value = characteristic.getValue();
			// CtrlState is set back to 0 before the check, so exactly one control notification is
			// read as the ack; later ones go to recvData like any other frame.
			if (mBLE.CtrlState == 1 && CTRL_UUID.equals(characteristic.getUuid())) {
				mBLE.CtrlState = 0;
				// This runs on the BLE callback thread, so the toast is posted to the UI thread.
				if (mBLE.getBackAck(value) != 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MainActivity.this, PubParam.getInstance().getDev(5), Toast.LENGTH_SHORT).show();
						}
					});
				}
			} else {
				PubParam.getInstance().recvData(value, value.length);
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Example: presses at 0 ms and 1500 ms close the screen; presses at 0 ms and 2500 ms
			// show the hint twice and restart the window.
			if (System.currentTimeMillis() - exitTime > 2000) {
				Toast.makeText(this, PubParam.getInstance().getDev(4), Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			// Back is consumed here, so the default action never runs for it.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

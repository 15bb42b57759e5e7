package com.lb.meter.ged;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app as a phone would (storage mounted before PubParam.onCreate) and plays the
 * controller's BLE module through Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class MeterTestBase {
	static final String ADDRESS = "00:11:22:33:44:55";
	/** Button corners in thousandths of the fitted portrait size, as MeterView.onDraw places them. */
	static final int[][] BUTTONS = {{60, 40}, {825, 25}, {60, 912}, {240, 900}, {486, 792}, {788, 792}};
	static final int LOG = 0, SETTINGS = 1, COMM = 2, TRIP = 3, PAS_DOWN = 4, PAS_UP = 5;

	PubParam app;
	ActivityController<MainActivity> main;
	BluetoothGatt gatt;
	BluetoothGattCharacteristic rx, ctrl;

	@Before
	public void startApp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = (PubParam) RuntimeEnvironment.getApplication();
		// PubParam keeps the link and group in statics, which outlive one test.
		PubParam.bComm = false;
		PubParam.bValidDev = false;
		PubParam.bConnect = false;
		app.setGroup(0);
	}

	static UUID uuid(String last) {
		return UUID.fromString("0783b03e-8535-b5a0-7140-a304d2495c" + last);
	}

	MainActivity startMain() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		inFront(MainActivity.class);
		return main.get();
	}

	void inFront(Class<?> activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, activity);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	static View meter(MainActivity activity) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Draws the view and returns the names of the drawables it drew, in order. */
	static List<String> draw(View view) {
		int w = view.getResources().getDisplayMetrics().widthPixels;
		int h = view.getResources().getDisplayMetrics().heightPixels;
		view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, w, h);
		Canvas canvas = new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		List<String> names = new ArrayList<String>();
		Matcher m = Pattern.compile("drawable/(\\w+)").matcher(shadowOf(canvas).getDescription());
		while (m.find()) names.add(m.group(1));
		return names;
	}

	void tap(View view, int button) {
		float x = app.iLeft + app.iWidth * BUTTONS[button][0] / 1000 + 5;
		float y = app.iTop + app.iHeight * BUTTONS[button][1] / 1000 + 5;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		idle(0);
	}

	static BluetoothAdapter adapter() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		return adapter;
	}

	/** Taps Comm, lets the scan find the controller, picks it and answers the connection. */
	void connect(MainActivity activity) {
		BluetoothAdapter adapter = adapter();
		draw(meter(activity));
		tap(meter(activity), COMM);
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("Meter");
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
		idle(3000);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(list).clickOnItem(0);
		List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
		gatt = gatts.get(gatts.size() - 1);
		BluetoothGattService service = new BluetoothGattService(uuid("b7"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		rx = characteristic(service, "b8");
		ctrl = characteristic(service, "b9");
		characteristic(service, "ba");
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).notifyConnection(ADDRESS);
		idle(0);
	}

	private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String last) {
		BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid(last),
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(ch);
		return ch;
	}

	/** The controller sends bytes as one notification on the given characteristic. */
	void notify(BluetoothGattCharacteristic ch, byte[] value) {
		ch.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch, value);
		idle(0);
	}

	/** A controller frame: 0x66, cmd, length, data, byte sum. */
	static byte[] frame(int cmd, int... data) {
		byte[] f = new byte[data.length + 4];
		f[0] = 0x66;
		f[1] = (byte) cmd;
		f[2] = (byte) data.length;
		for (int i = 0; i < data.length; i++) f[3 + i] = (byte) data[i];
		for (int i = 0; i < f.length - 1; i++) f[f.length - 1] += f[i];
		return f;
	}

	/** A 0x42 meter frame: battery, current level, rpm period, state, volts and amps in tenths. */
	static byte[] meterFrame(int batt, int period, int state, int vol, int curr) {
		return frame(0x42, batt, 30, period >> 8, period & 0xff, state, 0, 0, vol >> 8, vol & 0xff, curr >> 8, curr & 0xff);
	}

	/** The controller's parameter block 0x11: bits 0101, PAS 15, 48 V (62/42), 20 A; speeds and currents. */
	static final int[] BLOCK1 = {5, 15, 48, 62, 42, 20, 0xf4, 1, 40, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 71, 0, 200, 0, 0, 0, 0, 0, 0, 0};

	/** Plays the read that the handshake starts: blocks 0x10 and 0x11 make the device valid. */
	void readBlocks() {
		readBlocks(BLOCK1);
	}

	void readBlocks(int[] block1) {
		notify(rx, frame(0x02));
		notify(rx, frame(0x10, new int[32]));
		notify(rx, frame(0x11, block1));
	}

	/** The store-flash data that PubParam sends: 3, 4, ... 34. */
	static int[] store() {
		int[] store = new int[32];
		for (int i = 0; i < 32; i++) store[i] = i + 3;
		return store;
	}

	/** The second half of a 36-byte frame, which sendCmd writes in two parts. */
	static byte[] secondHalf(byte[] frame) {
		return Arrays.copyOfRange(frame, 18, 36);
	}

	byte[] written() {
		return shadowOf(gatt).getLatestWrittenBytes();
	}
}

/*
 * Tests the settings screen against a linked controller. On opening, the screen requests a read
 * and receives blocks 0x10 and 0x11, then shows the controller or app group in either language.
 * Rows are edited from a choice list or a typed value, checked against the limits in
 * isInvalidParam. The bottom buttons confirm before reading, writing, resetting, importing or
 * exporting the parameters, and a 1024-byte parameter file holds each block at a fixed offset.
 */
package com.lb.meter.ged;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

public class ParamActivityTest extends MeterTestBase {
	/**
	 * Set by open; each test calls open before using these three.
	 */
	private ActivityController<ParamActivity> screen;
	private ParamActivity activity;
	private ListView list;

	/** Links up, opens the screen and answers its read request with the controller's blocks. */
	private void open(int[] block1) {
		connect(startMain());
		screen = Robolectric.buildActivity(ParamActivity.class).setup();
		activity = screen.get();
		inFront(ParamActivity.class);
		// Opening the screen writes a 0x10 read request.
		assertArrayEquals(frame(0x10), written());
		notify(rx, frame(0x10, new int[32]));
		notify(rx, frame(0x11, block1));
		list = (ListView) activity.findViewById(R.id.param_list);
	}

	private String value(int row) {
		// Each row is a map whose value key holds the shown value.
		return (String) ((Map<?, ?>) list.getAdapter().getItem(row)).get("value");
	}

	private String title() {
		return ((TextView) activity.findViewById(R.id.param_title)).getText().toString();
	}

	private AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle(0);
	}

	private void choose(int row, int choice) {
		// A row click opens a choice dialog; the picked item is confirmed with the positive
		// button.
		list.performItemClick(null, row, row);
		shadowOf(dialog()).clickOnItem(choice);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	private void type(int row, String text) {
		list.performItemClick(null, row, row);
		// A typed row opens an edit dialog; the text goes into input_value before the positive
		// button.
		AlertDialog edit = dialog();
		((EditText) shadowOf(edit).getView().findViewById(R.id.input_value)).setText(text);
		press(edit, DialogInterface.BUTTON_POSITIVE);
	}

	private void bottom(int id, int button) {
		// Every bottom button asks first; button is the answer given to that dialog.
		activity.findViewById(id).performClick();
		press(dialog(), button);
	}

	@Test
	public void screenReadsShowsGroupsAndSwitchesLanguage() {
		open(BLOCK1);
		// Receiving both blocks gives the getDlg(5) toast.
		assertEquals(app.getDlg(5), ShadowToast.getTextOfLatestToast());
		assertEquals("FOC 控制器设置", title());
		assertEquals(14, list.getAdapter().getCount());
		assertEquals("1: 开启", value(0));
		assertEquals("15", value(4));
		// Rows show BLOCK1's values: 15 for PAS ratio, 200 at row 11.
		assertEquals("200", value(11));

		// The group menu exists only after top_type is clicked.
		assertNull(shadowOf(activity).getOptionsMenu());
		activity.findViewById(R.id.top_type).performClick();
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals("软件设置", menu.getItem(1).getTitle().toString());
		shadowOf(activity).clickMenuItem(1);
		assertEquals("软件设置", title());
		// The app group shows a wheel of 26 and a ratio of 1.0.
		assertEquals("26", value(0));
		assertEquals("1.0", value(1));

		activity.findViewById(R.id.top_lang).performClick();
		assertEquals("APP setting", title());
		assertEquals("Wheel diameter", ((Map<?, ?>) list.getAdapter().getItem(0)).get("title"));
		shadowOf(activity).clickMenuItem(0);
		assertEquals("FOC Controller setting", title());
		assertEquals("1: Open", value(0));

		// Frame 0x03 gives a getDlg(6) toast, and 0x04 opens a dialog titled getDlg(7).
		notify(rx, frame(0x03));
		assertEquals(app.getDlg(6), ShadowToast.getTextOfLatestToast());
		notify(rx, frame(0x04));
		assertEquals(app.getDlg(7), shadowOf(dialog()).getTitle());

		// After destroy, 0x03 shows nothing.
		screen.destroy();
		ShadowToast.reset();
		notify(rx, frame(0x03));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rowsEditByListOrTypedValueWithinLimits() {
		open(BLOCK1);
		choose(1, 1);
		assertEquals("1: 开启", value(1));
		choose(0, 0);
		assertEquals("0: 关闭", value(0));
		// Picking 36 V on row 5 also changes row 6 to 52.
		choose(5, 1);
		assertEquals("36", value(5));
		assertEquals("52", value(6));

		type(8, "25");
		assertEquals("25", value(8));
		// 5 is below 10, so a limit dialog opens and the row keeps 15.
		type(4, "5");
		assertEquals(" 助力比 (0.1倍) :", shadowOf(dialog()).getTitle());
		assertEquals("  x=5   [10 ≤ x ≤ 100]", shadowOf(dialog()).getMessage());
		assertEquals("15", value(4));
		// 30 is valid on row 4 and returns the row to a valid state before row 7 is typed.
		type(4, "30");
		type(7, "30");
		assertEquals("30", value(7));

		shadowOf(activity).clickMenuItem(1);
		type(0, "20");
		assertEquals("20", value(0));
		// The wheel diameter is saved under diameter and used in the speed: 20 × 287.267 / 200.
		assertEquals(20, app.getSharedPreferences("GoldenMotor", 0).getInt("diameter", 0));
		// 0.1 is below 0.2, so the ratio stays 1.0.
		type(1, "0.1");
		assertEquals("1.0", value(1));
		byte[] meter = meterFrame(4, 200, 3, 480, 125);
		app.recvData(meter, meter.length);
		idle(0);
		assertEquals(20 * 287.2672322442507 / 200, app.fSpeedNew, 0.01);
	}

	@Test
	public void uploadDownloadDefaultAskFirstAndSendTheirFrames() {
		open(BLOCK1);
		// Cancelling gives the getMsg(0) toast and sends nothing.
		bottom(R.id.tv_upload, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(app.getMsg(0), ShadowToast.getTextOfLatestToast());
		bottom(R.id.tv_upload, DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(frame(0x10), written());

		bottom(R.id.tv_download, DialogInterface.BUTTON_POSITIVE);
		// A 36-byte frame is written in two 18-byte parts, so the last write is the second half.
		assertArrayEquals(secondHalf(frame(0x21, BLOCK1)), written());
		bottom(R.id.tv_default, DialogInterface.BUTTON_POSITIVE);
		// Default writes 0x81 with store()'s data.
		assertArrayEquals(secondHalf(frame(0x81, store())), written());
		bottom(R.id.tv_import, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(" 取消了导入参数", ShadowToast.getTextOfLatestToast());
		bottom(R.id.tv_export, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(" 取消了导出参数", ShadowToast.getTextOfLatestToast());

		// A controller value out of range stops the download with the limit dialog.
		int[] bad = BLOCK1.clone();
		// 5 is below row 4's 10..100, so download stops at the limit dialog and writes nothing
		// new.
		bad[1] = 5;
		notify(rx, frame(0x11, bad));
		bottom(R.id.tv_download, DialogInterface.BUTTON_POSITIVE);
		assertEquals(" 助力比 (0.1倍) :", shadowOf(dialog()).getTitle());
		assertArrayEquals(secondHalf(frame(0x81, store())), written());

		// With no valid device, upload opens no dialog.
		PubParam.bValidDev = false;
		AlertDialog last = dialog();
		activity.findViewById(R.id.tv_upload).performClick();
		assertSame(last, dialog());
	}

	@Test
	public void exportThenImportRestoresValuesInBothLanguages() throws Exception {
		open(BLOCK1);
		String path = app.paramFileName;
		bottom(R.id.tv_export, DialogInterface.BUTTON_POSITIVE);
		assertEquals(" 导出参数成功 " + path, ShadowToast.getTextOfLatestToast());
		// An export is exactly 1024 bytes.
		assertEquals(1024, new File(path).length());

		type(8, "25");
		activity.findViewById(R.id.top_lang).performClick();
		bottom(R.id.tv_import, DialogInterface.BUTTON_POSITIVE);
		assertEquals(" Import parameters success " + path, ShadowToast.getTextOfLatestToast());
		// Importing restores 20 over the typed 25, and the toast is in English after the swap.
		assertEquals("20", value(8));

		FileOutputStream out = new FileOutputStream(path);
		// A 1000-byte file fails to import and leaves the values as they were.
		out.write(new byte[1000]);
		out.close();
		bottom(R.id.tv_import, DialogInterface.BUTTON_POSITIVE);
		assertEquals(" Import parameters failed " + path, ShadowToast.getTextOfLatestToast());
		assertEquals("20", value(8));

		File file = new File(path);
		file.delete();
		// A folder at the path makes export fail.
		file.mkdir();
		bottom(R.id.tv_export, DialogInterface.BUTTON_POSITIVE);
		assertEquals(" Export parameters failed " + path, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void limitRulesFollowRowAndNominalVoltage() {
		// Controller group (ParamM0.CheckParam): switches are never checked; ranges by row.
		assertFalse(app.isInvalidParam(0, "7"));
		assertTrue(app.isInvalidParam(4, "9"));
		assertFalse(app.isInvalidParam(4, "100"));
		assertTrue(app.isInvalidParam(5, "30"));
		assertEquals(" x=30   {48, 36, 24}", app.getLimitMsg());
		assertFalse(app.isInvalidParam(5, "24"));
		assertTrue(app.isInvalidParam(6, "50")); // no nominal voltage yet: nothing fits
		// Nominal voltage 1 lets row 6 take 50 but refuses 37 on row 7.
		app.setVol(1);
		assertFalse(app.isInvalidParam(6, "50"));
		assertTrue(app.isInvalidParam(7, "37"));
		// Voltage 0 refuses 50 on row 6 and accepts 40 on row 7.
		app.setVol(0);
		assertTrue(app.isInvalidParam(6, "50"));
		assertFalse(app.isInvalidParam(7, "40"));
		// Row 10 refuses 99 and accepts 700; row 15 accepts 0, and row 16 refuses it.
		assertTrue(app.isInvalidParam(10, "99"));
		assertFalse(app.isInvalidParam(10, "700"));
		assertFalse(app.isInvalidParam(15, "0"));
		assertTrue(app.isInvalidParam(16, "0"));

		// App group (PubParam.CheckParam): wheel diameter 1..100, ratio 0.2..100.
		app.setGroup(1);
		assertTrue(app.isInvalidParam(0, "101"));
		assertFalse(app.isInvalidParam(0, "1"));
		assertTrue(app.isInvalidParam(1, "0.1"));
		// The limit message shows the value with three decimals.
		assertEquals(" x=0.100   [0.2 ≤ x ≤ 100]", app.getLimitMsg());
		assertFalse(app.isInvalidParam(1, "0.2"));
	}

	@Test
	public void parameterFileKeepsEachBlockAtItsOffset() {
		// Blocks sit at offsets 0, 256, 512 and 768; BLOCK1 at 768 puts its 15 in the parameter
		// strings at index 5.
		byte[] file = new byte[1024];
		file[0] = 0x12;
		file[1] = 0x34;
		file[257] = 7;
		file[513] = 9;
		for (int i = 0; i < 32; i++) file[768 + i] = (byte) BLOCK1[i];
		app.file2Param(file);
		assertEquals("15", app.getSParam()[5]);
		byte[] back = app.param2file();
		// param2file builds a new array that matches the file byte for byte.
		assertNotSame(file, back);
		assertArrayEquals(file, back);
	}
}

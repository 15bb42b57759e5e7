/*
 * Drives the BLE path from the Comm button through scanning, picking, the ack exchange and frame
 * handling, with the controller played by MeterTestBase. The tests check the meter values a 0x42
 * frame sets, the trip distance that builds up over ticks, the 200 ms request tick and how silence
 * drops the link.
 */
package com.lb.meter.ged;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class BluetoothTest extends MeterTestBase {

	@Test
	public void commScansListsTheFoundDeviceAndConnectsToThePick() {
		MainActivity activity = startMain();
		connect(activity);

		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getDev(0), shadowOf(list).getTitle());
		// The item text is the name, a line break and the address, as showDevices builds it.
		assertEquals("Meter\n" + ADDRESS, shadowOf(list).getItems()[0].toString());
		assertEquals(app.getDev(2), ShadowToast.getTextOfLatestToast());
		assertEquals(ADDRESS, gatt.getDevice().getAddress());
	}

	@Test
	public void commWithNothingFoundToastsAndWithLocationOffAsksForSettings() {
		MainActivity activity = startMain();
		// The adapter is on but no scan result is fed in, so after 3000 ms the list is empty.
		adapter();
		draw(meter(activity));
		tap(meter(activity), COMM);
		idle(3000);
		assertEquals(app.getDev(1), ShadowToast.getTextOfLatestToast());

		// With location off, Comm opens a dialog whose positive button starts the location
		// settings screen.
		Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
		tap(meter(activity), COMM);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void linkUpSendsTheChallengeChecksTheAckAndPassesFramesOn() {
		MainActivity activity = startMain();
		connect(activity);

		assertTrue(PubParam.bConnect);
		// On link-up the last write is the six-byte ack request, which starts with 1.
		assertEquals(6, written().length);
		assertEquals(1, written()[0]);
		// CtrlState is still 1, so this notification is read as the ack; this all-zero answer
		// gives the getDev(5) toast.
		notify(ctrl, new byte[] {0, 0, 0, 0, 0, 0});
		assertEquals(app.getDev(5), ShadowToast.getTextOfLatestToast());
		// After the ack, the control characteristic carries frames: a handshake asks for a read.
		notify(ctrl, frame(0x02));
		// The handshake frame 0x02 is answered with a 0x10 read request.
		assertArrayEquals(frame(0x10), written());

		shadowOf(gatt).notifyDisconnection(ADDRESS);
		assertFalse(PubParam.bConnect);
		// After the drop the device has a second Gatt, so a new connection was started.
		assertEquals(2, shadowOf(gatt.getDevice()).getBluetoothGatts().size());
	}

	@Test
	public void meterFrameSetsValuesThatTheMeterDrawsInBothOrientations() throws Exception {
		MainActivity activity = startMain();
		connect(activity);

		// Period 200 gives 300 rpm; with the default wheel of 26 the speed is 26 × 287.267 / 200,
		// about 37.35 km/h.
		notify(rx, meterFrame(4, 200, 3, 480, 125));
		assertTrue(PubParam.bComm);
		assertEquals(300, app.iRpm);
		assertEquals(26 * 287.2672322442507 / 200, app.fSpeedNew, 0.01);
		Thread.sleep(200); // MeterView's worker thread copies the values
		View meter = meter(activity);
		List<String> drawn = draw(meter);
		assertEquals("[bt13, bt14, bt15, bt16, p4, n8, n4, n0, n0, n0, n3, n2, n1, n5, n0, n0, n0, t3, point]",
				drawn.subList(3, drawn.size()).toString());

		RuntimeEnvironment.setQualifiers("+land");
		// In landscape the first drawable is bg2 instead of bg1, and the digits start later in the
		// list.
		main.configurationChange();
		drawn = draw(meter);
		assertEquals("bg2", drawn.get(0));
		assertEquals("[p4, n8, n4, n0, n0, n0, n3, n2, n1, n5, n0, n0, n0, t3, point]",
				drawn.subList(7, drawn.size()).toString());
	}

	@Test
	public void tripKeepsTheFractionOfEachTick() {
		MainActivity activity = startMain();
		connect(activity);
		// 3.59 km/h covers 1.99 tenths of a metre a tick: 520 ticks make 0.1 km.
		for (int i = 0; i < 52; i++) {
			notify(rx, meterFrame(4, 2080, 3, 480, 125));
			// 2000 ms is 10 ticks of 200 ms, fewer than the 17 that drop the link, so all 520
			// ticks count toward the trip.
			idle(2000);
		}
		List<String> drawn = draw(meter(activity));
		assertEquals("[n0, n1]", drawn.subList(drawn.size() - 5, drawn.size() - 3).toString());
	}

	@Test
	public void tickRequestsMeterDataWithPasInFrontAndDropsSilentLink() {
		MainActivity activity = startMain();
		connect(activity);
		readBlocks();
		draw(meter(activity));

		// Each 200 ms tick writes a 0x42 request whose first data byte is the PAS level.
		idle(200);
		assertArrayEquals(frame(0x42, 0, 0), written());
		tap(meter(activity), PAS_UP);
		idle(200);
		assertArrayEquals(frame(0x42, 1, 0), written());
		// With ParamActivity in front no request is written, though PAS went up to 2.
		inFront(ParamActivity.class);
		tap(meter(activity), PAS_UP);
		idle(400);
		assertArrayEquals(frame(0x42, 1, 0), written());
		inFront(LogActivity.class);
		idle(200);
		assertArrayEquals(frame(0x42, 2, 0), written());

		notify(rx, meterFrame(4, 200, 3, 480, 125));
		// Sixteen silent ticks keep the link; the 17th clears bComm and zeroes volts, rpm and
		// speed.
		idle(16 * 200);
		assertTrue(PubParam.bComm);
		idle(200);
		assertFalse(PubParam.bComm);
		assertEquals(0, app.iVol);
		assertEquals(0, app.iRpm);
		assertEquals(0, app.fSpeedNew, 0);

		byte[] last = written();
		// After destroy the same array stays the last write, so the tick has stopped.
		main.destroy();
		idle(400);
		assertSame(last, written());
	}
}

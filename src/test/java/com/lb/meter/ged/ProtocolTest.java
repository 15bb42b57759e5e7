/*
 * Drives the meter protocol end to end under Robolectric: each test pushes device frames into rx
 * with notify, then checks the reply bytes from written(), the latest broadcast and the app's
 * state. The first test shows the order: a 0x02 frame draws a 0x10 request, its reply draws 0x11,
 * and only the 0x11 reply validates the device.
 */
package com.lb.meter.ged;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class ProtocolTest extends MeterTestBase {

	@Before
	public void link() {
		// Runs before each test, so every test starts with the main screen started and connected.
		connect(startMain());
	}

	/**
	 * Throws if nothing has been broadcast yet; a broadcast without a cmd extra reads as 0.
	 */
	private byte lastBroadcastCmd() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals(PubParam.RECV_CMD, last.getAction());
		return last.getByteExtra("cmd", (byte) 0);
	}

	@Test
	public void readBlocksFillParametersValidateDeviceAndBroadcast() {
		notify(rx, frame(0x02));
		assertArrayEquals(frame(0x10), written());
		notify(rx, frame(0x10, new int[32]));
		assertArrayEquals(frame(0x11), written());
		assertFalse(PubParam.bValidDev);
		notify(rx, frame(0x11, BLOCK1));

		assertTrue(PubParam.bValidDev);
		// When block 1 arrives, command 16 is broadcast and the shown parameter strings are filled
		// from it.
		assertEquals(16, lastBroadcastCmd());
		String[] shown = app.getSParam();
		assertEquals("15", shown[5]);
		assertEquals("48", shown[6]);
		assertEquals("50", shown[10]);
		assertEquals("500", shown[11]);
	}

	@Test
	public void controllerWithAnotherPasswordIsRefusedUntilItIsGiven() {
		int[] locked = BLOCK1.clone();
		locked[26] = 0x39; // password 12345 in the block's word 10
		locked[27] = 0x30;
		readBlocks(locked);

		assertFalse(PubParam.bValidDev);
		assertEquals(PubParam.CMD_PASSWORD, lastBroadcastCmd());
		// A wrong password is refused; the matching one returns true and also marks the device
		// valid.
		assertFalse(app.validPwd("54321"));
		assertTrue(app.validPwd("12345"));
		assertTrue(PubParam.bValidDev);
	}

	@Test
	public void storeRepliesWriteFlashBroadcastAndRereadAfterDefault() {
		notify(rx, frame(0x21));
		assertArrayEquals(secondHalf(frame(0x80, store())), written());
		notify(rx, frame(0x03));
		assertEquals(3, lastBroadcastCmd());
		notify(rx, frame(0x04));
		assertEquals(4, lastBroadcastCmd());

		// After 0x81 the store frame is written again, and the next 0x03 restarts block reading
		// with a 0x10 request.
		notify(rx, frame(0x81));
		assertArrayEquals(secondHalf(frame(0x80, store())), written());
		notify(rx, frame(0x03));
		assertArrayEquals(frame(0x10), written());
	}

	@Test
	public void parserJoinsSplitFramesAndSkipsStrayBytesAndBadSums() {
		byte[] meter = meterFrame(4, 200, 3, 480, 125);
		notify(rx, Arrays.copyOfRange(meter, 0, 6));
		// The first six bytes alone change nothing; iVol updates only once the rest of the frame
		// arrives.
		assertEquals(0, app.iVol);
		notify(rx, Arrays.copyOfRange(meter, 6, meter.length));
		assertEquals(480, app.iVol);

		byte[] bad = meterFrame(4, 200, 3, 360, 125);
		// Bumping the last byte breaks the sum, so this frame is dropped and iVol stays at 480,
		// not 360.
		bad[bad.length - 1]++;
		notify(rx, bad);
		assertEquals(480, app.iVol);

		// A length over 32 is no frame; the bytes before the next start are dropped.
		byte[] stray = {0x01, 0x66, 0x42, 40, 0x02};
		byte[] good = meterFrame(4, 200, 3, 240, 125);
		byte[] both = Arrays.copyOf(stray, stray.length + good.length);
		System.arraycopy(good, 0, both, stray.length, good.length);
		// The good frame must still be parsed after the stray bytes ahead of it.
		notify(rx, both);
		assertEquals(240, app.iVol);
	}
}

/*
 * Checks the launch screen, the meter's buttons and the Back key. It covers fitting the background
 * to the screen, which screen each button opens, the 0..5 bounds on PAS, resetting the trip and
 * the two-second double Back to close.
 */
package com.lb.meter.ged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

public class MainActivityTest extends MeterTestBase {

	@Test
	public void startShowsTheFittedMeterFullScreen() {
		MainActivity activity = startMain();

		// The application object is PubParam, and its log folder exists after launch.
		assertSame(app, PubParam.getInstance());
		assertTrue(new File(app.logFileName).getParentFile().isDirectory());
		assertSame(activity, MainActivity.instance);
		assertTrue(meter(activity) instanceof MeterView);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		// A 320x470 portrait screen fits the 360x640 background as 264x470, centred 28 from the left.
		assertEquals(264, app.iWidth);
		assertEquals(470, app.iHeight);
		assertEquals(28, app.iLeft);
		List<String> drawn = draw(meter(activity));
		// Drawing starts with the portrait background and ends with the pointer.
		assertEquals("bg1", drawn.get(0));
		assertEquals("point", drawn.get(drawn.size() - 1));
		assertTrue(drawn.contains("bt131"));
	}

	@Test
	public void meterButtonsOpenScreensResetTripAndStepPas() {
		MainActivity activity = startMain();
		View meter = meter(activity);
		draw(meter);

		tap(meter, LOG);
		// Log starts LogActivity; Settings starts ParamActivity and brings an open one to the
		// front.
		assertEquals(LogActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		tap(meter, SETTINGS);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(ParamActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, settings.getFlags());

		// PAS steps within 0..5 and is drawn in the slot before the state text.
		tap(meter, PAS_DOWN);
		// Down from the starting level stops at 0.
		assertEquals("n0", pas(draw(meter)));
		for (int i = 0; i < 7; i++) tap(meter, PAS_UP);
		// Seven presses up stop at 5.
		assertEquals("n5", pas(draw(meter)));
		tap(meter, PAS_DOWN);
		assertEquals("n4", pas(draw(meter)));

		// Three ticks at 746 km/h cover 0.1 km; the trip button sets it back to 0.
		byte[] frame = meterFrame(0, 10, 0, 0, 0);
		app.recvData(frame, frame.length);
		// 900 ms covers four 200 ms ticks at about 41.5 m each, past 0.1 km.
		idle(900);
		List<String> drawn = draw(meter);
		assertEquals("n1", drawn.get(drawn.size() - 4));
		tap(meter, TRIP);
		drawn = draw(meter);
		assertEquals("n0", drawn.get(drawn.size() - 4));
	}

	private static String pas(List<String> drawn) {
		// The PAS digit is the third drawable from the end.
		return drawn.get(drawn.size() - 3);
	}

	@Test
	public void backTwiceWithinTwoSecondsCloses() {
		MainActivity activity = startMain();

		// The first press only shows the getDev(4) hint.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(app.getDev(4), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
}

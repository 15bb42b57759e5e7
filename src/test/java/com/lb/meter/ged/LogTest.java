/*
 * Checks trip logging from live frames, LogData's text format and running minimum, and the log
 * screen. A trip opens on the first frame and closes when 17 silent ticks drop the link; the file
 * then holds a total line first and trips newest first. The screen lists the total and each trip,
 * shows 14 fields for the chosen row and swaps language.
 */
package com.lb.meter.ged;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;

public class LogTest extends MeterTestBase {

	private static LogData parse(String line) {
		LogData data = new LogData();
		// Str2Data returns 0 for a well-formed line; every parse here must succeed.
		assertEquals(0, data.Str2Data(line));
		return data;
	}

	@Test
	public void ticksWhileLinkedLogTripsAndSilenceClosesEach() throws Exception {
		connect(startMain());
		readBlocks();
		// 37.3 km/h is 20.7 units of 0.1 m a tick; 16 ticks pass before the 17th drops the link.
		notify(rx, meterFrame(4, 200, 3, 480, 125));
		// 17 ticks: 16 recorded samples and a 17th that closes the trip.
		idle(17 * 200);
		assertFalse(PubParam.bComm);
		Thread.sleep(1000); // trips are told apart by their start second
		notify(rx, meterFrame(4, 100, 3, 400, 100));
		idle(17 * 200);

		// Three lines: the total, then the second trip, then the first.
		List<String> lines = Files.readAllLines(Paths.get(app.logFileName));
		assertEquals(3, lines.size());
		assertEquals(3, app.logCount);
		LogData total = parse(lines.get(0)), second = parse(lines.get(1)), first = parse(lines.get(2));
		// 3200 ms is 16 ticks of 200 ms; 16 × 20.7 gives 331 units of 0.1 m.
		assertEquals(3200, first.Duration);
		assertEquals(331, first.Distance);
		assertEquals(373, first.MaxSpeed);
		// Max motor speed is the 300 rpm from period 200.
		assertEquals(300, first.MaxMSpeed);
		assertEquals(480, first.MinVol);
		assertEquals(125, first.MaxCurr);
		// Each tick lasts 1/18000 h and volts and amps are in tenths, so watt-hours per tick are
		// vol × curr / 1800000.
		assertEquals(16 * 480 * 125 / 1800000.0, first.Consumed, 1e-6);
		// Period 100 doubles the speed to about 74.7 km/h, 41.5 units a tick: 16 × 41.5 gives 663.
		assertEquals(663, second.Distance);
		assertEquals(400, second.MaxVol);
		// The total adds both durations (3200 + 3200) and both distances and keeps the highest
		// voltage.
		assertEquals(6400, total.Duration);
		assertEquals(331 + 663, total.Distance);
		assertEquals(480, total.MaxVol);
		// 16 lower samples last 3.2 s, short of the 8 s that a new minimum needs.
		assertEquals(480, total.MinVol);
	}

	@Test
	public void logDataRoundTripsRefusesMalformedLinesAndWaitsForLowVoltage() {
		LogData data = new LogData();
		data.Init();
		data.UpdateData(36, 300, 480, 100);
		// 39 lower samples, 7.8 s, do not yet move the minimum.
		for (int i = 0; i < 39; i++) data.UpdateData(0, 0, 400, 0);
		assertEquals(480, data.MinVol);
		data.UpdateData(0, 0, 400, 0);
		// The 40th sample makes 8 s, and 400 becomes the minimum.
		assertEquals(400, data.MinVol);

		LogData back = parse(data.Data2Str());
		assertEquals(data.Data2Str(), back.Data2Str());
		// One sample at 36 km/h covers 36 / 3.6 × 0.2 = 2 m, shown as 0.002 km.
		assertEquals("0.002", back.getStr()[2]);
		assertEquals("36.0", back.getStr()[3]);

		// Too few fields gives -1.
		assertEquals(-1, new LogData().Str2Data("2026-01-01 00:00:00,1,2"));
		LogData bad = new LogData();
		// A field that is not a number gives -1 and leaves bValid false.
		assertEquals(-1, bad.Str2Data(data.Data2Str().replace(",300,", ",x,")));
		assertFalse(bad.bValid);
	}

	private static String label(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.textview1)).getText() + "=" + ((TextView) row.findViewById(R.id.textview2)).getText();
	}

	private static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void logScreenListsTotalAndTripsShowsFieldsAndSwapsLanguage() throws Exception {
		// Three lines with start times one minute apart and max speeds 36, 37 and 38; the screen
		// takes the first line as its total row.
		FileWriter writer = new FileWriter(app.logFileName);
		for (int i = 0; i < 3; i++) {
			LogData data = new LogData();
			data.Init();
			data.StartTime = new Date(data.StartTime.getTime() - i * 60000);
			data.UpdateData(36 + i, 300, 480, 100);
			writer.write(data.Data2Str() + "\n");
		}
		writer.close();

		LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
		TextView title = (TextView) activity.findViewById(R.id.log_title);
		ListView trips = (ListView) activity.findViewById(R.id.myListView);
		ListView fields = (ListView) activity.findViewById(R.id.subListView);
		ListAdapter tripAdapter = trips.getAdapter();
		assertEquals("日志", title.getText().toString());
		assertEquals(3, tripAdapter.getCount());
		assertEquals("总计", tripAdapter.getItem(0));
		assertEquals(activity.items[1][0], tripAdapter.getItem(1));
		// Row 0, the total, is selected at start.
		assertTrue(tripAdapter.getView(0, null, trips).isSelected());
		assertEquals(14, fields.getAdapter().getCount());
		assertEquals("开始时间=" + activity.items[0][0], label(fields, 0));

		click(fields, 2);
		assertEquals("Dsitance(km)", ShadowToast.getTextOfLatestToast());
		// Picking trip row 2 shows that line's fields, so field 3 is its 38.0 max speed.
		click(trips, 2);
		assertTrue(tripAdapter.getView(2, null, trips).isSelected());
		assertEquals("38.0", fields.getAdapter().getItem(3));
		click(fields, 3);
		assertEquals("38.0", ShadowToast.getTextOfLatestToast());

		// The language button swaps the title, total label and field labels and keeps the chosen
		// row.
		activity.findViewById(R.id.top_lang_log).performClick();
		assertEquals("LOG", title.getText().toString());
		assertEquals("Total", tripAdapter.getItem(0));
		assertEquals("Max Speed(km/h)=38.0", label(fields, 3));
	}

	@Test
	public void logScreenWithoutFileShowsOnlyTheTotal() {
		LogActivity activity = Robolectric.buildActivity(LogActivity.class).setup().get();
		ListView fields = (ListView) activity.findViewById(R.id.subListView);
		assertEquals(1, ((ListView) activity.findViewById(R.id.myListView)).getAdapter().getCount());
		// Without a file only the total row is listed and its distance value is empty.
		assertEquals("里程(km)=", label(fields, 2));
	}
}

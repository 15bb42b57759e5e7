package com.lb.meter.ged;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The ListView that activity_log.xml places for the log titles and the fields of the chosen row.
 */
public class LogListView extends ListView {

	public LogListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

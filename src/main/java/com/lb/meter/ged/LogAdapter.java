package com.lb.meter.ged;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per title that is set: titles[0] is the total, rows 1 and up the saved trips. The row
 * given to setSelectedPosition is shown as selected.
 */
public class LogAdapter extends BaseAdapter {

	private Context context;
	private String[] titles;
	private int selectedPosition = -1;

	public LogAdapter(Context context, String[] titles) {
		this.context = context;
		this.titles = titles;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	@Override
	public int getCount() {
		int count = 0;
		while (count < titles.length && titles[count] != null)
			count++;
		return count;
	}

	@Override
	public Object getItem(int position) {
		return titles[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = (convertView == null) ? new TextView(context) : (TextView) convertView;
		textView.setText(titles[position]);
		textView.setSelected(position == selectedPosition);
		textView.setBackgroundColor(position == selectedPosition ? Color.rgb(21, 101, 192) : Color.TRANSPARENT);
		return textView;
	}
}

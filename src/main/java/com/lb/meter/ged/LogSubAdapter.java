/*
 * Fills the detail list with one row per label: the label text comes from the Chinese or English
 * array, and the value comes from the shared logdata[logPosition]. The language is read from
 * PubParam on each getView, so calling notifyDataSetChanged after a language switch redraws the
 * labels.
 */
package com.lb.meter.ged;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row per label. Values come from logdata[logPosition].
 */
public class LogSubAdapter extends BaseAdapter {
	
	Context context;
	String[][] logdata;
	LayoutInflater layoutInflater;
	public int logPosition;
	/**
	 * Both label arrays have 14 entries, in the order LogData.getStr fills its values.
	 */
	String[] logitem_cn = { "开始时间", "持续时间", "里程(km)", "最快速度(km/h)", "最快转速(rpm)", "平均速度(km/h)", "最大电压(v)", "最小电压(v)", "最大电流(a)",
								"能耗(w.h)",  "百公里能耗(w.h)","电机最高温度(℃)","控制器最高温度(℃)",""};
							
	String[] logitem_en = { "Start Time", "Duration", "Dsitance(km)", "Max Speed(km/h)", "Max M-Speed(rpm)", "Ave Speed(km/h)", "Max Voltage(v)", "Min Voltage(v)", "Max Current(a)",
			"Battery Consumed(w.h)",  "100KM Consumption(w.h)","Max Motor Temp(℃)","Max Ctrl Temp(℃)",""};


	public LogSubAdapter(Context context, String[][] logdata,int logPosition) {
		this.context = context;
		this.logdata = logdata;
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.logPosition = logPosition;
		}

	@Override
	public int getCount() {
		// The row count comes from the labels, so logdata[logPosition] must hold at least 14
		// entries.
		return logitem_cn.length;
		}

	@Override
	public Object getItem(int position) {
		// getItem returns the value, not the label.
		return logdata[logPosition][position];
		}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Inflated rows are reused through the tag holder, so only new rows pay for the inflate
		// and the findViewById calls.
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.sublist, null);
			viewHolder = new ViewHolder();
			viewHolder.textView1 = (TextView) convertView.findViewById(R.id.textview1);
			viewHolder.textView2 = (TextView) convertView.findViewById(R.id.textview2);
			viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.colorlayout1);
			convertView.setTag(viewHolder);
			}
		else {
			viewHolder = (ViewHolder) convertView.getTag();
			}

		if(PubParam.iLanguage==0)
		{
			viewHolder.textView1.setText(logitem_cn[position]);
		}
		else	
		{
			viewHolder.textView1.setText(logitem_en[position]);
		}
		
		
		viewHolder.textView2.setText(logdata[logPosition][position]);
	
			return convertView;
		}
		
		/**
		 * This returns the English label whatever the current language.
		 */
		public String getItemName(int position) {
			return logitem_en[position];
			}

		public static class ViewHolder {
			public TextView textView1, textView2;
			public LinearLayout layout;
			}
}

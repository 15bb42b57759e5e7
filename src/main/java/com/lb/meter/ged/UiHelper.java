/*
 * Two static location helpers: one reports whether the system location service is on, and the
 * other shows a dialog that can open the system location settings.
 */
package com.lb.meter.ged;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

public class UiHelper {

	/**
	 * 判断定位是否开启
	 *
	 * @param context
	 * @return true 表示开启
	 */
	public static boolean isLocationEnabled(Context context) {
		// On API 19 and up, reads LOCATION_MODE: a missing setting gives false, and any mode other
		// than LOCATION_MODE_OFF gives true. Below 19, location counts as on when the
		// allowed-providers string is non-empty.
		int locationMode = 0;
		String locationProviders;
		//SDK版本不低于19
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
				return false;
			}
			return locationMode != Settings.Secure.LOCATION_MODE_OFF;

		}else {
			locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			return !TextUtils.isEmpty(locationProviders);
		}
	}

	/**
	 * 提示用户去开启定位
	 *
	 * @param activity
	 */
	public static void toOpenGPS(final Activity activity){
		// The null cancel listener only dismisses the dialog; the positive button starts the
		// location settings screen from the given activity.
		new AlertDialog.Builder(activity).setTitle("提示")
				.setMessage("手机定位服务未开启，无法获取到您的准确位置信息，是否前往开启？")
				.setNegativeButton("取消", null)
				.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						activity.startActivity(intent);
						dialog.dismiss();
					}
				})
				.show();
	}
}

/*
 * Two Android helpers: one asks the LocationManager whether a location provider is on, and the
 * other reads the language of the context's current configuration locale.
 */
package com.zalterel.pfmuscle.util;

import android.content.Context;
import android.location.LocationManager;

import java.util.Locale;

public class Utils {

	/**
	 * 判断GPS是否开启（系统定位服务是否打开）
	 * 
	 * @param context
	 */
	public static boolean isLocServiceEnable(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// True when either the GPS or the network provider is enabled.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 是否中文
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isZH(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		// Matches the language code "zh" for any region or script.
		if (language != null && language.equals("zh"))
			return true;
		else
			return false;
	}
}

/*
 * Static helpers for arithmetic, number and time formatting, network state, APK checks and
 * foreground detection. getNetworkType builds on isWifiConnected and isNetworkConnected.
 * formatTimeAgo falls back to the shared dateFormat when computing the relative text fails.
 */
package com.valrara.chunyu.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.support.libs.utils.DeviceUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class CommonUtils extends DeviceUtil {
	/**
	 * Pattern for year.month.day; only formatTimeAgo's exception fallback uses it.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");

	/**
	 * Double数相减运算
	 * 
	 * @return double
	 */
	public static double subtract2(double v1, double v2) {
		// Double.toString gives the shortest decimal form, so 0.3 minus 0.1 returns 0.2 instead of
		// 0.19999999999999998.
		BigDecimal b1 = new BigDecimal(Double.toString(v1));
		BigDecimal b2 = new BigDecimal(Double.toString(v2));
		return b1.subtract(b2).doubleValue();
	}

	public static float roundToOneDecimal(double value) {
		// Example: 3.46 becomes 34.6, rounds to the long 35, is cast to float and divided by 10,
		// giving 3.5f.
		return (float) Math.round((value * 10.0)) / 10;
	}

	public static int getNetworkType(Context context) {
		// Wi-Fi is checked first because a Wi-Fi link also counts as a connected network. Returns
		// 1 for Wi-Fi, 2 for another connection and 0 for none.
		if (isWifiConnected(context)) {
			return 1;
		} else if (isNetworkConnected(context)) {
			return 2;
		} else {
			return 0;
		}
	}

	public static String formatDuration(int timeMs) {
		// Zero, negative values and durations of a full day (86400000 ms) or more give "00:00".
		// Example: 3725000 ms is 3725 s, giving "1:02:05"; 65000 ms gives "01:05".
		if (timeMs > 0 && timeMs < 86400000) {
			int totalSeconds = timeMs / 1000;
			int seconds = totalSeconds % 60;
			int minutes = (totalSeconds / 60) % 60;
			int hours = totalSeconds / 3600;

			StringBuilder stringBuilder = new StringBuilder();
			Formatter formatter = new Formatter(stringBuilder, Locale.getDefault());
			return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : formatter.format(
					"%02d:%02d", minutes, seconds).toString();
		}
		return "00:00";
	}

	/**
	 * 俩位数分秒
	 */
	public static String formatMinutesSeconds(long minutes, long seconds) {
		String minutesS = String.valueOf(minutes);
		String secondsS = String.valueOf(seconds);
		// Single digits are padded, so 5 and 7 give "05:07"; values of 100 or more are left
		// unpadded.
		if (minutes < 10) {
			minutesS = "0" + minutesS;
		}
		if (seconds < 10) {
			secondsS = "0" + secondsS;
		}
		return minutesS + ":" + secondsS;
	}

	/**
	 * 检查是否为合法的apk
	 */
	public static boolean isValidApk(Context context, String filePath) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
			// An archive that cannot be parsed yields null info, and any exception also ends in
			// false.
			return info == null ? false : info.applicationInfo == null ? false : true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 判断网络是否连接
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isConnected()) {
				if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 根据时间戳返回与当前时间差
	 */
	public static String formatTimeAgo(long time) {
		if (time == 0)
			return "";
		String date;
		try {
			long millis = System.currentTimeMillis() - time;
			// Thresholds are checked from largest to smallest, with a year taken as 365 days and a
			// month as 30 days. Example: 2 days 5 hours gives "2天前". Anything up to 60 s,
			// including future times where millis is negative, gives "1分钟前".
			if (millis > 365L * 24 * 3600 * 1000) {
				date = millis / (365L * 24 * 3600 * 1000) + "年前";
			} else if (millis > 30L * 24 * 3600 * 1000) {
				date = millis / (30L * 24 * 3600 * 1000) + "月前";
			} else if (millis > 24 * 3600 * 1000) {
				date = millis / (24 * 3600 * 1000) + "天前";
			} else if (millis > 3600 * 1000) {
				date = millis / (3600 * 1000) + "小时前";
			} else if (millis > 60 * 1000) {
				date = millis / (60 * 1000) + "分钟前";
			} else {
				date = "1分钟前";
			}

		} catch (Exception e) {
			// Falls back to formatting the raw timestamp as a date.
			date = dateFormat.format(time);
		}

		return date;
	}

	/**
	 * 判断wifi是否连接
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		return cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
	}

	/**
	 * 检测程序是否在后台
	 */

	public static boolean isAppInBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningAppProcessInfo> tasks = am.getRunningAppProcesses();

		// Only the first process whose name matches the package decides the result, and only
		// IMPORTANCE_BACKGROUND counts as background; when no process matches, the method returns
		// false.
		for (RunningAppProcessInfo task : tasks) {
			if (task.processName.equals(context.getPackageName())) {
				if (task.importance == RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
					Log.i("后台", task.processName);
					return true;
				} else {
					Log.i("前台", task.processName);
					return false;
				}
			}
		}
		return false;
	}

	// 超过三位的数字去掉末三位并以K+显示
	public static String formatCount(String chatCount) {
		// Empty input, and values that parseInt reports below zero, become "0".
		if (TextUtils.isEmpty(chatCount) || parseInt(chatCount) < 0) {
			chatCount = "0";
		} else if (chatCount.length() > 3) {
			// Drops the last three characters, so "12345" gives "12K+" and "1000" gives "1K+".
			chatCount = chatCount.substring(0, chatCount.length() - 3) + "K+";
		}
		return chatCount;
	}
}

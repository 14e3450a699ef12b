/*
 * Static helpers that write debug text to the Android log at error level under a fixed tag.
 */
package jp.co.dradeza.DisasterPreventionMap;

import android.util.Log;

import java.util.Calendar;

/**
 *  デバッグ用のクラス
 */
public class DisasterPreventionMapDebug {
	/** デバッグ用のTAG */
	public static final String TAG = "DisasterPreventionMapDebug";

	/**
	 *  デバッグ用の関数
	 * @param str
	 */
	public static void printString(String str) {
		Log.e(TAG, str);
	}

	/**
	 * カレンダーの時刻をデバッグに出力する
	 * @param cal
	 */
	public static void printTime(Calendar cal) {
    	int	dy = cal.get(Calendar.YEAR);
    	// Calendar.MONTH counts from 0, so 1 is added to get the calendar month number.
    	int	dm = cal.get(Calendar.MONTH) + 1;
    	int	dd = cal.get(Calendar.DATE);

    	int	th = cal.get(Calendar.HOUR_OF_DAY);
    	int	tm = cal.get(Calendar.MINUTE);
    	int	ts = cal.get(Calendar.SECOND);
		// Logs a zero-padded year/month/day hour:minute:second line using the 24-hour clock.
		Log.e(TAG, String.format("%4d/%02d/%02d %02d:%02d:%02d", dy, dm, dd, th, tm, ts));
	}
}

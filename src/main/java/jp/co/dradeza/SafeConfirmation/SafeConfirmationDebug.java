/*
 * Writes debug text and calendar timestamps to the Android error log under one shared tag.
 */
package jp.co.dradeza.SafeConfirmation;

import android.util.Log;

import java.util.Calendar;

public class SafeConfirmationDebug
{
    public static final String TAG = "SafeConfirmation";

    public static void printString(String msg)
    {
        Log.e(TAG, msg);
    }

    public static void printTime(Calendar cal)
    {
        int dy = cal.get(Calendar.YEAR);
        // Calendar months count from zero, so one is added to print January as 01.
        int dm = cal.get(Calendar.MONTH) + 1;
        int dd = cal.get(Calendar.DAY_OF_MONTH);
        int th = cal.get(Calendar.HOUR_OF_DAY);
        int tm = cal.get(Calendar.MINUTE);
        int ts = cal.get(Calendar.SECOND);

        Log.e(TAG, String.format("%4d/%02d/%02d %02d:%02d:%02d", dy, dm, dd, th, tm, ts));
    }
}

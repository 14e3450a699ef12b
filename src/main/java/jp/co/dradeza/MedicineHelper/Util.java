/*
 * Static helpers shared by the medicine screens: alarm timing constants, conversion between
 * Bitmaps and encoded byte arrays, and three builders of simple alert dialogs. Each dialog call
 * replaces the single static builder, so only the builder of the latest dialog is held.
 */
package jp.co.dradeza.MedicineHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import jp.co.dradeza.ICT.R;

public class Util {
	/**
	 * Two minutes in milliseconds, 120,000.
	 */
	public static final int ALARM_LIMIT = 2 * 60 * 1000;
	/**
	 * One day in milliseconds, 86,400,000, which SetAlarm uses as the repeat period of each daily
	 * alarm.
	 */
	public static final long INTERVAL = 24 * 60 * 60 * 1000;
	public static final int MAX_MEDINE_NUM = 10;
	private static AlertDialog.Builder alertDialog = null;

	/**
	 * byte配列をBitmapに変換
	 */
	public static Bitmap data2bmp(byte[] data) {
		// Decodes the whole array and returns BitmapFactory's result, which is null when the bytes
		// cannot be decoded.
		return BitmapFactory.decodeByteArray(data,0,data.length);
	}

	/**
	 * Bitmapを指定形式の画像のbyte配列に変換
	 */
	public static byte[] bmp2data(Bitmap src,Bitmap.CompressFormat format,int quality) {
		// A null bitmap yields null. Otherwise the bitmap is compressed with the given format and
		// quality into an in-memory stream, and the stream's bytes are returned.
		byte[] bytes=null;
		if(src==null) {
			bytes=null;
		} else {
			ByteArrayOutputStream os=new ByteArrayOutputStream();
			src.compress(format,quality,os);
			bytes=os.toByteArray();
		}
		return bytes;
	}

	public static void showAlertDialogError(Activity activity,String message){
		alertDialog=new AlertDialog.Builder(activity);
		alertDialog.setTitle(R.string.mh_dialog_title_error);
		alertDialog.setMessage(message);
		// The OK button only closes the dialog.
		alertDialog.setPositiveButton(R.string.mh_dialog_button_ok,new DialogInterface.OnClickListener(){ @Override public void onClick(DialogInterface dialog,int which){} });
		alertDialog.show();
	}
	/**
	 * The caller's listeners go straight to the OK and cancel buttons, and the dialog can also be
	 * dismissed without choosing either.
	 */
	public static void showAlertDialogCheck(Activity activity,String message,DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative){
		alertDialog=new AlertDialog.Builder(activity);
		alertDialog.setTitle(R.string.mh_dialog_title_confirm);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(R.string.mh_dialog_button_ok,positive);
		alertDialog.setNegativeButton(R.string.mh_dialog_button_cancel,negative);
		alertDialog.setCancelable(true);
		alertDialog.create().show();
	}

	/**
	 * Takes literal title text, unlike the other two, which use string resources. SetAlarm uses it
	 * to report the registration result.
	 */
	protected static void showAlartDialog(Activity activity, String title, String message) {
		alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// なにもしない
			}
		});
		alertDialog.show();

	}
}

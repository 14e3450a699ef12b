/*
 * Shows five alarm slots, each with a time label, an on/off toggle and a button that opens a
 * 24-hour time picker and writes the chosen time into the label as "HH:mm". The entry button first
 * checks that no two enabled slots are within ten minutes of each other, then saves every slot to
 * the database through the helper. It then reads the rows back and schedules one daily repeating
 * alarm per enabled slot, each opening ViewSelectCondition. The delete button, after confirmation,
 * cancels all five scheduled alarms and clears the stored rows. The slot index 0 to 4 links
 * labels, toggles, database row order and each alarm's intent.
 */
package jp.co.dradeza.SafeConfirmation;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Calendar;

import jp.co.dradeza.ICT.R;

public class ViewSetAlarm extends CommonActivity implements View.OnClickListener {
	/**
	 * Created in onCreate and closed in onDestroy; every database read and write on this screen
	 * goes through it.
	 */
	private DBHelper helper = null;

	private ImageButton imgBtnSetAlarm01 = null;
	private TextView txtClock01 = null;
	private ToggleButton tggBtnSwitch01 = null;
	
	private ImageButton imgBtnSetAlarm02 = null;
	private TextView txtClock02 = null;
	private ToggleButton tggBtnSwitch02 = null;

	private ImageButton imgBtnSetAlarm03 = null;
	private TextView txtClock03 = null;
	private ToggleButton tggBtnSwitch03 = null;

	private ImageButton imgBtnSetAlarm04 = null;
	private TextView txtClock04 = null;
	private ToggleButton tggBtnSwitch04 = null;

	private ImageButton imgBtnSetAlarm05 = null;
	private TextView txtClock05 = null;
	private ToggleButton tggBtnSwitch05 = null;

	private Button btnEntry = null;
	private Button btnDelete = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sc_view_set_alarm);
		
		helper = new DBHelper(this);

		txtClock01 = (TextView) findViewById(R.id.TxtClock01);
		txtClock02 = (TextView) findViewById(R.id.TxtClock02);
		txtClock03 = (TextView) findViewById(R.id.TxtClock03);
		txtClock04 = (TextView) findViewById(R.id.TxtClock04);
		txtClock05 = (TextView) findViewById(R.id.TxtClock05);
		
		tggBtnSwitch01 = (ToggleButton) findViewById(R.id.TggBtnSwitch01);
		tggBtnSwitch02 = (ToggleButton) findViewById(R.id.TggBtnSwitch02);
		tggBtnSwitch03 = (ToggleButton) findViewById(R.id.TggBtnSwitch03);
		tggBtnSwitch04 = (ToggleButton) findViewById(R.id.TggBtnSwitch04);
		tggBtnSwitch05 = (ToggleButton) findViewById(R.id.TggBtnSwitch05);

		// Decoded once and shared by all five alarm buttons.
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.alarm);

		imgBtnSetAlarm01 = (ImageButton) findViewById(R.id.ImgBtnSetAlarm01);
		imgBtnSetAlarm01.setImageBitmap(bmp);
		imgBtnSetAlarm01.setOnClickListener(this);
		
		imgBtnSetAlarm02 = (ImageButton) findViewById(R.id.ImgBtnSetAlarm02);
		imgBtnSetAlarm02.setImageBitmap(bmp);
		imgBtnSetAlarm02.setOnClickListener(this);
		
		imgBtnSetAlarm03 = (ImageButton) findViewById(R.id.ImgBtnSetAlarm03);
		imgBtnSetAlarm03.setImageBitmap(bmp);
		imgBtnSetAlarm03.setOnClickListener(this);
		
		imgBtnSetAlarm04 = (ImageButton) findViewById(R.id.ImgBtnSetAlarm04);
		imgBtnSetAlarm04.setImageBitmap(bmp);
		imgBtnSetAlarm04.setOnClickListener(this);
		
		imgBtnSetAlarm05 = (ImageButton) findViewById(R.id.ImgBtnSetAlarm05);
		imgBtnSetAlarm05.setImageBitmap(bmp);
		imgBtnSetAlarm05.setOnClickListener(this);

		btnEntry = (Button) findViewById(R.id.BtnEntry);
		btnEntry.setOnClickListener(this);
		btnDelete = (Button) findViewById(R.id.BtnDelete);
		btnDelete.setOnClickListener(this);

		// Fills the labels and toggles from the database, so the screen opens showing the saved
		// state.
		showViewSetAlarm();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		
		if (helper != null) {
			helper.close();
		}
	}

	@Override
	public void onClick(View v) {
		TextView txtClock = null;
		// Entry and delete never set txtClock, so for them the picker stays closed even without
		// this flag.
		boolean boolShowTimePickerDialog = true;

		if (v == imgBtnSetAlarm01) {
			txtClock = txtClock01;
		} else if (v == imgBtnSetAlarm02) {
			txtClock = txtClock02;
		} else if (v == imgBtnSetAlarm03) {
			txtClock = txtClock03;
		} else if (v == imgBtnSetAlarm04) {
			txtClock = txtClock04;
		} else if (v == imgBtnSetAlarm05) {
			txtClock = txtClock05;
		} else if (v == btnEntry) {
			if(checkAlarms()) {
				registerAlarms();
				
				boolShowTimePickerDialog = false;
			} else {
				showAlertDialogError(getString(R.string.sc_message_alarm_time_error));
			}
		} else if (v == btnDelete) {
			removeAllAlarms();
			
			boolShowTimePickerDialog = false;
		}

		if (boolShowTimePickerDialog && txtClock != null) {
			showTimePickerDialog(txtClock);
		}
	}

	/**
	 * Seeds the picker from the label's current "HH:mm" text and writes the picked time back into
	 * the same label; nothing is saved until entry is pressed.
	 */
	private void showTimePickerDialog(final TextView txtClock) {
		int hour   = 0;
		int minute = 0;

		// A label such as "--:--" fails to parse and the catch leaves the picker at 00:00. If only
		// the minute fails, hour is reset to 0 and minute stays 0.
		try {
			hour   = Integer.valueOf(txtClock.getText().toString().split(":")[0]);
			minute = Integer.valueOf(txtClock.getText().toString().split(":")[1]);
		} catch (Exception e) {
			hour = 0;
		}

		TimePickerDialog timePickerDialog = new TimePickerDialog(
				this, new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						String strClock = String.format("%02d:%02d", hourOfDay, minute);

						txtClock.setText(strClock);
					}},	hour, minute, true);

		timePickerDialog.show();
	}
	
	/**
	 * Alarm cancellation and row deletion only run if the user confirms; the negative button does
	 * nothing.
	 */
	private void removeAllAlarms() {
		showAlertDialogCheck(getString(R.string.sc_message_delete_all_alarm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
						
						for (int i=0 ; i<getTxtClocks().length ; i++) {
							Intent intent = new Intent(getApplicationContext(), ViewSelectCondition.class);
							// All five PendingIntents use request code 0, so the slot index as the
							// intent type is what keeps them distinct. Each rebuilt intent matches
							// the one registerAlarms scheduled for that slot, so cancel removes
							// it.
							intent.setType(String.valueOf(i));
							
							PendingIntent operation = PendingIntent.getActivity(ViewSetAlarm.this, 0, intent, 0);
							
							am.cancel(operation);
						}
						
						try {
							helper.removeAllAlarm();
						} catch (Exception ex) {
							// アラートダイアログ表示
							showAlertDialogError(ex.getMessage());
							
							// On a failed delete the labels are not refreshed. The alarms have
							// already been cancelled by this point.
							return;
						}

						// アラーム画面・表示処理
						showViewSetAlarm();
					}
				},
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 処理なし
					}
				});
	}

	/**
	 * Reads rows in query order and assigns the first to slot 0, the next to slot 1, and so on. An
	 * empty or null result shows the "nothing" text and switches every toggle off.
	 */
	private void showViewSetAlarm() {
		Cursor cursor = null;

		try {
			cursor = helper.selectAlarm();

			if (cursor != null && cursor.moveToFirst()){
				for (int i=0 ; i<getTxtClocks().length ; i++) {
					String strClock   = cursor.getString(cursor.getColumnIndex("clock"));
					// A stored "checked" value of "1" means on; any other value means off.
					boolean isChecked = ("1".equals(cursor.getString(cursor.getColumnIndex("checked"))))? true : false;

					TextView txtClock         = getTxtClocks()[i];
					ToggleButton tggBtnSwitch = getTggBtnSwitchs()[i];
					
					txtClock.setText(strClock);
					tggBtnSwitch.setChecked(isChecked);
					
					cursor.moveToNext();
				}
			} else {
				txtClock01.setText(R.string.sc_text_clock_nothing);
				txtClock02.setText(R.string.sc_text_clock_nothing);
				txtClock03.setText(R.string.sc_text_clock_nothing);
				txtClock04.setText(R.string.sc_text_clock_nothing);
				txtClock05.setText(R.string.sc_text_clock_nothing);

				tggBtnSwitch01.setChecked(false);
				tggBtnSwitch02.setChecked(false);
				tggBtnSwitch03.setChecked(false);
				tggBtnSwitch04.setChecked(false);
				tggBtnSwitch05.setChecked(false);
			}
		} catch (Exception ex) {
			// アラートダイアログ表示
			showAlertDialogError(ex.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Compares every pair of slots (i, j) with i before j and returns false at the first pair of
	 * enabled, set times less than ten minutes apart. Slots that are off or show "--:--" are
	 * skipped on both sides.
	 */
	private boolean checkAlarms() {
		boolean result = true;
		
		TextView[]     txtClocks      = getTxtClocks();
		ToggleButton[] tggButtons = getTggBtnSwitchs();
		
		// The label lets a conflict found in the inner loop end both loops at once.
		outside:
		for (int i=0 ; i<txtClocks.length ; i++) {
			TextView txtClock         = txtClocks[i];
			ToggleButton tggBtnSwitch = tggButtons[i];
			
			if (!tggBtnSwitch.isChecked() || "--:--".equals(txtClock.getText().toString())) {
				continue;
			}
			
			int hour   = Integer.valueOf(txtClock.getText().toString().split(":")[0]);
			int minute = Integer.valueOf(txtClock.getText().toString().split(":")[1]);
			
			for (int j=i+1 ; j<txtClocks.length ; j++) {
				TextView txtClockNext         = txtClocks[j];
				ToggleButton tggBtnSwitchNext = tggButtons[j];
				
				if (!tggBtnSwitchNext.isChecked() || "--:--".equals(txtClockNext.getText().toString())) {
					continue;
				}
				
				int hourNext   = Integer.valueOf(txtClockNext.getText().toString().split(":")[0]);
				int minuteNext = Integer.valueOf(txtClockNext.getText().toString().split(":")[1]);
			
				// アラーム比較用の登録Calender
				Calendar calNext = Calendar.getInstance();
				calNext.set(Calendar.HOUR_OF_DAY,   hourNext);
				calNext.set(Calendar.MINUTE,        minuteNext);
				calNext.set(Calendar.SECOND,        0);
				
				// アラーム比較時間10分前の登録Calendar
				Calendar calBefore = Calendar.getInstance();
				// calBefore and calAfter start from calNext's date, so slot i and slot j are
				// compared on the same day before the ten-minute shift.
				calBefore.setTimeInMillis(calNext.getTimeInMillis());
				calBefore.set(Calendar.HOUR_OF_DAY,   hour);
				calBefore.set(Calendar.MINUTE,        minute);
				calBefore.set(Calendar.SECOND,        0);
				calBefore.add(Calendar.MINUTE, -10);
				
				// アラーム比較時間10分後の登録Calendar
				Calendar calAfter = Calendar.getInstance();
				calAfter.setTimeInMillis(calNext.getTimeInMillis());
				calAfter.set(Calendar.HOUR_OF_DAY,   hour); 
				calAfter.set(Calendar.MINUTE,        minute);
				calAfter.set(Calendar.SECOND,        0);
				calAfter.add(Calendar.MINUTE, 10);
				
				// Near midnight the ten-minute window can spill into the neighbouring day. For
				// example, 23:55 gives a window from 23:45 to 00:05 of the next date.
				if ((hour == 23 && minute >= 49) || (hour == 0 && minute <= 11)) {
					// 23:49～00:11の時間は日付をまたぐため別途チェックする
					result = checkSpecialTime(calBefore, calAfter, calNext);

					// 前後10分以内のアラームセットがある場合は、エラーとする
					if (!result) {
						break outside;
					}
				}
				else {
					// アラーム10分前～10分後のアラームセットがある場合は、エラーとする
					if (calNext.after(calBefore) && calNext.before(calAfter)) {
						// Both bounds are strict. With slot i at 08:00 the window is 07:50 to
						// 08:10: 08:05 fails, while 08:10 or 07:50 passes.
						result = false;

						break outside;
					}
				}
			}
		}

		return result;
	}

	/**
	 * 23:49～00:11の時間について、日付をまたいで前後10分以内のアラームセットがないかチェックします．
	 * 
	 * @param calBefore 比較時間10分前
	 * @param calAfter 比較時間10分後
	 * @param calNext 比較対象のアラーム
	 * @return 前後10分以内に入らない場合はtrue
	 */
	private boolean checkSpecialTime(Calendar calBefore, Calendar calAfter, Calendar calNext) {
		// The date moves only when the window actually straddles midnight, with the start in hour
		// 23 and the end in hour 0. calNext is then moved onto the date of whichever bound shares
		// its hour. Example: i at 23:55 gives 23:45 today to 00:05 tomorrow; j at 00:02 is moved
		// to tomorrow and falls inside, so false. This changes the caller's calNext.
		if (calBefore.get(Calendar.HOUR_OF_DAY) == 23 &&
				calAfter.get(Calendar.HOUR_OF_DAY) == 00) {
			if (calNext.get(Calendar.HOUR_OF_DAY) == 23) {
				calNext.set(Calendar.YEAR, calBefore.get(Calendar.YEAR));
				calNext.set(Calendar.MONTH, calBefore.get(Calendar.MONTH));
				calNext.set(Calendar.DATE, calBefore.get(Calendar.DATE));
			}
			
			if (calNext.get(Calendar.HOUR_OF_DAY) == 00) {
				calNext.set(Calendar.YEAR, calAfter.get(Calendar.YEAR));
				calNext.set(Calendar.MONTH, calAfter.get(Calendar.MONTH));
				calNext.set(Calendar.DATE, calAfter.get(Calendar.DATE));
			}
		}
		
		// If the window does not cross midnight, this is the same strict inside-the-window test as
		// in checkAlarms.
		return (calNext.after(calBefore) && calNext.before(calAfter))? false : true;
	}

	/**
	 * Saves first, then schedules from the rows read back, so the alarm slots follow database row
	 * order, not the widgets directly.
	 */
	private void registerAlarms() {
		Cursor cursor = null;
		
		ArrayList<ArrayList<String>> listAlarms = new ArrayList<ArrayList<String>>();

		try {
			for (int i=0 ; i<getTxtClocks().length ; i++) {
				TextView txtClock         = getTxtClocks()[i];
				ToggleButton tggBtnSwitch = getTggBtnSwitchs()[i];
				ArrayList<String> listData   = new ArrayList<String>();
				
				// Each row is the label text and "1" or "0" for the toggle, listed in slot order 0
				// to 4.
				listData.add(txtClock.getText().toString());
				listData.add((tggBtnSwitch.isChecked()? "1" : "0"));
				
				listAlarms.add(listData);
			}
		} catch (Exception e) {
			showAlertDialogError(e.getMessage());
			
			return;
		}
		
		try {
			helper.registerAlarm(listAlarms);
			
			int slot = 0;
			cursor = helper.selectAlarm();

			if (cursor != null) {
				AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
				
				while (cursor.moveToNext()) {
					String strClock   = cursor.getString(cursor.getColumnIndex("clock"));
					boolean isChecked = ("1".equals(cursor.getString(cursor.getColumnIndex("checked"))))? true : false;

					Intent intent = new Intent(getApplicationContext(), ViewSelectCondition.class);
					// Incremented for every row, including cancelled ones, so each row keeps the
					// same type value that removeAllAlarms uses for that slot.
					intent.setType(String.valueOf(slot++));
					
					PendingIntent operation = PendingIntent.getActivity(ViewSetAlarm.this, 0, intent, 0);
					
					// Turned-off or unset slots have any earlier alarm for that slot cancelled
					// instead of being left scheduled.
					if (!isChecked || "--:--".equals(strClock)) {
						am.cancel(operation);
						
						continue;
					}

					String[] times = strClock.split(":");

					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(times[0]));
					cal.set(Calendar.MINUTE,      Integer.valueOf(times[1]));
					cal.set(Calendar.SECOND,      0);
					
					Calendar calNow = Calendar.getInstance();
					// A time already passed today is moved to tomorrow. For example, at 14:30 a
					// slot of 09:00 first fires at 09:00 the next day.
					if (cal.before(calNow)) {
						cal.add(Calendar.DATE, 1);
					}
					
					SafeConfirmationDebug.printTime(cal);

					long tmNext = cal.getTimeInMillis();

					// RTC_WAKEUP wakes a sleeping device. The alarm then repeats every 24 hours
					// from the first trigger.
					am.setRepeating(AlarmManager.RTC_WAKEUP, tmNext, AlarmManager.INTERVAL_DAY, operation);
				}
			}

			// Shown after the loop completes; any exception from saving or scheduling skips it and
			// shows the error message instead.
			showAlertDialogOK(this, getString(R.string.sc_message_completed_entry));
		} catch (Exception ex) {
			// アラートダイアログ表示
			showAlertDialogError(ex.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Builds a new array on every call; the order fixes each label's slot index, used throughout
	 * this class.
	 */
	private TextView[] getTxtClocks() {
		TextView[] txtClocks = {
			txtClock01,
			txtClock02,
			txtClock03,
			txtClock04,
			txtClock05
		};

		return txtClocks;
	}

	/**
	 * Same slot order as getTxtClocks, so index i pairs each toggle with its label.
	 */
	private ToggleButton[] getTggBtnSwitchs() {
		ToggleButton[] tggBtnSwitchs = {
				tggBtnSwitch01,
				tggBtnSwitch02,
				tggBtnSwitch03,
				tggBtnSwitch04,
				tggBtnSwitch05
		};

		return tggBtnSwitchs;
	}
}

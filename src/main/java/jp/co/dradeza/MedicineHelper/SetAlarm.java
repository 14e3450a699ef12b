/*
 * Screen for five daily alarm slots, each made of a clock text, an on/off toggle and an image
 * button that opens a 24-hour time picker for that text. onResume opens a DBHelper and fills the
 * slots from stored rows, and onPause closes it, so the database is used only while the screen is
 * in front. The entry button first rejects any two enabled slots less than ten minutes apart. It
 * then stores all five slots and sets or cancels one repeating AlarmManager alarm per slot, each
 * aimed at ViewMedicineDetail with type checked1 to checked5. The release button cancels those
 * same intents and clears the stored alarms.
 */
package jp.co.dradeza.MedicineHelper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Calendar;

import jp.co.dradeza.ICT.R;

public class SetAlarm extends Activity implements View.OnClickListener{
	/**
	 * Open only between onResume and onPause, and null otherwise.
	 */
	protected DBHelper helper=null;
	/**
	 * Alarm icon, decoded once, shared by all five image buttons and recycled in onDestroy.
	 */
	protected Bitmap bmp=null;
	
    /**
     * Slot 1 controls. Slots 2 to 5 follow the same pattern, and getTxtClocks and getTggBtnSwitchs
     * list them in slot order.
     */
    protected ImageButton imgBtnSetAlarm01=null;
    protected TextView txtClock01=null;
    protected Button button01=null;
    protected ToggleButton tggBtnSwitch01=null;

    protected ImageButton imgBtnSetAlarm02=null;
    protected TextView txtClock02=null;
    protected Button button02=null;
    protected ToggleButton tggBtnSwitch02=null;
    
    protected ImageButton imgBtnSetAlarm03=null;
    protected TextView txtClock03=null;
    protected Button button03=null;
    protected ToggleButton tggBtnSwitch03=null;

    protected ImageButton imgBtnSetAlarm04=null;
    protected TextView txtClock04=null;
    protected Button button04=null;
    protected ToggleButton tggBtnSwitch04=null;
    
    protected ImageButton imgBtnSetAlarm05=null;
    protected TextView txtClock05=null;
    protected Button button05=null;
    protected ToggleButton tggBtnSwitch05=null;
    
    protected Button btnEntry=null;
    protected Button btnRelease=null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.mh_view_set_alarm);

		this.txtClock01 = (TextView)this.findViewById(R.id.TxtClock01);
		this.txtClock02 = (TextView)this.findViewById(R.id.TxtClock02);
		this.txtClock03 = (TextView)this.findViewById(R.id.TxtClock03);
		this.txtClock04 = (TextView)this.findViewById(R.id.TxtClock04);
		this.txtClock05 = (TextView)this.findViewById(R.id.TxtClock05);
		
		this.tggBtnSwitch01 = (ToggleButton)this.findViewById(R.id.TggBtnSwitch01);
		this.tggBtnSwitch02 = (ToggleButton)this.findViewById(R.id.TggBtnSwitch02);
		this.tggBtnSwitch03 = (ToggleButton)this.findViewById(R.id.TggBtnSwitch03);
		this.tggBtnSwitch04 = (ToggleButton)this.findViewById(R.id.TggBtnSwitch04);
		this.tggBtnSwitch05 = (ToggleButton)this.findViewById(R.id.TggBtnSwitch05);

        // Only the image buttons and the two action buttons get click listeners. In this class the
        // clocks change only through the picker or the database.
        this.imgBtnSetAlarm01 = (ImageButton)this.findViewById(R.id.ImgBtnSetAlarm01);
        this.imgBtnSetAlarm01.setOnClickListener(this);
        this.imgBtnSetAlarm02 = (ImageButton)this.findViewById(R.id.ImgBtnSetAlarm02);
        this.imgBtnSetAlarm02.setOnClickListener(this);
        this.imgBtnSetAlarm03 = (ImageButton)this.findViewById(R.id.ImgBtnSetAlarm03);
        this.imgBtnSetAlarm03.setOnClickListener(this);
        this.imgBtnSetAlarm04 = (ImageButton)this.findViewById(R.id.ImgBtnSetAlarm04);
        this.imgBtnSetAlarm04.setOnClickListener(this);
        this.imgBtnSetAlarm05 = (ImageButton)this.findViewById(R.id.ImgBtnSetAlarm05);
        this.imgBtnSetAlarm05.setOnClickListener(this);
        
        this.btnEntry = (Button)this.findViewById(R.id.BtnEntry);
        this.btnEntry.setOnClickListener(this);
        this.btnRelease = (Button)this.findViewById(R.id.BtnRelease);
        this.btnRelease.setOnClickListener(this);
	}
	
	@Override
	public void onResume() {
		// showViewSetAlarm queries the helper, so it must exist first. It is recreated here
		// because onPause closed it and set it to null.
		if(this.helper==null){
			this.helper=new DBHelper(this);
		}
		this.showViewSetAlarm();
		super.onResume();
	}
	@Override
	protected void onPause() {
		if(this.helper!=null){
			this.helper.close(); this.helper=null;
		}
		super.onPause();
	}
	@Override
	protected void onDestroy() {
		// The isRecycled check skips a bitmap that has already been recycled.
		if(this.bmp!=null && !this.bmp.isRecycled()){
			this.bmp.recycle();
		}
		super.onDestroy();
	}
	@Override
	public void onClick(View v){
		TextView txtClock=null;
		boolean boolShowTimePickerDialog=true;
		// Only the five image buttons set txtClock, so the picker opens only for them. The entry
		// and release branches leave it null.
		if(v==this.imgBtnSetAlarm01){ txtClock=this.txtClock01; }
		else if(v==this.imgBtnSetAlarm02){ txtClock=this.txtClock02; }
		else if(v==this.imgBtnSetAlarm03){ txtClock=this.txtClock03; }
		else if(v==this.imgBtnSetAlarm04){ txtClock=this.txtClock04; }
		else if(v==this.imgBtnSetAlarm05){ txtClock=this.txtClock05; }
		else if(v==this.btnEntry){
			// Saving happens only when checkAlarms finds no clash. Otherwise an error dialog is
			// shown and nothing is stored or scheduled.
			if(this.checkAlarms()){
				this.registerAlarms();
				boolShowTimePickerDialog=false;
			} else {
				Util.showAlertDialogError(this, this.getString(R.string.mh_message_error_save_alarm));
			}
		}
		else if(v==this.btnRelease){
			this.removeAllAlarms();
			boolShowTimePickerDialog=false;
		}
		if(boolShowTimePickerDialog && txtClock!=null){
			this.showTimePickerDialog(txtClock);
		}
	}
	
    public boolean onCreateOptionsMenu(Menu oMenu) {
    	this.getMenuInflater().inflate(R.menu.menu_common, oMenu);
    	return true;
    }

    public boolean onOptionsItemSelected(MenuItem oMenuItem) {
    	boolean boolRet = false;
    	switch(oMenuItem.getItemId()) {
        case R.id.menu_home:

            // Home starts the main menu and finishes this screen, so the screen does not stay on
            // the back stack.
            Intent intent = new Intent(SetAlarm.this,MedicineHelper.class);
            startActivity(intent);
            this.finish();

            boolRet = true;
            break;
        case R.id.menu_back:
            this.finish();

            boolRet = true;
        	break;
        default:
    		boolRet = super.onOptionsItemSelected(oMenuItem);
            break;
    	}
    	return boolRet;
    }
    @Override
    public boolean onKeyDown(int iKeyCode,KeyEvent oKeyEvent){
        if((oKeyEvent.getAction()==KeyEvent.ACTION_DOWN) && (iKeyCode==KeyEvent.KEYCODE_BACK)){
            finish();
        }
        return super.onKeyDown(iKeyCode,oKeyEvent);
    }

	//-------------------------------------------------------------------------------
	// Logic
	//-------------------------------------------------------------------------------
	protected void showTimePickerDialog(TextView txtClock){
		int hour=0;
		int minute=0;
		// The current HH:MM text seeds the picker. Text that fails to parse, such as --:-- where
		// Integer.valueOf throws, starts the picker at 00:00.
		try {
			String[] strTimes=txtClock.getText().toString().split(":");
			hour=Integer.valueOf(strTimes[0]);
			minute=Integer.valueOf(strTimes[1]);
		} catch(Exception e){
			hour=0;
			minute=0;
		}

		// The final copy lets the anonymous listener write back into the slot that was tapped.
		final TextView _txtClock=txtClock;
		TimePickerDialog timePickerDialog = new TimePickerDialog(
				this,
				new TimePickerDialog.OnTimeSetListener(){
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute){
						// Zero padding keeps the HH:MM form that the other methods split on. For
						// example, 7 and 5 become 07:05.
						String strClock=String.format("%02d:%02d",hourOfDay,minute);
						_txtClock.setText(strClock);
					}
				},
				hour, minute, true
			);
		timePickerDialog.show();
	}
	protected void removeAllAlarms(){
		// Nothing is cancelled or removed unless the user confirms. Cancelling or dismissing the
		// dialog leaves the alarms as they were.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.mh_dialog_title_deleteAlarms);
		alertDialogBuilder.setMessage(R.string.mh_message_ask_releaseAlarms);
		alertDialogBuilder.setPositiveButton(R.string.mh_dialog_button_release, new DialogInterface.OnClickListener() {
			// 解除をタップ
			public void onClick(DialogInterface dialog, int which) {
		    	
		        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		    	// Each slot's intent is rebuilt with the same target, type, request code 0 and
		    	// flags as in registerAlarms, so AlarmManager matches and cancels that slot's
		    	// alarm.
		    	for(int i=0; i<SetAlarm.this.getTxtClocks().length; i++){
		    		Intent intent=new Intent(SetAlarm.this.getApplicationContext(), ViewMedicineDetail.class);
		            intent.setType("checked" + String.valueOf(i + 1));
		            PendingIntent operation=PendingIntent.getActivity(SetAlarm.this, 0, intent, 0);
		            am.cancel(operation);
		    	}
				// The helper's removeAllAlarms runs after the system alarms are cancelled, and
				// then the slots are reloaded from the database.
				helper.removeAllAlarms();
				SetAlarm.this.showViewSetAlarm();
			}});
		alertDialogBuilder.setNegativeButton(R.string.mh_dialog_button_notrelease, new DialogInterface.OnClickListener() {
			// キャンセルをタップ
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// なにもしない
			}});
		alertDialogBuilder.setCancelable(true);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Returns false as soon as two enabled slots with a set time lie strictly less than ten
	 * minutes apart. Each slot is compared with every later slot, and slots that are off or --:--
	 * are skipped. For example, 08:00 and 08:05 fail, while 08:00 and 08:10 pass because the ends
	 * of the window are excluded.
	 */
	private boolean checkAlarms() {
		TextView[] txtClocks = this.getTxtClocks();
		ToggleButton[] tggButtons = this.getTggBtnSwitchs();
		int hour;
		int minute;
		for (int i = 0; i < txtClocks.length; i++) {
			TextView txtClock = txtClocks[i];
			if (tggButtons[i].isChecked() && !"--:--".equals(txtClock.getText().toString())) {
				hour = Integer.valueOf(txtClock.getText().toString().split(":")[0]);
				minute = Integer.valueOf(txtClock.getText().toString().split(":")[1]);

				for (int j = i + 1; j < txtClocks.length; j++) {
					TextView txtNext = txtClocks[j];
					ToggleButton tggBtnNext = tggButtons[j];
					if (tggBtnNext.isChecked() && !"--:--".equals(txtNext.getText().toString())) {
						int hourNext = Integer.valueOf(txtNext.getText().toString().split(":")[0]);
						int minuteNext = Integer.valueOf(txtNext.getText().toString().split(":")[1]);

						// calNext is today at the later slot's time. calBefore and calAfter start
						// from the same date and are moved to the earlier slot's time minus and
						// plus ten minutes, so add() may roll them into the previous or next day.
						Calendar calNext = Calendar.getInstance();
						calNext.set(Calendar.HOUR_OF_DAY, hourNext);
						calNext.set(Calendar.MINUTE, minuteNext);
						calNext.set(Calendar.SECOND, 0);

						Calendar calBefore = Calendar.getInstance();
						calBefore.setTimeInMillis(calNext.getTimeInMillis());
						calBefore.set(Calendar.HOUR_OF_DAY, hour);
						calBefore.set(Calendar.MINUTE, minute);
						calBefore.set(Calendar.SECOND, 0);
						calBefore.add(Calendar.MINUTE, -10);

						Calendar calAfter = Calendar.getInstance();
						calAfter.setTimeInMillis(calNext.getTimeInMillis());
						calAfter.set(Calendar.HOUR_OF_DAY, hour);
						calAfter.set(Calendar.MINUTE, minute);
						calAfter.set(Calendar.SECOND, 0);
						calAfter.add(Calendar.MINUTE, 10);

						// Near midnight the window spans two dates, so calNext, still on today's
						// date, must be moved first. For example, 23:55 gives 23:45 today to 00:05
						// tomorrow, and a 00:02 slot would otherwise fall a day early and pass.
						if ((hour == 23 && minute >= 49) || (hour == 0 && minute <= 11)) {
							// 23:49 - 0:11のときは日付をまたぐため別に判断
							if (!checkSpecialTime(calBefore, calAfter, calNext)) {
								return false;
							}

						} else if (calNext.after(calBefore) && calNext.before(calAfter)) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Returns false when calNext falls inside the window after its date is aligned, and calNext is
	 * changed in place. It moves only when the window runs from 23 o'clock to 0 o'clock. For
	 * example, an earlier slot at 00:05 gives 23:55 yesterday to 00:15 today, and a 23:58 slot
	 * moves to yesterday and lands inside. At 23:49 or 00:11 both window ends share one hour, so
	 * calNext is compared unchanged.
	 */
	private boolean checkSpecialTime(Calendar calBefore, Calendar calAfter, Calendar calNext) {
		if (calBefore.get(Calendar.HOUR_OF_DAY) == 23) {
			if (calAfter.get(Calendar.HOUR_OF_DAY) == 0) {

				// 次のアラームが23時なら前側、0時なら後側の日付に合わせる
				if (calNext.get(Calendar.HOUR_OF_DAY) == 23) {
					calNext.set(Calendar.YEAR, calBefore.get(Calendar.YEAR));
					calNext.set(Calendar.MONTH, calBefore.get(Calendar.MONTH));
					calNext.set(Calendar.DAY_OF_MONTH, calBefore.get(Calendar.DAY_OF_MONTH));
				}
				if (calNext.get(Calendar.HOUR_OF_DAY) == 0) {
					calNext.set(Calendar.YEAR, calAfter.get(Calendar.YEAR));
					calNext.set(Calendar.MONTH, calAfter.get(Calendar.MONTH));
					calNext.set(Calendar.DAY_OF_MONTH, calAfter.get(Calendar.DAY_OF_MONTH));
				}
			}
		}
		if (calNext.after(calBefore) && calNext.before(calAfter)) {
			return false;
		}
		return true;
	}

	/**
	 * 表示内容をチェックしてDBから表示
	 */
	protected void showViewSetAlarm(){
		Cursor cursor=null;
		// The bitmap is decoded only on the first call, and later resumes reuse it.
		if(this.bmp==null){
			this.bmp=BitmapFactory.decodeResource(this.getResources(),R.drawable.alarm);
			this.imgBtnSetAlarm01.setImageBitmap(this.bmp);
			this.imgBtnSetAlarm02.setImageBitmap(this.bmp);
			this.imgBtnSetAlarm03.setImageBitmap(this.bmp);
			this.imgBtnSetAlarm04.setImageBitmap(this.bmp);
			this.imgBtnSetAlarm05.setImageBitmap(this.bmp);
		}
		try {
			cursor=this.helper.selectAllAlarms();
			if(cursor!=null){
				// Rows are read in cursor order into slots 1 to 5, one row per slot. A checked
				// value of "1" turns the toggle on, and any other value leaves it off.
				cursor.moveToFirst();
				for(int i=0; i<this.getTxtClocks().length; i++){
					String strClock=cursor.getString(cursor.getColumnIndex("clock"));
					boolean isChecked=false;
					if("1".equals(cursor.getString(cursor.getColumnIndex("checked")))) isChecked=true;
					TextView txtClock=this.getTxtClocks()[i];
					ToggleButton tggBtnSwitch=this.getTggBtnSwitchs()[i];
					txtClock.setText(strClock);
					tggBtnSwitch.setChecked(isChecked);
					cursor.moveToNext();
				}
			} else {
				this.txtClock01.setText(R.string.mh_TextNothing);
				this.txtClock02.setText(R.string.mh_TextNothing);
				this.txtClock03.setText(R.string.mh_TextNothing);
				this.txtClock04.setText(R.string.mh_TextNothing);
				this.txtClock05.setText(R.string.mh_TextNothing);
				this.tggBtnSwitch01.setChecked(false);
				this.tggBtnSwitch02.setChecked(false);
				this.tggBtnSwitch03.setChecked(false);
				this.tggBtnSwitch04.setChecked(false);
				this.tggBtnSwitch05.setChecked(false);
			}
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			if(cursor!=null) cursor.close();
		}
	}
	/**
	 * アラーム設定内容をDBに登録する
	 */
	protected void registerAlarms(){
        Cursor cursor=null;
		try {
			// Holds one row per slot: the slot number starting from 1, the clock text as shown,
			// and "1" or "0" for the toggle. All five rows are stored, even for slots that are
			// off.
			ArrayList<ArrayList<String>> listAlarms=new ArrayList<ArrayList<String>>();
			for(int i=0; i<this.getTxtClocks().length; i++){
				TextView txtClock=this.getTxtClocks()[i];
				ToggleButton tggBtnSwitch=this.getTggBtnSwitchs()[i];
				ArrayList<String> listData=new ArrayList<String>();
				listData.add(Integer.toString(i+1)); // 先頭は通し番号から始まるように
				listData.add(txtClock.getText().toString());
				listData.add(tggBtnSwitch.isChecked() ? "1" : "0");
				listAlarms.add(listData);
				// All five PendingIntents share request code 0, so the type checkedN keeps them
				// distinct. removeAllAlarms builds the same intents to cancel them.
				Intent intent = new Intent(getApplicationContext(), ViewMedicineDetail.class);
				intent.setType("checked" + String.valueOf(i + 1));

				AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
				PendingIntent operation = PendingIntent.getActivity(this, 0, intent, 0);

				// A slot is scheduled only when it is switched on, has a time, and the helper
				// returns a cursor for its checkedN column. Every other case cancels any alarm
				// left from an earlier registration.
				if (tggBtnSwitch.isChecked() && !"--:--".equals(txtClock.getText().toString())) {
					String sColunnIndex = "checked" + Integer.toString(i + 1);
					cursor = this.helper.selectMedicineWithArarm(sColunnIndex);
					if (cursor != null) {
						String[] times = txtClock.getText().toString().split(":");
						Calendar cal = Calendar.getInstance();
						cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(times[0]));
						cal.set(Calendar.MINUTE, Integer.valueOf(times[1]));
						cal.set(Calendar.SECOND, 0);
						Calendar calNow = Calendar.getInstance();
						// A time already past today moves to tomorrow. For example, 07:00 set at
						// 09:30 first fires tomorrow at 07:00, then repeats every Util.INTERVAL
						// (24 h). RTC_WAKEUP wakes the device.
						if (cal.before(calNow)) {
							cal.add(Calendar.DAY_OF_MONTH, 1);
						}
						long tmNext = cal.getTimeInMillis();
						am.setRepeating(AlarmManager.RTC_WAKEUP, tmNext, Util.INTERVAL, operation);
						cursor.close();
					} else {
						am.cancel(operation);
					}
				} else {
					am.cancel(operation);
				}
			}
			// Storing runs only after every slot has been handled. An exception anywhere in the
			// loop, including a failed time parse, skips the store and the success dialog and
			// shows the exception message instead.
			this.helper.registerAlarm(listAlarms);
			Util.showAlartDialog(this, "ＯＫ", "登録が完了しました。");
        } catch(Exception e) {
			Util.showAlartDialog(this, "エラー", e.getMessage());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
	}
	
	/**
	 * Returns a new array on each call, with index i holding slot i+1. It runs parallel to
	 * getTggBtnSwitchs, and the loops rely on that.
	 */
	protected TextView[] getTxtClocks(){
		TextView [] txtClocks={ this.txtClock01, this.txtClock02, this.txtClock03, this.txtClock04, this.txtClock05 };
		return txtClocks;
	}
	protected ToggleButton[] getTggBtnSwitchs(){
		ToggleButton [] tggBtnSwitchs={ this.tggBtnSwitch01, this.tggBtnSwitch02, this.tggBtnSwitch03, this.tggBtnSwitch04, this.tggBtnSwitch05 };
		return tggBtnSwitchs;
	}
}

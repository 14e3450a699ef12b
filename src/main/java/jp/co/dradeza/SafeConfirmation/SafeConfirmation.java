package jp.co.dradeza.SafeConfirmation;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Calendar;

import jp.co.dradeza.ICT.R;

/**
* Main Activity
*/
public class SafeConfirmation extends CommonActivity
{
    //db Helper
    private DBHelper helper = null;

    //The TextView on the main form.
    private TextView txtMain01 = null;

    //The TextView on the main form.
    private TextView txtMain02 = null;
    
    //The TextView on the main form.
    private TextView txtMain03 = null;

    //The TextView on the main form.
    private TextView txtNextTime = null;

    //The Button on the main form.
    private Button btnSetting = null;

    //The Button on the main form.
    private Button btnEmergency = null;

    /**
     * Called when the activity is created. 
     * 
     * An initialization process isenforced. 
     * 
     * 
     */    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Each creation opens the database and registers every stored alarm again with the alarm
        // manager.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sc_main);

        //The instantiation to the database helper.
        helper = new DBHelper(this);

        //The instantiation to the TextView on the main form.
        txtMain01 = (TextView)findViewById(R.id.TxtMain01);

        //The instantiation to the TextView on the main form.
        txtMain02 = (TextView)findViewById(R.id.TxtMain02);

        //The instantiation to the TextView on the main form.
        txtMain03 = (TextView)findViewById(R.id.TxtMain03);


        //The instantiation to the TextView on the main form.
        txtNextTime = (TextView)findViewById(R.id.TxtNextTime);

        //The instantiation to the Button on the main form.
        btnEmergency = (Button)findViewById(R.id.BtnEmergency);

        //Event to call when an Emergency button is clicked
        btnEmergency.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) 
             {
                 //Execution of the method
                 callPhone();
             }
        });

        //The instantiation to the Button on the main form.
        btnSetting = (Button)findViewById(R.id.BtnSetting);

        //The event when the setup button is pushed
        btnSetting.setOnClickListener(new View.OnClickListener() {
             
             @Override
             public void onClick(View v) 
             {
                 //The Setting screen is called.
                 startActivity(new Intent(SafeConfirmation.this, ViewSetting.class));
             }
        });

        //Execution of the method
        setAlarms();
    }

    /**
     * This event occurs on end of onStart() . 
     */
    @Override
    public void onResume()
    {
        // The next time is worked out again on every resume, so it reflects alarms changed while
        // another screen was in front.
        super.onResume();

        //Execution of the method
        showNextAlarmTime();
    }

    /**
     * Called when the activity is destroyed. 
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (helper != null)
        {
            // Closing releases both handles opened in the DBHelper constructor.
            helper.close();
        }
    }

    /**
     * The calling registration of the alarm
     */
    private void setAlarms()
    {
        //It is initialization
        Cursor cursor = null;

        // The PendingIntents differ only in their MIME type, which is the row position as text.
        // PendingIntents compare intents with filterEquals, which includes type, so each row gets
        // its own alarm. The position also counts unchecked rows, so cancelling a row hits the
        // same PendingIntent it was registered with.
        try
        {
            //Execution of the method
            cursor = helper.selectAlarm();

            //If the cursor is not Null, the alarms are registered.
            if (cursor != null)
            {
                //The variable of a number of loops
                int i = 0;

                //The instantiation to an alarm manager.
                AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);

                //Because the cursor is extracted, it loops the number.
                while (cursor.moveToNext())
                {
                    //The variable to a clock
                    String strClock = cursor.getString(cursor.getColumnIndex("clock"));

                    //The variable to a checks
                    boolean isChecked = "1".equals(cursor.getString(cursor.getColumnIndex("checked")))
                                     ? true : false;

                    //The instantiation to an intent
                    Intent intent = new Intent(getApplicationContext(), ViewSelectCondition.class);

                    //The transmission of a number is assigned it at setType.
                    intent.setType(String.valueOf(i));

                    //It does the count-up of i
                    i++;

                    //The instantiation to the Pending Intent.
                    PendingIntent operation = PendingIntent.getActivity(this, 0, intent, 0);

                    //If a check is on, it executes it.
                    if (isChecked && !"--:--".equals(strClock))
                    {
                        //The variable doing a segmentation
                        String[] times = strClock.split(":");

                        //The instantiation to the Calendar
                        Calendar cal = Calendar.getInstance();
                        // Clock text is "HH:MM", and "--:--" marks an unset slot. Anything else
                        // that fails to parse throws and skips all remaining rows.
                        cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(times[0]));
                        cal.set(Calendar.MINUTE, Integer.valueOf(times[1]));
                        // Seconds are zeroed so the alarm fires at the start of the minute.
                        cal.set(Calendar.SECOND, 0);

                        //The instantiation to the Calendar
                        Calendar calNow = Calendar.getInstance();

                        //If the present time exceeds it, one day is added 
                        if (cal.before(calNow))
                        {
                            // A time already past today starts tomorrow. At 14:30, "07:00" first
                            // fires tomorrow at 07:00 and then every 86,400,000 ms.
                            cal.add(Calendar.DAY_OF_MONTH, 1);
                        }

                        //The variable assigned it in time of ms.
                        long tmNext = cal.getTimeInMillis();

                        //It does the registration of the repetitive alarm
                        am.setRepeating(AlarmManager.RTC_WAKEUP, tmNext, AlarmManager.INTERVAL_DAY, operation);
                    }
                    else
                    {
                        //Cancel the alarm
                        am.cancel(operation);
                    }
                }
            }
        }

        catch(Exception ex)
        {
            //Because an error is generated, execution of the method is executed.
            showAlertDialogError(ex.getMessage());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * Shows the next alarm time
     */
    private void showNextAlarmTime()
    {
        //It is a variable for the next alarm
        Calendar calNext = null;

        //It is a variable for the minimum alarm
        Calendar calMin = null;

        //It initializes a cursor.
        Cursor cursor = null;

        try
        {
            //Select the alarms from the db
            cursor = helper.selectAlarm();

            //If the cursor is not Null, the next alarm is searched.
            if (cursor != null)
            {
                //The instantiation to the Calendar
                Calendar calNow = Calendar.getInstance();

                //Because the cursor is extracted, it loops the value.
                while (cursor.moveToNext())
                {
                    //The variable to a clock
                    String clock = cursor.getString(cursor.getColumnIndex("clock"));

                    // Only "1" counts as checked; any other stored value is treated as off.
                    boolean isChecked = "1".equals(cursor.getString(cursor.getColumnIndex("checked")))
                                     ? true : false;

                    //If a check is on, it executes it.
                    if (isChecked && !"--:--".equals(clock))
                    {
                        //The variable doing a segmentation
                        String[] time = clock.split(":");

                        //The instantiation to the Calendar
                        Calendar calAlarm = Calendar.getInstance();
                        // The date is copied from calNow so both calendars share today's date
                        // before their times are compared.
                        calAlarm.set(Calendar.YEAR,         calNow.get(Calendar.YEAR));
                        calAlarm.set(Calendar.MONTH,        calNow.get(Calendar.MONTH));
                        calAlarm.set(Calendar.DAY_OF_MONTH, calNow.get(Calendar.DAY_OF_MONTH));
                        calAlarm.set(Calendar.HOUR_OF_DAY,  Integer.valueOf(time[0]));
                        calAlarm.set(Calendar.MINUTE,       Integer.valueOf(time[1]));
                        calAlarm.set(Calendar.SECOND, 0);

                        //If a minimum is small, it substitutes it.
                        if (calMin == null || calMin.after(calAlarm))
                        {
                            // calMin is the earliest enabled time of day. It is shown when nothing
                            // is left today.
                            calMin = calAlarm;
                        }

                        //If a next is small, it substitutes it.
                        if (calNow.before(calAlarm))
                        {
                            // Only times strictly later than now are candidates for today.
                            if (calNext == null || calNext.after(calAlarm))
                            {
                                calNext = calAlarm;
                            }
                        }
                    }
                }

                // Example: with 07:00 and 21:00 enabled at 22:00, calNext stays null and the
                // earliest, 07:00, is shown as the next time.
                if (calNext == null)
                {
                    // Null here means no row is both checked and set, so the off texts are shown.
                    if (calMin == null)
                    {
                        txtMain01.setText(R.string.sc_text_wait01_off);
                        txtMain02.setText(R.string.sc_text_wait02_off);
                        txtNextTime.setText("");
                        txtMain03.setText(R.string.sc_text_wait03_off);
                    }
                    else
                    {
                        //The variable to a time
                        int hour = calMin.get(Calendar.HOUR_OF_DAY);
                        int min  = calMin.get(Calendar.MINUTE);

                        txtMain01.setText(R.string.sc_text_wait01_on);
                        txtMain02.setText(R.string.sc_text_wait02_on);
                        // Zero-padded: 7 hours 5 minutes shows as "07:05".
                        txtNextTime.setText(String.format("%02d:%02d", hour, min));
                        txtMain03.setText(R.string.sc_text_wait03_on);
                    }
                }
                else
                {

                    //The variable to a time
                    int hour = calNext.get(Calendar.HOUR_OF_DAY);
                    int min  = calNext.get(Calendar.MINUTE);

                    txtMain01.setText(R.string.sc_text_wait01_on);
                    txtMain02.setText(R.string.sc_text_wait02_on);
                    txtNextTime.setText(String.format("%02d:%02d", hour, min));
                    txtMain03.setText(R.string.sc_text_wait03_on);
                }
            }
            else
            {
                // An empty alarm table also shows the off texts.
                txtMain01.setText(R.string.sc_text_wait01_off);
                txtMain02.setText(R.string.sc_text_wait02_off);
                txtNextTime.setText("");
                txtMain03.setText(R.string.sc_text_wait03_off);
            }
        }
        catch(Exception ex)
        {
            //A show AlertDialog error is enforced.
            showAlertDialogError(ex.getMessage());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    /**
     * A method to call the phone.
     */
    private void callPhone()
    {
        //The variable assigned it at an initial value.
        Cursor cursor = null;

        //It does the initialization of the variable.
        String telNum = "tel:";

        try
        {
            // Only the first row of the phone table is dialed; registerPhone keeps that table to
            // one row.
            cursor = helper.selectPhone();

            // Null means no number is stored.
            if (cursor == null)
            {
                showAlertDialogError(getString(R.string.sc_message_emergency_number_not_found));
                return;
            }

            cursor.moveToFirst();                                

            String number = cursor.getString(cursor.getColumnIndex("number"));

            // The stored number is appended after "tel:" as it is.
            Uri uri = Uri.parse(telNum + number);

            // ACTION_CALL dials without a confirmation screen and needs the CALL_PHONE permission.
            // A refusal throws and is shown in the error dialog.
            startActivity(new Intent(Intent.ACTION_CALL, uri));
        }
        catch(Exception ex)
        {
            //A show AlertDialog error is enforced.
            showAlertDialogError(ex.getMessage());
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }
  
}

/*
 * Exercises the medicine reminder screens under Robolectric: alarm slots in SetAlarm, medicine
 * entry in ViewMedicineOne, the list, the alarm detail screen, menu navigation and the crash
 * report. The tests share one database through the Application returned by Device.setUp, so
 * addMedicine can store a medicine directly and screens built afterwards read it. Alarms are
 * checked through the shadow AlarmManager. The intent saved in a scheduled PendingIntent is later
 * used to build ViewMedicineDetail, which ties what SetAlarm schedules to the screen that rings.
 * Dialog texts are compared with message() and then answered with ok() or press().
 */
package jp.co.dradeza.MedicineHelper;

import static jp.co.dradeza.Device.alarms;
import static jp.co.dradeza.Device.click;
import static jp.co.dradeza.Device.message;
import static jp.co.dradeza.Device.ok;
import static jp.co.dradeza.Device.press;
import static jp.co.dradeza.Device.setSlot;
import static jp.co.dradeza.Device.text;
import static jp.co.dradeza.Device.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.dradeza.Device;
import jp.co.dradeza.ICT.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.CameraWithPicture.class)
public class MedicineHelperTest {
    /**
     * This context is passed to every DBHelper here, so BeanAllMedicine reads the same database
     * the screens write.
     */
    private Application app;
    /**
     * These players come from Device.ringtone(); the alarm test reads the last one to check that
     * ringing started.
     */
    private List<MediaPlayer> players;

    @Before
    public void setUp() throws Exception {
        // Resets the default handler to a no-op for each test, so a handler a screen installed in
        // an earlier test does not carry over; the crash test uses whichever handler its own
        // screen installed.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        app = Device.setUp("medicine");
        players = Device.ringtone();
    }



    /**
     * Loads a fresh snapshot on each call, so the result reflects every save the screens made
     * before it.
     */
    private BeanAllMedicine medicines() {
        BeanAllMedicine all = new BeanAllMedicine(new DBHelper(app));
        all.getAllMedicineFromDB();
        return all;
    }


    /** Medicine 1 taken at slot 1, as ViewMedicineOne saves it. */
    private void addMedicine(String name, int count, int dose) throws Exception {
        // The bundled no-image drawable is used as the photo and encoded to PNG bytes with
        // Util.bmp2data, the same helper pair the photo test decodes with.
        byte[] photo = Util.bmp2data(BitmapFactory.decodeResource(app.getResources(), R.drawable.nomedicineimage), Bitmap.CompressFormat.PNG, 100);
        // The arguments are ID 1, the name, the photo and the count, then five flag-and-amount
        // pairs; only the first pair is on, carrying dose, and the other four are false with 0.
        new BeanAllMedicine(new DBHelper(app)).registMedicine(1, name, photo, count, true, dose, false, 0, false, 0, false, 0, false, 0);
    }

    @Test
    public void homeButtonsOpenAlarmsMedicineAndList() throws Exception {
        Activity home = Robolectric.buildActivity(MedicineHelper.class).setup().get();
        // Each click is checked straight away, so getNextStartedActivity sees only that button's
        // intent.
        click(home, R.id.ButtonSettingAlerm);
        assertEquals(SetAlarm.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        click(home, R.id.ButtonSettingMedicine);
        assertEquals(ViewMedicineOne.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        click(home, R.id.ButtonPrintMedicine);
        assertEquals(ViewMedicineList.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alarmsRefuseSlotsTooCloseScheduleTheUsedOnesAndRelease() throws Exception {
        addMedicine("胃薬", 30, 2);
        Activity alarm = Robolectric.buildActivity(SetAlarm.class).setup().get();
        // Slot 2 at 8:09 is nine minutes after slot 1, and SetAlarm refuses it with the save
        // error; at 8:10 it is accepted, so ten minutes is the smallest gap that passes.
        setSlot(alarm, R.id.ImgBtnSetAlarm01, R.id.TggBtnSwitch01, 8, 0);
        setSlot(alarm, R.id.ImgBtnSetAlarm02, R.id.TggBtnSwitch02, 8, 9);
        click(alarm, R.id.BtnEntry);
        assertEquals(alarm.getString(R.string.mh_message_error_save_alarm), message());
        setSlot(alarm, R.id.ImgBtnSetAlarm02, R.id.TggBtnSwitch02, 8, 10);
        click(alarm, R.id.BtnEntry);
        assertEquals("08:00", text(alarm, R.id.TxtClock01));
        // Only one alarm is scheduled even though two slots are set, because only medicine slot 1
        // is in use. The alarm repeats daily, uses RTC_WAKEUP, and its intent type is checked1.
        assertEquals(1, alarms().getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms().getScheduledAlarms().get(0);
        assertEquals(AlarmManager.INTERVAL_DAY, scheduled.getIntervalMs());
        assertEquals(AlarmManager.RTC_WAKEUP, scheduled.getType());
        assertEquals("checked1", shadowOf(scheduled.operation).getSavedIntent().getType());

        // A fresh SetAlarm shows 08:10 in slot 2, which proves the slot was saved even though no
        // alarm was scheduled for it.
        alarm = Robolectric.buildActivity(SetAlarm.class).setup().get();
        assertEquals("08:10", text(alarm, R.id.TxtClock02));
        // Release asks first; after ok() no scheduled alarms remain and the clocks show --:--.
        click(alarm, R.id.BtnRelease);
        assertEquals(alarm.getString(R.string.mh_message_ask_releaseAlarms), message());
        ok();
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals("--:--", text(alarm, R.id.TxtClock01));
    }

    @Test
    public void medicinesAreSavedOnNextRefusedWithoutANameAndRenumberedOnRemove() throws Exception {
        // Each pass fills in a name, a remainder of 20 and 2 tablets at slot 1, then saves with
        // Next and the confirm dialog, which moves on to the next blank number.
        Activity one = Robolectric.buildActivity(ViewMedicineOne.class).setup().get();
        for (String name : new String[] {"胃薬", "目薬", "かぜ薬"}) {
            type(one, R.id.EditMedicineName, name);
            type(one, R.id.EditRemainder, "20");
            ((CheckBox) one.findViewById(R.id.ChkBx_Alarm1)).setChecked(true);
            type(one, R.id.EditText_Num1, "2");
            click(one, R.id.BtnNext);
            assertEquals(one.getString(R.string.mh_message_ask_registMedicine), message());
            ok();
        }
        // Next on the blank fourth entry, still without a name, is refused after the confirm
        // dialog.
        click(one, R.id.BtnNext);
        ok();
        assertEquals(one.getString(R.string.mh_message_error_noInputMedicineName), message());
        click(one, R.id.BtnPrev);
        // The negative answer to the dialog that Prev opens moves back without saving the blank
        // page, so three medicines remain.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("かぜ薬", text(one, R.id.EditMedicineName));
        assertEquals(3, medicines().size());

        click(one, R.id.BtnPrev);
        press(DialogInterface.BUTTON_NEGATIVE);
        click(one, R.id.BtnPrev);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("胃薬", text(one, R.id.EditMedicineName));
        // Removing No 1 shifts the rest down: the screen shows 目薬, and in the database ID 1 sits
        // at index 0 while かぜ薬 now has ID 2.
        click(one, R.id.BtnRemove);
        assertEquals(one.getString(R.string.mh_message_ask_deleteMedicine), message());
        ok();
        assertEquals("目薬", text(one, R.id.EditMedicineName));
        BeanAllMedicine all = medicines();
        assertEquals(2, all.size());
        assertEquals(0, all.IDindexOf(1));
        assertEquals("かぜ薬", all.get(all.IDindexOf(2)).getNAME());

        // Two Next presses, each declined, step past Nos 1 and 2 to No 3.
        click(one, R.id.BtnNext);
        press(DialogInterface.BUTTON_NEGATIVE);
        click(one, R.id.BtnNext);
        press(DialogInterface.BUTTON_NEGATIVE);
        type(one, R.id.EditMedicineName, "湿布");
        type(one, R.id.EditRemainder, "99999999999"); // too large: No 3 stays empty and No 4 comes next
        click(one, R.id.BtnNext);
        ok();
        // The error shows the NumberFormatException text, because 99999999999 is larger than the
        // int maximum of 2147483647.
        assertEquals("For input string: \"99999999999\"", message());
        // A name without a remainder is enough to save, and Prev then shows the entry just stored.
        type(one, R.id.EditMedicineName, "湿布");
        click(one, R.id.BtnNext);
        ok();
        click(one, R.id.BtnPrev);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("湿布", text(one, R.id.EditMedicineName));
    }

    @Test
    public void photoTakenComesBackShowsAndIsSavedWithTheMedicine() throws Exception {
        // The controller is kept so the result can be delivered between pause and resume, in the
        // order a real return would follow.
        ActivityController<ViewMedicineOne> controller = Robolectric.buildActivity(ViewMedicineOne.class).setup();
        Activity one = controller.get();
        click(one, R.id.TakeAPic);
        ShadowActivity.IntentForResult forPhoto = shadowOf(one).getNextStartedActivityForResult();
        // The camera screen is built from the intent that ViewMedicineOne started for a result,
        // and its surface is shown before the shutter is clicked.
        Activity camera = Robolectric.buildActivity(ViewTakePhoto.class, forPhoto.intent).setup().get();
        Device.showSurface(camera, R.id.SurfaceView);
        click(camera, R.id.ButtonTakePhoto);
        assertEquals(camera.getString(R.string.mh_message_ask_save_photo), message());
        ok();
        assertTrue(camera.isFinishing());
        // The photo comes back as bytes in the ImageMedicine extra of the result intent.
        assertNotNull(shadowOf(camera).getResultIntent().getByteArrayExtra("ImageMedicine"));

        controller.pause();
        // receiveResult hands the camera's result code and intent to the medicine screen, matched
        // against the original request intent.
        shadowOf(one).receiveResult(forPhoto.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        controller.resume();
        assertTrue(Device.shows(one.findViewById(R.id.ImageMedicine)));
        type(one, R.id.EditMedicineName, "胃薬");
        click(one, R.id.BtnNext);
        ok();
        // data2bmp decodes the stored bytes, so a non-null bitmap means the photo survived the
        // save.
        assertNotNull(Util.data2bmp(medicines().get(0).getIMAGE()));
    }

    @Test
    public void listShowsEachMedicineWithItsRemainderOrTheEmptyRow() throws Exception {
        ListView list = Robolectric.buildActivity(ViewMedicineList.class).setup().get().getListView();
        // With no medicines, the adapter still yields one row whose first child carries the
        // no-medicine text.
        View empty = list.getAdapter().getView(0, null, list);
        assertEquals(app.getString(R.string.mh_TextNoMedicine), ((TextView) ((android.view.ViewGroup) empty).getChildAt(0)).getText().toString());

        addMedicine("胃薬", 10, 2);
        // The alarm is registered before the list is built, so the new ViewMedicineList reads both
        // the medicine and its slot-1 alarm.
        new DBHelper(app).registerAlarm(new ArrayList<ArrayList<String>>(List.of(new ArrayList<String>(List.of("1", "07:30", "1")))));
        list = Robolectric.buildActivity(ViewMedicineList.class).setup().get().getListView();
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1", ((TextView) row.findViewById(R.id.TextViewNo)).getText().toString());
        assertEquals("胃薬", ((TextView) row.findViewById(R.id.TextViewTop)).getText().toString());
        // 10 tablets remain; the bottom line depends on the current date, so only its yyyy/MM/dd
        // shape is matched.
        assertEquals("残り 10 錠 ", ((TextView) row.findViewById(R.id.TextViewMiddle)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.TextViewBottom)).getText().toString().matches("\\d{4}/\\d{2}/\\d{2} まで"));
    }

    @Test
    public void alarmGoingOffRingsShowsTheDoseAndConfirmSubtractsIt() throws Exception {
        addMedicine("胃薬", 10, 2);
        Activity alarm = Robolectric.buildActivity(SetAlarm.class).setup().get();
        setSlot(alarm, R.id.ImgBtnSetAlarm01, R.id.TggBtnSwitch01, 7, 30);
        click(alarm, R.id.BtnEntry);
        // The intent saved in the scheduled PendingIntent is used to build the detail screen the
        // way the alarm would launch it.
        Intent fired = shadowOf(alarms().getScheduledAlarms().get(0).operation).getSavedIntent();

        Activity detail = Robolectric.buildActivity(ViewMedicineDetail.class, fired).setup().get();
        // The newest player is the one this screen started, and both ringing and vibration are
        // already on right after creation.
        assertTrue(players.get(players.size() - 1).isPlaying());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals("胃薬", text(detail, R.id.TextMedicineName));
        assertEquals("2 錠服用してください。", text(detail, R.id.TextAmount));
        // Back and the home menu item are both refused until the dose is confirmed, and the screen
        // stays open.
        detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(detail.getString(R.string.mh_message_error_confirmMedicine), message());
        shadowOf(detail).clickMenuItem(R.id.menu_home);
        assertFalse(detail.isFinishing());

        // On this screen the Next button reads Confirm; pressing it subtracts the dose, 10 - 2 =
        // 8, and finishes.
        assertEquals(detail.getString(R.string.mh_BtnConfirm), text(detail, R.id.BtnNext));
        click(detail, R.id.BtnNext);
        assertTrue(detail.isFinishing());
        assertEquals(8, medicines().get(0).getCOUNT());

        // Type checked2 points at slot 2, which no medicine uses.
        Activity none = Robolectric.buildActivity(ViewMedicineDetail.class, new Intent().setType("checked2")).setup().get();
        click(none, R.id.BtnNext); // no medicine at this alarm: Confirm still closes the screen
        assertTrue(none.isFinishing());
    }

    @Test
    public void optionsMenuGoesBackOrHome() throws Exception {
        // Each screen gets a fresh instance per menu item because the first click already finishes
        // it: home starts MedicineHelper and finishes, while back only finishes.
        for (Class<? extends Activity> screen : List.of(SetAlarm.class, ViewMedicineOne.class, ViewMedicineList.class, ViewMedicineDetail.class)) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            shadowOf(activity).clickMenuItem(R.id.menu_home);
            assertEquals(MedicineHelper.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
            activity = Robolectric.buildActivity(screen).setup().get();
            shadowOf(activity).clickMenuItem(R.id.menu_back);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void crashReportIsOfferedByMailOnTheNextStartThenRemoved() throws Exception {
        // Building the screen installs the app's uncaught-exception handler, which the next line
        // calls directly with a test exception.
        Robolectric.buildActivity(ViewMedicineOne.class).setup();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        // On the next start the saved report is found and offered; after ok() a SENDTO mail
        // carrying the exception text is started and the BugReport file is deleted.
        Activity one = Robolectric.buildActivity(ViewMedicineOne.class).setup().get();
        assertEquals(one.getString(R.string.mh_message_error_Unexpected), message());
        ok();
        Intent mail = shadowOf(one).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom"));
        assertFalse(one.getFileStreamPath("BugReport").exists());
    }
}

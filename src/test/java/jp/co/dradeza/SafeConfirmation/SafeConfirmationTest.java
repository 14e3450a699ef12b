/*
 * Drives the SafeConfirmation screens under Robolectric and checks the results through Android
 * shadows, the DBHelper database and the GreenMail mailbox kept in StandIns. Each test builds its
 * own activities. configure() writes the account, the recipients and the emergency number straight
 * through DBHelper, so screens built afterwards start already set up. Mail goes out from other
 * threads, so tests poll with StandIns.waitFor, which also runs the main looper. waitForMail
 * returns only the first message received, so the box must be empty whenever a test expects a new
 * mail.
 */
package jp.co.dradeza.SafeConfirmation;

import static jp.co.dradeza.Device.alarms;
import static jp.co.dradeza.Device.click;
import static jp.co.dradeza.Device.message;
import static jp.co.dradeza.Device.ok;
import static jp.co.dradeza.Device.setSlot;
import static jp.co.dradeza.Device.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import jp.co.dradeza.Device;
import jp.co.dradeza.ICT.R;
import jp.co.dradeza.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SafeConfirmationTest {
    /**
     * The Application that Device.setUp returns; every DBHelper here is opened on it, so the tests
     * read the same rows the screens write.
     */
    private Application app;
    /**
     * Players from Device.ringtone; the ringing test checks only the last entry of this list.
     */
    private List<MediaPlayer> players;

    @Before
    public void setUp() throws Exception {
        app = Device.setUp("safe");
        // StandIns.mail lasts for the whole JVM, so mail left by an earlier test is purged;
        // otherwise waitForMail would return it at once.
        StandIns.mail.purgeEmailFromAllMailboxes();
        players = Device.ringtone();
    }




    /** Picks a contact for the button's address-book request. */
    private static void pick(Activity activity, int button, Intent contact) {
        // The click must start an activity for result, because receiveResult matches on that
        // request's intent and hands the contact back to the screen as RESULT_OK for the same
        // request.
        click(activity, button);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, contact);
    }

    private static String dialed(Activity activity) {
        // getNextStartedActivity also takes the intent off the queue, so a second call sees the
        // next one; ACTION_CALL rather than a dial screen means the number is called straight
        // away.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        return call.getData().toString();
    }

    /** Account, one recipient per condition and an emergency number, as the setting screens save them. */
    private void configure() throws Exception {
        // Builds parallel lists of eight entries, two slots for each scene 0 to 3, and fills only
        // slot 0: scene 2, for example, gives ("2", a name ending in 2, an address starting
        // family2), while slot 1 is blank. The tests below rely on this numbering: condition
        // button 01 mails scene 0, button 03 mails scene 2, and the unanswered alarm mails scene
        // 3.
        DBHelper helper = new DBHelper(app);
        helper.registAccount(StandIns.MAIL_USER, StandIns.MAIL_PASS);
        ArrayList<String> scenes = new ArrayList<String>(), names = new ArrayList<String>(), mails = new ArrayList<String>();
        for (int scene = 0; scene < 4; scene++) {
            for (int slot = 0; slot < 2; slot++) {
                scenes.add(String.valueOf(scene));
                names.add(slot == 0 ? "家族" + scene : "");
                mails.add(slot == 0 ? "family" + scene + "@mail.example" : "");
            }
        }
        helper.registerEmail(scenes, names, mails);
        helper.registerPhone("長男", "0312345678");
        helper.close();
    }

    private static MimeMessage waitForMail() throws Exception {
        // With mail already in the box this returns at once; with none, it fails after
        // StandIns.waitFor's roughly thirty seconds.
        StandIns.waitFor(() -> StandIns.mail.getReceivedMessages().length > 0);
        return StandIns.mail.getReceivedMessages()[0];
    }

    @Test
    public void mainScreenShowsTheWaitsCallsTheStoredNumberAndOpensTheSettings() throws Exception {
        // A fresh database has no alarm and no emergency number, so the first screen shows the off
        // text and the emergency button only shows a message.
        Activity main = Robolectric.buildActivity(SafeConfirmation.class).setup().get();
        assertEquals(app.getString(R.string.sc_text_wait02_off), text(main, R.id.TxtMain02));
        click(main, R.id.BtnEmergency);
        assertEquals(app.getString(R.string.sc_message_emergency_number_not_found), message());

        // An alarm slot is a time and a switch flag; here there is one slot at 07:05, switched on
        // with "1". The screen is built again after saving, and the assertions that follow read
        // what that new screen shows and schedules.
        configure();
        ArrayList<ArrayList<String>> slots = new ArrayList<ArrayList<String>>();
        slots.add(new ArrayList<String>(List.of("07:05", "1")));
        new DBHelper(app).registerAlarm(slots);
        main = Robolectric.buildActivity(SafeConfirmation.class).setup().get();
        assertEquals(app.getString(R.string.sc_text_wait02_on), text(main, R.id.TxtMain02));
        assertEquals("07:05", text(main, R.id.TxtNextTime));
        assertEquals(AlarmManager.RTC_WAKEUP, alarms().getScheduledAlarms().get(0).getType()); // wakes a sleeping device
        click(main, R.id.BtnEmergency);
        assertEquals("tel:0312345678", dialed(main));

        click(main, R.id.BtnSetting);
        // The settings screen opens one screen per button, checked by pairing buttons[i] with
        // screens[i], so both arrays must stay in the same order.
        Activity setting = Device.follow(main);
        int[] buttons = {R.id.BtnSetAlarm, R.id.BtnSetEmail, R.id.BtnSetEmergency, R.id.BtnSetAccount};
        Class<?>[] screens = {ViewSetAlarm.class, ViewSetEmail.class, ViewSetEmergency.class, ViewSetAccount.class};
        for (int i = 0; i < buttons.length; i++) {
            click(setting, buttons[i]);
            assertEquals(screens[i].getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void alarmsRefuseSlotsTooCloseScheduleTheOnesSwitchedOnAndDelete() throws Exception {
        // Slots 01 and 03 at 21:00 and 20:55 are five minutes apart, and Entry refuses them with
        // the time error. Moving slot 03 to 6:30 lets the same Entry succeed, and only then are
        // the two alarms scheduled.
        Activity alarm = Robolectric.buildActivity(ViewSetAlarm.class).setup().get();
        setSlot(alarm, R.id.ImgBtnSetAlarm01, R.id.TggBtnSwitch01, 21, 0);
        setSlot(alarm, R.id.ImgBtnSetAlarm03, R.id.TggBtnSwitch03, 20, 55);
        click(alarm, R.id.BtnEntry);
        assertEquals(app.getString(R.string.sc_message_alarm_time_error), message());
        setSlot(alarm, R.id.ImgBtnSetAlarm03, R.id.TggBtnSwitch03, 6, 30);
        click(alarm, R.id.BtnEntry);
        assertEquals(app.getString(R.string.sc_message_completed_entry), message());
        assertEquals(2, alarms().getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms().getScheduledAlarms()) {
            assertEquals(AlarmManager.INTERVAL_DAY, scheduled.getIntervalMs());
            assertEquals(AlarmManager.RTC_WAKEUP, scheduled.getType());
            assertEquals(ViewSelectCondition.class.getName(), shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName());
        }

        // Delete only asks first; the alarms are removed and the clock text returns to "--:--"
        // only after ok() confirms.
        click(alarm, R.id.BtnDelete);
        assertEquals(app.getString(R.string.sc_message_delete_all_alarm), message());
        ok();
        assertEquals(0, alarms().getScheduledAlarms().size());
        assertEquals("--:--", text(alarm, R.id.TxtClock01));
    }

    @Test
    public void recipientsArePickedFromTheAddressBookSavedAndCleared() throws Exception {
        Activity email = Robolectric.buildActivity(ViewSetEmail.class).setup().get();
        // Slot 11 gets a contact with an email address. Slot 42 gets one with a phone number only,
        // which is refused with a message and leaves that address empty.
        pick(email, R.id.BtnSetEmail11, Device.Contacts.add("母", "mother@mail.example", null));
        assertEquals("母", text(email, R.id.TxtMailName11));
        assertEquals("mother@mail.example", text(email, R.id.TxtMailAddr11));
        pick(email, R.id.BtnSetEmail42, Device.Contacts.add("祖父", null, "0300000000"));
        assertEquals(app.getString(R.string.sc_message_cant_get_email), message());
        assertEquals("", text(email, R.id.TxtMailAddr42));

        click(email, R.id.BtnEntry);
        assertEquals(app.getString(R.string.sc_message_completed_entry), message());
        // The address picked for slot 11 is saved under scene "0", so it is in the first row of
        // selectEmail("0").
        Cursor saved = new DBHelper(app).selectEmail("0");
        saved.moveToFirst();
        assertEquals("mother@mail.example", saved.getString(saved.getColumnIndex("address")));

        click(email, R.id.BtnClear);
        assertEquals(app.getString(R.string.sc_message_delete_all_email), message());
        ok();
        // Once the scene has no rows, selectEmail gives null, not an empty cursor.
        assertNull(new DBHelper(app).selectEmail("0"));
    }

    @Test
    public void emergencyContactNeedsANumberFromTheAddressBook() throws Exception {
        Activity emergency = Robolectric.buildActivity(ViewSetEmergency.class).setup().get();
        // Entry with no contact chosen only prompts; the number saved afterwards is the one the
        // address-book pick put on screen.
        click(emergency, R.id.BtnEntry);
        assertEquals(app.getString(R.string.sc_message_set_emergency_number), message());
        pick(emergency, R.id.BtnOpenAddressBook, Device.Contacts.add("長男", "son@mail.example", "0312345678"));
        assertEquals("長男", text(emergency, R.id.TxtEmergencyContactName));
        assertEquals("0312345678", text(emergency, R.id.TxtEmergencyContactNumber));
        click(emergency, R.id.BtnEntry);
        assertEquals(app.getString(R.string.sc_message_completed_entry), message());
        Cursor saved = new DBHelper(app).selectPhone();
        saved.moveToFirst();
        assertEquals("0312345678", saved.getString(saved.getColumnIndex("number")));
    }

    @Test
    public void accountIsSavedAndCheckedByMailingItself() throws Exception {
        // The check runs on another thread and posts its dialog back, so its outcome is awaited
        // rather than asserted at once. After Entry stores the right password, a passing check
        // also mails the account's own gmail.com address, with the app name as subject.
        Activity account = Robolectric.buildActivity(ViewSetAccount.class).setup().get();
        ((EditText) account.findViewById(R.id.EditActMail)).setText(StandIns.MAIL_USER);
        ((EditText) account.findViewById(R.id.EditActPass)).setText("wrong");
        click(account, R.id.BtnCheck);
        StandIns.waitFor(() -> app.getString(R.string.sc_message_account_setting_is_ng).equals(message()));

        ((EditText) account.findViewById(R.id.EditActPass)).setText(StandIns.MAIL_PASS);
        click(account, R.id.BtnEntry);
        assertEquals(app.getString(R.string.sc_message_completed_entry), message());
        click(account, R.id.BtnCheck);
        StandIns.waitFor(() -> app.getString(R.string.sc_message_account_setting_is_ok).equals(message()));
        MimeMessage mail = waitForMail();
        assertEquals(StandIns.MAIL_USER + "@gmail.com", mail.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals(app.getString(R.string.sc_app_name), mail.getSubject());
        Cursor saved = new DBHelper(app).selectAccount();
        saved.moveToFirst();
        assertEquals(StandIns.MAIL_USER, saved.getString(saved.getColumnIndex("user")));
    }

    @Test
    public void alarmRingsAndEachConditionMailsItsRecipientsTheThirdThenCalls() throws Exception {
        // The PendingIntent of the alarm just scheduled is unwrapped and its intent handed to
        // ViewSelectCondition, as if the alarm had fired.
        configure();
        Activity alarm = Robolectric.buildActivity(ViewSetAlarm.class).setup().get();
        setSlot(alarm, R.id.ImgBtnSetAlarm01, R.id.TggBtnSwitch01, 9, 0);
        click(alarm, R.id.BtnEntry);
        Intent fired = shadowOf(alarms().getScheduledAlarms().get(0).operation).getSavedIntent();

        Activity select = Robolectric.buildActivity(ViewSelectCondition.class, fired).setup().get();
        assertTrue(players.get(players.size() - 1).isPlaying());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        select.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(app.getString(R.string.sc_message_select_condition_exit), message());
        Device.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(select.isFinishing());

        // Condition 01 mails scene 0's recipient with the condition text at the start of the body.
        // The screen closes itself only after sending, which is why isFinishing is polled.
        click(select, R.id.BtnCondition01);
        MimeMessage mail = waitForMail();
        assertEquals("family0@mail.example", mail.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals(app.getString(R.string.sc_app_name), mail.getSubject());
        assertTrue(String.valueOf(mail.getContent()).startsWith(app.getString(R.string.sc_mail_body_condition01)));
        StandIns.waitFor(select::isFinishing);

        // The first mail is purged so that waitForMail returns the new one. Condition 03 mails
        // scene 2's recipient and then calls the emergency number; the call starts later than the
        // click, so it is polled for before it is read.
        StandIns.mail.purgeEmailFromAllMailboxes();
        Activity help = Robolectric.buildActivity(ViewSelectCondition.class, fired).setup().get();
        click(help, R.id.BtnCondition03);
        assertEquals("family2@mail.example", waitForMail().getRecipients(Message.RecipientType.TO)[0].toString());
        StandIns.waitFor(() -> shadowOf(help).peekNextStartedActivity() != null);
        assertEquals("tel:0312345678", dialed(help));
    }

    @Test
    public void alarmNotAnsweredForFiveMinutesMailsThoseRecipients() throws Exception {
        configure();
        Activity select = Robolectric.buildActivity(ViewSelectCondition.class).setup().get();
        // This screen is built without an alarm intent. Moving the private calStart six minutes
        // back makes the screen count more than five minutes once the looper runs. The mail goes
        // to scene 3's recipient, and its body is compared trimmed, so whitespace around the text
        // does not matter.
        Field start = ViewSelectCondition.class.getDeclaredField("calStart");
        start.setAccessible(true);
        ((Calendar) start.get(select)).add(Calendar.MINUTE, -6); // five minutes have passed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // the ringtone ends
        MimeMessage mail = waitForMail();
        assertEquals("family3@mail.example", mail.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals(app.getString(R.string.sc_mail_body_alarm_is_not_stopped), String.valueOf(mail.getContent()).trim());
    }
}

/*
 * Runs the ScentKidnap screens under Robolectric with a shadowed Geocoder, an added accelerometer
 * and a set device location, then checks the dialogs, the DBHelper rows and the mails GreenMail
 * receives. Impacts come from shake(), which hands one sensor event to the registered listeners.
 * Countdowns, address lookups and sending then finish through the looper and other threads, so
 * results are awaited with StandIns.waitFor. The periodic test reads private state through field()
 * and calls the per-interval send directly instead of waiting out an interval.
 */
package jp.co.dradeza.ScentKidnap;

import static jp.co.dradeza.Device.click;
import static jp.co.dradeza.Device.message;
import static jp.co.dradeza.Device.ok;
import static jp.co.dradeza.Device.text;
import static jp.co.dradeza.Device.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.widget.Spinner;
import android.widget.ToggleButton;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.co.dradeza.Device;
import jp.co.dradeza.ICT.R;
import jp.co.dradeza.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScentKidnapTest.GeocoderAtPlace.class)
public class ScentKidnapTest {
    /**
     * The only address line the shadow Geocoder returns, so mails can be checked for it whatever
     * the fix.
     */
    private static final String PLACE = "東京都千代田区丸の内1丁目";
    private Application app;
    /**
     * Registered with the shadow SensorManager in setUp, so the activity has a sensor to listen on
     * and shake() has one to send from.
     */
    private Sensor accelerometer;

    /** The Geocoder's answer for the fix the tests give; none at latitude 0 (the sea). */
    @Implements(Geocoder.class)
    public static class GeocoderAtPlace {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
            if (latitude == 0) throw new IOException("no address");
            Address address = new Address(Locale.JAPAN);
            address.setAddressLine(0, PLACE);
            return List.of(address);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = Device.setUp("scent");
        StandIns.mail.purgeEmailFromAllMailboxes();
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
        // Microdegrees: the mails show this fix as 35.681236 and 139.767125.
        Device.locate(35681236, 139767125);
    }


    /**
     * Unpadded hour and two-digit minute, as the setting screen shows times: 7 and 5 give "7:05".
     */
    private static String clock(Calendar calendar) {
        return String.format("%d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /** The settings as ViewSetting's Entry saves them. */
    private void save(String startedAt, String finishedAt, boolean periodic) {
        // Writes straight through DBHelper: the account, one recipient plus an empty second one,
        // and the window with the periodic flag stored as 1 or 0.
        DBHelper helper = new DBHelper(app);
        helper.registAccount(StandIns.MAIL_USER, StandIns.MAIL_PASS);
        helper.registerEmail(new ArrayList<String>(List.of("父", "")), new ArrayList<String>(List.of("father@mail.example", "")));
        helper.registerClock(startedAt, finishedAt, periodic ? 1 : 0, 5);
        helper.close();
    }

    private static MimeMessage waitForMail() throws Exception {
        StandIns.waitFor(() -> StandIns.mail.getReceivedMessages().length > 0);
        return StandIns.mail.getReceivedMessages()[0];
    }

    private void shake(float force) {
        // Sends one event with the force on the x axis only; Device.idle() then lets the activity
        // act on it before the test looks.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {force, 0f, 0f}).build());
        Device.idle();
    }

    private static Object field(Object object, String name) throws Exception {
        // Searches only the fields ScentKidnap itself declares; a wrong name throws
        // NoSuchFieldException.
        Field field = ScentKidnap.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    @Test
    public void firstStartWelcomesAndOpensTheSettings() throws Exception {
        Activity main = Robolectric.buildActivity(ScentKidnap.class).setup().get();
        assertEquals(app.getString(R.string.sk_message_welcome), message());
        ok();
        assertEquals(ViewSetting.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(main, R.id.ButtonSetting);
        assertEquals(ViewSetting.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsAreCheckedPickedSavedShownAgainAndCleared() throws Exception {
        Activity setting = Robolectric.buildActivity(ViewSetting.class).setup().get();
        // Empty fields are refused at once. A filled-in check runs on another thread, so its
        // dialog is awaited, and a passing check mails the account's own gmail.com address.
        click(setting, R.id.ButtonAccountCheck);
        assertEquals(app.getString(R.string.sk_message_account_noinput), message());
        type(setting, R.id.EditAccountName, StandIns.MAIL_USER);
        type(setting, R.id.EditAccountPass, "wrong");
        click(setting, R.id.ButtonAccountCheck);
        StandIns.waitFor(() -> app.getString(R.string.sk_message_account_setting_is_ng).equals(message()));
        type(setting, R.id.EditAccountPass, StandIns.MAIL_PASS);
        click(setting, R.id.ButtonAccountCheck);
        StandIns.waitFor(() -> app.getString(R.string.sk_message_account_setting_is_ok).equals(message()));
        assertEquals(StandIns.MAIL_USER + "@gmail.com", waitForMail().getRecipients(Message.RecipientType.TO)[0].toString());

        click(setting, R.id.ButtonAddress1);
        ShadowActivity.IntentForResult picker = shadowOf(setting).getNextStartedActivityForResult();
        shadowOf(setting).receiveResult(picker.intent, Activity.RESULT_OK, Device.Contacts.add("父", "father@mail.example", null));
        assertEquals("father@mail.example", text(setting, R.id.EditAddress1Mail));
        click(setting, R.id.ButtonAddress2);
        picker = shadowOf(setting).getNextStartedActivityForResult();
        // A contact with no email address is refused with a message, so the second recipient is
        // typed in by hand.
        shadowOf(setting).receiveResult(picker.intent, Activity.RESULT_OK, Device.Contacts.add("祖母", null, "0300000000"));
        assertEquals(app.getString(R.string.sk_message_cant_get_email), message());
        type(setting, R.id.EditAddress2Name, "母");
        type(setting, R.id.EditAddress2Mail, "mother@mail.example");

        click(setting, R.id.ButtonClockStart);
        TimePickerDialog picked = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picked.updateTime(7, 5);
        picked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("7:05", text(setting, R.id.TextStartedAt));
        ((ToggleButton) setting.findViewById(R.id.ToggleTimer)).setChecked(true);
        ((Spinner) setting.findViewById(R.id.SpinnerInterval)).setSelection(2);
        click(setting, R.id.ButtonEntry);
        assertEquals(app.getString(R.string.sk_message_complete_regist), message());

        // A new screen reloads what Entry saved. The spinner's position 2 holds the Long 15, hence
        // 15L rather than the index.
        setting = Robolectric.buildActivity(ViewSetting.class).setup().get();
        assertEquals(StandIns.MAIL_USER, text(setting, R.id.EditAccountName));
        assertEquals("mother@mail.example", text(setting, R.id.EditAddress2Mail));
        assertEquals("7:05", text(setting, R.id.TextStartedAt));
        assertTrue(((ToggleButton) setting.findViewById(R.id.ToggleTimer)).isChecked());
        assertEquals(15L, ((Spinner) setting.findViewById(R.id.SpinnerInterval)).getSelectedItem());

        // Clear asks first; after ok() the fields are emptied and selectAccount returns null
        // instead of an empty cursor.
        click(setting, R.id.ButtonClear);
        assertEquals(app.getString(R.string.sk_message_delete_all), message());
        ok();
        assertEquals("", text(setting, R.id.EditAccountName));
        assertNull(new DBHelper(app).selectAccount());
    }

    @Test
    public void impactCountsDownCancelGoesOnAndZeroMailsThePlace() throws Exception {
        // The window covers the whole day and periodic mail is off, so only impacts send. The
        // activity itself is the listener: an impact unregisters it while the countdown from
        // ALARM_LIMIT runs, and the negative button registers it again.
        save("0:00", "23:59", false);
        Activity main = Robolectric.buildActivity(ScentKidnap.class).setup().get();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        assertTrue(shadowOf(sensors).hasListener((ScentKidnap) main));
        shake(50f);
        assertEquals(app.getString(R.string.sk_message_impact) + ScentKidnapUtil.ALARM_LIMIT, message());
        assertFalse(shadowOf(sensors).hasListener((ScentKidnap) main));
        Device.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(sensors).hasListener((ScentKidnap) main));

        // Left uncancelled, the countdown runs out while waitForMail idles the looper. The mail
        // carries the address line and a q= query with the fix in degrees, and listening resumes
        // afterwards.
        shake(50f);
        MimeMessage mail = waitForMail();
        assertEquals("father@mail.example", mail.getRecipients(Message.RecipientType.TO)[0].toString());
        String body = String.valueOf(mail.getContent());
        assertTrue(body.contains(app.getString(R.string.sk_text_current_place) + ":" + PLACE));
        assertTrue(body.contains("q=35.681236,139.767125"));
        StandIns.waitFor(() -> shadowOf(sensors).hasListener((ScentKidnap) main));

        // Latitude 0 makes the shadow Geocoder throw, so this impact ends in the address-failure
        // dialog.
        Device.locate(0, 0);
        shake(60f);
        StandIns.waitFor(() -> app.getString(R.string.sk_message_get_address_failed).equals(message()));
        assertTrue(shadowOf(sensors).hasListener((ScentKidnap) main)); // detection goes on without a mail
    }

    @Test
    public void periodicMailRunsInsideTheWindowWithThePlaceAndStopsAfterIt() throws Exception {
        // Later windows are built one minute either side of now on today's clock, so the loop
        // waits out minutes 0 and 1 and everything after 1437: at 23:58, for example, the minute
        // is 1438.
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        while (minute < 2 || minute > 23 * 60 + 57) {
            Thread.sleep(1000); // the windows below need today's minutes on either side of now
            now = Calendar.getInstance();
            minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        }
        save("0:00", "23:59", true);
        Activity main = Robolectric.buildActivity(ScentKidnap.class).setup().get();
        // The clock task runs on real time, so the test sleeps instead of idling the looper; a
        // non-null serviceMail shows the periodic sender has started.
        Thread.sleep(500); // the clock task's first run
        assertNotNull(field(main, "serviceMail"));
        // The first mail marks the current fix as red1 on the static map, with %7C as the encoded
        // separator between markers, and isInTime shows that the window is open.
        Method send = ScentKidnap.class.getDeclaredMethod("SendMail2"); // what each interval runs
        send.setAccessible(true);
        send.invoke(main);
        MimeMessage mail = waitForMail();
        String body = String.valueOf(mail.getContent());
        assertTrue(body.contains(PLACE));
        assertTrue(body.contains(app.getString(R.string.sk_http_staticgooglemap) + "35.681236,139.767125,red1%7C"));
        assertEquals(true, field(main, "isInTime"));

        DBHelper helper = new DBHelper(app);
        // After seventeen stored fixes (i, i) and a new fix at 34.0,135.0, the next map holds only
        // nine points: stored fixes 10 to 17 as blue1 to blue8 (i = 10 gives 10.0,10.0,blue1%7C)
        // and the current fix as red9. The first mail is still in the box, so the wait is for a
        // second one.
        for (int i = 1; i <= 17; i++) helper.updateLocation(i, i); // as 17 more intervals store their fixes
        Device.locate(34000000, 135000000);
        send.invoke(main);
        StandIns.waitFor(() -> StandIns.mail.getReceivedMessages().length > 1);
        StringBuilder lastNine = new StringBuilder();
        for (int i = 10; i <= 17; i++) lastNine.append(i + ".0," + i + ".0,blue" + (i - 9) + "%7C");
        assertTrue(String.valueOf(StandIns.mail.getReceivedMessages()[1].getContent()).contains(lastNine + "34.0,135.0,red9%7C"));

        // At 14:30, for example, start is 14:31 and end is 14:29, a window that opens in a minute
        // and runs past midnight.
        Calendar start = (Calendar) now.clone();
        start.add(Calendar.MINUTE, 1);

        Calendar end = (Calendar) now.clone();
        end.add(Calendar.MINUTE, -1);
        save(clock(start), clock(end), true);
        Activity early = Robolectric.buildActivity(ScentKidnap.class).setup().get();
        Thread.sleep(500);
        assertNotNull(field(early, "serviceMail")); // the window runs to tomorrow
        assertEquals(false, field(early, "isInTime")); // but has not begun: nothing is sent yet
        // A window from 0:00 that ended a minute ago (to 14:29 at 14:30) makes the sender stop.
        // That happens later, so serviceMail is polled until it is null; field's checked
        // exceptions are rethrown as AssertionError because the lambda cannot throw them.
        save("0:00", clock(end), true);
        Activity late = Robolectric.buildActivity(ScentKidnap.class).setup().get();
        StandIns.waitFor(() -> {
            try {
                return field(late, "serviceMail") == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}

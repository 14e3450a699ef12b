/*
 * Helpers that put the test device into a known state and act for the user. setUp must run first:
 * it calls StandIns.start, grants the runtime permissions and sets the device id, an enabled GPS
 * provider and mounted storage. The other helpers press views and dialog buttons, deliver GPS
 * fixes, raise camera surfaces, register a ringtone and fill an address book. After each action
 * they run the main looper idle, so that posted work has finished before the test checks the
 * result. Contacts and CameraWithPicture are a content provider and a camera shadow that give the
 * app's contact and camera code real data to read.
 */
package jp.co.dradeza;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The device's part in the tests (permissions as at install, device id, location, camera) and the user's taps. */
public final class Device {
    /**
     * Only static helpers; the class is never instantiated.
     */
    private Device() {
    }

    /**
     * The id given here is what the app reads from TelephonyManager, and tests can change it later
     * through the same shadow.
     */
    public static Application setUp(String deviceId) throws Exception {
        StandIns.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.VIBRATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(deviceId);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return app;
    }

    /** A GPS fix at the given microdegrees, a minute after the last one. */
    public static void locate(int latitudeE6, int longitudeE6) {
        // Moves the clock a minute ahead first, so every fix is newer than the last one and
        // carries a later time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Microdegrees are divided by a million, for example 35000000 becomes 35.0 degrees.
        location.setLatitude(latitudeE6 / 1E6);
        location.setLongitude(longitudeE6 / 1E6);
        location.setTime(SystemClock.elapsedRealtime());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        // Runs the listeners that the location delivery posted to the main looper before
        // returning.
        idle();
    }

    /** The surface of the activity's camera preview comes up, as on a screen. */
    public static void showSurface(Activity activity, int surfaceId) {
        SurfaceHolder holder = ((SurfaceView) activity.findViewById(surfaceId)).getHolder();
        // Each registered callback gets surfaceCreated and then surfaceChanged at 480 by 320. That
        // order matters to a screen that opens its camera in the first callback and starts the
        // preview in the second.
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) activity.findViewById(surfaceId)).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 480, 320);
        }
    }

    /** Whether the image view shows a picture. */
    public static boolean shows(View view) {
        Drawable drawable = ((ImageView) view).getDrawable();
        // True only for a bitmap drawable that holds a bitmap, so an empty or placeholder drawable
        // of another kind counts as no picture.
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null;
    }

    public static void type(Activity activity, int viewId, String text) {
        ((EditText) activity.findViewById(viewId)).setText(text);
    }

    public static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /** Sets an alarm slot's time with the time picker and switches it on. */
    public static void setSlot(Activity alarm, int button, int toggle, int hour, int minute) {
        click(alarm, button);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((ToggleButton) alarm.findViewById(toggle)).setChecked(true);
    }

    public static ShadowAlarmManager alarms() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    }

    /** A ringtone the media player knows; the players the app creates are added to the list. */
    public static List<MediaPlayer> ringtone() {
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Registers the system ringtone URI with a duration of 3000 ms and no preparation delay,
        // so a MediaPlayer pointed at it prepares and plays in the shadow.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse("content://settings/system/ringtone")),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The returned list is filled later, as the app creates players, so tests read it after
        // acting.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks and then idles, so any handler messages or dialogs the click posts have run before
     * the caller checks.
     */
    public static void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    /** The activity that this one started, built from its intent. */
    public static Activity follow(Activity from) throws Exception {
        // Waits because the activity may be started from a background thread or a posted task.
        // getNextStartedActivity then takes the intent off the queue, so each start is followed
        // only once.
        StandIns.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /**
     * Always the most recent alert dialog; dialogs that are not alert dialogs, such as the time
     * picker, are not returned here.
     */
    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String message() {
        // String.valueOf turns a missing message into the text "null" instead of throwing.
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    /** Presses a button of the latest dialog (DialogInterface.BUTTON_POSITIVE, ...). */
    public static void press(int which) {
        // Idles after the press so the button's listener and anything it posts have finished.
        dialog().getButton(which).performClick();
        idle();
    }

    public static void ok() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The address book: contacts' e-mails and phone numbers, looked up by contact id as the contacts provider does. */
    public static class Contacts extends ContentProvider {
        /**
         * Static, so contacts added in a test stay for the rest of the run and ids keep counting.
         * Each row is id, name, mail, phone.
         */
        private static final List<String[]> ROWS = new ArrayList<String[]>();

        /** Adds a contact with an e-mail and a phone number (either may be null); returns the picker's answer. */
        public static Intent add(String name, String mail, String phone) {
            // Registers this provider under the contacts authority on every add. The id is the new
            // size, so the first contact gets "1" and the second "2".
            Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
            String id = String.valueOf(ROWS.size() + 1);
            ROWS.add(new String[] {id, name, mail, phone});
            return new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The Email URI reads column 2 and any other URI reads column 3, the phone number.
            int column = uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI) ? 2 : 3;
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : ROWS) {
                // Matches the contact id that the accessor passes as its one selection argument,
                // and skips a contact that has no value of the requested kind. An empty cursor
                // then makes the accessor return null.
                if (row[0].equals(args[0]) && row[column] != null) {
                    // Rows follow the accessor's two-column projection: display name first, then
                    // the e-mail or number.
                    cursor.addRow(new Object[] {row[1], row[column]});
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A camera that takes a real JPEG picture, where Robolectric's gives no bytes. */
    @Implements(Camera.class)
    public static class CameraWithPicture extends ShadowCamera {
        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // A 64 by 48 solid blue bitmap compressed as JPEG at quality 90 gives bytes that
            // decode back into a bitmap, which is what the app's check on the picture needs.
            Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.BLUE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // Only the JPEG callback is called, synchronously and with a null camera; the shutter
            // and raw callbacks are ignored.
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }
}

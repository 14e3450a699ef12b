/*
 * End-to-end Robolectric tests of the disaster map: account creation and login, the map's markers
 * and category filter, location following, entries with a photo, the info dialog of a tapped
 * marker, data loads from the server, and logout. Every test starts with Device.setUp and a fresh
 * device id. The helpers then walk the screens like a user: start builds the first activity and
 * follows what it opens, createAccount and login fill the forms, map goes through a new account to
 * ViewMapMain, and enter goes through the entry and camera screens. Activities started for a
 * result are built by hand from their intents, and their results are passed back with
 * receiveResult. Background work is awaited with StandIns.waitFor before checking dialogs, markers
 * or stored rows in DBHelper.
 */
package jp.co.dradeza.DisasterPreventionMap;

import static jp.co.dradeza.Device.click;
import static jp.co.dradeza.Device.dialog;
import static jp.co.dradeza.Device.follow;
import static jp.co.dradeza.Device.message;
import static jp.co.dradeza.Device.ok;
import static jp.co.dradeza.Device.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import jp.co.dradeza.Device;
import jp.co.dradeza.ICT.R;
import jp.co.dradeza.StandIns;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.CameraWithPicture.class)
public class DisasterPreventionMapTest {
    private String deviceId;
    private Activity entry;
    /**
     * Bytes of the file the camera screen returned, kept so that a later assertion can compare
     * them with the image the server sends back.
     */
    private byte[] takenPhoto;

    @Before
    public void setUp() throws Exception {
        // nanoTime gives each test its own id, which the server entries written during the test
        // carry.
        deviceId = "device-" + System.nanoTime();
        Device.setUp(deviceId);
    }

    /** Started from ViewTitle's start button: follows the start to the screen it opens. */
    private static Activity start() throws Exception {
        // Which screen comes back depends on what is stored: account creation for a new device,
        // login for a known one, and the map once a session is logged in.
        return follow(Robolectric.buildActivity(DisasterPreventionMap.class).setup().get());
    }

    private static Activity createAccount(Activity create, String id, String password, String confirmation) {
        type(create, R.id.EditLoginID, id);
        type(create, R.id.EditPassword, password);
        type(create, R.id.EditConfirmation, confirmation);
        click(create, R.id.ButtonEntry);
        return create;
    }

    private static Activity login(Activity login, String id, String password) {
        type(login, R.id.EditLoginID, id);
        type(login, R.id.EditPassword, password);
        click(login, R.id.ButtonLogin);
        return login;
    }

    /** A new account, through to the map. */
    private static Activity map() throws Exception {
        // Account creation leads to the completion screen, whose button opens the map.
        Activity completed = follow(createAccount(start(), "taro", "pw", "pw"));
        click(completed, R.id.ButtonToDisasterPreventionMap);
        return follow(completed);
    }

    private static int markers(Activity map) {
        int count = 0;
        for (Overlay overlay : ((MapView) map.findViewById(R.id.MapView)).getOverlays()) {
            // Counts the items of every IconOverlay on the map and ignores overlays of other
            // kinds.
            if (overlay instanceof IconOverlay) count += ((IconOverlay) overlay).size();
        }
        return count;
    }

    private static void tapCentre(Activity map) {
        MapView view = (MapView) map.findViewById(R.id.MapView);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP four pixels above the centre of the view. A marker entered at the
        // current location is drawn at the centre, because the map follows the fix.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.getWidth() / 2, view.getHeight() / 2 - 4, 0));
        Device.idle();
    }

    /** Another device registers an entry on the server, as its ViewMapEntry does. */
    private static int register(String device, int latitude, int longitude, String memo) throws Exception {
        MultipartEntity entity = new MultipartEntity();
        entity.addPart("AndroidID", new StringBody(device));
        entity.addPart("Latitude", new StringBody(String.valueOf(latitude)));
        entity.addPart("Longitude", new StringBody(String.valueOf(longitude)));
        entity.addPart("Memo", new StringBody(memo, Charset.forName("UTF-8")));
        // Every entry sent here uses icon "8" and GPSID "0".
        entity.addPart("Icon", new StringBody("8"));
        entity.addPart("GPSID", new StringBody("0"));
        return Integer.parseInt(EntityUtils.toString(DisasterPreventionMapUtil.getHTTPRequest("insert_map_data", entity).getEntity()));
    }

    /** Registers a new entry through the map's entry screen; with a photo when asked. */
    private void enter(Activity map, String memo, boolean photo) throws Exception {
        click(map, R.id.ButtonEntry);
        ShadowActivity.IntentForResult forEntry = shadowOf(map).getNextStartedActivityForResult();
        // Started for a result, so the entry screen is built from the recorded intent, and the
        // result is passed back to the map by hand at the end.
        entry = Robolectric.buildActivity(ViewMapEntry.class, forEntry.intent).setup().get();
        if (photo) {
            click(entry, R.id.ButtonCamera);
            ShadowActivity.IntentForResult forPicture = shadowOf(entry).getNextStartedActivityForResult();
            // The camera screen only takes a picture once its surface has come up and the camera
            // has opened.
            Activity camera = Robolectric.buildActivity(ViewTakePicture.class, forPicture.intent).setup().get();
            Device.showSurface(camera, R.id.SurfaceView);
            click(camera, R.id.ButtonTakePicture);
            assertEquals(camera.getString(R.string.dpm_message_ask_save_picture), message());
            ok();
            assertTrue(camera.isFinishing());
            // Passes the camera's result to the entry screen, which should then show the
            // thumbnail. The picture is saved to a file whose path comes back in the "PATH" extra.
            shadowOf(entry).receiveResult(forPicture.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
            assertTrue(Device.shows(entry.findViewById(R.id.ImageThumbnail)));
            takenPhoto = Files.readAllBytes(Paths.get(shadowOf(camera).getResultIntent().getStringExtra("PATH")));
        }
        type(entry, R.id.EditMemo, memo);
        click(entry, R.id.ButtonEntry);
        // Registration runs in the background, so the test waits until the success dialog is
        // showing.
        StandIns.waitFor(() -> dialog().isShowing() && entry.getString(R.string.dpm_message_dialog_ok).equals(message()));
        ok();
        shadowOf(map).receiveResult(forEntry.intent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
    }

    @Test
    public void startOpensCreateAccountForANewDeviceLoginForAKnownOneAndTheMapWhenLoggedIn() throws Exception {
        // The same start() call lands on a different screen as the stored state changes from no
        // account, to an account, to a logged-in session.
        Activity create = start();
        assertEquals(ViewCreateAccount.class, create.getClass());
        assertEquals(ViewCompleated.class, follow(createAccount(create, "taro", "pw", "pw")).getClass());
        assertEquals(ViewLogin.class, start().getClass());
        follow(login(start(), "taro", "pw"));
        assertEquals(ViewMapMain.class, start().getClass());
    }

    @Test
    public void createAccountChecksItsEntriesThenCompletesAndOpensTheMap() throws Exception {
        Activity create = start();
        // Each wrong form gives its own message, and the screen stays open for the next try.
        createAccount(create, "", "", "");
        assertEquals(create.getString(R.string.dpm_message_empty_error_both), message());
        createAccount(create, "taro", "pw", "");
        assertEquals(create.getString(R.string.dpm_message_empty_error_confirmation), message());
        // A 17-character password is rejected for its length even though the confirmation matches.
        createAccount(create, "taro", "12345678901234567", "12345678901234567");
        assertEquals(create.getString(R.string.dpm_message_length_error_password), message());
        createAccount(create, "taro", "pw", "pX");
        assertEquals(create.getString(R.string.dpm_message_mismatch_password_error), message());
        // A Japanese login ID is accepted.
        Activity completed = follow(createAccount(create, "防災太郎", "pw", "pw"));
        click(completed, R.id.ButtonToDisasterPreventionMap);
        assertEquals(ViewMapMain.class, follow(completed).getClass());
    }

    @Test
    public void loginRefusesAWrongIdOrPasswordAndOpensTheMapWithTheRightOnes() throws Exception {
        follow(createAccount(start(), "防災太郎", "秘密pw", "秘密pw"));
        Activity login = start();
        // A wrong ID and a wrong password give the same message.
        login(login, "taro", "秘密pw");
        assertEquals(login.getString(R.string.dpm_message_invalid_error_login), message());
        login(login, "防災太郎", "秘密pX");
        assertEquals(login.getString(R.string.dpm_message_invalid_error_login), message());
        assertEquals(ViewMapMain.class, follow(login(login, "防災太郎", "秘密pw")).getClass());
    }

    @Test
    public void changedPasswordIsTheOnlyOneThatLogsIn() throws Exception {
        follow(createAccount(start(), "taro", "old", "old"));
        Activity login = start();
        // The change screen is opened from the login screen with the current credentials filled
        // in.
        type(login, R.id.EditLoginID, "taro");
        type(login, R.id.EditPassword, "old");
        click(login, R.id.ButtonChangePassword);
        Activity change = follow(login);
        type(change, R.id.EditPassword, "新しい");
        type(change, R.id.EditConfirmation, "新しい");
        click(change, R.id.ButtonChange);
        assertEquals(ViewCompleated.class, follow(change).getClass());
        // After the change the old password fails and only the new one logs in.
        login = start();
        login(login, "taro", "old");
        assertEquals(login.getString(R.string.dpm_message_invalid_error_login), message());
        assertEquals(ViewMapMain.class, follow(login(login, "taro", "新しい")).getClass());
    }

    @Test
    public void mapShowsStoredEntriesFiltersThemAndFollowsTheLocation() throws Exception {
        Activity map = map();
        // Entries are written straight into the local database, and start() opens the map again so
        // that it reads them.
        DBHelper helper = new DBHelper(map);
        helper.registerGPS(1, 35000000, 139000000, "消火器あり", "7", 0, 0);
        helper.registerGPS(2, 35000100, 139000100, "ひったくり注意", "2", 0, 0);
        helper.close();
        map = start();
        assertEquals(2, markers(map));

        click(map, R.id.ButtonCategory);
        // Item 2 is the category "防災" and item 4 is the icon "ひったくり". Picking either leaves one of
        // the two markers, and item 0 shows both again.
        assertEquals("カテゴリ002:防災", shadowOf(dialog()).getItems()[2].toString()); // masters come in UTF-8
        assertEquals("ひったくり", shadowOf(dialog()).getItems()[4].toString());
        shadowOf(dialog()).clickOnItem(2);
        assertEquals(1, markers(map));
        click(map, R.id.ButtonCategory);
        shadowOf(dialog()).clickOnItem(4); // ひったくり, the second icon
        assertEquals(1, markers(map));
        click(map, R.id.ButtonCategory);
        shadowOf(dialog()).clickOnItem(0); // すべて表示
        assertEquals(2, markers(map));

        MapView view = (MapView) map.findViewById(R.id.MapView);
        // While following is on, a fix moves the map centre to it. After the toggle is turned off,
        // a fix at 36000000 leaves the centre at 35000000.
        Device.locate(35000000, 139000000);
        assertEquals(35000000, view.getMapCenter().getLatitudeE6());
        click(map, R.id.ToggleButtonPresentLocation);
        assertFalse(((ToggleButton) map.findViewById(R.id.ToggleButtonPresentLocation)).isChecked());
        Device.locate(36000000, 140000000);
        assertEquals(35000000, view.getMapCenter().getLatitudeE6());

        click(map, R.id.ButtonTweet);
        // The Tweet button only starts ViewTwitter; that screen is not built.
        assertEquals(ViewTwitter.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void entryChecksTheMemoAndRegistersAMarkerWithItsPhoto() throws Exception {
        Activity map = map();
        // The location has to be known before an entry is made, so the entry gets coordinates.
        Device.locate(34000000, 135000000);
        click(map, R.id.ButtonEntry);
        Activity entry = Robolectric.buildActivity(ViewMapEntry.class, shadowOf(map).getNextStartedActivityForResult().intent).setup().get();
        // The expected message is picked by the memo. For example, "" gives the empty error, 86 of
        // "あ" is longer than 10 and gives the length error, and "a,b" or "a<br>b" give the
        // invalid-character error.
        for (String memo : new String[] {"", "あ".repeat(86), "a,b", "a<br>b"}) {
            type(entry, R.id.EditMemo, memo);
            click(entry, R.id.ButtonEntry);
            assertTrue(message().startsWith(entry.getString(memo.isEmpty() ? R.string.dpm_message_empty_error_edit_memo
                    : memo.length() > 10 ? R.string.dpm_message_length_error_edit_memo : R.string.dpm_message_error_invalid_char)));
        }
        // A memo with a line break is stored with the line break, and the entry carries a photo.
        enter(map, "避難所\nここ", true);
        assertEquals(1, markers(map));
        Cursor cursor = new DBHelper(map).selectGPS();
        cursor.moveToFirst();
        assertEquals("避難所\nここ", cursor.getString(cursor.getColumnIndex("Memo")));
        // Image_FLG 1 marks a stored entry that has a picture.
        assertEquals(1, cursor.getInt(cursor.getColumnIndex("Image_FLG")));
        MultipartEntity asked = new MultipartEntity();
        asked.addPart("GPSID", new StringBody(cursor.getString(cursor.getColumnIndex("GPSID"))));
        // Asks the server for the image by the stored GPSID and expects exactly the bytes the
        // camera screen saved.
        assertArrayEquals(takenPhoto, EntityUtils.toByteArray(DisasterPreventionMapUtil.getHTTPRequest("get_image_data", asked).getEntity()));
    }

    @Test
    public void tappedMarkerShowsItsMemoAndPictureAndIsUpdatedOrDeleted() throws Exception {
        Activity map = map();
        Device.locate(33000000, 131000000);
        enter(map, "冠水", true);
        // The info dialog is filled in the background, so each check waits for the view it needs.
        tapCentre(map);
        StandIns.waitFor(() -> dialog().findViewById(R.id.info_text) != null);
        // The memo is shown after a leading space.
        assertEquals(" 冠水", ((TextView) dialog().findViewById(R.id.info_text)).getText().toString());
        assertTrue(Device.shows(dialog().findViewById(R.id.info_image)));

        // Update closes the dialog and opens the entry screen for a result, with the memo filled
        // in and the thumbnail loaded in the background.
        dialog().findViewById(R.id.info_btnupdate).performClick();
        assertFalse(dialog().isShowing());
        Activity update = Robolectric.buildActivity(ViewMapEntry.class, shadowOf(map).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("冠水", ((EditText) update.findViewById(R.id.EditMemo)).getText().toString());
        StandIns.waitFor(() -> Device.shows(update.findViewById(R.id.ImageThumbnail)));

        // Close only dismisses the dialog.
        tapCentre(map);
        StandIns.waitFor(() -> dialog().findViewById(R.id.info_btnclose) != null);
        dialog().findViewById(R.id.info_btnclose).performClick();
        assertFalse(dialog().isShowing());

        TelephonyManager phone = map.getSystemService(TelephonyManager.class);
        // Without a device id the delete fails on the app side, and the dialog shows the exception
        // message "Text may not be null".
        shadowOf(phone).setDeviceId(null); // no device id: the error is shown and no delete is sent
        tapCentre(map);
        StandIns.waitFor(() -> dialog().findViewById(R.id.info_btndelete) != null);
        dialog().findViewById(R.id.info_btndelete).performClick();
        ok();
        assertEquals("Text may not be null", message());
        shadowOf(phone).setDeviceId(deviceId);

        // With the id restored, the delete succeeds and the marker is removed from the map.
        tapCentre(map);
        StandIns.waitFor(() -> dialog().findViewById(R.id.info_btndelete) != null);
        dialog().findViewById(R.id.info_btndelete).performClick();
        ok();
        StandIns.waitFor(() -> map.getString(R.string.dpm_message_delete_compleated).equals(message()));
        assertEquals(0, markers(map));
    }

    @Test
    public void dataLoadsBringInWhatAnotherDeviceRegistered() throws Exception {
        // The entry is registered under another device id, so this device has to load it from the
        // server.
        int gpsId = register("another-" + deviceId, 32000000, 130000000, "土砂崩れ\n危険");
        Activity map = map();
        // At a location far from any entry, the load finds nothing.
        Device.locate(10000000, 10000000);
        click(map, R.id.ButtonDataLoad);
        StandIns.waitFor(() -> map.getString(R.string.dpm_message_data_not_found).equals(message()));

        // At the entry's location, the load imports it with its server GPSID and its memo, line
        // break included.
        Device.locate(32000000, 130000000);
        click(map, R.id.ButtonDataLoad);
        StandIns.waitFor(() -> map.getString(R.string.dpm_message_import_data_end).equals(message()));
        assertEquals(1, markers(map));
        Cursor cursor = new DBHelper(map).selectGPS();
        cursor.moveToFirst();
        assertEquals(gpsId, cursor.getInt(cursor.getColumnIndex("GPSID")));
        assertEquals("土砂崩れ\n危険", cursor.getString(cursor.getColumnIndex("Memo")));

        int other = register("another-" + deviceId, 31000000, 129000000, "避難所");
        // The other load button is expected to bring in the second entry as well; the test waits
        // until at least two markers are shown.
        click(map, R.id.ButtonRDataLoad);
        StandIns.waitFor(() -> markers(map) >= 2);
        cursor = new DBHelper(map).selectGPS(null, null);
        boolean found = false;
        while (cursor.moveToNext()) {
            found |= cursor.getInt(cursor.getColumnIndex("GPSID")) == other && "避難所".equals(cursor.getString(cursor.getColumnIndex("Memo")));
        }
        assertTrue(found);

        // A ZIP of several entries: each is extracted into the folder and the last one is named.
        Method dataPath = ViewMapMain.class.getDeclaredMethod("getDataPath");
        Method unZip = ViewMapMain.class.getDeclaredMethod("unZip", String.class);
        dataPath.setAccessible(true);
        unZip.setAccessible(true);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File((String) dataPath.invoke(map), "Two.zip")))) {
            // Each entry's content is its own name, so reading the extracted file gives back the
            // name.
            for (String name : new String[] {"readme.txt", "map_data.csv"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes());
            }
        }
        // Entries go into a folder named after the archive without ".zip", and unZip returns the
        // path of the last entry.
        assertEquals("Two/map_data.csv", unZip.invoke(map, "Two.zip"));
        assertEquals("map_data.csv", Files.readString(Paths.get((String) dataPath.invoke(map), "Two/map_data.csv")));

        Device.locate(-20000000, -20000000);
        // The loop runs 1001 times, because i goes from 0 to 1000, so the load at that spot gets
        // the too-much answer.
        for (int i = 0; i <= 1000; i++) register("crowd-" + deviceId, -20000000, -20000000, "多数");
        click(map, R.id.ButtonDataLoad);
        StandIns.waitFor(() -> map.getString(R.string.dpm_message_data_too_much).equals(message()));
    }

    @Test
    public void logoutAsksStoresTheFilterAndTheNextStartAsksForLogin() throws Exception {
        Activity map = map();
        click(map, R.id.ButtonCategory);
        // Picks category 001 so the test can check that logout stores the current filter.
        shadowOf(dialog()).clickOnItem(1); // カテゴリ001:防犯
        click(map, R.id.ButtonLogout);
        assertEquals(map.getString(R.string.dpm_message_confirm_logout), message());
        ok();
        // Confirming logout closes the map, writes Session 0 with CCode "001", and the next start
        // asks for a login.
        assertTrue(map.isFinishing());
        Cursor session = new DBHelper(map).selectSession();
        session.moveToFirst();
        assertEquals(0, session.getInt(session.getColumnIndex("Session")));
        assertEquals("001", session.getString(session.getColumnIndex("CCode")));
        assertEquals(ViewLogin.class, start().getClass());
    }
}

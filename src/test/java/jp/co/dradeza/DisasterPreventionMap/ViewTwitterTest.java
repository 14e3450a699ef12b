/*
 * Drives the ViewTwitter screen under Robolectric through sign-in, posting, photo attachment,
 * timeline refresh and logout. Almost every test starts with browse(), which takes the authorize
 * page the activity opened, reads that page's redirect without following it, and hands the
 * Location back to the same activity as a new intent, so the access token lands in the "token"
 * preferences. The helpers then reach widgets by position inside the root layout: the text field
 * at child 0, the button row at child 1 and the timeline list at child 2. Reordering that layout
 * therefore breaks every test here.
 */
package jp.co.dradeza.DisasterPreventionMap;

import static jp.co.dradeza.Device.message;
import static jp.co.dradeza.Device.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import jp.co.dradeza.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The camera shadow is installed for every test in the class, though only the photo test opens the
 * camera screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.CameraWithPicture.class)
public class ViewTwitterTest {
    /**
     * Kept so that browse() and the photo test can deliver new intents to this same activity
     * instead of starting another one.
     */
    private ActivityController<ViewTwitter> controller;
    private ViewTwitter twitter;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built; building it with setup() while signed out makes it
        // start the authorize page, which browse() then consumes.
        Device.setUp("twitter");
        controller = Robolectric.buildActivity(ViewTwitter.class).setup();
        twitter = controller.get();
    }

    /** The phone's browser: follows the authorize page the app opened and hands the callback back to the app. */
    private void browse() throws Exception {
        // Takes the intent off the started-activities queue, so each sign-in start can be followed
        // only once.
        Intent page = shadowOf(twitter).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        HttpURLConnection connection = (HttpURLConnection) new URL(page.getDataString()).openConnection();
        // Redirects are not followed so that the Location header, which carries the callback, can
        // be read instead of the page it points to.
        connection.setInstanceFollowRedirects(false);
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location"))).addCategory(Intent.CATEGORY_BROWSABLE);
        // Adding the browsable category means the match also requires ViewTwitter's intent filter
        // to accept links opened from a browser.
        assertEquals(ViewTwitter.class.getName(), twitter.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
        // The callback reaches the existing instance through onNewIntent, and Device.idle() runs
        // before returning so callers can read the token at once.
        controller.newIntent(callback);
        Device.idle();
    }

    private ViewGroup screen() {
        // The first child of the content frame is the activity's own root layout, and every helper
        // below indexes that layout's children.
        return (ViewGroup) ((ViewGroup) twitter.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The button row: 投稿, 撮影, ログアウト, 画像削除, then the attachment text. */
    private void press(int button) {
        ((ViewGroup) screen().getChildAt(1)).getChildAt(button).performClick();
        Device.idle();
    }

    /**
     * Index 4 of the button row is the attachment label, which the photo test reads to see whether
     * a picture is pending.
     */
    private String attachment() {
        return ((TextView) ((ViewGroup) screen().getChildAt(1)).getChildAt(4)).getText().toString();
    }

    private void tweet(String text) {
        ((EditText) screen().getChildAt(0)).setText(text);
        press(0);
    }

    private TextView timeline(int position) {
        ListView list = (ListView) screen().getChildAt(2);
        // The row view is built straight from the adapter with no recycled view, so it can be read
        // even if the ListView never laid it out.
        return (TextView) list.getAdapter().getView(position, null, list);
    }

    private String token() {
        // An empty string is the default for a missing key, which is how these tests detect the
        // signed-out state.
        return twitter.getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", "");
    }

    @Test
    public void signInStoresTheAccessTokenAndTheSettingItemSignsInAgain() throws Exception {
        assertEquals("", token());
        browse();
        assertTrue(token().startsWith("1-access"));
        String first = token();
        // The settings item restarts sign-in, and a token that differs from the first shows the
        // stored value was replaced rather than kept.
        shadowOf(twitter).clickMenuItem(0); // 設定
        browse();
        assertNotEquals(first, token());
    }

    @Test
    public void tweetOver140OrRepeatedIsRefusedAndATweetShowsInTheTimeline() throws Exception {
        browse();
        // 141 characters is one past the 140 limit the test name gives, so this post is refused.
        tweet("あ".repeat(141));
        assertEquals("つぶやける最大文字数を超えています。", message());
        // nanoTime keeps the text unique across runs, so the duplicate refusal can only come from
        // the second post inside this test.
        String text = "防災訓練なう " + System.nanoTime();
        tweet(text);
        assertEquals("投稿しました。", message());
        assertEquals("[dpm_user]\n" + text, timeline(0).getText().toString());
        // The count taken after the successful post must be unchanged after the refresh, which
        // shows the refused duplicate added no row.
        int shown = ((ListView) screen().getChildAt(2)).getCount();
        tweet(text);
        assertEquals("同じつぶやきまたは空白のつぶやきは登録できません", message());
        shadowOf(twitter).clickMenuItem(1); // 更新
        assertEquals(shown, ((ListView) screen().getChildAt(2)).getCount());
    }

    @Test
    public void photoTakenIsUploadedAndItsUrlTweetedOrDropped() throws Exception {
        browse();
        press(1); // 撮影
        ShadowActivity.IntentForResult forPicture = shadowOf(twitter).getNextStartedActivityForResult();
        // The camera screen is built from the exact intent ViewTwitter started for a result, so it
        // gets the same extras the app sent.
        Activity camera = Robolectric.buildActivity(ViewTakePicture.class, forPicture.intent).setup().get();
        Device.showSurface(camera, jp.co.dradeza.ICT.R.id.SurfaceView);
        Device.click(camera, jp.co.dradeza.ICT.R.id.ButtonTakePicture);
        ok();
        // The camera screen answers by starting an activity, and that intent is fed back through
        // newIntent; the same intent is reused below to attach the picture again after it was
        // deleted.
        Intent back = shadowOf(camera).getNextStartedActivity();
        controller.newIntent(back);
        assertEquals("画像添付あり", attachment());
        press(3); // 画像削除
        assertEquals("", attachment());

        controller.newIntent(back);
        String text = "避難所の様子 " + System.nanoTime();
        tweet(text);
        assertEquals("投稿しました。", message());
        String shown = timeline(0).getText().toString();
        // (?s) lets the pattern span lines, the optional \r accepts either line ending, and the
        // trailing digits vary with each upload.
        assertTrue(shown, shown.matches("(?s)\\[dpm_user\\]\n" + text + "\r?\nhttp://twitpic.com/p\\d+"));
    }

    @Test
    public void updateListsTheTimelineWithIcons() throws Exception {
        browse();
        String text = "更新テスト " + System.nanoTime();
        tweet(text);
        // Pointing twitter at a second instance makes screen() and timeline() read it, so the
        // check covers a refresh on an activity that did not post.
        ViewTwitter other = Robolectric.buildActivity(ViewTwitter.class).setup().get();
        twitter = other;
        shadowOf(other).clickMenuItem(1); // 更新
        TextView first = timeline(0);
        assertEquals("[dpm_user]\n" + text, first.getText().toString());
        // The icon is the left compound drawable of the row text, and a non-null bitmap shows the
        // image was loaded.
        assertTrue(((BitmapDrawable) first.getCompoundDrawables()[0]).getBitmap() != null);
    }

    @Test
    public void logoutClearsTheTokenAndBackReturnsToTheMap() throws Exception {
        browse();
        press(2); // ログアウト
        // ok() is needed after the logout press before the token is empty and the map screen has
        // been started.
        ok();
        assertEquals("", token());
        assertEquals(ViewMapMain.class.getName(), shadowOf(twitter).getNextStartedActivity().getComponent().getClassName());
        assertTrue(twitter.isFinishing());

        ViewTwitter again = Robolectric.buildActivity(ViewTwitter.class).setup().get();
        assertEquals(Intent.ACTION_VIEW, shadowOf(again).getNextStartedActivity().getAction()); // signed out: sign-in page
        // Back is sent straight to onKeyDown, so this checks the activity's own key handling
        // rather than the framework default.
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(ViewMapMain.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}

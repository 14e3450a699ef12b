/*
 * Checks launcher navigation: each main-menu button starts its sub-app's ViewTitle screen, and
 * each title's start button starts that sub-app's main activity. next() clicks a view and returns
 * the class name of the activity that click started, and start() builds a title screen by class
 * name and presses its ButtonStart through next().
 */
package jp.co.dradeza;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import jp.co.dradeza.ICT.R;
import jp.co.dradeza.ICT.ViewMainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * Each call consumes the intent its own click started, so one activity can be clicked
     * repeatedly without earlier intents getting in the way.
     */
    private static String next(Activity activity, int button) {
        activity.findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static String start(String titleClass) throws Exception {
        // asSubclass throws ClassCastException when the named class is not an Activity, so a wrong
        // name fails here rather than later in buildActivity.
        Class<? extends Activity> title = Class.forName(titleClass).asSubclass(Activity.class);
        return next(Robolectric.buildActivity(title).setup().get(), R.id.ButtonStart);
    }

    @Test
    public void eachMenuButtonOpensItsTitleWhoseStartOpensTheSubApp() throws Exception {
        // One menu instance serves all four clicks, because next() removes each started intent in
        // turn.
        Activity menu = Robolectric.buildActivity(ViewMainMenu.class).setup().get();
        String p = "jp.co.dradeza.";
        assertEquals(p + "DisasterPreventionMap.ViewTitle", next(menu, R.id.ButtonDisasterPreventionMap));
        assertEquals(p + "MedicineHelper.ViewTitle", next(menu, R.id.ButtonConfirmMedicine));
        assertEquals(p + "ScentKidnap.ViewTitle", next(menu, R.id.ButtonScentKidnap));
        assertEquals(p + "SafeConfirmation.ViewTitle", next(menu, R.id.ButtonSafeConfirmation));

        assertEquals(p + "DisasterPreventionMap.DisasterPreventionMap", start(p + "DisasterPreventionMap.ViewTitle"));
        assertEquals(p + "MedicineHelper.MedicineHelper", start(p + "MedicineHelper.ViewTitle"));
        assertEquals(p + "ScentKidnap.ScentKidnap", start(p + "ScentKidnap.ViewTitle"));
        assertEquals(p + "SafeConfirmation.SafeConfirmation", start(p + "SafeConfirmation.ViewTitle"));
    }
}

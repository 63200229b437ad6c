/*
 * Drives DemoMainActivity under Robolectric and checks what a user would meet: the idle page's
 * rows, the hidden image views, full-screen mode, the ad view, the touch delegate, the demo dialog
 * and its two buttons, the widened touch area of a side key, the settings round trip, and exit.
 * Most tests begin with start() and read rows through row(). touch() feeds a down and up pair to a
 * view. Each helper runs the main looper afterwards, so posted work is done before anything is
 * asserted.
 */
package com.zenlatec.commoncdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdView;
import com.zenlatec.touch.ButtonTouchDelegate;
import com.zenlatec.vcdu.demo.DemoMainActivity;
import com.zenlatec.virtualcdu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * setup() takes the activity through its create-to-resume lifecycle; idling the main looper
     * then runs whatever was posted during that, so tests see a settled screen.
     */
    static DemoMainActivity start() {
        DemoMainActivity activity = Robolectric.buildActivity(DemoMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Indexes activity.textViews directly, so a row outside the array throws instead of returning
     * an empty string.
     */
    static String row(DemoMainActivity activity, int row) {
        return activity.textViews[row].getText().toString();
    }

    @Test
    public void startsOnTheIdlePageWithTheDemoDialog() {
        DemoMainActivity activity = start();

        // Rows are compared exactly, leading and trailing spaces included, so any change to
        // padding or centering breaks these checks.
        assertEquals("    Virtual Avionics    ", row(activity, 0));
        assertEquals("  Virtual CDU DEMO v1.0", row(activity, 2));
        assertEquals("      DISCONNECTED      ", row(activity, 4));
        assertEquals("<CONNECT       SETTINGS>", row(activity, 10));
        assertEquals("                   EXIT>", row(activity, 12));
        for (int i = 0; i < 5; i++) {
            assertEquals(View.INVISIBLE, activity.imageViews[i].getVisibility());
        }
        // Masks the window's flag bits, so other flags set alongside FLAG_FULLSCREEN do not
        // matter.
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        RelativeLayout layout = activity.findViewById(R.id.mainlayout);
        // The ad view must be the last child of mainlayout, which puts it after, and so above, the
        // inflated views.
        assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof AdView);
        assertTrue(layout.getTouchDelegate() instanceof ButtonTouchDelegate);
        assertEquals(12, activity.buttons.size());

        // getLatestDialog gives the most recently shown dialog; the cast fails if that dialog is
        // not an AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("DEMO Version", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void yesOpensTheStorePageAndNoOnlyClosesTheDialog() {
        DemoMainActivity declined = start();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Idling after the click lets the dismissal finish before isShowing is checked; no
        // activity may be started on "No".
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(declined).getNextStartedActivity());

        // A second, fresh activity is used so its started-activity queue and latest dialog belong
        // only to this run.
        DemoMainActivity accepted = start();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(accepted).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.zenlatec.virtualcdu", store.getDataString());
    }

    /**
     * Both events share one down and event time with no meta state. They go to the given view,
     * usually the layout, so its touch delegate decides which key gets them. Each event is
     * recycled only after dispatch. The final idle runs the click that the up event posts.
     */
    static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTouchJustBesideASideKeyPressesItAndOneFarAwayDoesNot() {
        DemoMainActivity activity = start();
        Button lsk1 = activity.findViewById(R.id.button_lsk1);
        View layout = activity.findViewById(R.id.mainlayout);
        int click = R.raw.multimedia_button_click_003;

        // Both touches land 2 px above lsk1's top; with the top at 100 px, both are at y = 98. The
        // first is at the layout's horizontal centre and must play no click. The second is centred
        // on lsk1 and must play one, through the delegate's widened area alone.
        touch(layout, layout.getWidth() / 2f, lsk1.getTop() - 2);
        assertFalse(shadowOf(activity.soundPool).wasResourcePlayed(click));

        touch(layout, lsk1.getLeft() + lsk1.getWidth() / 2f, lsk1.getTop() - 2);
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(click));
    }

    @Test
    public void settingsOpenFromRsk5TakeEffectOnReturnAndUpGoesBack() {
        // Builds through a kept controller instead of start(), so the activity can be paused and
        // resumed later.
        ActivityController<DemoMainActivity> controller = Robolectric.buildActivity(DemoMainActivity.class).setup();
        DemoMainActivity activity = controller.get();
        activity.findViewById(R.id.button_rsk5).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        // Each key is passed as the assertion message, so a failure names the preference that is
        // missing.
        for (String key : new String[] {"vainterfaceipaddress", "vainterfaceport", "cduside", "auto_discovery",
                "preventdispto", "keepaspectration", "fontautoscale", "keepalive", "keepalivefreq", "reconnect",
                "keysound"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        ((ListPreference) settings.findPreference("displaytype")).setValue("1");
        controller.pause().resume();
        assertEquals(Color.GREEN, activity.textViews[0].getCurrentTextColor());

        // Up must be handled (clickMenuItem returns true), start DemoMainActivity and finish the
        // settings screen.
        assertTrue(shadowOf(settings).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(settings).getNextStartedActivity();
        assertEquals(DemoMainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void theFirstBackIsConsumedAndRsk6Exits() {
        DemoMainActivity activity = start();
        // A full down and up pair is sent because the back key acts on release; this first press
        // must not finish the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.button_rsk6).performClick();
        assertEquals("       exiting ...      ", row(activity, 4));
        assertTrue(activity.isFinishing());
    }
}

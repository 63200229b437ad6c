package com.zenlatec.commoncdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    static DemoMainActivity start() {
        DemoMainActivity activity = Robolectric.buildActivity(DemoMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String row(DemoMainActivity activity, int row) {
        return activity.textViews[row].getText().toString();
    }

    @Test
    public void startsOnTheIdlePageWithTheDemoDialog() {
        DemoMainActivity activity = start();

        assertEquals("    Virtual Avionics    ", row(activity, 0));
        assertEquals("  Virtual CDU DEMO v1.0", row(activity, 2));
        assertEquals("      DISCONNECTED      ", row(activity, 4));
        assertEquals("<CONNECT       SETTINGS>", row(activity, 10));
        assertEquals("                   EXIT>", row(activity, 12));
        for (int i = 0; i < 5; i++) {
            assertEquals(View.INVISIBLE, activity.imageViews[i].getVisibility());
        }
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        RelativeLayout layout = activity.findViewById(R.id.mainlayout);
        assertTrue(layout.getChildAt(layout.getChildCount() - 1) instanceof AdView);
        assertTrue(layout.getTouchDelegate() instanceof ButtonTouchDelegate);
        assertEquals(12, activity.buttons.size());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("DEMO Version", shadowOf(dialog).getTitle().toString());
    }
}

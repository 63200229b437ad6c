/*
 * Checks the splash screen's timed hand-over, where the main looper's clock moves only when the
 * test idles it. The first test steps time to just under 1.5 s and then onto it to pin the delay,
 * and resolves the started intent through the manifest to the demo CDU activity. The second test
 * shows that leaving the splash with back drops its pending start.
 */
package com.zenlatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.zenlatec.resources.SplashLayoutIds;
import com.zenlatec.splashscreen.SplashScreen;
import com.zenlatec.vcdu.demo.DemoMainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashGivesWayToTheCduAfterOneAndAHalfSeconds() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertNotNull(splash.findViewById(SplashLayoutIds.splashscreen_layout));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        assertFalse(splash.isFinishing());

        // 1400 + 100 = 1500 ms: the start happens exactly at 1.5 s and not before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals("com.zenlatec.launch_VirtualCDUDEMO", started.getAction());
        ResolveInfo target = splash.getPackageManager().resolveActivity(started, 0);
        assertEquals(DemoMainActivity.class.getName(), target.activityInfo.name);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backOnTheSplashStartsNothingLater() {
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        controller.get().onBackPressed();
        controller.pause().stop().destroy();

        // Idling the full 1.5 s after destroy gives any pending start its chance to run, yet none
        // comes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(shadowOf(controller.get()).peekNextStartedActivity());
    }
}

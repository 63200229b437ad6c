/*
 * The host of ./start: runs the app under Robolectric and does Android's part for it, no more.
 * It starts SplashScreen as the home screen would, resolves each intent that an activity starts
 * through the manifest and shows the result, lets the main looper's time run along with real
 * time, and reports a connected Wi-Fi network. It reads commands from standard input, one a line
 * (README), and after each prints the shown activity, its rows, the visible annunciators and the
 * dialog that is showing.
 */
package com.zenlatec.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * It is a JUnit test class only so that RobolectricTestRunner loads the app's manifest and
 * resources behind the framework classes; main runs its one test.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Built with new String so it is a distinct object. The loop compares by identity, so a typed
     * line reading "end of input" is an ordinary command and never this marker.
     */
    private static final String END = new String("end of input");
    /**
     * Resource id names of indicator views; print lists those visible on the shown activity, in
     * this order.
     */
    private static final String[] ANNUNCIATORS = {"ledon", "annunc_msg", "annunc_ofst", "annunc_dspy", "annunc_fail"};

    /** The back stack: the shown activity first, resumed; the others stopped. */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Filled by the reader thread and drained by next on the test thread; END is always its last
     * element.
     */
    private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    private Application app;
    /**
     * The System.nanoTime up to which the main looper's time has been advanced; pump moves it on
     * by the real time passed since.
     */
    private long clock;

    /**
     * Runs the test through JUnitCore, prints each failure's trace and exits with 0 only if the
     * run succeeded.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Wi-Fi is reported connected before anything launches, so the first screen already sees a
        // network.
        wifi(true);
        // readLine blocks, so standard input is read on its own thread. The test thread meanwhile
        // keeps pumping the looper, so timers and connections go on between commands.
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    input.add(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Added after end of input or a read error, so next returns instead of polling
            // forever.
            input.add(END);
        });
        // As a daemon, a read still blocked on standard input does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();

        // The looper's clock starts here, so the first pump does not fast-forward over the time
        // spent starting up.
        clock = System.nanoTime();
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
        print();
        // Two seconds covers the splash screen's 1.5 s hand-over checked in LaunchTest, so this
        // second print shows the screen that follows it.
        runFor(2000);
        print();
        // Stops on the END marker, compared by identity, or when the last activity has gone. Each
        // command is echoed and given 300 ms to take effect before the screen is printed.
        for (String line = next(); line != END && !stack.isEmpty(); line = next()) {
            System.out.println("> " + line);
            command(line.trim());
            runFor(300);
            print();
        }
        // Destroys what is left, top first, so every activity reaches the end of its lifecycle.
        while (!stack.isEmpty()) {
            remove(stack.peek());
        }
    }

    private void command(String line) throws InterruptedException {
        // Splits off the first word only: "set vainterfaceport 1234" gives "set" and
        // "vainterfaceport 1234". A blank line gives the empty command, which does nothing.
        String[] words = line.split("\\s+", 2);
        String argument = words.length > 1 ? words[1] : "";
        // Never null here, because run calls command only while the stack is non-empty.
        Activity shown = stack.peek().get();
        switch (words[0]) {
            case "press":
                press(shown, argument);
                break;
            case "yes":
            case "ok":
                answer(DialogInterface.BUTTON_POSITIVE);
                break;
            case "no":
                answer(DialogInterface.BUTTON_NEGATIVE);
                break;
            case "back":
                // Back goes to a showing dialog first, cancelling it. Only without one does the
                // activity get a down and an up key event, as a hardware key delivers them.
                if (shownDialog() != null) {
                    shownDialog().cancel();
                    break;
                }
                shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "up":
                // Delivered through the activity's options-menu handling with the home item id.
                shadowOf(shown).clickMenuItem(android.R.id.home);
                break;
            case "set":
                set(shown, argument.split("\\s+", 2));
                break;
            case "wifi":
                // Any argument other than "on" turns Wi-Fi off.
                wifi(argument.equals("on"));
                break;
            case "wait":
                // Seconds may be fractional: "wait 2.5" runs 2500 ms.
                runFor((long) (Double.parseDouble(argument) * 1000));
                break;
            case "":
                break;
            default:
                System.out.println("commands: press <word>, yes, no, ok, back, up, set <key> <value>, wifi on|off, wait <seconds>");
        }
    }

    /** Touches the key that shows this word at its centre, as a finger would. */
    private void press(Activity shown, String word) {
        if (shownDialog() != null) {
            System.out.println("a dialog is showing: answer it first");
            return;
        }
        View root = shown.getWindow().getDecorView();
        Button key = findKey(root, word);
        if (key == null) {
            System.out.println("no key shows " + word);
            return;
        }
        // Window coordinates match the decor view's, so the point lands on the key's centre. A key
        // at (40, 300) sized 80 by 60 is touched at (80, 330).
        int[] at = new int[2];
        key.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action,
                    at[0] + key.getWidth() / 2f, at[1] + key.getHeight() / 2f, 0);
            // The touch goes to the whole window, not the key, so any parent or touch delegate in
            // between handles it as it would a finger.
            root.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /**
     * Searches depth-first in child order, matching text without regard to case; the first match
     * wins.
     */
    private static Button findKey(View view, String word) {
        if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(word)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button key = findKey(((ViewGroup) view).getChildAt(i), word);
                if (key != null) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * Searches newest first and skips dismissed dialogs and non-AlertDialogs, so the latest open
     * question is the one answered.
     */
    private static AlertDialog shownDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing() && dialogs.get(i) instanceof AlertDialog) {
                return (AlertDialog) dialogs.get(i);
            }
        }
        return null;
    }

    private void answer(int which) {
        AlertDialog dialog = shownDialog();
        if (dialog == null || dialog.getButton(which) == null) {
            System.out.println("no dialog shows that answer");
        } else {
            // Runs the dialog's listener for that button as a tap would.
            dialog.getButton(which).performClick();
        }
    }

    /** Changes a preference as a user does on the Settings screen: a list takes only its choices. */
    @SuppressWarnings("deprecation")
    private void set(Activity shown, String[] keyValue) {
        // Only a PreferenceActivity given both a key and a value finds a preference; anything else
        // falls through to the no-such-setting message.
        Preference preference = shown instanceof PreferenceActivity && keyValue.length == 2
                ? ((PreferenceActivity) shown).findPreference(keyValue[0]) : null;
        String value = keyValue.length == 2 ? keyValue[1] : "";
        if (preference instanceof TwoStatePreference) {
            ((TwoStatePreference) preference).setChecked(value.equals("on") || value.equals("true"));
        } else if (preference instanceof ListPreference) {
            ListPreference list = (ListPreference) preference;
            if (list.findIndexOfValue(value) < 0) {
                System.out.println("choices: " + Arrays.toString(list.getEntryValues()));
            } else {
                list.setValue(value);
            }
        } else if (preference instanceof EditTextPreference) {
            ((EditTextPreference) preference).setText(value);
        } else {
            System.out.println("no such setting on this screen");
        }
    }

    private void wifi(boolean on) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    private String next() throws InterruptedException {
        String line;
        while ((line = input.poll(20, TimeUnit.MILLISECONDS)) == null && !stack.isEmpty()) {
            pump();
        }
        return line;
    }

    private void runFor(long millis) throws InterruptedException {
        // A real-time deadline: every 20 ms the looper is brought up to real time, until the
        // deadline passes or the app closes.
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        while (System.nanoTime() < end && !stack.isEmpty()) {
            pump();
            Thread.sleep(20);
        }
    }

    /** Brings the main looper's time up to real time, then does what the activities asked for. */
    private void pump() {
        long now = System.nanoTime();
        // idleFor runs every message due within the elapsed span, so delayed posts fire when they
        // would on a device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
        clock = now;
        // Activities started during that span are launched only now, after the looper has run, in
        // the order they were started.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            launch(intent);
        }
        // The loop walks a copy because remove changes the stack. Take the splash that starts the
        // demo and finishes in one span: the demo launches first, so the splash is no longer on
        // top and is destroyed with nothing resumed.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            if (controller.get().isFinishing()) {
                boolean wasShown = controller == stack.peek();
                remove(controller);
                if (wasShown && !stack.isEmpty()) {
                    stack.peek().restart().resume();
                }
            }
        }
    }

    private void launch(Intent intent) {
        // Resolved through the manifest's intent filters, so both explicit and action-based
        // intents reach a class.
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        if (target == null) {
            System.out.println("(nothing here handles " + intent + ")");
            return;
        }
        String name = target.activityInfo.name;
        // Standard launch mode: CLEAR_TOP finishes the instance found and all above it.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                && stack.stream().anyMatch(c -> c.get().getClass().getName().equals(name))) {
            // Pops from the top until the matching instance itself is removed; the anyMatch above
            // ensures one exists, so the loop ends.
            ActivityController<? extends Activity> removed;
            do {
                removed = stack.peek();
                remove(removed);
            } while (!removed.get().getClass().getName().equals(name));
        }
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null) {
            // The old top is paused before setup creates, starts and resumes the new activity, and
            // stopped after, in Android's order.
            below.pause();
        }
        try {
            stack.push(Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (below != null) {
            below.stop();
        }
    }

    private void remove(ActivityController<? extends Activity> controller) {
        // Only the top activity is resumed; those beneath were stopped when covered, so they need
        // only destroying.
        if (controller == stack.peek()) {
            controller.pause().stop();
        }
        controller.destroy();
        stack.remove(controller);
    }

    private void print() {
        if (stack.isEmpty()) {
            System.out.println("== the app has closed");
            return;
        }
        Activity shown = stack.peek().get();
        System.out.println("== " + shown.getClass().getSimpleName());
        // Rows are the views named textView0 to textView13, each printed between bars so trailing
        // spaces stay visible, as in "04|      DISCONNECTED      |".
        for (int i = 0; i < 14; i++) {
            TextView row = shown.findViewById(id(shown, "textView" + i));
            if (row != null) {
                System.out.printf("%02d|%s|%n", i, row.getText());
            }
        }
        StringBuilder lit = new StringBuilder();
        for (String name : ANNUNCIATORS) {
            View annunciator = shown.findViewById(id(shown, name));
            if (annunciator != null && annunciator.getVisibility() == View.VISIBLE) {
                lit.append(' ').append(name);
            }
        }
        if (lit.length() > 0) {
            System.out.println("annunciators:" + lit);
        }
        if (shown instanceof PreferenceActivity) {
            // Every default shared preference, sorted by key, so the effect of a set command can
            // be checked.
            System.out.println("settings: " + new TreeMap<>(PreferenceManager.getDefaultSharedPreferences(shown).getAll()));
        }
        AlertDialog dialog = shownDialog();
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage());
        }
    }

    /**
     * Looks the id up by name, so the launcher needs no compile-time reference to the app's R
     * class.
     */
    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}

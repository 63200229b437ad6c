/*
 * Drives the demo CDU activity against a VAInterface server on loopback, built per test from a
 * list of lines (page.txt or inline), and checks what the server receives and what the CDU shows.
 * Each test writes the connection settings, sets Wi-Fi, builds the activity and presses keys by
 * view id: LSK5 starts connecting and LSK6 aborts or disconnects. waitFor, received and tick move
 * the main looper's time along in small slices while they poll. Posted work therefore runs as real
 * time passes, until the expected line, row or dialog appears. closeServer shuts any server after
 * each test.
 */
package com.zenlatec.commoncdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import com.zenlatec.vcdu.demo.DemoMainActivity;
import com.zenlatec.virtualcdu.R;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import vainterface.VAInterface;

/** The connection jobs, against the VAInterface stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * Tests expect this exact greeting as the first line the server receives on every connection.
     */
    private static final String HELLO = "Virtual Avionics DEMO VCDU alias=vcdu serial=" + Build.SERIAL
            + " hwver=" + Build.VERSION.RELEASE + " swver=1.0 type=0";
    /**
     * Stays null in tests that need no server, and closeServer then skips it.
     */
    private VAInterface server;
    private CduActivity activity;

    @After
    public void closeServer() throws IOException {
        if (server != null) {
            server.close();
        }
    }

    private static List<String> page() throws IOException {
        // The path is relative to the working directory, so the tests must run from the project
        // root.
        return Files.readAllLines(Paths.get("stubs/vainterface/page.txt"));
    }

    /** Starts the CDU with Wi-Fi connected and these settings (key, value pairs). */
    private void start(int port, Object... settings) {
        // Discovery off and a loopback address make the CDU connect straight to the given port
        // unless a test's settings override them. The commit happens before the activity is built,
        // so setup already reads these values.
        android.content.SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("auto_discovery", false)
                .putString("vainterfaceipaddress", "127.0.0.1")
                .putString("vainterfaceport", String.valueOf(port));
        // Settings must come in key, value pairs: a Boolean value is stored as a boolean and any
        // other value as a String, as in start(port, "keepalive", true, "displaytype", "1").
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof Boolean) {
                editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            } else {
                editor.putString((String) settings[i], (String) settings[i + 1]);
            }
        }
        editor.commit();
        wifi(true);
        activity = Robolectric.buildActivity(DemoMainActivity.class).setup().get();
    }

    private static void wifi(boolean on) {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private void press(int key) {
        // performClick calls the click listener directly, with no touch in between.
        activity.findViewById(key).performClick();
    }

    private String row(int row) {
        return activity.textViews[row].getText().toString();
    }

    /** Runs the main looper along with real time until the condition holds, 40 s at most. */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next line the stand-in received. */
    private String received() {
        // A one-element array carries the polled line out of the lambda.
        String[] line = new String[1];
        waitFor(() -> (line[0] = server.received.poll()) != null);
        return line[0];
    }

    private static String dialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Formats the newest dialog as "title: message" to match the expected strings, or gives
        // null once it has been dismissed.
        return dialog.isShowing() ? shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage() : null;
    }

    private void waitForDialog(String expected) {
        waitFor(() -> expected.equals(dialog()));
    }

    @Test
    public void connectsToTheConfiguredAddressAfterCheckingWifi() throws IOException {
        server = new VAInterface(0, page(), false);
        start(server.getPort());
        // Wi-Fi goes off only after setup, so the check is shown to happen at the moment LSK5 is
        // pressed.
        wifi(false);
        press(R.id.button_lsk5);
        assertEquals("Wi-fi not connected: Your device shall connect first to an available wi-fi network. ", dialog());
        assertNull(activity.connection);

        wifi(true);
        press(R.id.button_lsk5);
        // These rows are asserted straight after the click, before any server line, so the click
        // itself sets them.
        assertEquals("     Connecting ...     ", row(4));
        assertEquals("<ABORT                  ", row(12));
        assertEquals(HELLO, received());
        waitFor(() -> row(0).contains("MENU"));
        assertEquals(Integer.valueOf(2), activity.connectState);
    }

    @Test
    public void anotherFirstLineGivesTheVersionDialogAndDisconnects() throws IOException {
        // A first line unlike page.txt's: the CDU still greets, then closes ("(closed)"), shows
        // the version dialog and returns row 10 to its connect options.
        server = new VAInterface(0, Arrays.asList("LINE00 an old VAInterface       "), false);
        start(server.getPort());
        press(R.id.button_lsk5);
        assertEquals(HELLO, received());
        assertEquals("(closed)", received());
        assertEquals("Version Compatibility: Virtual CDU DEMO cannot connect to old VAInterface versions, "
                + "please update your VAInterface to the latest.", dialog());
        assertEquals("<CONNECT       SETTINGS>", row(10));
    }

    @Test
    public void autoDiscoveryFindsTheServerByBroadcast() throws IOException {
        server = new VAInterface(0, page(), false);
        // The configured port is not the server's, so a connection can only come from discovery
        // finding it.
        start(9, "auto_discovery", true);
        press(R.id.button_lsk5);
        assertEquals(HELLO, received());
        waitFor(() -> row(0).contains("MENU"));
    }

    @Test
    public void autoDiscoveryWithNoAnswerEndsInItsFailureDialog() {
        // No server exists at all; the failure dialog appears only once discovery gives up, within
        // waitFor's 40 s.
        start(9, "auto_discovery", true);
        press(R.id.button_lsk5);
        waitForDialog(activity.getString(R.string.auto_discovery_fail_title) + ": "
                + activity.getString(R.string.auto_discovery_fail_message));
    }

    @Test
    public void showsTheRowsAnnunciatorsAndMessagesItReceives() throws IOException {
        server = new VAInterface(0, Arrays.asList("CFG:DEMOALLOWED",
                "LINE00           MENU       1/1",
                "LINE03 12*C #1 {ALT}  FL350     C10402 C50505",
                "LINE12 <RETURN            TEST>",
                "LED02 1", "LED03 1", "LED03 0", "LED07 1", "LED04 ",
                "LINE05 <INDEX              RTE",
                "MSG:Check the FMC"), false);
        start(server.getPort());
        press(R.id.button_lsk5);
        // The MSG line is sent last, and the test waits for its dialog before checking the earlier
        // lines.
        waitForDialog("Message from VAInterface: Check the FMC");

        // Rows are 24 characters wide. The colour codes at the end are gone and some marker
        // characters are replaced.
        assertEquals("12\u00b0C \u041f1 \u2039ALT\u203a  FL350    ", row(3));
        Spanned spans = (Spanned) activity.textViews[3].getText();
        ForegroundColorSpan[] colours = spans.getSpans(0, 24, ForegroundColorSpan.class);
        assertEquals(Color.CYAN, colours[0].getForegroundColor());
        // The first colour span covers columns 4 up to 6, end exclusive, in cyan; a red span
        // follows it.
        assertEquals(4, spans.getSpanStart(colours[0]));
        assertEquals(6, spans.getSpanEnd(colours[0]));
        assertEquals(Color.RED, colours[1].getForegroundColor());
        // While connected, the CDU replaces the left label of row 12 with its own, whatever the
        // server sent there.
        assertEquals("<DISCONNECT        TEST>", row(12));
        assertEquals(View.VISIBLE, activity.imageViews[2].getVisibility());
        // LED03 came on and then off, so the last value wins. LED04 arrived with no value and is
        // left invisible.
        assertEquals(View.INVISIBLE, activity.imageViews[3].getVisibility());
        assertEquals(View.INVISIBLE, activity.imageViews[4].getVisibility());
        assertEquals("", row(5));
    }

    @Test
    public void onTheGreenDisplayColourBlocksAreUnderlinedBoldButCodeNine() {
        start(9, "displaytype", "1");
        // connectState is set directly and showStatus is given a line, so no server or network is
        // involved.
        activity.connectState = 2;
        activity.showStatus("LINE05 <INDEX              RTE> C10106 C91805");
        Spanned spans = (Spanned) activity.textViews[5].getText();
        // On this display type, colour blocks give no colour spans. Of the line's two blocks, only
        // one gives an underline, starting at column 1, with bold style.
        assertEquals(0, spans.getSpans(0, 24, ForegroundColorSpan.class).length);
        UnderlineSpan[] underlined = spans.getSpans(0, 24, UnderlineSpan.class);
        assertEquals(1, underlined.length);
        assertEquals(1, spans.getSpanStart(underlined[0]));
        assertEquals(Typeface.BOLD, spans.getSpans(0, 24, StyleSpan.class)[0].getStyle());
    }

    @Test
    public void keysReachTheServerOnlyWhileConnected() throws IOException {
        server = new VAInterface(0, page(), false);
        start(server.getPort());
        // Pressed before connecting: since the first line received is still HELLO, this press
        // reached nobody.
        press(R.id.button_lsk1);
        press(R.id.button_lsk5);
        assertEquals(HELLO, received());
        waitFor(() -> row(0).contains("MENU"));

        // The key is found by its tag rather than its id, and its click is sent as KEY:20.
        activity.findViewById(R.id.mainlayout).findViewWithTag("20").performClick();
        assertEquals("KEY:20", received());
        press(R.id.button_lsk1);
        assertEquals("KEY:57", received());
        waitFor(() -> row(13).startsWith("KEY 57"));
    }

    @Test
    public void lsk6AbortsAnAttemptAndDisconnects() throws IOException {
        start(9, "auto_discovery", true);
        press(R.id.button_lsk5);
        assertEquals("<ABORT                  ", row(12));
        press(R.id.button_lsk6);
        // Aborting during discovery leaves no connection and puts the status row back at once.
        assertNull(activity.connection);
        assertEquals("      DISCONNECTED      ", row(4));

        // The server starts only after the abort, so the second attempt's discovery finds it.
        server = new VAInterface(0, page(), false);
        press(R.id.button_lsk5);
        assertEquals(HELLO, received());
        waitFor(() -> row(12).startsWith("<DISCONNECT"));
        // LSK6 while connected first sends its own key and then closes the link.
        press(R.id.button_lsk6);
        assertEquals("KEY:62", received());
        assertEquals("(closed)", received());
        assertEquals("<CONNECT       SETTINGS>", row(10));
    }

    @Test
    public void aRefusedPortOrAClosedConnectionGivesTheNetworkFailureDialog() throws IOException {
        int closedPort;
        // Port 0 gives a free port. Closing the socket at once leaves that port with nothing in
        // the test listening, so the connect is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        start(closedPort);
        press(R.id.button_lsk5);
        waitForDialog("Network failure: " + activity.getString(R.string.wrong_ip) + " 127.0.0.1");
        assertEquals("      DISCONNECTED      ", row(4));

        server = new VAInterface(0, page(), false);
        // The port is changed on the live activity, so the retry needs no restart.
        activity.port = server.getPort();
        press(R.id.button_lsk5);
        assertEquals(HELLO, received());
        waitFor(() -> row(0).contains("MENU"));
        // Ends the link from the server's side, which the CDU reports as an unknown failure.
        server.dropClients();
        waitForDialog("Network failure: " + activity.getString(R.string.unknown_failure) + " ");
        assertEquals("      DISCONNECTED      ", row(4));
        assertNull(activity.connection);
    }

    /** Runs the looper's time on until the stand-in gets its next line: a keep-alive tick comes every 2 s. */
    private String tick() throws InterruptedException {
        // 50 rounds of 100 ms give 5 s of looper time, enough to cover the 2 s tick interval. Each
        // round also polls 10 ms of real time for the line.
        for (int step = 0; step < 50; step++) {
            String line = server.received.poll(10, TimeUnit.MILLISECONDS);
            if (line != null) {
                Thread.sleep(100); // the CDU reads an answer before the time runs on
                return line;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        throw new AssertionError("no tick");
    }

    @Test
    public void keepAliveRepliesKeepTheLink() throws Exception {
        server = new VAInterface(0, page(), false);
        start(server.getPort(), "keepalive", true);
        press(R.id.button_lsk5);
        assertEquals(HELLO, received());
        // without answers the seventh tick would close the link
        for (int i = 0; i < 8; i++) {
            assertTrue(tick().startsWith("KA"));
        }
        assertTrue(activity.connection.isConnected());
    }

    @Test
    public void sixSilentTicksTimeOutAndReconnect() throws Exception {
        // With its last argument true, the server leaves ticks unanswered, as the rising KA counts
        // below show.
        server = new VAInterface(0, page(), true);
        start(server.getPort(), "keepalive", true, "reconnect", true);
        press(R.id.button_lsk5);
        assertEquals(HELLO, received());
        // The count stays 0 for the first two ticks and then rises by one per unanswered tick, so
        // six ticks end at KA4.
        for (String expected : new String[] {"KA0", "KA0", "KA1", "KA2", "KA3", "KA4"}) {
            assertEquals(expected, tick());
        }
        // the seventh tick closes the socket, which may come before its KA5 is written
        String last = tick();
        if (last.equals("KA5")) {
            last = received();
        }
        assertEquals("(closed)", last);
        // No greeting has come again yet, so the reconnect follows the close and does not precede
        // it.
        assertFalse(server.received.contains(HELLO));
        waitForDialog("Network failure: " + activity.getString(R.string.va_not_responding) + " ");
        // After the failure dialog, the reconnect setting makes the CDU connect and greet again.
        assertEquals(HELLO, received());
    }
}

package com.zenlatec.commoncdu;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlatec.connection.AvionicsConnection;
import com.zenlatec.touch.ButtonTouchDelegate;

import java.net.Socket;
import java.util.ArrayList;

/**
 * Subclasses supply views, layout, settings validation and display updates. onCreate calls
 * initTextViews, initImageViews and initLayout in that order, then refresh.
 */
@SuppressLint("InlinedApi")
public abstract class CduActivity extends Activity {

    protected final static String releaseVersion = Build.VERSION.RELEASE;
    protected final static String serialNumber = Build.SERIAL;
    /**
     * Static, so it is shared by every instance of every subclass and the last assignment wins.
     */
    public static RelativeLayout keypadLayout;
    Handler uiHandler;
    Handler connectionHandler;
    String ipAddress;
    Integer cduSide;
    Integer port;
    Integer keepAliveMillis;
    boolean keepAlive = false;
    boolean reconnect = false;
    boolean preventDisplayTimeout;
    protected Integer displayType;
    protected boolean keepAspectRatio;
    protected boolean fontAutoScale;
    protected ButtonTouchDelegate touchDelegate;
    protected AvionicsConnection connection;
    protected boolean keySoundEnabled;
    private boolean autoDiscovery;
    protected SoundPool soundPool;
    protected int keySoundId;
    /**
     * connect and onResume touch indexes 0 to 13, so initTextViews must fill all 14 slots.
     */
    protected TextView[] textViews = new TextView[14];
    protected ImageView[] imageViews = new ImageView[5];
    protected Integer connectState = 0;
    protected String appVersion = null;
    /**
     * Holds keypad child indexes; TouchAreaRunnable passes each one to getChildAt.
     */
    public ArrayList<Integer> buttons = new ArrayList<Integer>();
    Socket socket = null;
    boolean paused = false;
    boolean stopped = false;

    protected abstract void initLayout();

    protected abstract void initTextViews();

    protected abstract void initImageViews();

    protected abstract boolean hasValidSettings();

    protected abstract void onInvalidSettings();

    protected abstract void onConnectionReset();

    protected abstract void updateDisplay();

    protected abstract void showStatus(String msg);

    protected abstract void onKeyPressed(int buttonId);

    protected abstract void onViewReleased(View v);

    protected abstract String getCduName();

    /**
     * Play the key sound.
     */
    private void playKeySound() {
        if (keySoundEnabled) {
            // Full volume on both channels, priority 255, no loop (0), normal rate (1). soundPool
            // is null between onStop and onStart, so this must only run while started.
            soundPool.play(keySoundId, 1, 1, 255, 0, 1);
        }
    }

    /**
     * Apply a typeface from the assets folder to a TextView.
     *
     * @param textView  A TextView to which the typeface should be applied
     * @param typeface  Filepath for the typeface to be applied from the assets folder
     */
    public void applyTypeface(TextView textView, String typeface) {
        Typeface tf = Typeface.createFromAsset(getAssets(), typeface);
        textView.setTypeface(tf);
    }

    /**
     * The padding between two vertically neighbouring keys is read from the bottom of the first
     * view and the top of the second. Post the runnable after layout, since it reads view
     * positions that are zero before the first layout pass.
     */
    protected Runnable createLayoutRunnable(final int bottomViewId, final int topViewId, final int rightViewId) {
        return new TouchAreaRunnable(this, topViewId, bottomViewId, rightViewId);
    }

    /**
     * Show a messageBox with the given title and message.
     */
    public void showMessageDialog(String title, String message) {

        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle(title);
        alert.setMessage(message);
        // An AlertDialog dismisses itself after a button click, so the listener needs no body.
        alert.setButton("OK", new OkListener(this));
        alert.show();
    }

    /**
     * Send a String message to the connection thread via its handler
     * (what = 0, write request). The connection handler should have been
     * previously correctly acquired.
     *
     * @param message
     */
    public void sendToConnection(String message) {
        // connectionHandler is null until UiHandler receives what = 3 and again after disconnect;
        // calling this then throws NullPointerException.
        connectionHandler.sendMessage(connectionHandler.obtainMessage(
                0, message));
    }

    /**
     * Shows a simple message dialog with a YES/NO answer.
     */
    public void showConfirmDialog(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message);
        builder.setPositiveButton("YES", new YesListener(this));
        builder.setNegativeButton("NO", new DismissListener(this));
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    public boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // Only an active, connected Wi-Fi network counts; mobile data or no active network returns
        // false.
        return networkInfo != null
                && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Load the standard settings from the preferences into the view class
     * members.
     */
    public void loadSettings() {

        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);

        ipAddress = preferences.getString("vainterfaceipaddress",
                "192.168.0.1");

        try {
            // A non-numeric port string falls back to 9000, the same as the default.
            port = Integer.parseInt(preferences
                    .getString("vainterfaceport", "9000"));
        } catch (NumberFormatException e) {
            port = 9000;
        }

        // These values must be numeric strings; a non-numeric one throws NumberFormatException,
        // which is not caught here.
        cduSide = Integer.parseInt(preferences.getString("cduside", "0"));
        autoDiscovery = preferences.getBoolean("auto_discovery", true);
        preventDisplayTimeout = preferences.getBoolean("preventdispto", false);
        displayType = Integer.parseInt(preferences
                .getString("displaytype", "0"));
        keepAspectRatio = preferences.getBoolean("keepaspectration", true);
        fontAutoScale = preferences.getBoolean("fontautoscale", true);
        keepAlive = preferences.getBoolean("keepalive", false);

        // The frequency is stored in seconds: "5" becomes 5000 ms, which connect also uses as the
        // read timeout.
        keepAliveMillis = 1000 * Integer.parseInt((preferences.getString(
                "keepalivefreq", "5")));
        reconnect = preferences.getBoolean("reconnect", false);
        keySoundEnabled = preferences.getBoolean("keysound", true);

        // The flag is cleared explicitly so turning the setting off takes effect on the next
        // resume.
        if (preventDisplayTimeout) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Start a new connection to the host, either with the configured address
     * and port or by auto discovery, after checking the settings and the
     * Wi-Fi connection.
     */
    public void connect() {
        connectState = 0;

        if (!hasValidSettings()) {
            onInvalidSettings();
        } else {
            // check the WIFI connection
            if (!isWifiConnected()) {

                showMessageDialog("Wi-fi not connected",
                        "Your device shall connect first to an available wi-fi network. ");

            } else {
                for (int i = 0; i < 14; i++) {
                    textViews[i].setText("");
                }

                textViews[4].setText("     Connecting ...     ");
                textViews[12].setText("<ABORT                  ");
                // With auto discovery the configured address and port are not passed.
                if (!autoDiscovery) {

                    connection = new AvionicsConnection(CduActivity.this, ipAddress, port, uiHandler, keepAlive);
                } else {
                    connection = new AvionicsConnection(CduActivity.this, uiHandler, keepAlive);
                }

                connection.setReadTimeout(keepAliveMillis);

            }
        }
    }

    /**
     * Cancel the connection process, close the socket, etc.
     */
    public void disconnect() {
        // connection must be non-null; cancelConnect runs outside the try, so a null connection
        // throws here.
        connection.cancelConnect();
        try {
            Handler h = connection.getWriteHandler();
            if (h != null) {
                // what = 1: terminate request
                h.sendMessage(h.obtainMessage(1, null));
            }
            connection = null;
            connectionHandler = null;
        } catch (Exception e) {
            Log.e("VirtualCDU", "Not able to close ???" + e.toString());
        }
        refresh();
    }

    /**
     * General method to refresh the CDU UI after communications. May be overridden
     */
    public void refresh() {

        updateDisplay();

    }

    /**
     * Sets up the window, views and sound pool, and creates the handler on
     * the UI thread used by the connection to report its events.
     */
    @SuppressLint({"HandlerLeak", "NewApi"})
    @TargetApi(21)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any content view is set, so it stays ahead of the init calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        connection = null;
        // Replaced at the end of onCreate by UiHandler; a connection only sees the handler current
        // when connect runs.
        uiHandler = new Handler(Looper.getMainLooper());

        initTextViews();
        initImageViews();
        initLayout();
        // SoundPool.Builder exists from API 21; older devices use the constructor with one stream
        // and quality 0.
        if (Build.VERSION.SDK_INT >= 21) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .build();

            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(attributes)
                    .build();

        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
        }
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // appVersion stays null, so the hello message reports swver=null.
            e.printStackTrace();
        }

        refresh();

        // handler on the UI thread for the connection events
        uiHandler = new UiHandler(this, Looper.getMainLooper());

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // the first press of the back key is consumed
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

            return true;

        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onResume() {
        super.onResume();
        loadSettings();
        for (int i = 0; i < 14; i++) {
            // displayType 0 draws white text; any other value draws green.
            if (this.displayType == 0)
                textViews[i].setTextColor(Color.WHITE);
            else
                textViews[i].setTextColor(Color.GREEN);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The pool is released in onStop, so it is rebuilt here. The first onStart after onCreate
        // finds one already built.
        if (soundPool == null) {
            if (Build.VERSION.SDK_INT >= 21) {
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                        .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                        .build();

                soundPool = new SoundPool.Builder()
                        .setAudioAttributes(attributes)
                        .build();

            } else {
                soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
            }

        }
    }

    @Override
    public void onStop() {
        // Subclasses must accept a null view here.
        onViewReleased(null);
        super.onStop();
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

    /**
     * onClick Handler for the command buttons.
     *
     * @param view button view.
     */
    public void sendCommand(View view) {
        playKeySound();

        sendKey(view);

    }

    /**
     * onClick Handler for the delete (DEL) button.
     *
     * @param v button view.
     */
    public void sendDel(View v) {
        playKeySound();
        sendKey(v);

    }

    protected boolean isConnected() {
        // Sending needs both the connection and the write handler delivered by UiHandler.
        return connection != null && connectionHandler != null && connection.isConnected();
    }

    public void sendKey(View v) {
        // the activity connected
        if (isConnected()) {
            // The packet is "KEY:" plus the view tag, so tag "A" sends "KEY:A"; every key view
            // needs a tag. onKeyPressed runs even when disconnected.
            String packet = "KEY:" + v.getTag().toString();
            sendToConnection(packet);
        }
        onKeyPressed(v.getId());
    }

    /**
     * onClick Handler for the side key pad.
     *
     * @param v
     */
    public void sendSideKey(View v) {
        playKeySound();

        sendKey(v);
    }

    /**
     * onClick Handler for the text keys A-Z and 0-9.
     *
     * @param v
     */
    public void sendText(View v) {
        playKeySound();
        sendKey(v);

    }

}

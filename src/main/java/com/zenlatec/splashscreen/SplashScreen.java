package com.zenlatec.splashscreen;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.zenlatec.resources.LayoutIds;
import com.zenlatec.resources.SplashLayoutIds;

/**
 * Shows the splash layout full screen, then hands off to the activity registered for launchAction.
 */
public class SplashScreen extends Activity {
	String appLabel = null;
	public String launchAction = null;
	LaunchRunnable launchRunnable = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The action is built from the app label with all whitespace removed, so "Virtual CDU"
		// becomes "com.zenlatec.launch_VirtualCDU".
		appLabel = getApplication().getApplicationInfo().loadLabel(getPackageManager()).toString();
		launchAction = "com.zenlatec.launch_" + appLabel.replaceAll("\\s+","");
		
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(LayoutIds.activity_splash_screen);

		RelativeLayout relativeLayout = 
				(RelativeLayout)findViewById(SplashLayoutIds.splashscreen_layout);
		// Runs on the UI thread 1500 ms later, unless onDestroy removes it first. The runnable keeps
		// this activity referenced until then.
		launchRunnable = new LaunchRunnable(this);
		relativeLayout.postDelayed(launchRunnable, 1500);
	}

	@Override
	protected void onDestroy() {
		findViewById(SplashLayoutIds.splashscreen_layout).removeCallbacks(launchRunnable);
		super.onDestroy();
	}
}

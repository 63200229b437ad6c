/*
 * Runs on the splash screen's delayed post, starting whichever activity handles its launch action
 * with FLAG_ACTIVITY_CLEAR_TOP and then finishing the splash screen.
 */
package com.zenlatec.splashscreen;

import android.content.Intent;

class LaunchRunnable implements Runnable {
	final SplashScreen splashScreen;

	LaunchRunnable(SplashScreen splashScreen) {
		this.splashScreen = splashScreen;
	}

	@Override
	public void run() {
		Intent mainActivity = new Intent(); 
		mainActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mainActivity.setAction(splashScreen.launchAction);
		splashScreen.startActivity(mainActivity);
		splashScreen.finish();
	}
}

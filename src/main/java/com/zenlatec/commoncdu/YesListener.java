/*
 * Answers a dialog click with a view intent for this package's market page.
 */
package com.zenlatec.commoncdu;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The YES answer to the DEMO dialog: opens the store page of this app's package, where the
 * complete version's details are.
 */
class YesListener implements DialogInterface.OnClickListener {
    final CduActivity activity;

    YesListener(final CduActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // The dialog and which are ignored, so every button given this listener acts the same.
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }
}

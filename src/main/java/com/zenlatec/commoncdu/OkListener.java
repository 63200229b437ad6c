/*
 * OK-button listener for showMessageDialog; onClick is empty, so a click only closes the dialog.
 */
package com.zenlatec.commoncdu;

import android.content.DialogInterface;

class OkListener implements DialogInterface.OnClickListener {
    final CduActivity activity;

    OkListener(final CduActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
    }
}

/*
 * Closes the dialog whose button was clicked; showConfirmDialog attaches it to the NO button.
 */
package com.zenlatec.commoncdu;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    final CduActivity activity;

    DismissListener(final CduActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

/*
 * Preference screen whose content the caller picks: the XML resource id arrives in the
 * PreferenceResources intent extra, and the Up item navigates back to the parent activity.
 */
package com.zenlatec.commoncdu;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

public class SettingsActivity extends PreferenceActivity {

    @Override
    @SuppressWarnings("deprecation")

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Callers must pass this extra; without it the id defaults to 0.
        int preferencesRes = getIntent().getIntExtra("PreferenceResources",
                0);
        addPreferencesFromResource(preferencesRes);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);

    }
}

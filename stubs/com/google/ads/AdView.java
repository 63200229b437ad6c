// Stand-in for the old AdMob SDK's AdView, which no registry serves: an empty view that shows no ad.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

    /**
     * Ignores adSize and adUnitId, unlike the SDK's AdView, which uses both to load its banner.
     */
    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
    }

    /** Takes the request; this stand-in loads no ad. */
    public void loadAd(AdRequest adRequest) {
    }

    /** Destroys the view's ad; this stand-in holds none. */
    public void a() {
    }
}

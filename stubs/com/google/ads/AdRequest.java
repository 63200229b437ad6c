// Stand-in for the old AdMob SDK's AdRequest, which no registry serves: only the member that the app uses.
package com.google.ads;

public class AdRequest {

    /** Names a test device; this stand-in sends no request, so it keeps none. */
    public AdRequest a(String testDevice) {
        return this;
    }
}

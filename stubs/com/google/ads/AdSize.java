// Stand-in for the old AdMob SDK's AdSize, which no registry serves: only the member that the app uses.
package com.google.ads;

public final class AdSize {
    /** The banner size. */
    public static final AdSize b = new AdSize();

    private AdSize() {
    }
}

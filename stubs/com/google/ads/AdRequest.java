// Stand-in for the old AdMob SDK's AdRequest, which no registry serves: it only keeps the test devices named.
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
    final Set<String> testDevices = new HashSet<String>();

    /** Names a test device. */
    public AdRequest a(String testDevice) {
        testDevices.add(testDevice);
        return this;
    }
}

/*
 * Holds one compile-time int constant, splashscreen_layout.
 */
package com.zenlatec.resources;

public final class SplashLayoutIds {

    public static final int splashscreen_layout = 2131427431;

}

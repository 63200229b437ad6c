/*
 * Holds one compile-time int constant, activity_splash_screen.
 */
package com.zenlatec.resources;

public final class LayoutIds {

    public static final int activity_splash_screen = 2130903041;

}

/*
 * Holds one shared string constant for the package.
 */
package com.fenvivik.mobileapp;

public class Constants {
    public static final String USER_PREFERENCES = "user_shared_preferences";
}

/*
 * Declares a custom permission name as a string constant.
 */
package com.fenvivik.mobileapp;

public final class Manifest {
    public static final class permission {
        public static final String CONFIG_PERMISSION = "com.mobileiron.CONFIG_PERMISSION";
    }
}

/*
 * Shared helpers for the widgets behind one lazily made instance: strings from the private
 * USER_PREFERENCES store, server URLs built from the stored address, and the switch of a widget to
 * its message view.
 */
package com.fenvivik.mobileapp;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.net.URI;

public class Utility {
    public static final String SERVER_URL = "serverUrl";
    public static final String AUTH_TOKEN = "authToken";

    private static Utility instance;

    public static synchronized Utility getInstance() {
        if (instance == null) {
            instance = new Utility();
        }
        return instance;
    }

    public String getStringFromPreference(Context context, String key) {
        // Returns null for a key that was never stored.
        return context.getSharedPreferences(Constants.USER_PREFERENCES, Context.MODE_PRIVATE).getString(key, null);
    }

    public boolean isStringNotEmpty(String value) {
        // Whitespace only counts as empty, so a blank translation falls back to the default text.
        return value != null && !value.trim().isEmpty();
    }

    /** The URL of a path that the server gives: a relative one is taken against the server address. */
    public String getImagePath(String mediaPath, Context context) {
        // Resolution follows java.net.URI: under a server URL ending in /app/, img/a.png lands at
        // /app/img/a.png and /img/a.png at /img/a.png on the same host, while an absolute URL
        // comes back unchanged.
        return URI.create(getStringFromPreference(context, SERVER_URL)).resolve(mediaPath).toString();
    }

    public void showWidgetMessage(RemoteViews remoteViews) {
        remoteViews.setViewVisibility(R.id.widget_top_layout, View.GONE);
        remoteViews.setViewVisibility(R.id.widget_content_section, View.GONE);
        remoteViews.setViewVisibility(R.id.widget_progress_display_section, View.VISIBLE);
    }

    /** Shows the translation that the preferences hold under key, else text. */
    public void setTxtForRemoteView(RemoteViews remoteViews, Context context, String text, String key) {
        String translation = getStringFromPreference(context, key);
        remoteViews.setTextViewText(R.id.widget_message, isStringNotEmpty(translation) ? translation : text);
    }
}

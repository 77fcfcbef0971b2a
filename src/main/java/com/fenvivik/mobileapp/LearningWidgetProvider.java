/*
 * Base for the home-screen widgets: each update inflates the learning_widget layout and passes it,
 * the widget ids and the provider's component name to GetDataFromServerAsync, together with the
 * list URL resolved against the stored server address and the stored auth token. Subclasses choose
 * only the list path and the mode.
 */
package com.fenvivik.mobileapp;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

/** A home-screen widget that lists the user's activities from one of the server's lists. */
public abstract class LearningWidgetProvider extends AppWidgetProvider {
    private final String listPath;
    private final int mode;

    protected LearningWidgetProvider(String listPath, int mode) {
        this.listPath = listPath;
        this.mode = mode;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Utility utility = Utility.getInstance();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.learning_widget);
        new GetDataFromServerAsync(context, remoteViews, appWidgetManager, appWidgetIds,
                new ComponentName(context, getClass()), mode)
                .execute(utility.getImagePath(listPath, context), utility.getStringFromPreference(context, Utility.AUTH_TOKEN));
    }
}

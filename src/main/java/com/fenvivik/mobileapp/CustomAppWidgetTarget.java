/*
 * Glide target that loads a bitmap into one image view of an app widget. On failure it swaps in
 * the default drawable and pushes the RemoteViews to the given widget ids. The superclass handles
 * the success path; the copied fields exist only for the failure path.
 */
package com.fenvivik.mobileapp;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.widget.RemoteViews;

import com.bumptech.glide.request.target.AppWidgetTarget;

public class CustomAppWidgetTarget extends AppWidgetTarget {

    private AppWidgetManager appWidgetManager;
    private RemoteViews remoteViews;
    private int viewId;
    private int[] widgetIds;

    public CustomAppWidgetTarget(Context context, int viewId, RemoteViews remoteViews,
                                 ComponentName componentName, AppWidgetManager appWidgetManager,
                                 int[] widgetIds) {
        super(context, viewId, remoteViews, componentName);
        this.appWidgetManager = appWidgetManager;
        this.remoteViews = remoteViews;
        this.viewId = viewId;
        this.widgetIds = widgetIds;
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        super.onLoadFailed(errorDrawable);
        // Updates only the widget ids passed in, not the component name given to the superclass,
        // so just those widgets show the fallback image.
        remoteViews.setImageViewResource(this.viewId, R.drawable.default_rep_large);
        appWidgetManager.updateAppWidget(this.widgetIds, remoteViews);
    }
}

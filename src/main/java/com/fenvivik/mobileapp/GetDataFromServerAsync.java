/*
 * Fetches a JSON list of activities for a home-screen widget and fills the widget's RemoteViews
 * with up to three entries. doInBackground sends a GET with the token from the second argument and
 * stores the HTTP status, plus the body on 200, in a ResponseData. onPostExecute then runs on the
 * UI thread and either lays out the slots and binds each item's image, name, duration and click
 * intent, or shows a message for an empty list or an error status. In both cases it finally pushes
 * the views to every widget id. Only the six-argument constructor sets the views, manager and ids
 * that onPostExecute needs.
 */
package com.fenvivik.mobileapp;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONArray;

/**
 * Takes two strings, the endpoint URL and then the auth token, and produces a ResponseData.
 */
public class GetDataFromServerAsync extends AsyncTask <String, Void, ResponseData>{
    private Context mContext;
    private String requestUrl;
    private RemoteViews remoteViews;
    private AppWidgetManager appWidgetManager;
    private int[] appWidgetIds;
    private ComponentName componentName;
    /**
     * Used only to choose the empty-list message; any value other than 1 selects the
     * learning-assignments text.
     */
    private int mode; // mode 1 means resume learning

   GetDataFromServerAsync(Context context) {
       mContext = context;
   }

    public GetDataFromServerAsync(Context context, RemoteViews remoteViews, AppWidgetManager appWidgetManager,
                                  int[] appWidgetIds, ComponentName componentName, int mode) {
       this.mContext = context;
       this.appWidgetManager = appWidgetManager;
       this.remoteViews = remoteViews;
       this.appWidgetIds = appWidgetIds;
       this.componentName = componentName;
       this.mode = mode;
    }

    /**
     * Returns null on any exception, such as a malformed URL, a timeout or an IO error, and
     * onPostExecute shows that as a server error. A non-200 status returns a ResponseData with the
     * code but no body.
     */
    @Override
    protected ResponseData doInBackground(String... urls) {
        HttpURLConnection urlConnection = null;
        try{
            ResponseData responseData = new ResponseData();
            URL url = new URL(urls[0]);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("HYBRID_CLIENT", "true");
            // The language header comes from the "langCode" preference and defaults to "en-us"
            // when that value is empty.
            String langCode = Utility.getInstance().getStringFromPreference(mContext, "langCode");
            if(Utility.getInstance().isStringNotEmpty(langCode))
                urlConnection.setRequestProperty("lang-code", langCode);
            else
                urlConnection.setRequestProperty("lang-code", "en-us");
            urlConnection.setRequestProperty("Pragma", "no-cache");
            // The same token from urls[1] is sent in two headers.
            urlConnection.setRequestProperty("sumtauth-header", urls[1]);
            urlConnection.setRequestProperty("ESBToken", urls[1]);
            // A connection attempt is abandoned after 60000 ms.
            urlConnection.setConnectTimeout(60000);

            int responseCode = urlConnection.getResponseCode();
            responseData.setResponseCode(responseCode);
            if(responseCode == HttpURLConnection.HTTP_OK ) {
                // fetch data
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                InputStreamReader inputStreamReader = new InputStreamReader(in);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder sb = new StringBuilder();

                String line;
                try {
                    // readLine drops line breaks, so the body is joined without newlines, which
                    // JSON parsing tolerates.
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    in.close();
                    inputStreamReader.close();
                    bufferedReader.close();
                }
                responseData.setJsonString(sb.toString());
            }
            return responseData;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs on both the return and the exception paths, so the connection is always
            // released.
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPostExecute(ResponseData responseData) {
        super.onPostExecute(responseData);
        if (responseData != null) {
            // Only a 200 response with a non-empty body is parsed. A 200 with an empty body falls
            // to the else branch and shows the generic server error.
            if (responseData.getResponseCode() == HttpURLConnection.HTTP_OK && Utility.getInstance().isStringNotEmpty(responseData.getJsonString())) {
                try {
                    // The body is parsed twice: as a JSONArray to count items for the layout, and
                    // through Gson into typed objects for binding. Any parse failure is caught,
                    // and the views set so far are still pushed at the end.
                    JSONArray jsonArray = new JSONArray(responseData.getJsonString());

                    Gson gson = new Gson();
                    Type listType = new TypeToken<List<ActivityObj>>() {
                    }.getType();
                    List<ActivityObj> list = gson.fromJson(responseData.getJsonString(), listType);
                    if (list.size() > 0) {
                        remoteViews.setViewVisibility(R.id.widget_top_layout, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widget_content_section, View.VISIBLE);
                        remoteViews.setViewVisibility(R.id.widget_progress_display_section, View.GONE);
                        // Chooses slot visibility by item count. One item shows the top section
                        // and empty shells in slots two and three. Two items show slot two and the
                        // shell in slot three. Three or more show all three slots.
                        if (jsonArray.length() <= 2) {
                            if (jsonArray.length() == 1) {
                                remoteViews.setViewVisibility(R.id.widget_top_section, View.VISIBLE);
                                updateActivityViews(R.id.second_activity_layout, R.id.second_activity_empty_shell);
                                updateActivityViews(R.id.third_activity_layout, R.id.third_activity_empty_shell);
                            } else if (jsonArray.length() == 2) {
                                updateActivityViews(R.id.second_activity_empty_shell, R.id.second_activity_layout);
                                updateActivityViews(R.id.third_activity_layout, R.id.third_activity_empty_shell);

                            }
                        } else {
                            updateActivityViews(R.id.second_activity_empty_shell, R.id.second_activity_layout);
                            updateActivityViews(R.id.third_activity_empty_shell, R.id.third_activity_layout);
                        }

                        // With three or more items, the break after the third stops the loop. For
                        // example, a 5-item list binds items 0, 1 and 2 and ignores the rest.
                        for (int i = 0; i < list.size(); i++) {
                            ActivityObj activityObj = list.get(i);
                            if (jsonArray.length() <= 2) {
                                if (jsonArray.length() == 1) {
                                    updateWidgetData(componentName, activityObj, R.id.first_activity_image,
                                            R.id.first_activity_name, R.id.first_activity_play, R.id.first_activity_duration);

                                } else if (jsonArray.length() == 2) {
                                    if (i == 0) {
                                        updateWidgetData(componentName, activityObj, R.id.first_activity_image,
                                                R.id.first_activity_name, R.id.first_activity_play, R.id.first_activity_duration);
                                    } else if (i == 1) {
                                        updateActivityViews(R.id.second_activity_empty_shell, R.id.second_activity_layout);
                                        updateWidgetData(componentName, activityObj, R.id.second_activity_image,
                                                R.id.second_activity_name, R.id.second_activity_play, R.id.second_activity_duration);
                                    }
                                }
                            } else {
                                if (i == 0) {
                                    updateWidgetData(componentName, activityObj, R.id.first_activity_image,
                                            R.id.first_activity_name, R.id.first_activity_play, R.id.first_activity_duration);
                                } else if (i == 1) {
                                    updateActivityViews(R.id.second_activity_empty_shell, R.id.second_activity_layout);
                                    updateWidgetData(componentName, activityObj, R.id.second_activity_image,
                                            R.id.second_activity_name, R.id.second_activity_play, R.id.second_activity_duration);
                                } else if (i == 2) {
                                    updateActivityViews(R.id.third_activity_empty_shell, R.id.third_activity_layout);
                                    updateWidgetData(componentName, activityObj, R.id.third_activity_image,
                                            R.id.third_activity_name, R.id.third_activity_play, R.id.third_activity_duration);
                                    break;
                                }
                            }
                        }
                    } else {
                        // An empty list shows the message area with text that depends on mode.
                        Utility.getInstance().showWidgetMessage(remoteViews);
                        if (mode == 1) {
                            Utility.getInstance().setTxtForRemoteView(remoteViews, mContext, mContext.getResources().getString(R.string.resume_learning_no_data),
                                    "t_resumelearning_widget_no_data");
                        } else {
                            Utility.getInstance().setTxtForRemoteView(remoteViews, mContext, mContext.getResources().getString(R.string.learning_assignments_no_data),
                                    "t_learning_assignments_widget_no_data");
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                // Maps 401 to the session-expired text, 403 to the account-deactivated text, and
                // any other status to the server error; the message area is shown after the text
                // is set.
                if (responseData.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Utility.getInstance().setTxtForRemoteView(remoteViews, mContext, mContext.getResources().getString(R.string.unauthorized_error),
                            "t_session_expired");
                } else if (responseData.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                    Utility.getInstance().setTxtForRemoteView(remoteViews, mContext, mContext.getResources().getString(R.string.account_deactivated),
                            "t_account_deactivated");
                } else {
                    Utility.getInstance().setTxtForRemoteView(remoteViews, mContext, mContext.getResources().getString(R.string.server_error_msg),
                            "t_server_error_widget");
                }
                Utility.getInstance().showWidgetMessage(remoteViews);
            }
        } else {
            // A null result means doInBackground threw.
            Utility.getInstance().showWidgetMessage(remoteViews);
            Utility.getInstance().setTxtForRemoteView(remoteViews, mContext,
                    mContext.getResources().getString(R.string.server_error_msg), "t_server_error_widget");
        }
        // Runs on every path, so the widget always receives the final state of remoteViews.
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }


    /**
     * Argument order matters: the first id is set to GONE and the second to VISIBLE, so swapping
     * them reverses which view appears.
     */
    private void updateActivityViews(int idToHide, int idToShow) {
        remoteViews.setViewVisibility(idToHide, View.GONE);
        remoteViews.setViewVisibility(idToShow, View.VISIBLE);
    }


    /**
     * Binds one activity into one slot. The image loads asynchronously through Glide into a
     * CustomAppWidgetTarget, which refreshes the widget when the image arrives or falls back to
     * the default drawable on failure. An empty name leaves the name view untouched, and an empty
     * duration hides the duration view.
     */
    private void updateWidgetData(ComponentName componentName, ActivityObj activityObj, int activityImageID,
                                  int activityNameID, int activityPlayBtnID, int activityDurationID) {

        if(Utility.getInstance().isStringNotEmpty(activityObj.getMediaPath())) {
            String mediaPath = activityObj.getMediaPath();
            mediaPath = Utility.getInstance().getImagePath(mediaPath, mContext);
            CustomAppWidgetTarget target = new CustomAppWidgetTarget(mContext, activityImageID, remoteViews, componentName,
                    appWidgetManager, appWidgetIds);
            // RoundedCorners(4) rounds the bitmap's corners with a 4-pixel radius before it is
            // placed in the widget.
            Glide.with(mContext.getApplicationContext()).asBitmap().load(mediaPath)
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(4)))
                    .into(target);
        }

        if(Utility.getInstance().isStringNotEmpty(activityObj.getName()))
            remoteViews.setTextViewText(activityNameID, activityObj.getName());
        if(Utility.getInstance().isStringNotEmpty(activityObj.getDuration())) {
            remoteViews.setViewVisibility(activityDurationID, View.VISIBLE);
            remoteViews.setTextViewText(activityDurationID, activityObj.getDuration());
        } else {
            remoteViews.setViewVisibility(activityDurationID, View.GONE);
        }

        // Deep-link URI carrying the activity's primary key in the ActivityId query parameter.
        String urischema = "sumtotalmobileapp://?isFromNativeWidgets=true&deeplinkToActDetails=true&ActivityId=" +
                activityObj.getActivityPK();
        Intent clickIntentTemplate = new Intent(Intent.ACTION_VIEW, Uri.parse(urischema));
        // Every PendingIntent uses request code 0, but Intent matching compares the data URI, so
        // each ActivityId gets its own PendingIntent; FLAG_UPDATE_CURRENT refreshes one whose URI
        // is unchanged.
        PendingIntent clickPendingIntentTemplate = PendingIntent.getActivity(mContext, 0, clickIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(activityPlayBtnID, clickPendingIntentTemplate);
    }
}

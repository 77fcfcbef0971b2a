/*
 * Robolectric tests of both widget providers against LearningServer on loopback: each test stores
 * the server address and a user's token in the preferences, has the shadow AppWidgetManager add a
 * widget, and polls the main looper until the widget shows the server's answer with the expected
 * images. USERS holds one user per case, keyed by token. NATIVE graphics mode lets the loaded
 * bitmap be read pixel by pixel.
 */
package com.fenvivik.mobileapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;

import learningserver.LearningServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LearningWidgetTest {
    /**
     * Written with single quotes, which are turned into double quotes at setup, where A1 to A3 are
     * also filled in; the fourth activity of user four has no media path or duration.
     */
    private static final String USERS = "{"
            + "'one': {'lists': {'widget/resume-learning': [A1]}},"
            + "'two': {'lists': {'widget/resume-learning': [A1, A2]}},"
            + "'four': {'lists': {'widget/resume-learning': [A1, A2, A3, {'activityPK': 44, 'name': 'Fourth'}],"
            + "    'widget/learning-assignments': [A3]}},"
            + "'none': {'lists': {'widget/resume-learning': [], 'widget/learning-assignments': []}},"
            + "'nolist': {'lists': {}},"
            + "'gone': {'deactivated': true, 'lists': {'widget/resume-learning': [A1]}}}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    private LearningServer server;

    @Before
    public void startServer() throws Exception {
        Path data = folder.getRoot().toPath();
        // img/a.png is a black 12 by 10 PNG, since a new BufferedImage is all zero; img/lost.png,
        // named by A3, is never created.
        Files.createDirectory(data.resolve("img"));
        ImageIO.write(new BufferedImage(12, 10, BufferedImage.TYPE_INT_RGB), "png", data.resolve("img/a.png").toFile());
        // A1's media path is relative and A2's starts at the root; against the server URL both
        // reach img/a.png. A2's duration is empty.
        Files.writeString(data.resolve("users.json"), USERS
                .replace("A1", "{'activityPK': 11, 'name': 'First', 'duration': '15 min', 'mediaPath': 'img/a.png'}")
                .replace("A2", "{'activityPK': 22, 'name': 'Second', 'duration': '', 'mediaPath': '/img/a.png'}")
                .replace("A3", "{'activityPK': 33, 'name': 'Third', 'duration': '1 h', 'mediaPath': 'img/lost.png'}")
                .replace('\'', '"'));
        server = new LearningServer(data.resolve("users.json"));
        // url() ends in a slash, so relative media paths resolve under the server root.
        preference(Utility.SERVER_URL, server.url());
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void preference(String key, String value) {
        // commit() so that the value is stored before the widget reads it.
        context.getSharedPreferences(Constants.USER_PREFERENCES, 0).edit().putString(key, value).commit();
    }

    /** Lets the host add the widget, and waits until it shows the server's answer and the images that load. */
    private View show(Class<? extends AppWidgetProvider> provider, String token, int images) throws Exception {
        preference(Utility.AUTH_TOKEN, token);
        // Every call adds a new widget, which runs the provider's onUpdate.
        int id = widgets.createWidget(provider, R.layout.learning_widget);
        // About 30 seconds in 20 ms steps; while the message still reads the loading text and the
        // header is hidden, no answer has arrived.
        for (int i = 0; i < 1500; i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (text(widgets.getViewFor(id), R.id.widget_message).equals(context.getString(R.string.loading))
                    && visible(widgets.getViewFor(id), R.id.widget_top_layout).equals("-")) {
                continue;
            }
            // Glide updates the widget through its provider's name: the host redraws it from its RemoteViews.
            widgets.reconstructWidgetViewAsIfPhoneWasRotated(id);
            View view = widgets.getViewFor(id);
            int shown = 0;
            // Counts the image slots that hold a drawable, placeholders included; only a match
            // with images ends the wait, so callers pass how many images should show.
            for (int image : new int[]{R.id.first_activity_image, R.id.second_activity_image, R.id.third_activity_image}) {
                shown += ((ImageView) view.findViewById(image)).getDrawable() == null ? 0 : 1;
            }
            if (shown == images) {
                return view;
            }
        }
        fail("the widget did not finish");
        return null;
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static String visible(View widget, int... ids) {
        StringBuilder shown = new StringBuilder();
        for (int id : ids) {
            shown.append(widget.findViewById(id).getVisibility() == View.VISIBLE ? "+" : "-");
        }
        return shown.toString();
    }

    private String play(View widget, int id) {
        widget.findViewById(id).performClick();
        Intent intent = shadowOf(context).getNextStartedActivity();
        return intent.getAction() + " " + intent.getData();
    }

    @Test
    public void resumeLearningShowsUpToThreeActivities() throws Exception {
        View widget = show(ResumeLearningWidgetProvider.class, "one", 1);
        // With no langCode preference stored, en-us goes out as the lang-code header.
        assertEquals("en-us", server.langCode);
        assertEquals("First", text(widget, R.id.first_activity_name));
        assertEquals("15 min", text(widget, R.id.first_activity_duration));
        assertEquals("-", visible(widget, R.id.widget_progress_display_section));
        // Play starts a VIEW intent whose deep link carries the activity's activityPK, 11.
        assertEquals(Intent.ACTION_VIEW + " sumtotalmobileapp://?isFromNativeWidgets=true&deeplinkToActDetails=true&ActivityId=11",
                play(widget, R.id.first_activity_play));
        // With one activity, rows two and three give way to their empty shells.
        assertEquals("+-+-+", visible(widget, R.id.widget_top_section, R.id.second_activity_layout,
                R.id.second_activity_empty_shell, R.id.third_activity_layout, R.id.third_activity_empty_shell));
        // RoundedCorners(4): the corners of the opaque image are cut away.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.first_activity_image)).getDrawable()).getBitmap();
        // getPixel gives ARGB: the centre (6,5) stays opaque black, 0xFF000000, and the corner
        // (0,0) is 0.
        assertEquals("12x10 " + 0xFF000000 + " 0", bitmap.getWidth() + "x" + bitmap.getHeight() + " "
                + bitmap.getPixel(6, 5) + " " + bitmap.getPixel(0, 0));

        // A stored langCode replaces en-us in the header.
        preference("langCode", "fr-fr");
        widget = show(ResumeLearningWidgetProvider.class, "two", 2);
        assertEquals("fr-fr", server.langCode);
        assertEquals("Second", text(widget, R.id.second_activity_name));
        // A2's empty duration hides its duration view.
        assertEquals("-", visible(widget, R.id.second_activity_duration));
        assertEquals("+--+", visible(widget, R.id.second_activity_layout, R.id.second_activity_empty_shell,
                R.id.third_activity_layout, R.id.third_activity_empty_shell));

        widget = show(ResumeLearningWidgetProvider.class, "four", 3);
        assertEquals("Third", text(widget, R.id.third_activity_name));
        assertEquals("1 h", text(widget, R.id.third_activity_duration));
        // A3's image is missing on the server, so the default_rep_large placeholder fills the
        // slot.
        assertEquals(R.drawable.default_rep_large, shadowOf(((ImageView) widget.findViewById(R.id.third_activity_image))
                .getDrawable()).getCreatedFromResId());
        assertEquals(Intent.ACTION_VIEW + " sumtotalmobileapp://?isFromNativeWidgets=true&deeplinkToActDetails=true&ActivityId=33",
                play(widget, R.id.third_activity_play));
        // There are only three slots: the fourth activity is not shown and the third row is
        // filled.
        assertEquals("+-", visible(widget, R.id.third_activity_layout, R.id.third_activity_empty_shell));
    }

    @Test
    public void learningAssignmentsShowItsOwnList() throws Exception {
        // Same user, but this provider reads widget/learning-assignments, which holds only A3.
        View widget = show(LearningAssignmentsWidgetProvider.class, "four", 1);
        assertEquals("Third", text(widget, R.id.first_activity_name));
        assertEquals(Intent.ACTION_VIEW + " sumtotalmobileapp://?isFromNativeWidgets=true&deeplinkToActDetails=true&ActivityId=33",
                play(widget, R.id.first_activity_play));
        // The click started exactly one activity.
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void messagesTakeThePlaceOfTheActivities() throws Exception {
        View widget = show(ResumeLearningWidgetProvider.class, "none", 0);
        assertEquals(context.getString(R.string.resume_learning_no_data), text(widget, R.id.widget_message));
        // The header and the list are hidden and the message section is shown.
        assertEquals("--+", visible(widget, R.id.widget_top_layout, R.id.widget_content_section,
                R.id.widget_progress_display_section));
        // A translation stored under this key replaces the built-in no-data text.
        preference("t_learning_assignments_widget_no_data", "Aucune affectation");
        assertEquals("Aucune affectation", text(show(LearningAssignmentsWidgetProvider.class, "none", 0), R.id.widget_message));

        // An unknown token: the server answers 401.
        assertEquals(context.getString(R.string.unauthorized_error),
                text(show(ResumeLearningWidgetProvider.class, "unknown", 0), R.id.widget_message));
        // 403 for a deactivated user.
        assertEquals(context.getString(R.string.account_deactivated),
                text(show(ResumeLearningWidgetProvider.class, "gone", 0), R.id.widget_message));
        // A list the user lacks gets 404, shown as the general server error.
        assertEquals(context.getString(R.string.server_error_msg),
                text(show(ResumeLearningWidgetProvider.class, "nolist", 0), R.id.widget_message));
        // With the server stopped the request fails, and the same message shows.
        server.close();
        assertEquals(context.getString(R.string.server_error_msg),
                text(show(ResumeLearningWidgetProvider.class, "one", 0), R.id.widget_message));
    }
}

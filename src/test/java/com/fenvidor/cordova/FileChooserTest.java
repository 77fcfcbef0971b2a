/*
 * Robolectric tests of the FileChooser Cordova plugin, driven the way the page drives it:
 * PluginManager.exec with a callback id, while the mocked webView captures each PluginResult sent
 * back. Activity results and permission answers go back in through CordovaInterfaceImpl, as
 * Android would deliver them. Table serves as the picker's and MediaStore's content provider.
 */
package com.fenvidor.cordova;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    /** A content provider over one table of files, in place of Android's. */
    public static class Table extends ContentProvider {
        /**
         * Created with no path, so the database lives in memory and each provider instance starts
         * empty.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // Column names match the _id, _data and _display_name that MediaStore and
            // OpenableColumns use, so the plugin's projections find them; _id grows with each
            // insert.
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The uri is ignored, so a query on one item's uri returns every row unless a
            // selection narrows it.
            return db.query("files", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("files", null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private AppCompatActivity activity;
    private CordovaInterfaceImpl cordova;
    private final CordovaWebView webView = mock(CordovaWebView.class);
    private PluginManager pluginManager;
    private File file;

    @Before
    public void startHost() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        cordova = new CordovaInterfaceImpl(activity);
        when(webView.getContext()).thenReturn(activity);
        ConfigXmlParser parser = new ConfigXmlParser();
        // Reads the app's config.xml, which must declare FileChooser for exec to reach it.
        parser.parse(activity);
        pluginManager = new PluginManager(webView, cordova, parser.getPluginEntries());
        pluginManager.init();
        file = new File(activity.getFilesDir(), "notes.txt");
        // Five UTF-8 bytes, which getArrayBuffer must send back unchanged.
        Files.writeString(file.toPath(), "hello");
    }

    private void grant() {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
    }

    /** Runs the action as the page's call through the bridge does, and waits for its answer. */
    private PluginResult exec(String action, String args) throws Exception {
        call(action, args);
        return answer();
    }

    private void call(String action, String args) {
        // Every call uses the same callback id, so each test reads one answer before making the
        // next call.
        pluginManager.exec("FileChooser", action, "callback", args);
    }

    private PluginResult answer() throws Exception {
        ArgumentCaptor<PluginResult> results = ArgumentCaptor.forClass(PluginResult.class);
        // Up to 1500 rounds of 20 ms, about 30 seconds, since the plugin may answer from another
        // thread; idle() first runs any work posted to the main looper.
        for (int i = 0; i < 1500; i++, Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            verify(webView, atLeastOnce()).sendPluginResult(results.capture(), eq("callback"));
            PluginResult last = results.getValue();
            // A NO_RESULT kept open only says an answer will follow, so polling goes on; any other
            // status, or a result that closes the callback, is the answer. getValue() gives the
            // latest capture.
            if (!last.getKeepCallback() || last.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) {
                return last;
            }
        }
        fail("no answer");
        return null;
    }

    private String fileArgs() {
        return "[{\"file_path\": \"" + file.getPath() + "\"}]";
    }

    private static String error(PluginResult result) {
        // Status name from its ordinal, then the message as sent, where a string keeps its JSON
        // quotes, e.g. ERROR "File not available".
        return PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage();
    }

    @Test
    public void openPicksAFileAndAnswersWithItsLocalCopy() throws Exception {
        grant();
        Table picker = Robolectric.setupContentProvider(Table.class, "picker");
        ContentValues values = new ContentValues();
        values.put("_display_name", "report.pdf");
        Uri picked = picker.insert(Uri.parse("content://picker/files"), values);
        // openInputStream on the picked uri reads these bytes, so the copy holds hello, 5 bytes.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("hello".getBytes()));

        call("open", "[{\"mime_type\": \"application/pdf\"}]");
        // The plugin has started a chooser around an ACTION_GET_CONTENT intent, which travels in
        // EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent intent = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " " + Intent.ACTION_GET_CONTENT + " application/pdf",
                chooser.intent.getAction() + " " + intent.getAction() + " " + intent.getType());
        // Answers with the request code the plugin used, as Android would when the picker returns.
        cordova.onActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(picked));
        JSONObject copy = new JSONObject(answer().getMessage());
        // The name comes from the picker's display name, the size from the copied bytes.
        assertEquals("report.pdf application/pdf 5", copy.getString("name") + " " + copy.getString("type") + " " + copy.getLong("size"));
        assertEquals("hello", Files.readString(new File(copy.getString("path")).toPath()));

        call("open", "[{}]");
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("*/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        cordova.onActivityResult(chooser.requestCode, Activity.RESULT_CANCELED, null);
        // A cancel still answers the call, with an error.
        assertEquals("ERROR \"File picker was canceled\"", error(answer()));

        call("open", "[{}]");
        // RESULT_OK with no data uri gets an error of its own, not the cancel one.
        cordova.onActivityResult(shadowOf(activity).getNextStartedActivityForResult().requestCode, Activity.RESULT_OK, new Intent());
        assertEquals("ERROR \"File uri was null\"", error(answer()));
    }

    @Test
    public void getLatestPicAnswersWithTheNewestImage() throws Exception {
        grant();
        // Table takes the MediaStore authority, so the plugin's image query reads this table,
        // still empty here.
        Table media = Robolectric.setupContentProvider(Table.class, MediaStore.AUTHORITY);
        Uri images = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        assertEquals("ERROR \"No records available\"", error(exec("getLatestPic", "[]")));
        ContentValues noPath = new ContentValues();
        // A record without a _data path gives an error answer; only the status is checked.
        noPath.putNull(MediaStore.Images.Media.DATA);
        media.insert(images, noPath);
        assertEquals(PluginResult.Status.ERROR.ordinal(), exec("getLatestPic", "[]").getStatus());

        File newest = new File(activity.getFilesDir(), "newest.png");
        // notes.txt goes in before newest.png, so newest.png is the last row; newest.png is never
        // written to disk.
        for (File image : new File[]{file, newest}) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, image.getPath());
            media.insert(images, values);
        }
        JSONObject picture = new JSONObject(exec("getLatestPic", "[]").getMessage());
        assertEquals(newest.getPath() + " newest.png image/png", picture.getString("path") + " "
                + picture.getString("name") + " " + picture.getString("type"));
    }

    @Test
    public void getArrayBufferAnswersWithTheFileBytes() throws Exception {
        grant();
        PluginResult bytes = exec("getArrayBuffer", fileArgs());
        // Byte answers are carried Base64-encoded and marked with the ARRAYBUFFER message type.
        assertEquals(PluginResult.MESSAGE_TYPE_ARRAYBUFFER, bytes.getMessageType());
        assertArrayEquals("hello".getBytes(), Base64.decode(bytes.getMessage(), Base64.DEFAULT));
        // A path to no file and options with no file_path give different errors.
        assertEquals("ERROR \"File not available\"", error(exec("getArrayBuffer", "[{\"file_path\": \"/no/such/file\"}]")));
        assertEquals("ERROR \"not valid file path\"", error(exec("getArrayBuffer", "[{}]")));
    }

    private void grantWhenAsked(String action, String args) throws Exception {
        // Denied first so the call asks for permission; granted before the answer is fed back, so
        // the plugin's recheck passes.
        shadowOf(activity.getApplication()).denyPermissions(STORAGE);
        call(action, args);
        grant();
        // Reuses the request code of the plugin's last request, with both permissions granted.
        cordova.onRequestPermissionResult(shadowOf(activity).getLastRequestedPermission().requestCode, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void actionsAskForStoragePermissionsFirst() throws Exception {
        // No grant yet: the plugin asks for both storage permissions instead of reading the file.
        call("getArrayBuffer", fileArgs());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);
        // One denial is enough for an error answer, whose message is the number 20.
        cordova.onRequestPermissionResult(request.requestCode, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("ERROR 20", error(answer()));

        // A grant goes on with the action that was asked for.
        grantWhenAsked("getArrayBuffer", fileArgs());
        assertEquals(PluginResult.MESSAGE_TYPE_ARRAYBUFFER, answer().getMessageType());
        grantWhenAsked("open", "[{}]");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // A fresh, empty MediaStore table, so the getLatestPic that goes on after the grant finds
        // no records.
        Robolectric.setupContentProvider(Table.class, MediaStore.AUTHORITY);
        grantWhenAsked("getLatestPic", "[]");
        assertEquals("ERROR \"No records available\"", error(answer()));

        // No such action: Cordova answers INVALID_ACTION, and only the status word is checked.
        call("delete", "[]");
        assertEquals("INVALID_ACTION", error(answer()).split(" ")[0]);
    }
}

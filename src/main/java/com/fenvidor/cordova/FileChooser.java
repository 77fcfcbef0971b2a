/*
 * Exposes three actions to JavaScript: opening the system file picker, returning the newest image
 * in external media storage, and reading a file path's bytes. Each action first checks both
 * storage permissions. If they are missing, it requests them with its own request code, and
 * onRequestPermissionResult replays the action using the args saved from the last execute call.
 * The callback and args fields are overwritten by every execute, so replies go to the most recent
 * caller. Picker results arrive in onActivityResult, which hands the chosen URI to
 * CopyFileToTempAsync; that task replies with the JSON built by getFileObject.
 */
package com.fenvidor.cordova;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import cordova.plugin.sumtotal.generic.CustomProgressBar;
import cordova.plugin.sumtotal.sketch.socialsharing.PermissionHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class FileChooser extends CordovaPlugin {

    private static final String TAG = "FileChooser";

    private static final String ACTION_OPEN = "open";
    /**
     * Request code for the picker activity; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int PICK_FILE_REQUEST = 1;

    /**
     * Context from the latest execute call, used by every asynchronous reply except the copy task,
     * which captures its own reference.
     */
    CallbackContext callback;

    /**
     * Every action needs both entries granted; execute checks indexes 0 and 1 explicitly.
     */
    private String[] PERMISSIONS = {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Sent as the error payload when any requested permission is denied.
     */
    private int PERMISSION_DENIED_ERROR = 20;
    /**
     * Request codes passed to requestPermissions; onRequestPermissionResult switches on them to
     * rerun the matching action.
     */
    protected final int FILE_CHOOSER = 21;
    protected final int GET_LAST_TAKEN_PIC = 22;
    protected final int GET_BYTE_ARRAY = 23;

    /**
     * Kept so that a permission grant can replay the action with the same options object.
     */
    private CordovaArgs args;

    /**
     * Returns true for the three known actions even when permission must be requested first,
     * because the real reply comes later through the stored callback; any other action returns
     * false.
     */
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        this.callback = callbackContext;
        this.args = args;

        if (action.equals(ACTION_OPEN)) {
            if (PermissionHelper.hasPermission(this, PERMISSIONS[0])
                    && PermissionHelper.hasPermission(this, PERMISSIONS[1])) {
                // getJSONObject(0) throws JSONException when the first argument is not an object,
                // and that exception leaves execute.
                chooseFileFromFolder(args.getJSONObject(0));
            } else {
                PermissionHelper.requestPermissions(this, FILE_CHOOSER, PERMISSIONS);
            }

            return true;
        } else if (action.equals("getLatestPic")) {
            if (PermissionHelper.hasPermission(this, PERMISSIONS[0])
                    && PermissionHelper.hasPermission(this, PERMISSIONS[1])) {
                getLastTakenPic();
            } else {
                PermissionHelper.requestPermissions(this, GET_LAST_TAKEN_PIC, PERMISSIONS);
            }

            return true;
        } else if (action.equals("getArrayBuffer")) {
            if (PermissionHelper.hasPermission(this, PERMISSIONS[0])
                    && PermissionHelper.hasPermission(this, PERMISSIONS[1])) {
                getArrayBuffer(args.getJSONObject(0));
            } else {
                PermissionHelper.requestPermissions(this, GET_BYTE_ARRAY, PERMISSIONS);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends NO_RESULT with keepCallback so the JavaScript callback stays registered until
     * onActivityResult answers; exceptions here are only printed.
     */
    private void chooseFileFromFolder(final JSONObject options) {
        try {
            final PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callback.sendPluginResult(pluginResult);

            chooseFile(options, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void chooseFile(JSONObject options, CallbackContext callbackContext) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);

        try {

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // For example, {"mime_type":"application/pdf"} limits the picker to that type, while a
            // missing key or "" falls back to any type.
            if (options.has("mime_type")
                    && options.getString("mime_type") != null
                    && !options.getString("mime_type").equals("")) {
                intent.setType(options.getString("mime_type"));
            } else {
                intent.setType("*/*");
            }
            // CATEGORY_OPENABLE limits the picker to content that can be opened as a stream, and
            // EXTRA_LOCAL_ONLY asks for content already on the device.
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            Intent chooser = Intent.createChooser(intent, "Select File");
            // Passing this plugin routes the result to its onActivityResult with request code 1.
            cordova.startActivityForResult(FileChooser.this, chooser,
                    PICK_FILE_REQUEST);

            pluginResult.setKeepCallback(true);
            callbackContext.sendPluginResult(pluginResult);
        } catch (Exception e) {
            e.printStackTrace();
            pluginResult.setKeepCallback(false);
            // On failure, NO_RESULT is sent without keepCallback, which releases the JavaScript
            // callback without delivering data.
            callbackContext.sendPluginResult(pluginResult);
        }
    }

    /**
     * Replies with getFileObject for the DATA path of the image with the highest _ID, or with the
     * error "No records available" when the query returns no rows.
     */
    private void getLastTakenPic() {
        try {

            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callback.sendPluginResult(pluginResult);

            final ContentResolver cr = this.cordova.getActivity().getContentResolver();
            String[] projection = new String[]{MediaStore.Images.Media.DATA};

            // The query and the reply run on Cordova's thread pool; any exception there is
            // reported through callback.error with its message.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {

                        Cursor cur = null;
                        // From API 30 the limit and sort go in a query Bundle; older versions
                        // append LIMIT to the sort string. Both sort by _ID descending and take
                        // one row.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            Bundle queryArgs = new Bundle();
                            queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
                            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{MediaStore.Images.Media._ID});
                            queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);

                            cur = cr.query(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), projection, queryArgs, null);

                        } else {
                            String orderBy = MediaStore.Images.Media._ID + " DESC LIMIT 1";
                            cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                                    null, null, orderBy);
                        }

                        // The cursor is closed on both branches before or after replying.
                        if (cur.getCount() > 0 && cur.moveToFirst()) {
                            String filePath = cur.getString(cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                            File f = new File(filePath);
                            callback.success(getFileObject(f));
                            cur.close();
                        } else {
                            cur.close();
                            callback.error("No records available");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.error(e.getMessage());
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
            callback.error(e.getMessage());
        }
    }


    /**
     * Requires a "file_path" key and an existing file; otherwise it replies "not valid file path"
     * or "File not available". The stream is opened on the calling thread and then read on the
     * thread pool.
     */
    private void getArrayBuffer(JSONObject options) {
        try {
            PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
            pluginResult.setKeepCallback(true);
            callback.sendPluginResult(pluginResult);

            if (options.has("file_path")) {
                File f = new File(options.getString("file_path"));
                if (f.exists()) {
                    final InputStream is = new FileInputStream(f);
                    try {
                        cordova.getThreadPool().execute(new Runnable() {
                            public void run() {
                                // try-with-resources closes the stream whether the read succeeds
                                // or fails.
                                try (InputStream in = is) {
                                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                                    byte[] buf = new byte[8 * 1024];
                                    // Reads 8 KiB chunks until read returns -1. A 20000-byte file
                                    // takes reads of 8192, 8192 and 3616 bytes, and the byte[]
                                    // overload of success delivers the result to JavaScript as
                                    // binary data.
                                    for (int n; (n = in.read(buf, 0, buf.length)) > 0;)
                                        os.write(buf, 0, n);
                                    callback.success(os.toByteArray());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    callback.error(e.getMessage());
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.error(e.getMessage());
                    }

                } else {
                    callback.error("File not available");
                }
            } else {
                callback.error("not valid file path");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows a progress indicator on the UI thread, resolves the picked URI to a file path in the
     * background, then hides the indicator and replies on the UI thread. It replies to the
     * callback captured at construction, so a later execute call does not redirect this reply.
     */
    public class CopyFileToTempAsync extends AsyncTask<Void, Void, File> {

        Uri uri;
        ProgressDialog progressDialog;
        CallbackContext callbackContext;
        Context mContext;

        CopyFileToTempAsync(Context context, Uri selectedUri, CallbackContext callbackContext){
            uri = selectedUri;
            this.callbackContext = callbackContext;
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            CustomProgressBar.getInstance().showProgress(mContext);
        }

        @Override
        protected File doInBackground(Void... voids) {
            // The path comes from ImageFilePath.getDriveFilePath, which receives the picked URI
            // and the activity context.
            String fileName = ImageFilePath.getDriveFilePath(uri, mContext);

            return new File(fileName);
        }

        @Override
        protected void onPostExecute(File f) {
            super.onPostExecute(f);
            CustomProgressBar.getInstance().hideProgress();
            callbackContext.success(getFileObject(f));
        }

    }


    /**
     * Handles only request code 1 and only while a callback exists. RESULT_OK with a URI starts
     * the copy task, a null URI or a cancel replies with an error string, and any other result
     * code is sent as an integer error.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_FILE_REQUEST && callback != null) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();

                if (uri != null) {

                    // copy content from cloud source to temporary folder
                    try {
                        new CopyFileToTempAsync(cordova.getActivity(), uri, callback).execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    callback.error("File uri was null");
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                // User canceled the file picker.
                callback.error("File picker was canceled");
            } else {
                // An error occurred.
                callback.error(resultCode);
            }
        }
    }

    /**
     * Builds {path, name, type, size}. For example, /sdcard/a.jpg gives name "a.jpg", type
     * "image/jpeg" and size in bytes. A JSON error is printed and the partly filled object is
     * still returned.
     */
    private JSONObject getFileObject(File f) {
        JSONObject obj = new JSONObject();

        try {

            obj.put("path", f.getAbsolutePath());
            obj.put("name", f.getName());
            obj.put("type", getMimeType(f.getAbsolutePath()));
            obj.put("size", f.length());


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return obj;
    }

    /**
     * Looks up the MIME type from the path's extension; a path with no known extension yields
     * null, and JSONObject.put with a null value leaves "type" out of the object.
     */
    private String getMimeType(String path) {

        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String mimeType = null;
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) throws JSONException {
        // A single denied permission ends the flow with error code 20, and no action is replayed.
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_DENIED) {
                this.callback.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, PERMISSION_DENIED_ERROR));
                return;
            }
        }
        // Replays the action for the granted request code with the saved args; when args is null,
        // nothing is sent.
        switch (requestCode) {
            case FILE_CHOOSER:
                if (this.args != null) {
                    chooseFileFromFolder(this.args.getJSONObject(0));
                }
                break;
            case GET_LAST_TAKEN_PIC:
                if (this.args != null) {
                    getLastTakenPic();
                }
                break;

            case GET_BYTE_ARRAY:
                if (this.args != null) {
                    getArrayBuffer(this.args.getJSONObject(0));
                }
                break;
        }
    }
}

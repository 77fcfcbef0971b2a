/*
 * Keeps at most one spinner dialog on screen through a shared, lazily made instance: showing
 * dismisses any earlier dialog first, and hiding drops the reference even when nothing was
 * showing.
 */
package cordova.plugin.sumtotal.generic;

import android.app.ProgressDialog;
import android.content.Context;

public class CustomProgressBar {

    private static CustomProgressBar instance;

    private ProgressDialog progressDialog;

    public static synchronized CustomProgressBar getInstance() {
        if (instance == null) {
            instance = new CustomProgressBar();
        }
        return instance;
    }

    public void showProgress(Context context) {
        hideProgress();
        // Indeterminate, not cancelable by the user, with no title or message.
        progressDialog = ProgressDialog.show(context, null, null, true, false);
    }

    public void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }
}

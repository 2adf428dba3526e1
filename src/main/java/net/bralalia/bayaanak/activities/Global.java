package net.bralalia.bayaanak.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

public class Global {

    public static String token = "";
    private static ProgressDialog progressDialog;

    /**
     * Shows one modal progress dialog in place of any shown; a dialog needs an Activity, so
     * another context shows none. Runs on the UI thread, as a page's JavaScript calls it too.
     */
    public static void showProgress(Context context, final int message) {
        if (!(context instanceof Activity)) {
            return;
        }
        final Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage(activity.getString(message));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
    }

    public static void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public static void showMessage(Context context, int message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}

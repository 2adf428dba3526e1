/*
 * Answers whether the device has a connected active network, through one shared instance whose
 * context each getInstance call replaces with the application context.
 */
package net.bralalia.bayaanak;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AppStatus {

    private static AppStatus instance = new AppStatus();
    private Context context;

    public static AppStatus getInstance(Context ctx) {
        instance.context = ctx.getApplicationContext();
        return instance;
    }

    public boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network comes back as null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }
}

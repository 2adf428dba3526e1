/*
 * Keeps the process-wide application instance and loads the saved token into Global at start. It
 * also lazily creates one Volley request queue that every addToRequestQueue call shares.
 */
package net.bralalia.bayaanak;

import android.app.Application;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import net.bralalia.bayaanak.activities.Global;

public class MyApplication extends Application {

    private static MyApplication mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Read before any activity runs, so requests see the token saved at an earlier sign-in.
        Global.token = getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("token", "");
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // The queue is built on first use rather than in onCreate.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        mRequestQueue.add(request);
    }
}

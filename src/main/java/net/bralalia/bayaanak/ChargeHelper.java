/*
 * Talks to the app server about the user's charge, meaning their package and remaining words and
 * days. Each method builds one authenticated POST request with CustomStringRequest, queues it
 * through MyApplication, and reports the outcome later from the Volley response or error callback.
 * Each public method answers through its own listener interface, and the constructor overload sets
 * which one this instance holds. isCharged keeps a yes/no answer in the "prefs" SharedPreferences
 * so that repeat calls within a day can skip the network. The decrease, applycharge and
 * checkcharge responses overwrite the shared remained_words and remained_days fields.
 */
package net.bralalia.bayaanak;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.bralalia.bayaanak.activities.Global;

public class ChargeHelper {

    /**
     * Used to open the "prefs" SharedPreferences and to show messages and progress, including from
     * callbacks that run after the calling method has returned.
     */
    public Context context;
    /**
     * Last remaining-words and remaining-days values from a successful decreaseCharge, applyCharge
     * or checkCharge response. They stay at 0 until such a response arrives.
     */
    public int remained_words;
    public long remained_days;
    public boolean is_valid = false;

    /**
     * Only one listener is assigned per instance, by whichever constructor is used. The others
     * stay null, which is why every callback site null-checks before calling.
     */
    CheckChargeListener chl;
    ApplyChargeListener applyChargeListener;
    DecreaseChargeListener decreaseChargeListener;

    GetCurrentPackageListener getCurrentPackageListener;
    IsChargedListener isChargedListener;
    AddPackageListener addPackageListener;

    /**
     * Each overload stores the context and exactly one listener and starts both counters at zero.
     * Choose the overload that matches the method you will call, or that method's result will
     * reach no listener.
     */
    public ChargeHelper(Context context, CheckChargeListener listener) {
        this.remained_days = 0;
        this.remained_words = 0;
        this.chl = listener;
        this.context = context;

    }

    public ChargeHelper(Context context, ApplyChargeListener listener) {
        this.remained_days = 0;
        this.remained_words = 0;
        this.applyChargeListener = listener;
        this.context = context;

    }

    public ChargeHelper(Context context, GetCurrentPackageListener listener) {
        this.remained_days = 0;
        this.remained_words = 0;
        this.getCurrentPackageListener = listener;
        this.context = context;

    }

    /**
     * This overload does not assign the counters. They keep Java's default of 0, so the starting
     * state matches the other overloads.
     */
    public ChargeHelper(Context context, AddPackageListener listener) {
        this.addPackageListener = listener;
        this.context = context;

    }


    public ChargeHelper(Context context, DecreaseChargeListener listener) {
        this.remained_days = 0;
        this.remained_words = 0;
        this.decreaseChargeListener = listener;
        this.context = context;

    }


    public ChargeHelper(Context context, IsChargedListener listener) {
        this.remained_days = 0;
        this.remained_words = 0;
        this.isChargedListener = listener;
        this.context = context;

    }

    /**
     * Tells the IsChargedListener whether the user currently has a valid charge. It answers from
     * the cached "ischarged" flag when that flag was written less than a day ago, and otherwise
     * asks the getcurrentpackage endpoint and caches the new answer with the current time.
     */
    public void isCharged(){

        SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // reuse the cached charge state if it was checked today
        if (pref.contains("ischarged")){

            // Elapsed milliseconds are truncated to whole days, so the cache lasts 24 hours from
            // the last check rather than until midnight. For example, a check at 09:00 followed by
            // a call at 08:00 the next day gives 23 hours and 0 days, so the cache is reused. A
            // call at 09:30 gives 1 day, so the server is asked. A stored time less than a day
            // ahead of the clock also truncates to 0.
            Date today = Calendar.getInstance().getTime();
            long checkDate = pref.getLong("chargecheckdate",0);
            long diff=today.getTime()-checkDate;
            long days = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
            if (days==0){

                if ( pref.getBoolean("ischarged",false) ){
                    if (isChargedListener != null) {
                        isChargedListener.success();

                    }
                }else{
                    // A cached false reports failure right away, with the message, and makes no
                    // request.
                    Global.showMessage(context, R.string.charge_finished);
                    if (isChargedListener != null) {
                        isChargedListener.fail();
                    }
                }

                // Returning here keeps a fresh cached answer from also sending a server request.
                return;
            }
        }

        // When offline, only the unknown_error message is shown. The listener gets no call and the
        // cache is left as it was.
        if (AppStatus.getInstance(context).isOnline()){

            String url = Define.SERVER + "/api/getcurrentpackage";

            CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, url,
                    new Response.Listener<CustomStringRequest.ResponseM>() {
                        @Override
                        public void onResponse(CustomStringRequest.ResponseM result) {

                            // Both valid and invalid answers are cached with the current time, so
                            // either one suppresses server checks for the next 24 hours.
                            SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();

                            if (result.isSuccessful()) {

                                if (result.getIsValid() == 1) {

                                    editor.putBoolean("ischarged", true);
                                    editor.putLong("chargecheckdate", Calendar.getInstance().getTime().getTime());
                                    editor.apply();

                                    if (isChargedListener != null) {
                                        isChargedListener.success();


                                    }
                                } else {
                                    editor.putBoolean("ischarged", false);
                                    editor.putLong("chargecheckdate", Calendar.getInstance().getTime().getTime());
                                    editor.apply();

                                    Global.showMessage(context, R.string.charge_finished);
                                    if (isChargedListener != null) {
                                        isChargedListener.fail();
                                    }
                                }

                            } else {
                                // An unsuccessful result writes nothing to the cache and calls no
                                // listener. Only the CHARGE_FINISHED code produces a message.
                                if (result.getCode() == CustomStringRequest.CODES.CHARGE_FINISHED.value()) {
                                    Global.showMessage(context, R.string.charge_finished);
                                }

                            }

                        }
                    },
                    new Response.ErrorListener() {
                        // Network failures here produce no message, no listener call and no cache
                        // write.
                        @Override
                        public void onErrorResponse(VolleyError error) {


                        }
                    }
                    ) {

                // The token is read from prefs when Volley asks for headers, so the most recently
                // saved token is the one that gets sent.
                @Override
                public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                    String myToken = pref.getString("token", "");
                    params.put("Authorization", "Bearer " + myToken);
                    return params;
                }

            };

            MyApplication.getInstance().addToRequestQueue(stringRequest);
        }else{
            Global.showMessage(context, R.string.unknown_error);
        }

    }

    /**
     * Queries the same endpoint as isCharged but behind a progress dialog. It stores the "ispro"
     * and "expdate" values in prefs and does not touch the "ischarged" cache. Every path,
     * including network errors, ends in exactly one success or fail call.
     */
    public void getCurrentPackage() {

        Global.showProgress(context, R.string.wait_pm);

        String url = Define.SERVER + "/api/getcurrentpackage";

        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, url,
                new Response.Listener<CustomStringRequest.ResponseM>() {
                    @Override
                    public void onResponse(CustomStringRequest.ResponseM result) {
                        // The progress dialog opened before queuing is closed first, on this path
                        // and on the error path, so it never outlives the request.
                        Global.hideProgress();

                        if (result.isSuccessful()) {

                            SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            // The pro flag and expiry date are saved on any successful response,
                            // even when the package turns out not to be valid.
                            editor.putBoolean("ispro",result.isPro());
                            editor.putString("expdate", result.getExpDate());
                            editor.apply();


                            if (result.getIsValid() == 1) {

                                if (getCurrentPackageListener != null) {
                                    getCurrentPackageListener.success();
                                }
                            } else {

                                Global.showMessage(context, R.string.charge_finished);

                                if (getCurrentPackageListener != null) {
                                    getCurrentPackageListener.fail();
                                }

                            }

                        } else {
                            // The charge_finished message appears only for that server code, but
                            // fail is reported for every unsuccessful response.
                            if (result.getCode() == CustomStringRequest.CODES.CHARGE_FINISHED.value()) {
                                Global.showMessage(context, R.string.charge_finished);
                            }

                            if (getCurrentPackageListener != null) {
                                getCurrentPackageListener.fail();
                            }
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Global.hideProgress();
                        if (getCurrentPackageListener != null) {
                            getCurrentPackageListener.fail();
                        }

                    }
                }
                ) {

            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                String myToken = pref.getString("token", "");
                params.put("Authorization", "Bearer " + myToken);
                return params;
            }

        };

        MyApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Silent variant of getCurrentPackage. It shows no progress or messages and writes nothing to
     * prefs, and only success or fail on the listener carries the outcome.
     */
    public void getCurrentPackage2() {

        String url = Define.SERVER + "/api/getcurrentpackage";

        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, url,
                new Response.Listener<CustomStringRequest.ResponseM>() {
                    @Override
                    public void onResponse(CustomStringRequest.ResponseM result) {

                        if (result.isSuccessful()) {

                            if (result.getIsValid() == 1) {

                                if (getCurrentPackageListener != null) {
                                    getCurrentPackageListener.success();
                                }
                            } else {

                                if (getCurrentPackageListener != null) {
                                    getCurrentPackageListener.fail();
                                }

                            }

                        } else {

                            if (getCurrentPackageListener != null) {
                                getCurrentPackageListener.fail();
                            }
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getCurrentPackageListener != null) {
                            getCurrentPackageListener.fail();
                        }
                    }
                }
               ) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                String myToken = pref.getString("token", "");
                params.put("Authorization", "Bearer " + myToken);
                return params;
            }

        };

        MyApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Asks the server to add the package with the given id. Only success reaches
     * AddPackageListener, since the interface has no failure method. Server refusals and network
     * errors are reported to the user through messages instead.
     */
    public void addPackage(final int id) {

        Global.showProgress(context, R.string.wait_pm);

        String url = Define.SERVER + "/api/addpackage";

        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, url,
                new Response.Listener<CustomStringRequest.ResponseM>() {
                    @Override
                    public void onResponse(CustomStringRequest.ResponseM result) {
                        Global.hideProgress();
                        if (result.isSuccessful()) {

                            if (addPackageListener != null) {
                                addPackageListener.success();
                            }

                        } else {
                            // The ALREADY_HAS_PACKAGE code gets its own already_charged message.
                            // Every other failure code shows unknown_error.
                            if (result.getCode() == CustomStringRequest.CODES.ALREADY_HAS_PACKAGE.value()) {
                                Global.showMessage(context, R.string.already_charged);
                            } else {
                                Global.showMessage(context, R.string.unknown_error);
                            }
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Global.hideProgress();
                        Global.showMessage(context, R.string.connection_error);

                    }
                }
                ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The id is sent as its decimal string, so 7 becomes "7".
                params.put("id", "" + id);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                SharedPreferences pref = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                String myToken = pref.getString("token", "");
                params.put("Authorization", "Bearer " + myToken);
                return params;
            }

        };

        MyApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Asks the server to subtract count from the charge, sending it as the "decrease" form field.
     * The remaining words and days from the reply are stored in the shared fields before deciding
     * what to report.
     */
    public void decreaseCharge(final int count) {

        Global.showProgress(context, R.string.wait_pm);

        String url = Define.SERVER + "/api/decrease";

        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, url,
                new Response.Listener<CustomStringRequest.ResponseM>() {
                    @Override
                    public void onResponse(CustomStringRequest.ResponseM result) {
                        Global.hideProgress();
                        if (result.isSuccessful()) {

                            remained_words = result.getRemainedWords();
                            remained_days = result.getRemainedDays();
                            // The listener fires only when both remainders are positive. With days
                            // 3 and words 0, the charge_finished message is shown and no callback
                            // is made, but the fields still hold 3 and 0.
                            if (remained_days > 0 && remained_words > 0) {

                                if (decreaseChargeListener != null) {
                                    decreaseChargeListener.callback(remained_words, remained_days);
                                }
                            } else {
                                Global.showMessage(context, R.string.charge_finished);
                            }
                        } else {
                            if (result.getCode() == CustomStringRequest.CODES.CHARGE_FINISHED.value()) {
                                Global.showMessage(context, R.string.charge_finished);
                            } else {
                                Global.showMessage(context, R.string.unknown_error);
                            }
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Global.hideProgress();
                        Global.showMessage(context, R.string.connection_error);

                    }
                }
                ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("decrease", String.valueOf(count));
                return params;
            }

            // The token comes from Global.token in memory rather than prefs. This differs from
            // isCharged, getCurrentPackage and addPackage, so the two sources must agree for all
            // requests to authenticate the same way.
            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "Bearer " + Global.token);
                return params;
            }

        };

        MyApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Redeems a charge code with the server. On success it stores the returned remainders and
     * passes them to ApplyChargeListener without checking them, so a zero count still reaches the
     * callback. An unsuccessful response just closes the progress dialog, with no message or
     * callback.
     */
    public void applyCharge(final String code) {

        Global.showProgress(context, R.string.wait_pm);

        String url = Define.SERVER + "/api/applycharge";

        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, url,
                new Response.Listener<CustomStringRequest.ResponseM>() {
                    @Override
                    public void onResponse(CustomStringRequest.ResponseM result) {
                        Global.hideProgress();
                        if (result.isSuccessful()) {

                            remained_words = result.getRemainedWords();
                            remained_days = result.getRemainedDays();


                            if (applyChargeListener != null) {
                                applyChargeListener.callback(remained_words, remained_days);
                            }
                        }


                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Global.hideProgress();
                        Global.showMessage(context, R.string.connection_error);

                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The code string is sent exactly as passed in, under the "code" form field.
                params.put("code", code);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "Bearer " + Global.token);
                return params;
            }

        };

        MyApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Asks the server for the current remaining words and days and passes them to
     * CheckChargeListener only when both are positive. with_message controls whether server-side
     * outcomes show charge_finished or unknown_error. Connection errors show their message either
     * way. No progress dialog is opened here, though hideProgress is still called in both
     * callbacks.
     */
    public boolean checkCharge(final boolean with_message) {

        String url = Define.SERVER + "/api/checkcharge";

        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, url,
                new Response.Listener<CustomStringRequest.ResponseM>() {
                    @Override
                    public void onResponse(CustomStringRequest.ResponseM result) {
                        Global.hideProgress();
                        if (result.isSuccessful()) {

                            remained_words = result.getRemainedWords();
                            remained_days = result.getRemainedDays();
                            if (remained_days > 0 && remained_words > 0) {

                                if (chl != null) {
                                    chl.callback(remained_words, remained_days);
                                }
                            } else {
                                if (with_message)
                                    Global.showMessage(context, R.string.charge_finished);
                            }

                        } else {

                            if (with_message) {
                                if (result.getCode() == CustomStringRequest.CODES.CHARGE_FINISHED.value()) {
                                    Global.showMessage(context, R.string.charge_finished);
                                } else {
                                    Global.showMessage(context, R.string.unknown_error);
                                }
                            }
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Global.hideProgress();
                        Global.showMessage(context, R.string.connection_error);

                    }
                }
        ) {

            @Override
            protected Map<String, String> getParams() {
                // An empty map means the request carries no form fields, only the authorization
                // header.
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "Bearer " + Global.token);
                return params;
            }

        };

        MyApplication.getInstance().addToRequestQueue(stringRequest);

        // This value is read right after queuing, before any response can arrive, so it does not
        // reflect this request's outcome. CheckChargeListener is what carries the actual result.
        return is_valid;
    }

    /**
     * Returns the last value stored by a response handler, or 0 if no successful decrease, apply
     * or check response has arrived on this instance.
     */
    public int getRemainedWords() {
        return remained_words;
    }

    /**
     * Receives the positive remaining words and days from checkCharge.
     */
    public interface CheckChargeListener {
        public void callback(int remained_words, long remained_days);
    }

    /**
     * Receives the outcome of getCurrentPackage or getCurrentPackage2. Success means the server
     * reported the package as valid.
     */
    public interface GetCurrentPackageListener {
        public void success();

        public void fail();
    }

    /**
     * Receives the outcome of isCharged, whether it came from the cache or from the server.
     */
    public interface IsChargedListener {

        void success();

        void fail();
    }

    /**
     * Receives the remainders after a successful applyCharge. The values may be zero.
     */
    public interface ApplyChargeListener {
        public void callback(int remained_words, long remained_days);
    }


    /**
     * Receives the remainders after decreaseCharge, only when both are positive.
     */
    public interface DecreaseChargeListener {
        public void callback(int remained_words, long remained_days);
    }

    /**
     * Receives only success from addPackage. Failures are shown to the user instead.
     */
    public interface AddPackageListener {
        public void success();
    }
}

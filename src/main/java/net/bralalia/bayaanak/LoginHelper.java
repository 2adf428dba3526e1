/*
 * Sends the account requests (registration, login by phone, fetching a token and checking the
 * stored token) through the shared Volley queue and reports results to a single listener. Each
 * constructor stores one listener and leaves the other three null, so every callback checks for
 * null, and running an operation whose listener is unset still sends it but notifies nobody on
 * success. Successful responses write user data into the private SharedPreferences file prefs,
 * which is also where tokenCheck reads the token getToken saved, so getToken must have succeeded
 * earlier for tokenCheck to send a real token. All four operations show a progress indicator
 * before sending and hide it in both the response and the error callback.
 */
package net.bralalia.bayaanak;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import net.bralalia.bayaanak.activities.Global;

public class LoginHelper {
    public Context context;
    CheckTokenListener checkTokenListener;
    GetTokenListener getTokenListener;
    RegisterListener registerListener;
    LoginListener loginListener;
    // Earliest time another error message may be shown again
    private static long nextMessageTime = -1;
    public interface CheckTokenListener {
        void success(int id);
        void fail(String message);
    }
    public interface GetTokenListener {
        void success();
    }
    public interface RegisterListener {
        void success(int id);
    }
    public interface LoginListener {
        void success(int id, String email);
    }

    public LoginHelper(Context context, LoginListener listener){
        loginListener = listener;
        this.context = context;
    }
    public LoginHelper(Context context, RegisterListener listener){
        registerListener = listener;
        this.context = context;
    }
    public LoginHelper(Context context, GetTokenListener listener){
        getTokenListener = listener;
        this.context = context;
    }
    public LoginHelper(Context context, CheckTokenListener listener){
        checkTokenListener = listener;
        this.context = context;
    }
    /**
     * Posts the form fields email (filled from username), name, mobile and giftcode; success means
     * the Code header is 200, and the stored sharecode comes from the uniqueId field of the
     * response body.
     */
    public void register(final String name, final String username, final String phone, final String moaref){
        String url = Define.SERVER + "/api/register";
        Global.showProgress(context, R.string.wait_pm);
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, url,
                new Response.Listener<CustomStringRequest.ResponseM>() {
                    @Override
                    public void onResponse(CustomStringRequest.ResponseM result) {
                        Global.hideProgress();
                        if(result.isSuccessful()) {
                            // apply queues the write without waiting for disk; getId() then reads
                            // id from the response body, or 0 if it is missing.
                            SharedPreferences.Editor editor = LoginHelper.this.context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
                            editor.putString("name", name);
                            editor.putString("username", username);
                            editor.putString("sharecode", result.getUniqueId());
                            editor.putString("phone", phone);
                            editor.apply();
                            if(registerListener != null)registerListener.success(result.getId());
                        } else if(result.getCode() == CustomStringRequest.CODES.DUPLICATE_USER.value()) {
                            // nextMessageTime is static, so the 3-second pause is shared by every
                            // LoginHelper: a message at t=10000 ms sets it to 13000, a second
                            // failure at 12000 stays silent and one at 13001 is shown. The initial
                            // -1 lets the first message through.
                            if(nextMessageTime <= 0 || System.currentTimeMillis() > nextMessageTime) {
                                Global.showMessage(context, R.string.duplicate_user);
                                nextMessageTime = System.currentTimeMillis() + 3000;
                            }
                        } else {
                            if(nextMessageTime <= 0 || System.currentTimeMillis() > nextMessageTime) {
                                Global.showMessage(context, R.string.unknown_error);
                                nextMessageTime = System.currentTimeMillis() + 3000;
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Global.hideProgress();
                        Global.showMessage(context,R.string.connection_error);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email",username);
                params.put("name",name);
                params.put("mobile", phone);
                params.put("giftcode", moaref);
                return params;
            }
        };
        MyApplication.getInstance().addToRequestQueue(stringRequest);
    }
    /**
     * Looks the user up by phone number alone; name, username and sharecode are taken from the
     * response body, so missing fields are stored as empty strings.
     */
    public void login(final String phone){
        String url = Define.SERVER + "/api/mylogin";
        Global.showProgress(context, R.string.wait_pm);
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, url,
                new Response.Listener<CustomStringRequest.ResponseM>() {
                    @Override
                    public void onResponse(CustomStringRequest.ResponseM result) {
                        Global.hideProgress();
                        if(result.isSuccessful()){
                            SharedPreferences.Editor editor = LoginHelper.this.context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
                            editor.putString("name", result.getName());
                            editor.putString("username", result.getEmail());
                            editor.putString("sharecode", result.getUniqueId());
                            editor.putString("phone", phone);
                            editor.apply();
                            if(loginListener != null)loginListener.success(result.getId(), result.getEmail());
                        } else if (result.getCode() == CustomStringRequest.CODES.PHONE_NOT_EXIST.value()){
                            Global.showMessage(context,R.string.mobile_not_exist);
                        } else {
                            Global.showMessage(context,R.string.unknown_error);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Global.hideProgress();
                        Global.showMessage(context, R.string.connection_error);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mobile",phone);
                return params;
            }
        };
        MyApplication.getInstance().addToRequestQueue(stringRequest);
    }
    /**
     * Exchanges email and password for a token and keeps it in two places: in prefs under token
     * for later tokenCheck calls, and in Global.token for the running process.
     */
    public void getToken(final String email, final String password){
        String url = Define.SERVER + "/api/gettoken";
        Global.showProgress(context, R.string.wait_pm);
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.POST, url,
                new Response.Listener<CustomStringRequest.ResponseM>() {
                    @Override
                    public void onResponse(CustomStringRequest.ResponseM result) {
                        Global.hideProgress();
                        if(result.isSuccessful()){
                            SharedPreferences.Editor editor = LoginHelper.this.context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
                            editor.putString("token", result.getToken());
                            Global.token = result.getToken();
                            editor.apply();
                            if(getTokenListener != null)getTokenListener.success();
                        } else if (result.getCode() == CustomStringRequest.CODES.WRONG_USERPASS.value()){
                            Global.showMessage(context,R.string.wrong_pass_username);
                        } else {
                            Global.showMessage(context,R.string.unknown_error);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Global.hideProgress();
                        Global.showMessage(context, R.string.connection_error);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email",email);
                params.put("password",password);
                return params;
            }
        };
        MyApplication.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * GET with the stored token in a Bearer header; the answer counts as valid when the body
     * carries a non-zero id, whatever the Code header says.
     */
    public void tokenCheck(){
        Global.showProgress(context, R.string.wait_pm);
        String url = Define.SERVER + "/api/user";
        CustomStringRequest stringRequest = new CustomStringRequest(Request.Method.GET, url,
                new Response.Listener<CustomStringRequest.ResponseM>() {
                    @Override
                    public void onResponse(CustomStringRequest.ResponseM result) {
                        Global.hideProgress();
                        SharedPreferences.Editor editor = LoginHelper.this.context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit();
                        // getId() is 0 both when id is missing and when the body is not JSON, so
                        // either case reports fail; the editor is applied only on the success
                        // branch.
                        if(result.getId() == 0) {
                            if(checkTokenListener != null)checkTokenListener.fail("error");
                        } else {
                            editor.putString("name", result.getName());
                            editor.putInt("score", result.getScore());
                            editor.putInt("userid", result.getId());
                            editor.apply();
                            if(checkTokenListener != null)checkTokenListener.success(result.getId());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Global.hideProgress();
                        // Network and HTTP errors reach fail with the error's own message, not the
                        // fixed text used when the id is zero.
                        if(checkTokenListener != null)checkTokenListener.fail(error.getMessage());
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Read when the request is sent, so a token that getToken saved just before is
                // picked up; with no saved token, the default empty string follows Bearer.
                String myToken = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("token", "");
                params.put("Authorization", "Bearer " + myToken);
                return params;
            }
        };
        MyApplication.getInstance().addToRequestQueue(stringRequest);
    }
}

/*
 * Volley request that decodes an HTTP response body into a string and hands it, with the response
 * headers, to the caller as a ResponseM. parseNetworkResponse decodes the bytes with the charset
 * named in the headers and wraps them, and deliverResponse then passes that ResponseM to the
 * listener given at construction; errors go to the error listener kept by the Volley base class.
 * ResponseM parses the string as a JSON object or array on first use and offers typed getters that
 * fall back to 0, false or an empty string when a key is missing. The status is read from a custom
 * Code header, and CODES lists the non-200 values callers compare it with.
 */
package net.bralalia.bayaanak;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomStringRequest extends Request<CustomStringRequest.ResponseM> {

    private Response.Listener<ResponseM> mListener;

    public CustomStringRequest(int method, String url, Response.Listener<ResponseM> listener,
                                   Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    @Override
    protected void deliverResponse(ResponseM response) {
        mListener.onResponse(response);
    }

    @Override
    protected Response<ResponseM> parseNetworkResponse(NetworkResponse response) {
        // The charset comes from Content-Type via HttpHeaderParser; if the JVM does not support
        // that charset name, the bytes are decoded again with the platform default charset.
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        ResponseM responseM = new ResponseM();
        responseM.headers = response.headers;
        responseM.response = parsed;
        // Nothing here can fail, so every response that reaches this method is delivered as a
        // success; the cache entry is built from the response's caching headers.
        return Response.success(responseM, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * Holds the headers and raw text; jsonResponse and jsonArrayResponse are caches filled on the
     * first call to getBody or getArrayBody, so each parse runs at most once per response.
     */
    public static class ResponseM {
        private Map<String,String> headers;
        public String response;
        private JSONObject jsonResponse;
        private JSONArray jsonArrayResponse;

        /**
         * The status comes from a header literally named Code, not from the HTTP status line; with
         * no such header the result is 0, so isSuccessful is false, and a non-numeric value makes
         * parseInt throw NumberFormatException.
         */
        public int getCode(){
            if(headers.containsKey("Code")){
                return Integer.parseInt(headers.get("Code"));
            }
            return 0;
        }
        public boolean isSuccessful(){
            return getCode() == 200;
        }
        /**
         * A body that is not a JSON object is cached as an empty object, so the result is never
         * null and every keyed getter after it catches a JSONException and returns its default.
         */
        public JSONObject getBody() {
            if(jsonResponse == null) {
                try {
                    jsonResponse = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    jsonResponse = new JSONObject();
                }
            }
            return jsonResponse;
        }
        /**
         * Independent of getBody: a body that is a JSON object yields an empty array here, so
         * indexed getters such as getName(int) find no element, catch the JSONException and return
         * their defaults.
         */
        public JSONArray getArrayBody() {
            if(jsonArrayResponse == null) {
                try {
                    jsonArrayResponse = new JSONArray(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    jsonArrayResponse = new JSONArray();
                }
            }
            return jsonArrayResponse;
        }
        public String getToken(){
            String token = "";
            try {
                token = getBody().getString("token");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return token;
        }
        /**
         * Besides returning valid_until, copies valid_until and server_time into ServerTimeHelper
         * and has it recompute the local expiry. Both keys must exist: if server_time is missing,
         * the exception comes before ServerTimeHelper is touched and the result is reset to an
         * empty string even though valid_until was read.
         */
        public String getExpDate(){
            String expDate = "";
            try {
                expDate = getBody().getString("valid_until");
                String serverTime = getBody().getString("server_time");
                ServerTimeHelper.PackageExpiration = expDate;
                ServerTimeHelper.ServerTime = serverTime;
                ServerTimeHelper.ParseTimes();
            } catch (JSONException e) {
                e.printStackTrace();
                expDate = "";
            }
            return expDate;
        }
        public int getId(){
            int id = 0;
            try {
                if(getBody() != null)id = getBody().getInt("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return id;
        }
        public int getScore(){
            int score = 0;
            try {
                if(getBody() != null)score = getBody().getInt("score");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return score;
        }
        public boolean isPro(){
            boolean pro = false;
            try {
                // Any positive integer in pro counts as pro; 0, a negative number or a missing key
                // gives false.
                if(getBody() != null)pro = getBody().getInt("pro") > 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return pro;
        }
        public int getUserId(){
            int userId = 0;
            try {
                if(getBody() != null)userId = getBody().getInt("user_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return userId;
        }
        public int getIsValid(){
            int val = 0;
            try {
                val = getBody().getInt("is_valid");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return val;
        }
        /**
         * Reads from the array body; the index must lie inside the array, otherwise getJSONObject
         * throws JSONException and 0 is returned.
         */
        public int getId(int index){
            int id = 0;
            try {
                id = getArrayBody().getJSONObject(index).getInt("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return id;
        }
        public String getName(int index){
            String val = "";
            try {
                val = getArrayBody().getJSONObject(index).getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return val;
        }
        public String getName(){
            String val = "";
            try {
                val = getBody().getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return val;
        }
        public String getEmail(){
            String val = "";
            try {
                val = getBody().getString("email");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return val;
        }
        public boolean isAndroid(int index){
            boolean val = false;
            try {
                // compareTo returning 0 means exact, case-sensitive equality, so Android in any
                // other case gives false.
                val = getArrayBody().getJSONObject(index).getString("platform").compareTo("android") == 0;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return val;
        }
        public String getPriceDescription(int index){
            String val = "";
            try {
                val = getArrayBody().getJSONObject(index).getString("priceDescription");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return val;
        }
        public int getPrice(int index){
            int val = 0;
            try {
                val = getArrayBody().getJSONObject(index).getInt("price");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return val;
        }
        public String getDescription(int index){
            String val = "";
            try {
                val = getArrayBody().getJSONObject(index).getString("description");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return val;
        }
        public String getDescription(){
            String val = "";
            try {
                val = getBody().getString("description");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return val;
        }
        public int getRemainedWords(){
            int val = 0;
            try {
                val = getBody().getInt("valid_word");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return val;
        }
        /**
         * Unlike getExpDate, this compares valid_until directly with the device clock, parsing it
         * in the device's default time zone.
         */
        public long getRemainedDays(){
            long val = 0;
            try {
                String expDateString = getBody().getString("valid_until");
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date expDate = format.parse(expDateString);
                Calendar thatDay = Calendar.getInstance();
                thatDay.setTime(expDate);

                Calendar today = Calendar.getInstance();
                long diff = thatDay.getTimeInMillis() - today.getTimeInMillis(); //result in millis
                // Integer division truncates toward zero: 36 hours left gives 1, 36 hours past
                // gives -1, and anything under a day either way gives 0.
                val = diff / (24 * 60 * 60 * 1000);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return val;
        }
        public String getUniqueId(){
            String val = "";
            try {
                val = getBody().getString("uniqueId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return val;
        }
    }

    /**
     * Values of the Code header that callers compare with getCode() to choose an error message;
     * value() returns the number.
     */
    public enum CODES {
        DUPLICATE_USER(900),
        CHARGE_FINISHED(906),
        CHARGE_ISUSED(905),
        ALREADY_HAS_PACKAGE(904),
        PHONE_NOT_EXIST(907),
        WRONG_USERPASS(901);

        private int type;

        CODES(int type){
            this.type = type;
        }
        public int value(){
            return  type;
        }
    }
}

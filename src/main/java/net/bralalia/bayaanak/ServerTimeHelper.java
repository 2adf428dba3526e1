/*
 * Keeps the package expiry as a time on the local clock and answers whether it has passed.
 * getExpDate in CustomStringRequest fills ServerTime and PackageExpiration and calls ParseTimes,
 * and IsExpired then compares the device clock with the result.
 */
package net.bralalia.bayaanak;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class ServerTimeHelper {
    public static long LocalExpirationMillis;
    public static String ServerTime;
    public static String PackageExpiration;
    static final SimpleDateFormat sqlFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // Maps the server-side expiry onto the local clock using the server/local time offset
    public static void ParseTimes() {
        try {
            Date dpackageExpire = sqlFormat.parse(PackageExpiration);
            Date dserverTime = sqlFormat.parse(ServerTime);
            // Only the gap between the two server times is used, so an error in the device clock
            // does not matter: server time 10:00 and expiry 12:00 give 7200000 ms added to now.
            long duration = dpackageExpire.getTime() - dserverTime.getTime();
            LocalExpirationMillis = System.currentTimeMillis() + duration;
        } catch (Exception p) {
            Log.e("TimeHelper", p.toString());
        }
    }
    public static void CheckPackage(Context context) {
        ChargeHelper ch = new ChargeHelper(context, new ChargeHelper.GetCurrentPackageListener() {
            @Override
            public void success() {
            }

            @Override
            public void fail() {
            }
        });
        ch.getCurrentPackage();
    }
    public static boolean IsExpired(Context context) {
        if (ServerTime != null && !ServerTime.isEmpty()) {
            return System.currentTimeMillis() > LocalExpirationMillis;
        } else {
            // With no server time yet, it starts a package request whose callbacks do nothing here
            // and reports the package as not expired.
            CheckPackage(context);
        }
        return false;
    }
}

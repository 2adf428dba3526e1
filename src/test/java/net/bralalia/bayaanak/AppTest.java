package net.bralalia.bayaanak;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;

/** Runs the app under Robolectric against stubs/ApiServer on 127.0.0.1, started once. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static ApiServer api;
    private static int users;

    static {
        try {
            api = new ApiServer(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("bayaanak.server", "http://127.0.0.1:" + api.port());
    }

    protected Application app;

    @Before
    public void resetStatics() {
        app = RuntimeEnvironment.getApplication();
        // what a device grants at install: the manifest's normal permissions
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        ServerTimeHelper.ServerTime = null;
        DataHolder.DemoActivated = false;
        DataHolder.DemoFinished = false;
    }

    /** Runs the main looper until the condition holds, as responses arrive from Volley's threads. */
    protected static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out");
    }

    /** Runs the steps with the server down, then brings it back on its port. */
    protected static void offline(Runnable steps) {
        int port = api.port();
        api.stop();
        try {
            steps.run();
        } finally {
            try {
                api = new ApiServer(port);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected static void awaitToast(int message) {
        String text = RuntimeEnvironment.getApplication().getString(message);
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected Intent awaitStarted(Class<?> activity) {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        org.junit.Assert.assertEquals(activity.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    protected static ApiServer.User newUser() {
        users++;
        return api.addUser("کاربر " + users, "user" + users + "-" + System.nanoTime() + "@example.com", "0912" + System.nanoTime() % 10000000);
    }

    /** A user signed in on this device: its token saved as LoginHelper.getToken saves it, then the app starts. */
    protected ApiServer.User signedIn() {
        ApiServer.User user = newUser();
        user.token = "token-" + user.id + "-" + System.nanoTime();
        prefs().edit().putString("token", user.token).apply();
        app.onCreate();
        return user;
    }

    /** Billing's part, played by the test alone: a package the user has paid for. */
    protected static ApiServer.Held paid(ApiServer.User user, int packId) {
        ApiServer.Held held = api.addPackage(user, api.packs.get(packId - 1));
        held.paid = true;
        return held;
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }
}

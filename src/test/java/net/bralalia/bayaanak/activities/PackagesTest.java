/*
 * Covers the package list, package detail and buy, the payment page and first-run help, using the
 * stub server and the activities themselves. The payment tests act in place of the WebView
 * renderer. They fetch the page the activity loaded, post its form to the stub over
 * HttpURLConnection, and hand the reply to the activity's JavaScript interface. The toast and the
 * next activity then show how the app read that page. paid() and the firstrun preference choose
 * which screen follows a payment.
 */
package net.bralalia.bayaanak.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bralalia.bayaanak.AppTest;
import net.bralalia.bayaanak.Define;
import net.bralalia.bayaanak.MainActivity;
import net.bralalia.bayaanak.Package;
import net.bralalia.bayaanak.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.ApiServer;

/** J6 package list, J7 package detail and buy, J8 payment, J9 first-run help. */
public class PackagesTest extends AppTest {

    @Test
    public void listShowsTheAndroidPackagesWithAlternatingIcons() {
        PackagesListActivity list = Robolectric.buildActivity(PackagesListActivity.class).setup().get();
        // The list fills once the server answers, so the test waits for three items.
        await(() -> list.adapter.getItemCount() == 3);
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.packagesList);
        // The list is measured and laid out by hand, since RecyclerView creates its row views only
        // during layout.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        for (int i = 0; i < 3; i++) {
            View row = rows.getChildAt(i);
            assertEquals(api.packs.get(i).id, list.packages.get(i).getId());
            assertEquals(list.packages.get(i).getTitle(), ((TextView) row.findViewById(R.id.titleText)).getText().toString());
            ImageView icon = (ImageView) row.findViewById(R.id.image);
            // Even rows get the dark icon and odd rows the light one, so rows 0 and 2 match.
            assertEquals(i % 2 == 0 ? R.drawable.reward_icon_dark : R.drawable.reward_icon_light,
                    shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // The second row is package 2, which is passed to the detail screen whole as a
        // Serializable extra.
        rows.getChildAt(1).findViewById(R.id.item_bg).performClick();
        Package chosen = (Package) awaitStarted(PackageDetailActivity.class).getSerializableExtra("package");
        assertEquals(2, chosen.getId());
        assertEquals(50000, chosen.getPrice());
    }

    @Test
    public void listFailureGetsConnectionError() {
        offline(() -> {
            Robolectric.buildActivity(PackagesListActivity.class).setup();
            awaitToast(R.string.connection_error);
        });
    }

    PackageDetailActivity detail() {
        // The id and price are what buying carries on; the display price string is shown as it is
        // given.
        Package pack = new Package(2, "بسته", "توضیح", 50000, "۵۰ هزار تومان", "قرعه کشی");
        return Robolectric.buildActivity(PackageDetailActivity.class, new Intent().putExtra("package", pack)).setup().get();
    }

    @Test
    public void buyWithAKnownTokenOpensPayment() {
        ApiServer.User user = signedIn();
        PackageDetailActivity d = detail();
        assertEquals("۵۰ هزار تومان", ((TextView) d.findViewById(R.id.priceText)).getText().toString());
        // With a saved token, buying goes straight to payment with the user's id.
        d.findViewById(R.id.buyBtn).performClick();
        Intent payment = awaitStarted(PaymentActivity.class);
        assertEquals(user.id, payment.getIntExtra("userId", 0));
        assertEquals(2, payment.getIntExtra("packId", 0));
        assertEquals(50000, payment.getIntExtra("price", 0));
    }

    @Test
    public void buyWithoutATokenSignsUpToAddThePackage() {
        // No token is saved, so buying goes to sign-up with parent addPackage and the package's id
        // and price.
        detail().findViewById(R.id.buyBtn).performClick();
        Intent signup = awaitStarted(SignupActivity.class);
        assertEquals("addPackage", signup.getStringExtra("parent"));
        assertEquals(2, signup.getIntExtra("packId", 0));
        assertEquals(50000, signup.getIntExtra("price", 0));
    }

    /**
     * A POST sends an empty body, and the whole reply is read as UTF-8. A reply status of 400 or
     * more makes getInputStream throw an IOException.
     */
    static String http(String method, String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (method.equals("POST")) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(new byte[0]);
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Plays the WebView's renderer: the page is loaded, its form submitted, and the HTML handed on. */
    static void pay(PaymentActivity payment, String answerWords) throws IOException {
        // Takes the page the activity loaded in its WebView and posts to the first form action it
        // finds, joined to Define.SERVER.
        String url = shadowOf(payment.wb).getLastLoadedUrl();
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(http("GET", url));
        action.find();
        String answer = http("POST", Define.SERVER + action.group(1));
        PaymentActivity.MyJavaScriptInterface viewer =
                (PaymentActivity.MyJavaScriptInterface) shadowOf(payment.wb).getJavascriptInterface("HtmlViewer");
        // Words appended after "unpaid" in the reply select the page's outcome, such as
        // demofinished or demoactivated.
        viewer.showHTML(answer.replace("unpaid", "unpaid " + answerWords));
        // Runs six seconds of scheduled main-looper work so that delayed toasts and activity
        // starts happen before the checks.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
    }

    PaymentActivity payment(ApiServer.User user) {
        return Robolectric.buildActivity(PaymentActivity.class, new Intent().putExtra("userId", user.id)
                .putExtra("packId", 1).putExtra("price", 20000)).setup().get();
    }

    @Test
    public void paidPaymentSaysSoAndOpensFirstHelp() throws IOException {
        ApiServer.User user = signedIn();
        PaymentActivity p = payment(user);
        // The page URL is built from the user id, the package id and the price:
        // /payment/<id>/1/20000.
        assertEquals(Define.SERVER + "/payment/" + user.id + "/1/20000", shadowOf(p.wb).getLastLoadedUrl());
        // The package is marked paid before the form is posted.
        paid(user, 1);
        pay(p, "");
        awaitStarted(FirstHelpActivity.class);
        assertEquals("پرداخت با موفقیت انجام شد", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidPaymentAndDemoWordsGetTheirMessages() throws IOException {
        ApiServer.User user = signedIn();
        // Nothing is paid, so the page reports a failed payment and the package list opens.
        pay(payment(user), "");
        awaitStarted(PackagesListActivity.class);
        assertEquals("پرداخت با مشکل مواجه شد", ShadowToast.getTextOfLatestToast());

        pay(payment(user), "demofinished");
        awaitStarted(PackagesListActivity.class);
        assertEquals("شما قبلا دموی خود را دریافت کرده اید.", ShadowToast.getTextOfLatestToast());

        paid(user, 3);
        prefs().edit().putBoolean("firstrun", false).apply();
        // Puts the demo flags and server time back to their start values before the third run.
        resetStatics();
        pay(payment(user), "demoactivated");
        awaitStarted(MainActivity.class);
        assertEquals("دموی شما با موفقیت فعال شد.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstHelpSavesFirstRunAndOpensMain() {
        FirstHelpActivity help = Robolectric.buildActivity(FirstHelpActivity.class,
                new Intent().putExtra("firstrun", true)).setup().get();
        help.findViewById(R.id.okBtn).performClick();
        assertFalse(prefs().getBoolean("firstrun", true));
        // The OK button saves firstrun as false, so the next verification skips the help screen,
        // and then opens Main.
        awaitStarted(MainActivity.class);
    }
}

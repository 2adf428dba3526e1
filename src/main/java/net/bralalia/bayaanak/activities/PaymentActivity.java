/*
 * Opens a server payment page in a WebView for the user id, package id and price passed as intent
 * extras. After each page finishes loading, injected JavaScript passes the whole page HTML to
 * showHTML through the HtmlViewer bridge. When that HTML carries a JSON message, the WebView is
 * hidden and DataHolder demo flags are set from keywords. After 6 seconds
 * ChargeHelper.getCurrentPackage sends the user to the main or first-help screen on success, or to
 * the package list on failure. The handler holds that delayed step and is emptied on destroy.
 */
package net.bralalia.bayaanak.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.bralalia.bayaanak.ChargeHelper;
import net.bralalia.bayaanak.DataHolder;
import net.bralalia.bayaanak.Define;
import net.bralalia.bayaanak.MainActivity;
import net.bralalia.bayaanak.R;

public class PaymentActivity extends AppCompatActivity {

	WebView wb;
	TextView urlBar;
	LinearLayout hidepanel;
	// Runs the delayed charge check; cleared when a newer result arrives and at destroy
	Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_payment);
		urlBar = (TextView)getWindow().findViewById(R.id.urlview);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		WebViewClient yourWebClient = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs after every finished page, redirects included, so each page's markup
				// reaches showHTML and the final result page is the one that matters.
				wb.loadUrl("javascript:HtmlViewer.showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
			}
			
			// Both overloads only mirror the URL into urlBar; returning false lets the WebView
			// load it itself. This one is used from API 24, the String one on older devices.
			@RequiresApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String url = request.getUrl().toString();
				urlBar.setText(url);
				return false;
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				urlBar.setText(url);
				return false;
			}
		};
		wb = (WebView) findViewById(R.id.webview);
		hidepanel = (LinearLayout) findViewById(R.id.hidepanel);
        
        /*
         * Built-in zoom controls are set false to avoid them displaying on top of the screen
         */
		wb.getSettings().setJavaScriptEnabled(true);
		wb.getSettings().setSupportZoom(true);
		wb.getSettings().setBuiltInZoomControls(false);
		wb.getSettings().setDisplayZoomControls(false);
		wb.setWebViewClient(yourWebClient);
		Log.i("payuser01:", "http://pay-server.example/payment/"+getIntent().getIntExtra("userId",0)+"/"+getIntent().getIntExtra("packId",0)+"/"+getIntent().getIntExtra("price",0));
		// Each extra falls back to 0 when absent; for example userId 12, packId 3 and price 5000
		// give SERVER + "/payment/12/3/5000".
		wb.loadUrl(Define.SERVER + "/payment/"+getIntent().getIntExtra("userId",0)+"/"+getIntent().getIntExtra("packId",0)+"/"+getIntent().getIntExtra("price",0));

		wb.addJavascriptInterface(new MyJavaScriptInterface(this, wb), "HtmlViewer");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a pending 6-second check so ChargeHelper and the screen change never run once the
		// activity is gone.
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * we have extracted the source of the page and can use it in any way we require.
	 */
	class MyJavaScriptInterface {

		private Context ctx;
		private WebView vb;

		MyJavaScriptInterface(Context ctx, WebView vb) {
			this.ctx = ctx;
			this.vb = vb;
		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public void showHTML(String html) {
			Log.i("HELLO", html);
			// Pages containing the text {"message":" are taken as the server's payment result; any
			// other page is ignored.
			if (html.contains("{\"message\":\"")) {
				wb.post(new Runnable() {
					@Override
					public void run() {
						wb.setVisibility(View.GONE);
					}
				});

				// These flags are only ever set to true here and live in the shared DataHolder, so
				// they also steer the messages chosen below.
				if (html.contains("demofinished"))
					DataHolder.DemoFinished = true;
				if (html.contains("demoactivated"))
					DataHolder.DemoActivated = true;
				Global.showProgress(PaymentActivity.this, R.string.wait_pm);
				// After 6 seconds redirect to another intent
				handler.removeCallbacksAndMessages(null);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						new ChargeHelper(PaymentActivity.this, new ChargeHelper.GetCurrentPackageListener() {
							@Override
							public void success() {
								Global.hideProgress();
								// Flag order decides the message: DemoActivated wins over
								// DemoFinished, and a plain payment message is shown when neither
								// is set.
								if (DataHolder.DemoActivated) {
									Global.showMessage(PaymentActivity.this, "دموی شما با موفقیت فعال شد.");
								} else if (DataHolder.DemoFinished) {
									Global.showMessage(PaymentActivity.this, "شما قبلا دموی خود را دریافت کرده اید.");
								} else {
									Global.showMessage(PaymentActivity.this, "پرداخت با موفقیت انجام شد");
								}
								SharedPreferences pref = getSharedPreferences("prefs", Context.MODE_PRIVATE);
								// A missing "firstrun" key reads as true, so a fresh install goes
								// to FirstHelpActivity rather than MainActivity.
								Boolean firstRun = pref.getBoolean("firstrun", true);
								if (firstRun == false) {
									Intent intent = new Intent(getApplicationContext(), MainActivity.class);
									startActivity(intent);
									finish();
								} else {
									Intent intent = new Intent(getApplicationContext(), FirstHelpActivity.class);
									intent.putExtra("firstrun", true);
									startActivity(intent);
									finish();
								}
							}

							@Override
							public void fail() {
								Global.hideProgress();
								if (DataHolder.DemoFinished) {
									Global.showMessage(PaymentActivity.this, "شما قبلا دموی خود را دریافت کرده اید.");
								} else {
									Global.showMessage(PaymentActivity.this, "پرداخت با مشکل مواجه شد");
								}

								// Whatever message is shown, a failed check always returns to the
								// package list and closes this screen.
								Intent intent = new Intent(getApplicationContext(), PackagesListActivity.class);
								startActivity(intent);
								finish();
							}
						}).getCurrentPackage();
					}
				}, 6000);
			}
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}

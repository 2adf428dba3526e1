/*
 * Checks a verification code for the account given in the "email" extra. An SmsReceiver is
 * registered for incoming SMS in onCreate and unregistered in onDestroy. Its listener copies the
 * message's digits into codeEdit and clicks loginBtn itself. The click validates the field and
 * calls LoginHelper.getToken. On success it either opens PaymentActivity with the extras
 * forwarded, or asks ChargeHelper for the current package to choose the next screen.
 */
package net.bralalia.bayaanak.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import net.bralalia.bayaanak.ChargeHelper;
import net.bralalia.bayaanak.LoginHelper;
import net.bralalia.bayaanak.MainActivity;
import net.bralalia.bayaanak.R;
import net.bralalia.bayaanak.SmsListener;
import net.bralalia.bayaanak.SmsReceiver;

public class VerifyActivity extends AppCompatActivity {

	String email = "", uniqueId = "";
	SharedPreferences sharedPreferences;
	SharedPreferences.Editor editor;
	EditText codeEdit;
	TextView loginBtn;
	boolean addPackage = false;
	SmsReceiver smsReceiver;
	TextView retryText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		smsReceiver = new SmsReceiver();
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
		// Registered for every SMS while this activity lives; the matching unregisterReceiver is
		// in onDestroy.
		this.registerReceiver(smsReceiver, mFilter);

		// Fill in the verification code from an incoming SMS and submit it
		SmsReceiver.bindListener(new SmsListener() {
			@Override
			public void messageReceived(String messageText) {
				// the code is the message's first run of digits, leading zeros and all
				String plainMessage = messageText.replaceAll("(?s)^[^0-9]*([0-9]*).*$", "$1");
				try {
					// Digit runs past the int range, such as twelve digits, also throw, so such
					// messages are ignored and the field stays untouched.
					Integer.parseInt(plainMessage); // throws when the message holds no digits
					codeEdit.setText(plainMessage);
					loginBtn.performClick();
				}
				catch (Exception e) {
				}

				// Logs the extracted text even when it was empty or rejected.
				Log.d("devuser", plainMessage);
			}
		});

		setContentView(R.layout.activity_verify);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		email = getIntent().getStringExtra("email");
		// Like SignupActivity, this needs the "parent" extra; without it compareTo throws.
		if (getIntent().getStringExtra("parent").compareTo("addPackage") == 0)
			addPackage = true;
		sharedPreferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);

		editor = sharedPreferences.edit();

		codeEdit = (EditText) findViewById(R.id.codeEdit);
		loginBtn = (TextView) findViewById(R.id.loginBtn);
		retryText = (TextView) findViewById(R.id. retryText);

		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (verify()) {
					new LoginHelper(VerifyActivity.this, new LoginHelper.GetTokenListener() {
						@Override
						public void success() {
							// In the add-package flow the forwarded extras must supply userId,
							// packId and price, which PaymentActivity reads and otherwise treats
							// as 0.
							if (addPackage) {
								Intent intent = new Intent(getApplicationContext(), PaymentActivity.class);
								intent.putExtras(getIntent().getExtras());
								startActivity(intent);
								finish();
							} else {

								new ChargeHelper(VerifyActivity.this, new ChargeHelper.GetCurrentPackageListener() {
									@Override
									public void success() {
										SharedPreferences pref = getSharedPreferences("prefs", Context.MODE_PRIVATE);
										Boolean firstRun = pref.getBoolean("firstrun", true);
										// A missing "firstrun" key counts as a first run and leads
										// to FirstHelpActivity.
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
										// Without a current package the user is sent to choose
										// one.
										Intent intent = new Intent(getApplicationContext(), PackagesListActivity.class);
										startActivity(intent);
										finish();
									}
								}).getCurrentPackage();
							}
						}
					}).getToken(email, codeEdit.getText().toString());
				}
			}
		});

	}

	public boolean verify() {
		boolean v = true;

		// Trimmed, so a code of only spaces is rejected before any request is made.
		if (codeEdit.getText().toString().trim().equalsIgnoreCase("")) {
			v = false;
			codeEdit.setError(getString(R.string.verifycode_empty_error));
		}

		return v;
	}

	public boolean login() {
		return true;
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
		// Pairs with the registerReceiver call in onCreate.
		this.unregisterReceiver(smsReceiver);
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}

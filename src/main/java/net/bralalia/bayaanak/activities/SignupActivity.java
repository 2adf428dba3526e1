/*
 * Collects name, username, phone and an optional gift code for a new account. Tapping loginBtn
 * runs verify, then LoginHelper.register. On success it opens VerifyActivity with the username as
 * "email", the caller's extras forwarded, and the returned user id. Tapping loginText switches to
 * LoginActivity with the same extras.
 */
package net.bralalia.bayaanak.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import net.bralalia.bayaanak.LoginHelper;
import net.bralalia.bayaanak.R;

public class SignupActivity extends AppCompatActivity {

	String uniqueId = "";
	SharedPreferences sharedPreferences;
	SharedPreferences.Editor editor;
	private TelephonyManager mTelephonyManager;
	EditText nameEdit, usernameEdit, phoneEdit, giftCodeEdit;
	int packageId = 0;
	TextView loginBtn, loginText;
	/**
	 * True when the caller passed "addPackage" as the "parent" extra.
	 */
	boolean addPackage = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The "parent" extra is a precondition: without it getStringExtra gives null and compareTo
		// throws.
		if (getIntent().getStringExtra("parent").compareTo("addPackage") == 0)
			addPackage = true;

		sharedPreferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);

		editor = sharedPreferences.edit();

		nameEdit = (EditText) findViewById(R.id.nameEdit);
		usernameEdit = (EditText) findViewById(R.id.usernameEdit);
		phoneEdit = (EditText) findViewById(R.id.phoneEdit);
		giftCodeEdit = (EditText) findViewById(R.id.giftCodeEdit);

		nameEdit.setText("");
		usernameEdit.setText("");
		phoneEdit.setText("");
		giftCodeEdit.setText("");

		loginBtn = (TextView) findViewById(R.id.loginBtn);
		loginText = (TextView) findViewById(R.id. loginText);
		loginText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), LoginActivity.class);
				// Forwarding every extra keeps "parent" and anything else the caller sent
				// available to LoginActivity.
				i.putExtras(getIntent().getExtras());
				startActivity(i);
				finish();
			}
		});

		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (verify()) {
					new LoginHelper(SignupActivity.this, new LoginHelper.RegisterListener() {
						@Override
						public void success(int u) {
							Intent intent = new Intent(getApplicationContext(), VerifyActivity.class);
							// VerifyActivity reads the username from the "email" key.
							intent.putExtra("email", usernameEdit.getText().toString());
							intent.putExtras(getIntent().getExtras());
							// Put after putExtras so the id from register overrides any "userId"
							// the caller passed.
							intent.putExtra("userId", u);
							// No finish here, so this screen stays on the back stack under
							// VerifyActivity.
							startActivity(intent);
						}

					}).register(nameEdit.getText().toString(), usernameEdit.getText().toString(), phoneEdit.getText().toString(), giftCodeEdit.getText().toString());
				}
			}
		});
	}

	/**
	 * All three checks run without stopping early so every empty field shows its error at once.
	 * The name is not trimmed: a name of only spaces passes, while a username of only spaces
	 * fails.
	 */
	public boolean verify() {
		boolean v = true;

		if (nameEdit.getText().toString().equalsIgnoreCase("")) {
			v = false;
			nameEdit.setError(getString(R.string.name_empty_error));
		}

		if (usernameEdit.getText().toString().trim().equalsIgnoreCase("")) {
			v = false;
			usernameEdit.setError(getString(R.string.username_empty_error));
		}

		if (phoneEdit.getText().toString().trim().equalsIgnoreCase("")) {
			v = false;
			phoneEdit.setError(getString(R.string.phone_empty_error));
		}

		return v;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Looks the telephony service up on each call, caches it in mTelephonyManager, and returns its
	 * device identifier.
	 */
	private String getDeviceImei() {
		mTelephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyManager.getDeviceId();
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}

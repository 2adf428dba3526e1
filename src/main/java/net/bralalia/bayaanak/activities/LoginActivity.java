/*
 * Takes a phone number, refuses a blank one with an error on the field, and hands it to
 * LoginHelper. On success it opens VerifyActivity with the returned email and user id, plus the
 * extras this activity was started with, then finishes.
 */
package net.bralalia.bayaanak.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.bralalia.bayaanak.LoginHelper;
import net.bralalia.bayaanak.R;

public class LoginActivity extends AppCompatActivity {

	EditText phoneEdit;
	TextView loginBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		phoneEdit = (EditText) findViewById(R.id.phoneEdit);
		loginBtn = (TextView) findViewById(R.id.loginBtn);

		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimmed first, so a number made only of spaces counts as empty.
				if (phoneEdit.getText().toString().trim().equalsIgnoreCase("")) {
					phoneEdit.setError(getString(R.string.phone_empty_error));
					return;
				}
				new LoginHelper(LoginActivity.this, new LoginHelper.LoginListener() {
					@Override
					public void success(int id, String email) {
						Intent intent = new Intent(getApplicationContext(), VerifyActivity.class);
						intent.putExtra("email", email);
						// Forwards the extras that started this activity to verification; userId
						// is added after them.
						intent.putExtras(getIntent().getExtras());
						intent.putExtra("userId", id);
						startActivity(intent);
						finish();
					}
				}).login(phoneEdit.getText().toString());
			}
		});
	}
}

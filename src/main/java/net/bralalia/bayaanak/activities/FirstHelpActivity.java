/*
 * Shows a help screen whose OK button saves firstrun as false, opens MainActivity and finishes, so
 * the help screen is not left on the back stack.
 */
package net.bralalia.bayaanak.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import net.bralalia.bayaanak.MainActivity;
import net.bralalia.bayaanak.R;

public class FirstHelpActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_help);

		findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag goes into the same prefs file that the application reads the token
				// from.
				getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("firstrun", false).apply();
				startActivity(new Intent(getApplicationContext(), MainActivity.class));
				finish();
			}
		});
	}
}

/*
 * Routes the launch without a layout of its own. When the token check succeeds, the current
 * package is checked: success starts the floating ChatHeadService and failure opens the package
 * list. A failed token check opens signup. Each branch finishes this activity, so it leaves no
 * screen behind.
 */
package net.bralalia.bayaanak;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import net.bralalia.bayaanak.activities.PackagesListActivity;
import net.bralalia.bayaanak.activities.SignupActivity;

public class MainActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		new LoginHelper(this, new LoginHelper.CheckTokenListener() {
			@Override
			public void success(int id) {
				new ChargeHelper(MainActivity.this, new ChargeHelper.GetCurrentPackageListener() {
					@Override
					public void success() {
						startService(new Intent(getApplicationContext(), ChatHeadService.class));
						finish();
					}

					@Override
					public void fail() {
						Intent intent = new Intent(getApplicationContext(), PackagesListActivity.class);
						startActivity(intent);
						finish();
					}
				}).getCurrentPackage();
			}

			@Override
			public void fail(String message) {
				Intent intent = new Intent(getApplicationContext(), SignupActivity.class);
				// Marks the launch path as the parent, as the package detail screen marks its own
				// with addPackage.
				intent.putExtra("parent", "main");
				startActivity(intent);
				finish();
			}
		}).tokenCheck();
	}
}

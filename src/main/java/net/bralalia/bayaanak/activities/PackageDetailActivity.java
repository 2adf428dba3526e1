/*
 * Shows one package passed as a serializable extra and, on buy, checks the saved token. A valid
 * token opens payment with the user id, package id and price. A failed check opens signup with
 * parent addPackage and the same package id and price, so the package travels through signup.
 */
package net.bralalia.bayaanak.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import net.bralalia.bayaanak.LoginHelper;
import net.bralalia.bayaanak.Package;
import net.bralalia.bayaanak.R;

public class PackageDetailActivity extends AppCompatActivity {

	Package pack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_package_detail);

		// The extra must be present, since every text view and both buy branches read from pack.
		pack = (Package) getIntent().getSerializableExtra("package");
		((TextView) findViewById(R.id.titleText)).setText(pack.getTitle());
		((TextView) findViewById(R.id.descriptionText)).setText(pack.getPackageDescription());
		((TextView) findViewById(R.id.priceText)).setText(pack.getPriceDescription());
		((TextView) findViewById(R.id.lotteryText)).setText(pack.getLotteryDescription());

		findViewById(R.id.buyBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new LoginHelper(PackageDetailActivity.this, new LoginHelper.CheckTokenListener() {
					@Override
					public void success(int id) {
						Intent intent = new Intent(getApplicationContext(), PaymentActivity.class);
						intent.putExtra("userId", id);
						intent.putExtra("packId", pack.getId());
						intent.putExtra("price", pack.getPrice());
						startActivity(intent);
						// Both branches finish, so going back from payment or signup skips this
						// screen.
						finish();
					}

					@Override
					public void fail(String message) {
						Intent intent = new Intent(getApplicationContext(), SignupActivity.class);
						intent.putExtra("parent", "addPackage");
						intent.putExtra("packId", pack.getId());
						intent.putExtra("price", pack.getPrice());
						startActivity(intent);
						finish();
					}
				}).tokenCheck();
			}
		});
	}
}

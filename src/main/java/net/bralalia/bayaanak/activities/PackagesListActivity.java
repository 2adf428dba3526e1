/*
 * Lists packages in a RecyclerView. The adapter is bound to an empty list first, then a GET to the
 * packages endpoint is queued behind a modal progress dialog. The response fills that same list
 * and then notifies the adapter. A failed request hides the dialog and shows a connection error
 * toast, leaving the list empty.
 */
package net.bralalia.bayaanak.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import net.bralalia.bayaanak.CustomStringRequest;
import net.bralalia.bayaanak.Define;
import net.bralalia.bayaanak.MyApplication;
import net.bralalia.bayaanak.Package;
import net.bralalia.bayaanak.PackagesAdapter;
import net.bralalia.bayaanak.R;

public class PackagesListActivity extends AppCompatActivity {

	List<Package> packages = new ArrayList<>();
	PackagesAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_packages_list);

		// The adapter is given this list object, which the response later fills in place.
		adapter = new PackagesAdapter(packages);
		RecyclerView packagesList = (RecyclerView) findViewById(R.id.packagesList);
		packagesList.setLayoutManager(new LinearLayoutManager(this));
		packagesList.setAdapter(adapter);

		Global.showProgress(this, R.string.wait_pm);
		CustomStringRequest request = new CustomStringRequest(Request.Method.GET, Define.SERVER + "/api/packages",
				new Response.Listener<CustomStringRequest.ResponseM>() {
					@Override
					public void onResponse(CustomStringRequest.ResponseM result) {
						Global.hideProgress();
						for (int i = 0; i < result.getArrayBody().length(); i++) {
							// Only items marked for Android become rows; for example, three items
							// of which one is not marked give two rows.
							if (result.isAndroid(i)) {
								packages.add(new Package(result.getId(i), result.getName(i), result.getDescription(i),
										result.getPrice(i), result.getPriceDescription(i), ""));
							}
						}
						adapter.notifyDataSetChanged();
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Global.hideProgress();
						Global.showMessage(PackagesListActivity.this, R.string.connection_error);
					}
				});
		MyApplication.getInstance().addToRequestQueue(request);
	}
}

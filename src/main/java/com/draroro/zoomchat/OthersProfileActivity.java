/*
 * Shows another user's profile. onCreate reads "userId" from the Intent, disables the call and
 * mail buttons and requests api/user/profile/id/<id> through syncManager. onSyncSuccess handles
 * the "profile" reply by copying fields from its "profile" object, then updateUi fills the views
 * and enables the buttons. onClick routes taps by view id to zooming the image, email, a phone
 * call, unfriending or blocking.
 */
package com.draroro.zoomchat;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.draroro.imageview.SmartImageView;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class OthersProfileActivity extends BaseActivity {

	private TextView emailTV;
	private TextView phoneTV;
	private SmartImageView userImageIV;
	private TextView userNameTV;
	private String full_name;
	private String phone_number;
	private TextView addressTV;
	private TextView distanceTV;
	private Double distance;
	private ImageButton mailIB;
	private ImageButton callIB;
	private String id;
	private String country;
	private String image_file;
	private String email;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_others_profile);
		emailTV = (TextView) findViewById(R.id.emailTV);
		phoneTV = (TextView) findViewById(R.id.phoneTV);
		userImageIV = (SmartImageView) findViewById(R.id.userImageIV);
		userNameTV = (TextView) findViewById(R.id.userNameTV);
		addressTV = (TextView) findViewById(R.id.addressTV);
		distanceTV = (TextView) findViewById(R.id.distanceTV);
		mailIB = (ImageButton) findViewById(R.id.mailIB);
		callIB = (ImageButton) findViewById(R.id.callIB);
		// Kept disabled until a profile arrives, so email and phone_number are set before either
		// button can act.
		callIB.setEnabled(false);
		mailIB.setEnabled(false);
		id = getIntent().getStringExtra("userId");
		showDatainViews();
	}

	private void showDatainViews() {
		getUserProfile();

	}

	private void getUserProfile() {
		String action = "api/user/profile/id/" + id;
		syncManager.sendToServer(action, null, this);

	}

	@Override
	public void onSyncSuccess(String controller, String action,
			boolean status, JSONObject object) {
		JSONObject jsonobj = null;
		if (status && action.compareTo("profile") == 0) {

			// A missing "profile" object or any missing field returns early, which also skips
			// super.onSyncSuccess.
			try {
				jsonobj = object.getJSONObject("profile");
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			try {
				full_name = jsonobj.getString("full_name");
				phone_number = jsonobj.getString("ph_no");
				// getDouble throws if distance is absent or not numeric, so no field is shown.
				distance = jsonobj.getDouble("distance");
				country = jsonobj.getString("country");
				image_file = jsonobj.getString("image_file");
				email = jsonobj.getString("email");
			} catch (JSONException e) {
				e.printStackTrace();
				return;
			}
			updateUi();

		}
		super.onSyncSuccess(controller, action, status, object);
	}

	private void updateUi() {
		userImageIV.setImageUrl(image_file);
		userNameTV.setText(full_name);
		phoneTV.setText(phone_number);
		emailTV.setText(email);
		callIB.setEnabled(true);
		mailIB.setEnabled(true);
		// The pattern always gives two decimals and no forced integer digit: 3.456 formats as
		// "3.46 Km" and 0.5 as ".50 Km".
		DecimalFormat df = new DecimalFormat("#####.00");
		String distances = df.format(distance) + " Km";
		addressTV.setText(country);
		distanceTV.setText(distances);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Clearing after super leaves no option items; returning true still lets the empty menu be
		// shown.
		menu.clear();
		return true;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.userImageIV:
			Intent i = new Intent(getApplicationContext(), ZoomedImageActivity.class);
			i.putExtra("path", image_file);
			startActivity(i);

			break;

		case R.id.mailIB:

			Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
					Uri.fromParts("mailto", email, null));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "EXTRA_SUBJECT");
			startActivity(Intent.createChooser(emailIntent, "Send email..."));

			break;

		case R.id.callIB:

			// ACTION_CALL places the call directly and needs the CALL_PHONE permission.
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + phone_number));
			startActivity(callIntent);
			break;

		case R.id.unfriendBT:
			unFriendThis(id);

			break;

		case R.id.blockBT:
			blockThis(id);

			break;

		default:
			break;

		}
	}
}

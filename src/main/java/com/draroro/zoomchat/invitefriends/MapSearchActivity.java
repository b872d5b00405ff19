/*
 * Shows the friends returned by the server as markers on a Google map and lets the user send an
 * invitation from a marker's info window. onCreate builds the GPS tracker, then initUI centres the
 * camera and, only when the map exists, requests the friends list. onSyncSuccess handles both the
 * friends-list reply and invitation replies: friends are parsed with parseUser into list and then
 * placed by setMarkersOnMap. markerUsers links each marker id to its user, so an info-window click
 * confirmed in showRequestDialog can hand that user to inviteFriend.
 */
package com.draroro.zoomchat.invitefriends;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.draroro.http.RequestParams;
import com.draroro.zoomchat.BaseActivity;
import com.draroro.zoomchat.GPSTraker;
import com.draroro.zoomchat.IndividualChatListActivity;
import com.draroro.zoomchat.R;
import com.draroro.zoomchat.model.UserDataItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapSearchActivity extends BaseActivity {

	GoogleMap googleMap;
	LatLngBounds bounds;
	private GPSTraker gpsTraker;
	LatLngBounds.Builder builder;
	/**
	 * Shared scratch value: the marker loop and the invite confirmation both overwrite it.
	 */
	UserDataItem mapData;

	/**
	 * Index of the chosen radius option, 0 to 3, preselected when the radius dialog opens again.
	 */
	int selected = 0;
	MarkerOptions markerOption = null;
	public ArrayList<UserDataItem> list = new ArrayList<UserDataItem>();
	/**
	 * Maps Marker.getId() to the user that marker shows; filled in setMarkersOnMap and read when
	 * an invite is confirmed.
	 */
	public HashMap<String, UserDataItem> markerUsers = new HashMap<String, UserDataItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map_search);
		getSupportActionBar().setTitle("Friends");
		// The tracker must exist before initUI, because initUI reads its location.
		gpsTraker = new GPSTraker(this);

		initUI();
	}

	private void initUI() {
		googleMap = ((MapFragment) getFragmentManager().findFragmentById(
				R.id.map)).getMap();

		// check if map is created successfully or not
		if (googleMap != null) {
			googleMap.setMyLocationEnabled(true);
			googleMap.getUiSettings().setZoomControlsEnabled(true);
			googleMap.getUiSettings().setMyLocationButtonEnabled(true);
			googleMap.getUiSettings().setCompassEnabled(true);
			googleMap.getUiSettings().setRotateGesturesEnabled(true);
			googleMap.getUiSettings().setZoomGesturesEnabled(true);

			// Both stay 0 when the tracker reports no location, so the camera then opens over
			// latitude 0, longitude 0.
			double mapLatitude = 0, mapLongitude = 0;

			if (gpsTraker.canGetLocation) {
				mapLatitude = gpsTraker.getLatitude();
				mapLongitude = gpsTraker.getLongitude();
			}
			LatLng mapPoint = new LatLng(mapLatitude, mapLongitude);
			googleMap.moveCamera(CameraUpdateFactory.newLatLng(mapPoint));

			// Friends are requested only here, so nothing is loaded when the map could not be
			// obtained.
			getOnlineUsers();
		}

	}

	public void getOnlineUsers() {
		String action = "api/user/friends";
		RequestParams params = new RequestParams();
		syncManager.getFromServer(action, params, this);

	}

	@Override
	public void onSyncSuccess(String controller, String action, boolean status,
			JSONObject responseObj) {
		// The base class handling runs first for every response, before the checks below.
		super.onSyncSuccess(controller, action, status, responseObj);
		/**
		 * All Online Users List Responce
		 */
		if (controller.equals("user") && action.equals("friends") && status) {
			try {
				// A missing "list" key throws and skips marker placement. parseUsersList appends,
				// and this class never empties list, so a second successful reply adds its users
				// after the earlier ones.
				JSONArray mArray = responseObj.getJSONArray("list");
				parseUsersList(mArray);
				setMarkersOnMap(list);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		if (controller.equals("invitation")) {
			boolean invitationCreate = action.equals("create");
			try {
				// Invitation replies with any action other than create show no toast; for create,
				// status alone picks the success or error message.
				if (invitationCreate) {
					if (status) {
						String alreadyAdded = "";
						if (responseObj.has("already_sent")) {
							JSONArray already = responseObj
									.getJSONArray("already_sent");
							for (int i = 0; i < already.length(); i++) {
								alreadyAdded += already.getString(i) + ",";
							}
						}
						toast(getString(R.string.invitation_sent_successfully));
					} else {
						toast(getString(R.string.error_while_inviting_friends));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void openChatActivity(UserDataItem newUserData) {
		// The chosen user goes through the shared myself object, not the intent, and finish()
		// removes this screen so going back does not return to the map.
		myself.newUserData = newUserData;
		Intent myIntent = new Intent(getBaseContext(),
				IndividualChatListActivity.class);
		startActivity(myIntent);
		finish();
	}

	/**
	 * This method is used to parse the Users List
	 * 
	 * @param data
	 *            JSONArray of same users
	 */
	private void parseUsersList(JSONArray data) {
		// An entry that raises JSONException is logged and skipped, so list holds only the entries
		// that parsed.
		for (int i = 0; i < data.length(); i++) {
			try {
				JSONObject object = data.getJSONObject(i);
				UserDataItem user = parseUser(object);
				list.add(user);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This method is used to parse a single user.
	 * 
	 * @param object
	 *            JSONObject of single user.
	 * @return the parsed user
	 * @throws org.json.JSONException
	 */
	public static UserDataItem parseUser(JSONObject object)
			throws NumberFormatException, JSONException {
		UserDataItem newUserData = new UserDataItem();
		newUserData.id = Integer.parseInt(object.getString("id"));
		newUserData.full_name = object.getString("full_name");
		newUserData.image_file = object.getString("image_file");
		newUserData.status_id = object.getInt("status_id");
		// distance is set to 20 for every parsed user rather than read from the response.
		newUserData.distance = 20;
		newUserData.ischecked = false;
		newUserData.phone_number = object.getString("ph_no");
		// org.json's getString returns the text "null" for a JSON null, which is why the checks
		// below compare against "null"; such values and empty ones leave the coordinate at its
		// default 0.
		String lat = object.getString("lat");
		String lng = object.getString("long");
		try {
			if (lat == null || lat.contentEquals("null") || lat.contentEquals("")){}
			else
			newUserData.latitude = Double.parseDouble(lat);
			if (lng == null || lng.contentEquals("null") || lng.contentEquals("")){}
			else
			newUserData.longitude = Double.parseDouble(lng);
		} catch (NumberFormatException e) {
			newUserData.latitude = 0;
			newUserData.longitude = 0;
			e.printStackTrace();
		}
		// last_action_time must be an object with d, h, i and s keys, or parsing throws
		// JSONException.
		JSONObject timeobj = object.getJSONObject("last_action_time");
		String days = timeobj.getString("d");
		String hours = timeobj.getString("h");
		String minutes = timeobj.getString("i");
		String seconds = timeobj.getString("s");
		newUserData.last_visit_time_string = getlastVisibleTime(days, hours, minutes, seconds);

		return newUserData;
	}

	/**
	 * This method is used to return user last action time
	 * 
	 * @param d
	 *            time in days
	 * @param h
	 *            time in hours
	 * @param i
	 *            time in minutes
	 * @param s
	 *            time in seconds
	 * @return string formatted last action time of user
	 */
	private static String getlastVisibleTime(String d, String h, String i,
			String s) {

		String visibleTime = "";
		// matches("0") tests the whole string, so only the exact text "0" counts as zero and "00"
		// would be shown. The first non-zero unit picks the pair shown: d="0", h="3", i="15" gives
		// "Last seen 3 hrs 15 min  ago" (two spaces), and all four "0" give "Last seen  ago".
		if (!d.matches("0")) {
			visibleTime += d + " days ";
			visibleTime += h + " hrs ";
		} else if (!h.matches("0")) {
			visibleTime += h + " hrs ";
			visibleTime += i + " min ";
		} else if (!i.matches("0")) {
			visibleTime += i + " min ";
			visibleTime += s + " sec";
		} else if (!s.matches("0")) {
			visibleTime += s + " sec";
		}

		return "Last seen " + visibleTime + " ago";
	}

	/**
	 * The loop bound comes from list, not users, so users must hold at least list.size()
	 * entries.
	 */
	public void setMarkersOnMap(ArrayList<UserDataItem> users) {
		builder = new LatLngBounds.Builder();
		boolean included = false;

		if (googleMap != null) {

			// Markers from an earlier call are removed before the current users are drawn.
			googleMap.clear();

			for (int i = 0; i < list.size(); i++) {

				mapData = users.get(i);
				double lat = mapData.latitude;
				double lng = mapData.longitude;
				// A coordinate of exactly 0 is how parseUser marks a missing or unreadable
				// position, so such users get no marker and add nothing to the bounds.
				if (lat == 0 || lng == 0) {
				} else {
					markerOption = new MarkerOptions()
							.position(new LatLng(lat, lng));
					builder.include(new LatLng(lat, lng));
					included = true;

					Marker marker = googleMap.addMarker(markerOption.title(mapData.getUserName()));
					// The generated marker id is the key the Yes handler in showRequestDialog uses
					// to find this user.
					markerUsers.put(marker.getId(), mapData);
					// The listener is map-wide, so setting it for each marker replaces it with an
					// identical one; any info-window click opens the invite dialog for the clicked
					// marker.
					googleMap
							.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
								
								@Override
								public void onInfoWindowClick(Marker clickedMarker) {
									showRequestDialog(clickedMarker);
								}
							});
				}

			}
		}

		// LatLngBounds.Builder.build throws IllegalStateException when no point was included, so the
		// camera is fitted only when a user has coordinates (and the map exists).
		if (included) {
			bounds = builder.build();

			// 15 is the padding in pixels kept between the fitted bounds and the map edges.
			googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 15));
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.map_search, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Only the radius item is handled here; every other item goes to the base class.
		if (id == R.id.radiusIV) {
			showRadiusDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void showRequestDialog(final Marker marker) {

		// Instantiate an AlertDialog.Builder with its constructor
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

		builder.setTitle("Invite");
		builder.setMessage("Do you want to send invitation").setPositiveButton(
				"Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The user is looked up at click time by marker id, so it is the user this
						// marker was created for.
						mapData = markerUsers.get(marker.getId());
						inviteFriend(mapData);
						dialog.cancel();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		// Create the AlertDialog object and show it

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	private void inviteFriend(UserDataItem mapData) {

		try {
			RequestParams params = new RequestParams();
			JSONArray contactArray = new JSONArray();

			JSONObject contactObj = new JSONObject();
			contactObj.put("ph_no", mapData.phone_number);
			contactObj.put("name", mapData.full_name);
			// email is always sent as an empty string.
			contactObj.put("email", "");
			contactArray.put(contactObj);

			// Concatenating with "" sends the one-element array as its JSON text: one object with
			// ph_no, name and the empty email.
			params.put("Invitation[contact_details]", "" + contactArray);

			String action = "api/invitation/create";

			syncManager.sendToServer(action, params, this);
			
		} catch (Exception e) {
		}
	}
	
	private void showRadiusDialog() {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				this);
		final CharSequence[] items = new CharSequence[4];

		for (int i = 0; i < 4; i++) {
			// (i + 1) * 100 gives the labels "100 km" for i=0 up to "400 km" for i=3.
			items[i] = (i + 1) * 100 + " km";
		}

		builder.setTitle("Radius")
				.setSingleChoiceItems(items, selected,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// User clicked on a radio button
								selected = which;
								// Picking an option stores its index in selected and closes the
								// dialog; the Cancel button, having a null listener, only closes
								// it.
								dialog.dismiss();
							}
						}).setPositiveButton(getResources().getString(R.string.cancel), null);
		builder.show();
	}

}

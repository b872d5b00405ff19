package com.draroro.zoomchat;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the last known location once, from the GPS provider or else the network provider.
 * canGetLocation stays false when neither has a fix.
 */
public class GPSTraker {

	public boolean canGetLocation = false;
	private double latitude, longitude;

	public GPSTraker(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		try {
			location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null)
				location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		if (location != null) {
			canGetLocation = true;
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}

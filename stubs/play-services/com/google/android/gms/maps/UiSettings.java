// Stand-in for Google Play services: the map's control settings, only remembered.
package com.google.android.gms.maps;

public class UiSettings {

	/**
	 * No isEnabled getters, unlike Play services' UiSettings.
	 */
	private boolean zoomControls, myLocationButton, compass, rotateGestures, zoomGestures;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGestures = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGestures = enabled;
	}
}

// Stand-in for Google Play services: a tracker that remembers its tracking id or config resource.
package com.google.android.gms.analytics;

public class Tracker {

	private final String trackingId;
	private final int configResId;

	Tracker(String trackingId, int configResId) {
		this.trackingId = trackingId;
		this.configResId = configResId;
	}
}

/*
 * Application subclass that creates one Google Analytics Tracker per TrackerName on first request
 * and caches it in mTrackers, so later getTracker calls return the same instance.
 */
package com.draroro.zoomchat;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class GoogleAnalyticsApp extends Application {
	public HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
	public static int GENERAL_TRACKER = 0;

	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	public GoogleAnalyticsApp() {
		super();
	}

	/**
	 * Synchronized so two first calls for the same name cannot both create a tracker.
	 */
	synchronized public Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			// APP_TRACKER is built from PROPERTY_ID, GLOBAL_TRACKER from the global_tracker XML,
			// and any other name from the ecommerce_tracker XML.
			Tracker t = (trackerId == TrackerName.APP_TRACKER) ? analytics
					 .newTracker(PROPERTY_ID) : (trackerId == TrackerName.GLOBAL_TRACKER) ? analytics
					 .newTracker(R.xml.global_tracker):analytics
					 .newTracker(R.xml.ecommerce_tracker);
					mTrackers.put(trackerId, t);

			return mTrackers.get(trackerId);
		}
		return mTrackers.get(trackerId);
	}
	
	
}

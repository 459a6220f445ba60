/*
 * Base activity that keeps a current location and radio readings fed by LocationService. onCreate
 * seeds the location from preferences or from fixed defaults. onResume registers a local broadcast
 * receiver and starts the service, which on a repeat start rebroadcasts everything it knows.
 * onPause unregisters the receiver and saves the location back. Subclasses override
 * onSignalChanged and onLocationChanged to react after the fields are updated.
 */
package com.syvator.libstuff;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;

public abstract class LocationActivity extends ActionBarActivity {
	/**
	 * These defaults are used only when no location has been saved yet.
	 */
	public static final float DEFAULT_LAT = -70;
	public static final float DEFAULT_LNG = -37;
	public static final int DEFAULT_ZOOM = 16;

	protected Location m_bestLoc;
	/**
	 * A value of -1 means no signal reading has arrived.
	 */
	protected int m_signalStr = -1;
	protected int m_cellId;
	protected int m_lac;

	protected SharedPreferences m_prefs;
	private LocationReceiver m_locReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_prefs = PreferenceManager.getDefaultSharedPreferences(this);
		m_locReceiver = new LocationReceiver();
		// This placeholder Location is built from saved values, so m_bestLoc starts non-null; the
		// accuracy is 0 when none was saved.
		m_bestLoc = new Location("default");
		m_bestLoc.setLatitude(m_prefs.getFloat("loc_lat", DEFAULT_LAT));
		m_bestLoc.setLongitude(m_prefs.getFloat("loc_lng", DEFAULT_LNG));
		m_bestLoc.setAccuracy(m_prefs.getFloat("loc_acc", 0));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The receiver is registered here and removed in onPause, so updates arrive only while the
		// activity is resumed.
		LocalBroadcastManager.getInstance(this).registerReceiver(m_locReceiver,
			new IntentFilter(LocationService.LOCATION_INTENT));
		// Calling startService on every resume is harmless for a running service: its
		// onStartCommand then rebroadcasts all cached values, which refills these fields.
		startService(new Intent(this, LocationService.class));
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(m_locReceiver);
		if (m_bestLoc != null) {
			SharedPreferences.Editor prefs = m_prefs.edit();
			// Preferences store floats, so the double coordinates lose precision here.
			prefs.putFloat("loc_lat", (float)m_bestLoc.getLatitude());
			prefs.putFloat("loc_lng", (float)m_bestLoc.getLongitude());
			prefs.putFloat("loc_acc", m_bestLoc.getAccuracy());
			// commit writes synchronously, so the values are stored before onPause returns.
			prefs.commit();
		}
	}

	protected void onSignalChanged() {};
	protected void onLocationChanged() {};

	protected void stopLocationService() {
		stopService(new Intent(LocationActivity.this, LocationService.class));
	}

	private final class LocationReceiver extends BroadcastReceiver {
		public void onReceive(Context arg0, Intent data) {
			// Each broadcast may carry any subset of extras; cell id and area code travel
			// together, and only signal and location changes trigger a hook.
			if (data.hasExtra("cell_id")) {
				m_cellId = data.getIntExtra("cell_id", 0);
				m_lac = data.getIntExtra("lac", 0);
			}

			if (data.hasExtra("signal")) {
				m_signalStr = data.getIntExtra("signal", -1);
				onSignalChanged();
			}

			if (data.hasExtra("location")) {
				m_bestLoc = data.getParcelableExtra("location");
				onLocationChanged();
			}
		}
	}
}

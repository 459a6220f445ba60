/*
 * Background service that gathers location fixes, GSM signal strength and GSM cell id, and
 * publishes them as local broadcasts on LOCATION_INTENT. A HandlerThread created in onCreate runs
 * ServiceHandler, which registers listeners on START, removes them on STOP and ends the thread on
 * QUIT, handling messages in the order sent. The first start sends START, and later starts
 * rebroadcast the cached values at once. Listeners cache the newest readings in the service fields
 * and broadcast only what changed, so receivers must check which extras are present.
 */
package com.syvator.libstuff;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.lang.ref.WeakReference;

public final class LocationService extends Service {
	@Override
	public void onCreate() {
		m_thread = new HandlerThread("LocationServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
		m_thread.start();
		// The handler must be created after the thread starts, because it takes that thread's
		// Looper.
		m_svcHandler = new ServiceHandler(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!m_started) {
			m_started = true;
			// Location listeners are registered on the handler thread, so location callbacks are
			// delivered on that thread's Looper.
			m_svcHandler.sendEmptyMessage(ServiceHandler.START);
		} else
			emitAllUpdate();

		// START_STICKY asks the system to recreate the service after it is killed and call
		// onStartCommand again, possibly with a null intent, which this method never reads.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (m_started) {
			m_started = false;
			// STOP is queued before QUIT, so the listeners are removed before the thread's loop
			// ends.
			m_svcHandler.sendEmptyMessage(ServiceHandler.STOP);
		}
		m_svcHandler.sendEmptyMessage(ServiceHandler.QUIT);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Each single-value emit sends only its own extras, and receivers merge them into their
	 * existing state.
	 */
	private void emitLocationUpdate() {
		if (m_bestLoc != null) {
			Intent msg = new Intent(LOCATION_INTENT);
			msg.putExtra("location", m_bestLoc);
			LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
			Log.d("LocationService", "location update sent");
		}
	}

	private void emitSignalStrenghtUpdate() {
		// A value of -1 marks that no reading has arrived yet, matching the activity's default.
		if (m_signalStr != -1) {
			Intent msg = new Intent(LOCATION_INTENT);
			msg.putExtra("signal", m_signalStr);
			LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
			Log.d("LocationService", "signal_str update sent");
		}
	}

	private void emitCellLocationUpdate() {
		// Only GSM cells are cached, so no cell extras are sent on other networks.
		if (m_cellLoc != null) {
			Intent msg = new Intent(LOCATION_INTENT);
			msg.putExtra("cell_id", m_cellLoc.getCid());
			msg.putExtra("lac", m_cellLoc.getLac());
			LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
			Log.d("LocationService", "cell_loc update sent");
		}
	}

	private void emitAllUpdate() {
		// Nothing is sent while no value is known; otherwise one intent carries every known value.
		if (m_bestLoc != null || m_signalStr != -1 || m_cellLoc != null) {
			Intent msg = new Intent(LOCATION_INTENT);

			if (m_bestLoc != null)
				msg.putExtra("location", m_bestLoc);

			if (m_signalStr != -1)
				msg.putExtra("signal", m_signalStr);

			if (m_cellLoc != null) {
				msg.putExtra("cell_id", m_cellLoc.getCid());
				msg.putExtra("lac", m_cellLoc.getLac());
			}

			LocalBroadcastManager.getInstance(this).sendBroadcast(msg);
			Log.d("LocationService", "all info update sent");
		}
	}

	private static class ServiceHandler extends Handler {
		/**
		 * A weak reference keeps queued messages from holding the service alive, and messages for
		 * a collected service are dropped.
		 */
		private final WeakReference<LocationService> m_svcRef;
		private final LocationManager m_locMgr;
		private final TelephonyManager m_telMgr;

		public ServiceHandler(LocationService parent) {
			super(parent.m_thread.getLooper());
			m_svcRef = new WeakReference<LocationService>(parent);
			// The managers are fetched once, with the service as context, and reused for every
			// message.
			m_locMgr = (LocationManager)parent.getSystemService(LOCATION_SERVICE);
			m_telMgr = (TelephonyManager)parent.getSystemService(TELEPHONY_SERVICE);
		}

		@Override
		public void handleMessage(Message msg) {
			LocationService svc = m_svcRef.get();
			if (svc != null) {
				switch (msg.what) {
					case STOP:
						m_locMgr.removeUpdates(svc.m_locationListener);
						m_telMgr.listen(svc.m_phoneListener, PhoneStateListener.LISTEN_NONE);
						Log.d("LocationService", "location updates disabled");
						break;
					case START:
						// Both the network and GPS providers feed the same listener, with at least
						// 10000 ms and 10 m between updates, and isBetterLocation chooses among
						// their fixes.
						m_locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 10, svc.m_locationListener);
						m_locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, svc.m_locationListener);
						m_telMgr.listen(svc.m_phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_LOCATION);
						Log.d("LocationService", "location updates enabled");
						break;
					case QUIT:
						// This ends the loop, and any messages still queued behind QUIT are
						// discarded.
						svc.m_thread.quit();
						break;
					default:
						break;
				}
			}
		}

		public static final int STOP = 0;
		public static final int START = 1;
		public static final int QUIT = 2;
	}

	private class PhoneStateListenerImpl extends PhoneStateListener {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			// The GSM value is cached here so it can be rebroadcast later.
			m_signalStr = signalStrength.getGsmSignalStrength();
			emitSignalStrenghtUpdate();
		}

		@Override
		public void onCellLocationChanged(CellLocation location) {
			super.onCellLocationChanged(location);
			if (location instanceof GsmCellLocation) {
				m_cellLoc = (GsmCellLocation)location;
				emitCellLocationUpdate();
			}
		}
	}

	private class LocationListenerImpl implements LocationListener {
		@Override
		public void onLocationChanged(Location loc) {
			// Only fixes that beat the current best are stored and broadcast.
			if (isBetterLocation(loc, m_bestLoc)) {
				m_bestLoc = loc;
				emitLocationUpdate();
			}
		}

		@Override
		public void onProviderDisabled(String arg0) {}

		@Override
		public void onProviderEnabled(String arg0) {}

		@Override
		public void onStatusChanged(String arg0, int arg1, Bundle arg2) {}

		protected boolean isBetterLocation(Location location, Location currentBestLocation) {
			if (currentBestLocation == null)
				return true;

			// Example: a fix 3 minutes newer than the best wins outright, and one 3 minutes older
			// loses outright; within two minutes, accuracy decides.
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			if (isSignificantlyNewer)
				return true;
			else if (isSignificantlyOlder)
				return false;

			// Accuracy is in meters, lower being better, and the cast truncates: 20.7 against 20.2
			// gives 0, which is neither more nor less accurate, so a newer fix then wins.
			int accuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
			boolean isLessAccurate = accuracyDelta > 0;
			boolean isMoreAccurate = accuracyDelta < 0;
			boolean isSignificantlyLessAccurate = accuracyDelta > 200;
			boolean isFromSameProvider = isSameProvider(location.getProvider(),
				currentBestLocation.getProvider());

			// Example within two minutes: a new accuracy of 50 against 20 gives 30, which is less
			// accurate but not by over 200, so the newer fix wins only if it comes from the same
			// provider.
			if (isMoreAccurate)
				return true;
			else if (isNewer && !isLessAccurate)
				return true;
			else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
				return true;

			return false;
		}

		private boolean isSameProvider(String provider1, String provider2) {
			// Two null providers count as the same.
			if (provider1 == null)
				return (provider2 == null);
			return provider1.equals(provider2);
		}

		/**
		 * Two minutes is 120000 ms, the same unit as Location.getTime.
		 */
		private static final int TWO_MINUTES = 1000 * 60 * 2;
	}

	public static final String LOCATION_INTENT = "com.syvator.libstuff.LOCATION";
	private HandlerThread m_thread;
	private ServiceHandler m_svcHandler;
	private final LocationListener m_locationListener = new LocationListenerImpl();
	// Written on the service thread, read on the main thread by emitAllUpdate.
	private volatile Location m_bestLoc;
	private final PhoneStateListenerImpl m_phoneListener = new PhoneStateListenerImpl();
	private int m_signalStr = -1;
	private GsmCellLocation m_cellLoc;
	private boolean m_started = false;
}

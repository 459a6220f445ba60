package com.syvator.libstuff;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** LocationService and LocationActivity. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
	/** The library's caller: an activity of the app with an AppCompat theme. */
	public static class CallerActivity extends LocationActivity {
		int m_locationChanges;
		int m_signalChanges;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat);
			super.onCreate(savedInstanceState);
		}

		@Override
		protected void onLocationChanged() {
			m_locationChanges++;
		}

		@Override
		protected void onSignalChanged() {
			m_signalChanges++;
		}
	}

	private final Application m_app = RuntimeEnvironment.getApplication();
	private final List<Intent> m_received = Collections.synchronizedList(new ArrayList<Intent>());

	private static void await(BooleanSupplier cond) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !cond.getAsBoolean(); Thread.sleep(5)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			ShadowLooper.idleMainLooper();
		}
	}

	private static Location location(String provider, long time, float accuracy) {
		Location loc = new Location(provider);
		loc.setLatitude(-36.82);
		loc.setLongitude(-73.05);
		loc.setTime(time);
		loc.setAccuracy(accuracy);
		return loc;
	}

	private void listen() {
		LocalBroadcastManager.getInstance(m_app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				m_received.add(intent);
			}
		}, new IntentFilter(LocationService.LOCATION_INTENT));
	}

	@Test
	public void serviceBroadcastsUpdatesResendsAllAndStops() throws Exception {
		listen();
		ServiceController<LocationService> ctl = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
		LocationManager locMgr = m_app.getSystemService(LocationManager.class);
		TelephonyManager telMgr = m_app.getSystemService(TelephonyManager.class);
		await(() -> !shadowOf(locMgr).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()
			&& !shadowOf(locMgr).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());

		shadowOf(locMgr).simulateLocation(location(LocationManager.GPS_PROVIDER, 1000, 10));
		await(() -> m_received.size() == 1);
		assertEquals(10f, ((Location)m_received.get(0).getParcelableExtra("location")).getAccuracy(), 0f);
		CellSignalStrengthGsm gsm = CellSignalStrengthGsmBuilder.newBuilder().setRssi(-89).build();
		shadowOf(telMgr).setSignalStrength(SignalStrengthBuilder.newBuilder()
			.setCellSignalStrengths(Collections.singletonList(gsm)).build());
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(7, 42);
		shadowOf(telMgr).setCellLocation(cell);
		await(() -> m_received.size() == 3);
		assertEquals(gsm.getAsuLevel(), m_received.get(1).getIntExtra("signal", -1));
		assertEquals(42, m_received.get(2).getIntExtra("cell_id", 0));

		ctl.startCommand(0, 2);
		await(() -> m_received.size() == 4);
		Intent all = m_received.get(3);
		assertTrue(all.hasExtra("location") && all.hasExtra("signal"));
		assertEquals(7, all.getIntExtra("lac", 0));

		ctl.destroy();
		await(() -> shadowOf(locMgr).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void isBetterLocationRules() {
		LocationService svc = Robolectric.buildService(LocationService.class).get();
		Object listener = ReflectionHelpers.getField(svc, "m_locationListener");
		long now = 10 * 60 * 1000;
		Location best = location("gps", now, 100);
		Object[][] cases = {
			{location("gps", now, 500), null, true},
			{location("network", now + 3 * 60 * 1000, 900), best, true},   // significantly newer
			{location("gps", now - 3 * 60 * 1000, 5), best, false},        // significantly older
			{location("network", now - 1000, 50), best, true},             // more accurate
			{location("network", now + 1000, 100), best, true},            // newer, not less accurate
			{location("gps", now + 30000, 250), best, true},               // same provider, 150 worse
			{location("network", now + 30000, 250), best, false},          // other provider
			{location("gps", now + 30000, 350), best, false},              // more than 200 worse
		};
		for (Object[] c : cases)
			assertEquals(c[2], ReflectionHelpers.callInstanceMethod(listener, "isBetterLocation",
				ClassParameter.from(Location.class, c[0]), ClassParameter.from(Location.class, c[1])));
	}

	@Test
	public void activityReceivesWhileResumedAndKeepsLastLocation() throws Exception {
		ActivityController<CallerActivity> ctl = Robolectric.buildActivity(CallerActivity.class).setup();
		CallerActivity act = ctl.get();
		assertEquals(LocationActivity.DEFAULT_LAT, act.m_bestLoc.getLatitude(), 0);
		assertEquals(LocationService.class.getName(), shadowOf(m_app).getNextStartedService().getComponent().getClassName());

		Intent msg = new Intent(LocationService.LOCATION_INTENT)
			.putExtra("location", location("gps", 1000, 12)).putExtra("signal", 20)
			.putExtra("cell_id", 42).putExtra("lac", 7);
		LocalBroadcastManager.getInstance(act).sendBroadcast(msg);
		ShadowLooper.idleMainLooper();
		assertEquals(1, act.m_locationChanges);
		assertEquals(1, act.m_signalChanges);
		assertEquals(20, act.m_signalStr);
		assertEquals(42, act.m_cellId);
		assertEquals(7, act.m_lac);

		ctl.pause().stop().destroy();
		LocalBroadcastManager.getInstance(act).sendBroadcast(msg);
		ShadowLooper.idleMainLooper();
		assertEquals(1, act.m_locationChanges);
		CallerActivity next = Robolectric.buildActivity(CallerActivity.class).setup().get();
		assertEquals(-36.82, next.m_bestLoc.getLatitude(), 1e-5);
		assertEquals(12f, next.m_bestLoc.getAccuracy(), 0f);
		assertFalse(next.m_locationChanges > 0);
	}
}

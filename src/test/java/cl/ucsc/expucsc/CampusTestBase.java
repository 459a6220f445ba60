package cl.ucsc.expucsc;

import android.content.Context;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import campus.CampusServer;

/**
 * Starts the campus server of stubs/ with the app's own settings, points the app at it through
 * the proxy setting, and gives the device its ANDROID_ID, as the start does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CampusTestBase {
	protected static final String AID = "a1b2c3d4e5f60708";
	protected CampusServer m_server;

	@Before
	public void startServer() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		m_server = new CampusServer(ctx.getString(R.string.url_login), ctx.getString(R.string.http_auth));
		int port = m_server.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, AID);
	}

	@After
	public void stopServer() {
		m_server.stop();
	}

	/** Runs the main looper, where Retrofit delivers its callbacks, until cond holds. */
	protected static void await(BooleanSupplier cond) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !cond.getAsBoolean(); Thread.sleep(5)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();
	}
}

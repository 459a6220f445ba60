package cl.ucsc.expucsc;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.HttpAuthHandler;
import android.webkit.WebViewClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import campus.CampusServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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

	/** Starts the app and waits for the screen that registration chose. */
	protected static ActivityController<MainActivity> launch() throws InterruptedException {
		ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> screen(ctl.get()) != null);
		return ctl;
	}

	protected static Object screen(MainActivity act) {
		return act.getSupportFragmentManager().findFragmentById(R.id.lytPortada);
	}

	/** Starts the app and logs in through the login page, up to the main screen. */
	protected static ActivityController<MainActivity> launchLoggedIn() throws Exception {
		ActivityController<MainActivity> ctl = launch();
		playLoginPage((LoginFragment)screen(ctl.get()));
		await(() -> screen(ctl.get()) instanceof MainFragment);
		return ctl;
	}

	/**
	 * Plays the browser's part that Robolectric's WebView leaves out: posts what the fragment
	 * posted, answers the HTTP auth through its WebViewClient and hands it the redirect.
	 */
	protected static void playLoginPage(LoginFragment frag) throws Exception {
		String url = ReflectionHelpers.getField(frag, "m_url");
		String query = ReflectionHelpers.getField(frag, "m_query");
		WebViewClient client = shadowOf(frag.webView).getWebViewClient();
		assertEquals(401, post(url, query, null).getResponseCode());
		String[] cred = new String[1];
		client.onReceivedHttpAuthRequest(frag.webView, new HttpAuthHandler() {
			@Override
			public void proceed(String user, String password) {
				cred[0] = user + ":" + password;
			}
		}, Uri.parse(url).getHost(), "campus");
		HttpURLConnection conn = post(url, query, cred[0]);
		assertEquals(302, conn.getResponseCode());
		client.shouldOverrideUrlLoading(frag.webView, conn.getHeaderField("Location"));
	}

	private static HttpURLConnection post(String url, String query, String cred) throws Exception {
		HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
		conn.setInstanceFollowRedirects(false);
		conn.setDoOutput(true);
		if (cred != null)
			conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(cred.getBytes("UTF-8")));
		try (OutputStream out = conn.getOutputStream()) {
			out.write(query.getBytes("UTF-8"));
		}
		return conn;
	}

	/** Makes one call of the app's Api and returns its result, or the RetrofitError. */
	@SuppressWarnings("unchecked")
	protected static <T> T call(Consumer<Callback<T>> request) throws InterruptedException {
		Object[] box = new Object[1];
		boolean[] done = new boolean[1];
		request.accept(new Callback<T>() {
			@Override
			public void success(T result, Response response) {
				box[0] = result;
				done[0] = true;
			}

			@Override
			public void failure(RetrofitError err) {
				box[0] = err;
				done[0] = true;
			}
		});
		await(() -> done[0]);
		return (T)box[0];
	}
}

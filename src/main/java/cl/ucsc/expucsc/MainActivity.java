/*
 * Serves as the entry screen; it registers the device with the server and shows either
 * MainFragment or LoginFragment in lytPortada. startLogin sends the device ID, manufacturer and
 * model to register, and the returned logged flag, stored in m_login, chooses the fragment.
 * Logout, from the menu or a "logout" intent extra, calls the logout API and then registers again.
 * LoginFragment reports "loginOK" through the listener, which also registers again. m_login is
 * saved to preferences on pause and to the bundle for recreation.
 */
package cl.ucsc.expucsc;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.syvator.libstuff.ApiBuilder;
import com.syvator.libstuff.CallbackBase;
import com.syvator.libstuff.Utils;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainActivity extends FragmentActivity implements LoginFragment.LoginFragmentListener {
	public ProgressBar pbLoading;
	public RelativeLayout lytPortada;
	private String m_aid;
	private Api m_api;
	private SharedPreferences m_prefs;
	private boolean m_login;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Utils.findAllViews(this, cl.ucsc.expucsc.R.id.class);
		m_prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// This device ID is the aid sent with every call, and it is also the aid that
		// LoginFragment posts.
		m_aid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		m_api = ApiBuilder.createApi(Api.class);
		// The saved bundle wins over preferences, so a recreated screen keeps the state it last
		// showed.
		if(savedInstanceState != null)
			m_login = savedInstanceState.getBoolean("login");
		else
			m_login = m_prefs.getBoolean("login", false);
		// A restored fragment already fills lytPortada after recreation, so registering runs only
		// when the container is empty.
		if(getIntent().getBooleanExtra("logout", false))
			startLogout();
		else if(getSupportFragmentManager().findFragmentById(R.id.lytPortada) == null)
			startLogin();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("login", m_login);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences.Editor prefs = m_prefs.edit();
		prefs.putBoolean("login", m_login);
		prefs.commit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch(item.getItemId()) {
		case R.id.action_logout:
			startLogout();
			handled = true;
			break;
		}
		if(!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	@Override
	public void onCustomProtocolRequest(String urlRef) {
		if(urlRef.equals("loginOK"))
			startLogin();
	}

	private void startLogin() {
		pbLoading.setVisibility(View.VISIBLE);
		m_api.register(m_aid, Build.MANUFACTURER, Build.MODEL, new RegisterCallback());
	}

	/**
	 * If no session is known, nothing is sent to logout; the device just registers again to
	 * refresh its state.
	 */
	private void startLogout() {
		if(m_login)
			m_api.logout(m_aid, new LogoutCallback());
		else
			startLogin();
	}

	private void createFragment() {
		// A screen destroyed mid-request, e.g. on rotation, leaves it to its new instance.
		if(getSupportFragmentManager().isDestroyed())
			return;
		Fragment fragment;
		if(m_login)
			fragment = new MainFragment();
		else {
			// http_auth must split on ":" into at least three parts; with fewer, auth[2] throws
			// ArrayIndexOutOfBoundsException. Parts 0 and 1 are the HTTP auth username and
			// password, and part 2 is the key.
			String[] auth = getString(R.string.http_auth).split(":");
			// For example, aid "abc" and a key part "k" give "aid=abc&key=k".
			String query = String.format("aid=%s&key=%s", m_aid, auth[2]);
			fragment = new LoginFragment().setUrl(getString(R.string.url_login), query, auth);
		}
		// commitAllowingStateLoss is used because the network callback can arrive after
		// onSaveInstanceState, when a plain commit would throw.
		getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.lytPortada, fragment)
			.commitAllowingStateLoss();
	}

	private class RegisterCallback extends CallbackBase<Api.RegisterResult> {
		@Override
		public void failure(RetrofitError err) {
			super.failure(err);
			// m_result comes from the base class after super.failure has run.
			Toast.makeText(MainActivity.this, m_result, Toast.LENGTH_LONG).show();
			// The last known login state picks the screen, so the user is not left on a blank one.
			pbLoading.setVisibility(View.GONE);
			createFragment();
		}

		@Override
		public void success(Api.RegisterResult response, Response resp) {
			// logged decides which fragment createFragment builds next.
			m_login = response.logged;
			pbLoading.setVisibility(View.GONE);
			createFragment();
		}
	}

	private class LogoutCallback extends CallbackBase<String> {
		@Override
		public void failure(RetrofitError err) {
			super.failure(err);
			Toast.makeText(MainActivity.this, m_result, Toast.LENGTH_LONG).show();
		}

		@Override
		public void success(String response, Response resp) {
			Toast.makeText(MainActivity.this, response, Toast.LENGTH_SHORT).show();
			// After a successful logout, the device registers again, and that result picks the
			// next screen.
			startLogin();
		}
	}
}

/*
 * Shows a login page in a WebView by POSTing a query string to a URL. The host activity must call
 * setUrl before the fragment is shown and must implement LoginFragmentListener. When the page
 * navigates to a URL with the custom scheme, the rest of that URL goes to the activity and is not
 * loaded. HTTP authentication challenges are answered with the stored credentials only when they
 * come from the login URL's host. The URL, query and credentials are saved with the instance
 * state, so a recreated fragment can post the same request again.
 */
package cl.ucsc.expucsc;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.syvator.libstuff.Utils;

import org.apache.http.util.EncodingUtils;

public class LoginFragment extends Fragment {
	public static final String CUSTOM_PROTOCOL = "expucsc://";
	public WebView webView;
	private String m_url;
	private String m_query;
	private String[] m_auth;
	private LoginFragmentListener m_callback;
	
	public LoginFragment() {
		// Required empty public constructor
	}

	/**
	 * It returns this so the call can be chained onto the constructor. auth needs at least two
	 * entries, because the auth handler reads indexes 0 and 1.
	 */
	public LoginFragment setUrl(String url, String query, String[] auth) {
		m_url = url;
		m_query = query;
		m_auth = auth;
		return this;
	}

	public interface LoginFragmentListener {
		public void onCustomProtocolRequest(String urlRef);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_login, container, false);
		// This fills the public view fields, including webView, from root; nothing else in this
		// class assigns webView.
		Utils.findAllViews(this, root, cl.ucsc.expucsc.R.id.class);
		// A recreated fragment is built through the empty constructor, so these saved values
		// replace the setUrl values it never received.
		if(savedInstanceState != null) {
			m_url = savedInstanceState.getString("url");
			m_query = savedInstanceState.getString("query");
			m_auth = savedInstanceState.getStringArray("auth");
		}
		webView.setWebViewClient(new WebClientImpl());
		// Every new view posts the request again, so after recreation the page reloads from the
		// start.
		webView.postUrl(m_url, EncodingUtils.getBytes(m_query, "base64"));
		return root;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// An activity that does not implement the listener fails this cast with a
		// ClassCastException.
		m_callback = (LoginFragmentListener)activity;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("url", m_url);
		outState.putString("query", m_query);
		outState.putStringArray("auth", m_auth);
	}

	private class WebClientImpl extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled = false;
			if(url.startsWith(CUSTOM_PROTOCOL)) {
				m_callback.onCustomProtocolRequest(url.substring(CUSTOM_PROTOCOL.length()));
				handled = true;
			}
			return handled;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Toast.makeText(getActivity(), "error: " + description, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// The credentials go only to the host of m_url, compared without case; any other host,
			// or a null URL, gets the default handling.
			String loginHost = m_url != null ? Uri.parse(m_url).getHost() : null;
			if(loginHost != null && loginHost.equalsIgnoreCase(host))
				handler.proceed(m_auth[0], m_auth[1]);
			else
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
		}
	}
}

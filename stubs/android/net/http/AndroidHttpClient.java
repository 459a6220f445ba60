/*
 * Stand-in for android.net.http.AndroidHttpClient, which Android's SDK dropped in API 23 and the
 * Robolectric host lacks; retrofit.android.AndroidApacheClient (used by ApiBuilder) needs it.
 * Hands on to httpclient's DefaultHttpClient and honours the JVM's proxy setting, so that
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=N points the app at a server on this machine.
 */
package android.net.http;

import java.net.ProxySelector;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {
	private AndroidHttpClient() {
		super(new PoolingClientConnectionManager());
	}

	/**
	 * Unlike Android's, which also sets timeouts and disables redirects, this sets only the user
	 * agent and proxy routing.
	 */
	public static AndroidHttpClient newInstance(String userAgent) {
		AndroidHttpClient client = new AndroidHttpClient();
		client.setRoutePlanner(new ProxySelectorRoutePlanner(
			client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
		HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
		return client;
	}
}

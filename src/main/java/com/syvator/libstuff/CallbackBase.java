/*
 * Gives Retrofit callbacks shared failure handling: it stores a readable error text in m_result
 * and logs it, leaving success to subclasses.
 */
package com.syvator.libstuff;

import android.util.Log;

import java.io.IOException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class CallbackBase<T> implements Callback<T> {
	@Override
	public void failure(RetrofitError err) {
		Response res = err.getResponse();
		// With no response, or a status of 200, only the exception message is used; otherwise the
		// server's error body becomes the text.
		if (err.getResponse() == null || res.getStatus() == 200) {
			m_result = err.getMessage();
			err.printStackTrace();
		} else {
			try {
				m_result = Utils.inputStreamToString(res.getBody().in());
			} catch (IOException e) {
				m_result = "error";
			}
		}
		Log.d("CallbackBase", m_result);
	}

	protected String m_result = "(null)";
}

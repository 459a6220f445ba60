/*
 * Shows the home screen: three rating bars with the casino, biblioteca and deporte averages, and a
 * button for each category. On a fresh start, the averages cached in preferences appear at once,
 * then exp_avg refreshes them from the server. A recreated fragment takes them from the bundle and
 * makes no request. Pausing writes the current averages back to preferences. A button click opens
 * MenuActivity with the category's ordinal as "menu_id".
 */
package cl.ucsc.expucsc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.Toast;

import com.syvator.libstuff.ApiBuilder;
import com.syvator.libstuff.CallbackBase;
import com.syvator.libstuff.ReportData;
import com.syvator.libstuff.Utils;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainFragment extends Fragment {
	public Button cmdCasino;
	public Button cmdBiblioteca;
	public Button cmdDeporte;
	public RatingBar ratCasino;
	public RatingBar ratBiblioteca;
	public RatingBar ratDeporte;
	private SharedPreferences m_prefs;
	private float[] m_avg;
	private Api m_api;
	private String m_aid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		m_aid = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		m_api = ApiBuilder.createApi(Api.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_main, container, false);
		// This assigns the public button and rating-bar fields; they are set nowhere else.
		Utils.findAllViews(this, root, R.id.class);
		cmdCasino.setOnClickListener(m_onClickImpl);
		cmdBiblioteca.setOnClickListener(m_onClickImpl);
		cmdDeporte.setOnClickListener(m_onClickImpl);
		if(savedInstanceState != null)
			m_avg = savedInstanceState.getFloatArray("avg");
		else {
			// On first run there is nothing cached, so every bar starts at 0.
			m_avg = new float[] {
				m_prefs.getFloat("avg0", 0f),
				m_prefs.getFloat("avg1", 0f),
				m_prefs.getFloat("avg2", 0f),
			};
			// The request runs in the background; displayAvg below shows the cached values until
			// the callback replaces them.
			m_api.exp_avg(m_aid, new AvgCallback());
		}
		displayAvg();
		return root;
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences.Editor prefs = m_prefs.edit();
		// Indexes 0, 1 and 2 map to keys avg0, avg1 and avg2, which onCreateView reads back in the
		// same order.
		prefs.putFloat("avg0", m_avg[0]);
		prefs.putFloat("avg1", m_avg[1]);
		prefs.putFloat("avg2", m_avg[2]);
		prefs.commit();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putFloatArray("avg", m_avg);
	}

	private class AvgCallback extends CallbackBase<Api.AvgResult> {
		@Override
		public void failure(RetrofitError err) {
			super.failure(err);
			Toast.makeText(getActivity(), m_result, Toast.LENGTH_LONG).show();
		}

		@Override
		public void success(Api.AvgResult response, Response resp) {
			// A new array replaces the old one, so the next onPause or onSaveInstanceState stores
			// the server values.
			m_avg = new float[] { response.r0, response.r1, response.r2 };
			displayAvg();
		}
	}

	/**
	 * Indexes follow Defs.Categs order: 0 for casino, 1 for biblioteca and 2 for deporte.
	 */
	private void displayAvg() {
		ratCasino.setRating(m_avg[0]);
		ratBiblioteca.setRating(m_avg[1]);
		ratDeporte.setRating(m_avg[2]);
	}

	private final View.OnClickListener m_onClickImpl = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// A view with any other id leaves categ null, and then no activity starts.
			ReportData.Category categ = null;
			switch(view.getId()) {
			case R.id.cmdCasino:
				categ = Defs.Categs.CASINO;
				break;
			case R.id.cmdBiblioteca:
				categ = Defs.Categs.BIBLIOTECA;
				break;
			case R.id.cmdDeporte:
				categ = Defs.Categs.DEPORTE;
				break;
			}
			if(categ != null) {
				Intent intent = new Intent(getActivity(), MenuActivity.class);
				// The ordinal is CASINO 0, BIBLIOTECA 1 or DEPORTE 2, the positions used by Defs's
				// parallel arrays.
				intent.putExtra("menu_id", categ.ordinal());
				startActivity(intent);
			}
		}
	};
}

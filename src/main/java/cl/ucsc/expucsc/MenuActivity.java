/*
 * Shows one menu chosen by the "menu_id" intent extra, adding a button row for each entry of
 * Defs.m_menus[menu_id]; each button opens ReportActivity with that entry's action id. The title,
 * icon, background and stored average rating come from the Defs arrays and preferences at the same
 * index. cmdExtraCasinoMenu_onClick fetches a list of key/value pairs from the API once, caches it
 * in m_menuItems and shows it in a dialog, and later clicks reuse the cache. The logout menu item
 * returns to MainActivity with a "logout" extra.
 */
package cl.ucsc.expucsc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvator.libstuff.ApiBuilder;
import com.syvator.libstuff.CallbackBase;
import com.syvator.libstuff.MenuData;
import com.syvator.libstuff.Utils;

import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class MenuActivity extends Activity
{
	/**
	 * These public view fields are never assigned in this class, so Utils.findAllViews in onCreate
	 * must run before any of them is used.
	 */
	public TextView          lblMenuTitulo;
	public LinearLayout      lytMenuContent;
	public RelativeLayout    lytMenu;
	public RatingBar         ratMenu;

	/**
	 * Stays null until the first successful fetch; an empty list still counts as loaded, so no
	 * further request is made.
	 */
	private List<Api.Pair>   m_menuItems;
	private SharedPreferences m_prefs;
	private String           m_androidId;
	private Api              m_api;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);
		Utils.findAllViews(this, R.id.class);
		
		m_prefs = PreferenceManager.getDefaultSharedPreferences(this);
		m_androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		m_api = ApiBuilder.createApi(Api.class);
		
		// Defaults to 0 when the extra is absent. The same index is used for Defs.m_menus,
		// m_titles, m_icons and m_backgrounds, so those arrays must line up entry by entry.
		int menu_id = getIntent().getIntExtra("menu_id", 0);
		MenuData menu_data = Defs.m_menus[menu_id];
		
		for (MenuData.Item item: menu_data.m_items)
		{
			// Inflated with attachToRoot false so the row gets lytMenuContent's layout params but
			// is added explicitly below.
			View row = getLayoutInflater().inflate(R.layout.menu_item, lytMenuContent, false);
			
			Button cmd = (Button)row.findViewById(R.id.cmdMenuItemAction);
			cmd.setText(item.m_name);
			cmd.setCompoundDrawablesWithIntrinsicBounds(item.m_icon, 0, 0, 0);
			
			// The anonymous listener needs a final copy of this item's id.
			final int action_id = item.m_actionId;
			cmd.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent act = new Intent(MenuActivity.this, ReportActivity.class);
					act.putExtra("report_id", action_id);
					startActivity(act);
				}
			});
			
			lytMenuContent.addView(row);
		}

		lblMenuTitulo.setText(Defs.m_titles[menu_id]);
		lblMenuTitulo.setCompoundDrawablesWithIntrinsicBounds(Defs.m_icons[menu_id], 0, 0, 0);
		lytMenu.setBackgroundResource(Defs.m_backgrounds[menu_id]);
		// Reads a key such as "avg2" for menu 2, and falls back to 0 stars when nothing is stored.
		ratMenu.setRating(m_prefs.getFloat(String.format("avg%d", menu_id), 0));
		
		// A value of 0 means the menu has no extra view; otherwise it is a layout resource
		// appended inside lytMenu.
		if (menu_data.m_extraView != 0)
		{
			getLayoutInflater().inflate(menu_data.m_extraView, lytMenu, true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		switch (item.getItemId())
		{
			case R.id.action_logout:
				Intent act = new Intent(this, MainActivity.class);
				// With CLEAR_TOP, any activities above an existing MainActivity in the task are
				// finished, so this screen closes as well.
				act.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				act.putExtra("logout", true);
				startActivity(act);
				break;

			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	public void cmdExtraCasinoMenu_onClick(View v)
	{
		// The cache is set only on success, so two clicks before the first response each send a
		// request.
		if (m_menuItems == null)
		{
			m_api.menu_casino(m_androidId, new MenuCasinoCallback());
		}
		else
		{
			showMenuDialog(m_menuItems);
		}
	}

	private void showMenuDialog(List<Api.Pair> content)
	{
		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		
		// An empty list shows the null_item placeholder instead, and the loop below then adds
		// nothing.
		if (content.size() == 0)
		{
			getLayoutInflater().inflate(R.layout.null_item, container, true);
		}
		
		for (Api.Pair pair: content)
		{
			View item = getLayoutInflater().inflate(R.layout.pair_item, container, false);
			((TextView)item.findViewById(R.id.txtPairFirst)).setText(pair.k);
			((TextView)item.findViewById(R.id.txtPairSecond)).setText(pair.v);
			container.addView(item);
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(MenuActivity.this);
		alert.setTitle(R.string.cmd_extra_casino_menu);
		alert.setView(container);
		alert.setNegativeButton(R.string.dlg_extra_casino_close, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		alert.show();
	}
	
	private class MenuCasinoCallback extends CallbackBase<List<Api.Pair>>
	{
		@Override
		public void failure(RetrofitError e)
		{
			super.failure(e);
			// Shows m_result, a CallbackBase field, after the base class has handled the error;
			// the cache stays null, so the next click retries.
			Toast.makeText(MenuActivity.this, m_result, Toast.LENGTH_LONG).show();
		}

		@Override
		public void success(List<Api.Pair> content, Response resp)
		{
			// Cached before the dialog is shown, so later clicks skip the network.
			m_menuItems = content;
			showMenuDialog(content);
		}
	}		
}

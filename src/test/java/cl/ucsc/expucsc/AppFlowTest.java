package cl.ucsc.expucsc;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syvator.libstuff.ApiBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, login, logout, the main screen's averages and the menu screens. */
public class AppFlowTest extends CampusTestBase {
	@Test
	public void startRegistersAndShowsLoginThenMainAfterLogin() throws Exception {
		ActivityController<MainActivity> ctl = launch();
		assertTrue(screen(ctl.get()) instanceof LoginFragment);
		assertEquals(View.GONE, ctl.get().pbLoading.getVisibility());
		playLoginPage((LoginFragment)screen(ctl.get()));
		await(() -> screen(ctl.get()) instanceof MainFragment);
		// a second start finds the device still logged in
		assertTrue(screen(launch().get()) instanceof MainFragment);
	}

	@Test
	public void startShowsAScreenAfterLeavingOrRotatingMidRequestAndWhenOffline() throws Exception {
		ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).create();
		awaitQueued();
		left.pause().saveInstanceState(new Bundle()).stop();
		ShadowLooper.idleMainLooper();
		left.start().resume();
		assertTrue(screen(left.get()) instanceof LoginFragment);

		ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).create();
		awaitQueued();
		rotated.recreate();
		await(() -> screen(rotated.get()) instanceof LoginFragment);

		m_server.stop();
		ActivityController<MainActivity> offline = Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> screen(offline.get()) instanceof LoginFragment);
		assertEquals(View.GONE, offline.get().pbLoading.getVisibility());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"));
	}

	/** Waits, without running it, until the answer to a request is queued on the main looper. */
	private static void awaitQueued() throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(5))
			assertTrue(System.currentTimeMillis() < end);
	}

	@Test
	public void logoutFromMainAndFromMenuShowsLoginAgain() throws Exception {
		ActivityController<MainActivity> ctl = launchLoggedIn();
		shadowOf(ctl.get()).clickMenuItem(R.id.action_logout);
		await(() -> screen(ctl.get()) instanceof LoginFragment);
		assertEquals("Sesión cerrada", ShadowToast.getTextOfLatestToast());

		ActivityController<MainActivity> again = launchLoggedIn();
		again.pause();
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		shadowOf(menu).clickMenuItem(R.id.action_logout);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("logout", false));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		await(() -> screen(main) instanceof LoginFragment);
		assertEquals("Sesión cerrada", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mainScreenShowsAndKeepsAveragesAndOpensMenus() throws Exception {
		launchLoggedIn();
		Api api = ApiBuilder.createApi(Api.class);
		Api.CommentResult sent = call(cb -> api.exp_report(1, 1, AID, "(1,5)(2,4)(3,3)", "", cb));
		sent = call(cb -> api.exp_report(3, 9, AID, "(34,2)(35,0)", "", cb));
		ActivityController<MainActivity> ctl = launch();
		MainFragment main = (MainFragment)screen(ctl.get());
		await(() -> main.ratCasino.getRating() == 4f);
		assertEquals(0f, main.ratBiblioteca.getRating(), 0f);
		assertEquals(2f, main.ratDeporte.getRating(), 0f);
		ctl.pause();
		assertEquals(4f, PreferenceManager.getDefaultSharedPreferences(ctl.get()).getFloat("avg0", 0), 0f);

		main.cmdDeporte.performClick();
		Intent intent = shadowOf(ctl.get()).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra("menu_id", -1));
	}

	@Test
	public void menuScreenShowsItsItemsAndOpensReports() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
			.edit().putFloat("avg2", 3.5f).commit();
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class,
			new Intent().putExtra("menu_id", 2)).setup().get();
		assertEquals("Deporte", menu.lblMenuTitulo.getText().toString());
		assertNotNull(menu.lblMenuTitulo.getCompoundDrawables()[0]);
		assertTrue(menu.lytMenu.getBackground() instanceof BitmapDrawable);
		assertEquals(3.5f, menu.ratMenu.getRating(), 0f);
		assertEquals(4, menu.lytMenuContent.getChildCount());
		Button last = (Button)menu.lytMenuContent.getChildAt(3);
		assertEquals("Actividades", last.getText().toString());
		last.performClick();
		assertEquals(10, shadowOf(menu).getNextStartedActivity().getIntExtra("report_id", -1));
	}

	@Test
	public void casinoMenuIsFetchedOnceAndEmptyShowsNullItem() throws Exception {
		launchLoggedIn();
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		View extra = menu.lytMenu.getChildAt(menu.lytMenu.getChildCount() - 1);
		extra.performClick();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ViewGroup pairs = (ViewGroup)shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(4, pairs.getChildCount());
		assertEquals("Entrada", ((TextView)pairs.getChildAt(0).findViewById(R.id.txtPairFirst)).getText().toString());
		assertEquals("Ensalada chilena", ((TextView)pairs.getChildAt(0).findViewById(R.id.txtPairSecond)).getText().toString());

		File empty = File.createTempFile("menu", ".txt");
		m_server.m_menuFile = empty;
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		extra.performClick(); // the list fetched before is shown again, at once
		assertNotSame(shown, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(4, ((ViewGroup)shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildCount());

		MenuActivity fresh = Robolectric.buildActivity(MenuActivity.class).setup().get();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		fresh.cmdExtraCasinoMenu_onClick(null);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		ViewGroup none = (ViewGroup)shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(1, none.getChildCount());
		assertEquals("No hay nada", ((TextView)none.getChildAt(0)).getText().toString());
		Files.delete(empty.toPath());
	}
}

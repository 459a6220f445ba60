package cl.ucsc.expucsc;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.syvator.libstuff.ApiBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The report screen: sending, comments, replies, votes, sharing and failed calls. */
public class ReportActivityTest extends CampusTestBase {
	private static ActivityController<ReportActivity> open(int report) {
		return Robolectric.buildActivity(ReportActivity.class,
			new Intent().putExtra("report_id", report)).setup();
	}

	private static void setBars(ReportActivity act, int... values) {
		for (int i = 0; i < values.length; i++)
			((RatingBar)act.lytValoracion.getChildAt(i).findViewById(R.id.ratValoracion)).setRating(values[i]);
	}

	private static void scrollToBottom(ReportActivity act) {
		ShadowLooper.idleMainLooper();
		act.scrExpReport.scrollTo(0, 0);
		act.scrExpReport.scrollTo(0, act.scrExpReport.getChildAt(0).getBottom() - act.scrExpReport.getHeight());
	}

	/** Opens report 1 and waits for its first comment, asked for without scrolling. */
	private static ReportActivity openWithComment() throws Exception {
		ReportActivity act = open(1).get();
		await(() -> act.lytComments.getChildCount() == 1);
		return act;
	}

	private static View comment(View parent, int index) {
		return ((ViewGroup)parent).getChildAt(index);
	}

	private static String text(View comment, int id) {
		return ((TextView)comment.findViewById(id)).getText().toString();
	}

	/** Seeds count top-level comments on report 2 (server id), the last one newest. */
	private static void seedComments(int count) throws Exception {
		Api api = ApiBuilder.createApi(Api.class);
		for (int i = 1; i <= count; i++) {
			String text = "c" + i;
			Api.CommentResult res = call(cb -> api.exp_report(1, 2, AID, "(4,1)", text, cb));
		}
	}

	@Test
	public void reportRestoresDraftSendsScoresAndShowsCommentOnTop() throws Exception {
		launchLoggedIn();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putString("m1_comment", "borrador").putInt("m1_score5", 2).commit();
		ActivityController<ReportActivity> ctl = open(1);
		ReportActivity act = ctl.get();
		assertEquals("Casino", act.lblReportTitulo.getText().toString());
		assertEquals("Cafetería", act.lblReportSubtitulo.getText().toString());
		assertEquals("borrador", act.txtComentario.getText().toString());
		assertEquals(2f, ((RatingBar)act.lytValoracion.getChildAt(1).findViewById(R.id.ratValoracion)).getRating(), 0f);
		setBars(act, 5, 4, 3, 2, 1);
		ctl.pause();
		assertEquals(1, prefs.getInt("m1_score8", 0));

		act.txtComentario.setText("Muy buena atención");
		act.cmdSendReport.performClick();
		await(() -> act.lytComments.getChildCount() == 1);
		assertEquals("Muy buena atención", text(comment(act.lytComments, 0), R.id.lblCommContent));
		assertEquals("Gracias por su evaluación", ShadowToast.getTextOfLatestToast());
		assertFalse(act.isFinishing());
		assertTrue(act.cmdSendReport.isEnabled());
		Api api = ApiBuilder.createApi(Api.class);
		Api.AvgResult avg = call(cb -> api.exp_avg(AID, cb));
		assertEquals(3f, avg.r0, 0f);

		setBars(act, 1, 1, 1, 1, 1);
		act.cmdSendReport.performClick();
		await(act::isFinishing);
		ctl.pause();
		assertEquals("", prefs.getString("m1_comment", null));
	}

	@Test
	public void reportChecksAllAndAnyBeforeSending() throws Exception {
		launchLoggedIn();
		ReportActivity all = open(0).get();
		setBars(all, 5, 0, 5);
		all.cmdSendReport.performClick();
		assertEquals("Falta evaluar algún aspecto", ShadowToast.getTextOfLatestToast());
		assertTrue(all.cmdSendReport.isEnabled());

		ReportActivity any = open(10).get();
		any.cmdSendReport.performClick();
		assertEquals("Evalúe al menos un aspecto", ShadowToast.getTextOfLatestToast());
		assertTrue(any.cmdSendReport.isEnabled());
		setBars(any, 0, 0, 4);
		any.cmdSendReport.performClick();
		assertFalse(any.cmdSendReport.isEnabled());
		await(any::isFinishing);
	}

	@Test
	public void scrollingPagesCommentsUntilTheEnd() throws Exception {
		launchLoggedIn();
		seedComments(12);
		ReportActivity act = open(1).get();
		Map<Integer, Integer> pos = ReflectionHelpers.getField(act, "m_commentPos");
		await(() -> act.lytComments.getChildCount() == 10);
		assertEquals("c12", text(comment(act.lytComments, 0), R.id.lblCommContent));
		assertEquals(3, (int)pos.get(0));
		scrollToBottom(act);
		await(() -> act.lytComments.getChildCount() == 12);
		assertEquals("c1", text(comment(act.lytComments, 11), R.id.lblCommContent));
		scrollToBottom(act);
		await(() -> pos.get(0) == -1);
		scrollToBottom(act);
		assertFalse((Boolean)ReflectionHelpers.getField(act, "m_loading"));
	}

	@Test
	public void replyCountOpensRepliesAndReplyBoxSendsReply() throws Exception {
		launchLoggedIn();
		seedComments(1);
		Api api = ApiBuilder.createApi(Api.class);
		Api.CommentResult first = call(cb -> api.exp_reply(1, "r1", AID, cb));
		ReportActivity act = openWithComment();
		View parent = comment(act.lytComments, 0);
		View replies = parent.findViewById(R.id.lytCommReplies);
		assertEquals("1 respuesta(s)...", text(parent, R.id.lblCommReplyCount));
		parent.findViewById(R.id.lblCommReplyCount).performClick();
		await(() -> ((ViewGroup)replies).getChildCount() == 1);
		assertEquals("r1", text(comment(replies, 0), R.id.lblCommContent));

		parent.findViewById(R.id.imgCommReply).performClick();
		View box = parent.findViewById(R.id.lytCommReply);
		assertEquals(View.VISIBLE, box.getVisibility());
		parent.findViewById(R.id.cmdCommReplySend).performClick();
		assertEquals("Escriba una respuesta", ShadowToast.getTextOfLatestToast());
		((TextView)parent.findViewById(R.id.txtCommReplyContent)).setText("r2");
		parent.findViewById(R.id.cmdCommReplySend).performClick();
		await(() -> ((ViewGroup)replies).getChildCount() == 2);
		assertEquals("r2", text(comment(replies, 0), R.id.lblCommContent));
		assertEquals(View.GONE, box.getVisibility());
		assertEquals("", text(parent, R.id.txtCommReplyContent));
	}

	@Test
	public void voteIsOfferedOnlyOnceAndMovesScore() throws Exception {
		launchLoggedIn();
		seedComments(1);
		ReportActivity act = openWithComment();
		TextView votes = (TextView)comment(act.lytComments, 0).findViewById(R.id.lblCommVotes);
		assertEquals(1, votes.getCompoundDrawables()[2].getLevel());
		votes.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		await(() -> votes.getText().toString().equals("-1"));
		assertEquals(0, votes.getCompoundDrawables()[2].getLevel());
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		votes.performClick();
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void longPressOnCommentSharesItsText() throws Exception {
		launchLoggedIn();
		seedComments(1);
		ReportActivity act = openWithComment();
		comment(act.lytComments, 0).findViewById(R.id.lblCommContent).performLongClick();
		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("c1", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void failedCallsShowServerBodyOrErrorMessage() throws Exception {
		launchLoggedIn();
		seedComments(1);
		ReportActivity first = openWithComment();
		ReportActivity second = openWithComment();
		for (ReportActivity act : new ReportActivity[] {first, second}) {
			comment(act.lytComments, 0).findViewById(R.id.lblCommVotes).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			await(() -> ShadowToast.getTextOfLatestToast() != null);
		}
		await(() -> "Ya votó por este comentario".equals(ShadowToast.getTextOfLatestToast()));

		m_server.stop();
		setBars(first, 1, 1, 1, 1, 1);
		first.cmdSendReport.performClick();
		await(first.cmdSendReport::isEnabled);
		assertTrue(ShadowToast.getTextOfLatestToast().contains("refused"));
	}
}

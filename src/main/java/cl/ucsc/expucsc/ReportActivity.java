/*
 * Shows one report form chosen by the "report_id" extra: a rating bar for each rating of the
 * report item, a comment box, and a paged list of comments with nested replies. The draft comment
 * and ratings are written to shared preferences under a per-report prefix in onPause and read back
 * in onCreate. Comments arrive a page at a time via exp_comments. m_commentPos keeps a paging
 * cursor for each parent id, while m_comments and m_commLayouts map comment ids to their data and
 * views. Sending, voting and replying each call the API, and their callbacks update those maps and
 * the views.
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
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.syvator.libstuff.ApiBuilder;
import com.syvator.libstuff.CallbackBase;
import com.syvator.libstuff.CommentItem;
import com.syvator.libstuff.CommentLayout;
import com.syvator.libstuff.ReportData;
import com.syvator.libstuff.ScrollViewExt;
import com.syvator.libstuff.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReportActivity extends Activity
{
	public TextView          lblReportTitulo;
	public TextView          lblReportSubtitulo;
	public ScrollViewExt     scrExpReport;
	public LinearLayout      lytValoracion;
	public EditText          txtComentario;
	public LinearLayout      lytComments;
	public Button            cmdSendReport;

	/**
	 * Keyed by comment id and filled in createCommentItem, so callbacks can find a comment's view
	 * by its id or by a reply's parent id. It is not saved across recreation; refreshComments
	 * rebuilds it.
	 */
	private SparseArray<CommentLayout> m_commLayouts = new SparseArray<CommentLayout>();
	/**
	 * True while a comments page request is in flight, so scrolling does not start a second one.
	 */
	private boolean          m_loading = false;
	/**
	 * Set when sending; ReportCallback uses it to decide whether the screen stays open.
	 */
	private boolean          m_hasComment;
	private SharedPreferences m_prefs;
	private String           m_androidId;
	/**
	 * For report 3 this is "m3_", giving keys "m3_comment" and "m3_score<ratingId>".
	 */
	private String           m_prefix;
	/**
	 * Built in the order of rep_item.m_ratings; onPause and the send handler pair index i with
	 * item.get(i).m_id.
	 */
	private ArrayList<RatingBar> m_ratingBars;
	private Api              m_api;
	private int              m_menuId;
	/**
	 * A TreeMap, so refreshComments walks comments in ascending id order.
	 */
	private TreeMap<Integer, CommentItem> m_comments;
	/**
	 * Maps a parent id (0 for top level) to the id of the last comment loaded, with 0 meaning
	 * start from the first page and -1 meaning no more pages.
	 */
	private HashMap<Integer, Integer>     m_commentPos;
	/**
	 * Guards against sending the same report twice while a request is pending.
	 */
	private boolean          m_sending;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		Utils.findAllViews(this, R.id.class);
		
		m_prefs = PreferenceManager.getDefaultSharedPreferences(this);
		m_androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		m_api = ApiBuilder.createApi(Api.class);
		
		m_menuId = getIntent().getIntExtra("report_id", 0);
		ReportData.Item rep_item = Defs.m_reports.get(m_menuId);

		// The report's category indexes the same Defs title and icon arrays that MenuActivity
		// indexes by menu id.
		lblReportTitulo.setText(Defs.m_titles[rep_item.getCategory()]);
		lblReportTitulo.setCompoundDrawablesWithIntrinsicBounds(Defs.m_icons[rep_item.getCategory()], 0, 0, 0);
		lblReportSubtitulo.setText(rep_item.m_title);
		
		m_prefix = String.format("m%d_", m_menuId);
		txtComentario.setText(m_prefs.getString(m_prefix + "comment", ""));

		m_ratingBars = new ArrayList<RatingBar>(rep_item.m_ratings.size());
		
		for (ReportData.Rating rat: rep_item.m_ratings)
		{
			View item = getLayoutInflater().inflate(R.layout.rating_item, lytValoracion, false);
			((TextView)item.findViewById(R.id.lblValNombre)).setText(rat.m_name);
			RatingBar rbar = (RatingBar)item.findViewById(R.id.ratValoracion);
			// A missing key yields 0, which leaves the bar unrated.
			rbar.setRating(m_prefs.getInt(m_prefix + "score" + rat.m_id, 0));
			m_ratingBars.add(rbar);
			lytValoracion.addView(item);
		}
		
		// After recreation, such as a rotation, only the data and cursors come back;
		// refreshComments then rebuilds the views from them.
		if (savedInstanceState != null)
		{
			m_comments = (TreeMap<Integer, CommentItem>)savedInstanceState.getSerializable("comments");
			m_commentPos = (HashMap<Integer, Integer>)savedInstanceState.getSerializable("comment_pos");
		}
		else
		{
			m_comments = new TreeMap<Integer, CommentItem>();
			m_commentPos = new HashMap<Integer, Integer>();
			// Cursor 0 for the top level means the first page has not been fetched yet.
			m_commentPos.put(0, 0);
		}
		
		// On a fresh start m_comments is empty, so this adds nothing.
		refreshComments();
		scrExpReport.setScrollListener(new ScrollListenerImpl());
		// The first page is asked for at once, as a report that fits the screen never scrolls.
		if (m_commentPos.get(0) == 0)
		{
			loadComments(lytComments, 0);
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		SharedPreferences.Editor prefs = m_prefs.edit();
		
		prefs.putString(m_prefix + "comment", txtComentario.getText().toString());
	
		ReportData.Item item = Defs.m_reports.get(m_menuId);
		
		for (int i = 0; i < m_ratingBars.size(); i++)
		{
			RatingBar rat = m_ratingBars.get(i);
			// The float rating is truncated, so 3.5 stars is stored as 3.
			int val = (int)rat.getRating();
			int id = item.get(i).m_id;
			
			prefs.putInt(m_prefix + "score" + id, val);
		}
		
		// commit writes synchronously before the activity leaves the foreground.
		prefs.commit();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Comment views are not saved; onCreate recreates them from these two maps.
		outState.putSerializable("comments", m_comments);
		outState.putSerializable("comment_pos", m_commentPos);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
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
				act.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				act.putExtra("logout", true);
				startActivity(act);
				break;

			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	public void cmdSendReport_onClick(View v)
	{
		// Every early return below resets m_sending; after a successful send it is reset only when
		// a comment was included, because otherwise the activity finishes.
		if (!m_sending)
		{
			m_sending = true;
			ReportData.Item item = Defs.m_reports.get(m_menuId);
			String score = "";
			boolean has_selected = false;
			
			for (int i = 0; i < m_ratingBars.size(); i++)
			{
				RatingBar rat = m_ratingBars.get(i);
				int val = (int)rat.getRating();
				
				// With SelectType.ALL, the first unrated bar aborts the send.
				if (val == 0 && item.m_selectType == ReportData.SelectType.ALL)
				{
					Toast.makeText(this, R.string.msg_report_incomplete, Toast.LENGTH_SHORT).show();
					m_sending = false;
					return;
				}
				
				if (val != 0)
				{
					has_selected = true;
				}
				
				int id = item.get(i).m_id;
				
				// For rating ids 4 and 7 with values 3 and 0, score becomes "(4,3)(7,0)".
				score += String.format("(%d,%d)", id, val);
			}
			
			// With SelectType.ANY, at least one bar must be nonzero.
			if (!has_selected && item.m_selectType == ReportData.SelectType.ANY)
			{
				Toast.makeText(this, R.string.msg_report_empty, Toast.LENGTH_SHORT).show();
				m_sending = false;
				return;
			}
			
			String comment = txtComentario.getText().toString().trim();
			m_hasComment = comment.length() > 0;
			cmdSendReport.setEnabled(false);
			hideSoftKeyboard(v);
			// Category and report id are sent one-based, so m_menuId 0 goes out as 1.
			m_api.exp_report(item.getCategory() + 1, m_menuId + 1, m_androidId, score, comment, new ReportCallback());
		}
	}

	private View createCommentItem(CommentItem comment)
	{
		final CommentLayout item = new CommentLayout(this, lytComments);
		// Registered here so callbacks and refreshComments can reach this layout by id; a later
		// layout with the same id replaces it.
		m_commLayouts.put(comment.m_id, item);
		item.fill(comment);
		
		final int id = comment.m_id;
		
		item.lblCommVotes.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CommentItem cmt = m_comments.get(id);
				
				// The dialog opens only for comments whose m_vote is 0, so each comment can be
				// voted on once.
				if (cmt != null && cmt.m_vote == 0)
				{
					AlertDialog.Builder dialog = new AlertDialog.Builder(ReportActivity.this);
					dialog.setTitle(R.string.dlg_vote_title);
					dialog.setItems(R.array.dlg_vote_options, new DialogInterface.OnClickListener()
					{
	                	@Override
	                	public void onClick(DialogInterface dialog, int which)
	                	{
	                		// The first option (which 0) gives +1 and the second (which 1) gives
	                		// -1.
	                		int vote = 1 - 2 * which;
	                		m_api.exp_vote(id, vote, m_androidId, new VoteCallback(id, vote));
	                	}
					});
					dialog.show();
				}
			}
		});
		
		item.lblCommContent.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				showShareDialog(((TextView)v).getText().toString());
				return true;
			}
		});
		
		item.cmdCommReplySend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String text = item.txtCommReplyContent.getText().toString().trim();
				
				if (text.length() == 0)
				{
					Toast.makeText(ReportActivity.this, R.string.msg_reply_empty, Toast.LENGTH_SHORT).show();
				}
				else
				{
					hideSoftKeyboard(v);
					m_api.exp_reply(id, text, m_androidId, new ReplyCallback(id));
				}
			}
		});
		
		// The reply count is clickable only when replies exist. A click hides it, resets that
		// comment's cursor and loads the first page of replies into its own container.
		if (comment.m_replyCount > 0)
		{
			item.lblCommReplyCount.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					item.lblCommReplyCount.setVisibility(View.GONE);
					m_commentPos.put(id, 0);
					loadComments(item.lytCommReplies, id);
				}
			});
		}
		
		return item.m_root;
	}
	
	private void updateCommentItem(int id, int my_vote)
	{
		CommentItem item = m_comments.get(id);
		TextView label = m_commLayouts.get(id).lblCommVotes;
		
		if (item != null && label != null)
		{
			item.update(my_vote);
			label.setText(String.valueOf(item.m_score));
			// The right-hand drawable's level is my_vote + 1, so votes of -1, 0 and 1 select
			// levels 0, 1 and 2.
			label.getCompoundDrawables()[2].setLevel(my_vote + 1);
		}
	}

	private void loadComments(ViewGroup dest, int reply_to)
	{
		m_loading = true;
		// Sends the stored cursor for reply_to, so each parent pages independently.
		m_api.exp_comments(m_menuId + 1, m_androidId, reply_to, m_commentPos.get(reply_to), new CommentsCallback(dest, reply_to));
	}
	
	/**
	 * Inserts each comment at index 0 of its container in ascending id order, so higher ids end up
	 * on top. A reply is shown only if its parent's layout already exists at that point, and that
	 * parent's reply-count label is hidden because its replies are now visible.
	 */
	private void refreshComments()
	{
		for (CommentItem row: m_comments.values())
		{
			if (row.m_replyTo != 0)
			{
				CommentLayout comm = m_commLayouts.get(row.m_replyTo);
				
				if (comm != null)
				{
					comm.lytCommReplies.addView(createCommentItem(row), 0);
					
					if (comm.lblCommReplyCount.getVisibility() != View.GONE)
					{
						comm.lblCommReplyCount.setVisibility(View.GONE);
					}
				}
			}
			else
			{
				lytComments.addView(createCommentItem(row), 0);
			}
		}
	}
	
	private void appendComments(ViewGroup dest, int reply_to, List<CommentItem> content)
	{
		int size = content.size();
		
		if (size == 0)
		{
			// An empty page marks this parent as exhausted with -1, which stops further top-level
			// paging.
			m_commentPos.put(reply_to, -1);
		}
		else
		{
			// The cursor becomes the last item's id; for a page with ids 40, 38 and 35 it becomes
			// 35.
			m_commentPos.put(reply_to, content.get(size - 1).m_id);

			for (CommentItem item: content)
			{
				m_comments.put(item.m_id, item);
				dest.addView(createCommentItem(item));
			}
		}
	}
	
	private void prependComment(ViewGroup dest, CommentItem item)
	{
		m_comments.put(item.m_id, item);
		// Newly posted comments go to the top of their container rather than the end.
		dest.addView(createCommentItem(item), 0);
	}
	
	private void showShareDialog(String text)
	{
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(share, getString(R.string.dlg_share_title)));
	}

	private void hideSoftKeyboard(View view)
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}
	
	private void showToast(String msg)
	{
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Holds the target container and parent id, so a page of replies lands under the right
	 * comment.
	 */
	private class CommentsCallback extends CallbackBase<List<CommentItem>>
	{
		private ViewGroup m_dest;
		private int       m_replyTo;
		
		public CommentsCallback(ViewGroup dest, int reply_to)
		{
			m_dest = dest;
			m_replyTo = reply_to;
		}
		
		@Override
		public void failure(RetrofitError e)
		{
			super.failure(e);
			m_loading = false;
			showToast(m_result);
		}

		@Override
		public void success(List<CommentItem> content, Response resp)
		{
			m_loading = false;
			appendComments(m_dest, m_replyTo, content);
		}
	}

	private class ReportCallback extends CallbackBase<Api.CommentResult>
	{
		@Override
		public void failure(RetrofitError e)
		{
			super.failure(e);
			m_sending = false;
			cmdSendReport.setEnabled(true);
			showToast(m_result);
		}

		@Override
		public void success(Api.CommentResult content, Response resp)
		{
			// A comment is added only when the server returns one.
			if (content.cmt != null)
			{
				prependComment(lytComments, content.cmt);
			}
			
			txtComentario.setText("");

			for (RatingBar bar: m_ratingBars)
			{
				bar.setRating(0);
			}
			
			showToast(content.msg);
			
			// With a comment the form stays open so the new comment is visible; a ratings-only
			// report closes the screen.
			if (m_hasComment)
			{
				m_sending = false;
				cmdSendReport.setEnabled(true);
			}
			else
			{
				ReportActivity.this.finish();
			}
		}
	}

	private class ReplyCallback extends CallbackBase<Api.CommentResult>
	{
		private int m_id;
		
		public ReplyCallback(int id)
		{ 
			m_id = id; 
		}
		
		@Override
		public void failure(RetrofitError e)
		{
			super.failure(e);
			showToast(m_result);
		}

		@Override
		public void success(Api.CommentResult content, Response resp)
		{
			if (content.cmt != null)
			{
				// A top-level result goes to the main list; a reply goes under its parent if that
				// parent's layout exists.
				if (content.cmt.m_replyTo == 0)
				{
					prependComment(lytComments, content.cmt);
				}
				else
				{
					CommentLayout comm = m_commLayouts.get(content.cmt.m_replyTo);
					
					if (comm != null)
					{
						prependComment(comm.lytCommReplies, content.cmt);
					}
				}
			}

			// The reply box of the comment replied to is closed and cleared even when no comment
			// came back.
			CommentLayout item = m_commLayouts.get(m_id);
			
			if (item != null)
			{
				item.hideReply();
				item.clearReply();
			}
			
			showToast(content.msg);
		}
	}

	private class VoteCallback extends CallbackBase<String>
	{
		private int m_id;
		private int m_vote;
	
		public VoteCallback(int id, int vote)
		{ 
			m_id = id; 
			m_vote = vote;
		}

		@Override
		public void failure(RetrofitError e)
		{
			super.failure(e);
			showToast(m_result);
		}

		@Override
		public void success(String content, Response resp)
		{
			// The score and vote icon change only after the server accepts the vote.
			updateCommentItem(m_id, m_vote);
			showToast(content);
		}
	}

	private class ScrollListenerImpl implements ScrollViewExt.ScrollListener
	{
		@Override
		public void onScrollChanged(ScrollViewExt sv, int l, int t, int oldl, int oldt)
		{
			int count = sv.getChildCount();
			
			if (count != 0)
			{
				View last = sv.getChildAt(count - 1);
				// diff is 0 when the last child's bottom meets the visible bottom: with a bottom
				// of 2000, a height of 800 and scrollY of 1200, diff is 0.
				int diff = (last.getBottom() - (sv.getHeight() + sv.getScrollY()));
				
				// Load the next page of comments once scrolled to the bottom
				if (diff == 0 && !m_loading && m_commentPos.get(0) != -1)
				{
					// The -1 cursor stops paging and m_loading blocks repeat requests while scroll
					// events keep arriving.
					loadComments(lytComments, 0);
				}
			}
		}
	}
}

/*
 * Wraps one inflated comment row: it looks up the row's views, fills them from a CommentItem and
 * toggles an inline reply box. The reply box and the reply count start hidden. Tapping the reply
 * icon opens or closes the box, and the icon's drawable level (1 open, 0 closed) mirrors that
 * state. m_root is the row's top view, and the public fields expose the other views to callers.
 */
package com.syvator.libstuff;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

public class CommentLayout {
	public CommentLayout(Activity act, ViewGroup parent) {
		m_root = (RelativeLayout)act.getLayoutInflater().inflate(R.layout.comment_item, parent, false);
		// findAllViews must assign the public view fields, because the following lines dereference
		// them.
		Utils.findAllViews(this, m_root, R.id.class);
		lytCommReply.setVisibility(View.GONE);
		lblCommReplyCount.setVisibility(View.GONE);

		imgCommReply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// INVISIBLE is treated like GONE, so a tap closes the box only when it is fully
				// visible.
				switch (lytCommReply.getVisibility()) {
					case View.GONE:
					case View.INVISIBLE:
						showReply();
						break;
					case View.VISIBLE:
						hideReply();
						break;
				}
			}
		});
	}

	public void fill(CommentItem comment) {
		// Locale.US keeps the formatting fixed regardless of the device locale.
		lblCommHeader.setText(Html.fromHtml(String.format(Locale.US, "<b>%s</b> (%s)",
			comment.m_displayName, comment.getRelativeDate())));
		lblCommContent.setText(comment.m_content);
		lblCommVotes.setText(String.valueOf(comment.m_score));
		// Drawable index 2 is the right-hand one, and the votes -1, 0 and +1 map to levels 0, 1
		// and 2.
		lblCommVotes.getCompoundDrawables()[2].setLevel(comment.m_vote + 1);

		// The count label is shown only when the comment has replies; for example, 3 shows "3
		// respuesta(s)...".
		if (comment.m_replyCount > 0) {
			lblCommReplyCount.setText(String.format(Locale.US, "%d respuesta(s)...", comment.m_replyCount));
			lblCommReplyCount.setVisibility(View.VISIBLE);
		}
	}

	public void showReply() {
		lytCommReply.setVisibility(View.VISIBLE);
		imgCommReply.getDrawable().setLevel(1);
		// Focus moves to the reply field so the user can start typing at once.
		txtCommReplyContent.requestFocus();
	}

	public void hideReply() {
		lytCommReply.setVisibility(View.GONE);
		imgCommReply.getDrawable().setLevel(0);
	}

	public void clearReply() {
		txtCommReplyContent.setText("");
	}

	public RelativeLayout m_root;
	public TextView lblCommHeader;
	public TextView lblCommContent;
	public TextView lblCommVotes;
	public ImageView imgCommReply;

	public LinearLayout lytCommReplies;
	public RelativeLayout lytCommReply;
	public Button cmdCommReplySend;
	public TextView lblCommReplyCount;
	public EditText txtCommReplyContent;
}

/*
 * Holds one comment as read from the server and tracks the current user's vote on it. The nested
 * TypeAdapter turns a positional JSON array into a CommentItem and converts the timestamp from
 * seconds to milliseconds. getRelativeDate formats that timestamp against the current clock. Items
 * are Serializable.
 */
package com.syvator.libstuff;

import android.text.format.DateUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.io.Serializable;
import java.lang.reflect.Type;

public class CommentItem implements Serializable {
	public CommentItem(int id, String content, int score, long date,
		int vote, String display_name, int reply_to, int reply_count) {
		m_id = id;
		m_content = content;
		m_score = score;
		m_vote = vote;
		m_displayName = display_name;
		// Server dates are in seconds, while DateUtils and System.currentTimeMillis work in
		// milliseconds; for example, 1500000000 becomes 1500000000000.
		m_date = 1000L * date;
		m_replyTo = reply_to;
		m_replyCount = reply_count;
	}

	/**
	 * Replaces any earlier vote in the score, e.g. +1 changed to -1 takes 2 off.
	 */
	public void update(int vote) {
		// Example: a score of 5 with no vote (0) becomes 6 after voting +1, and returning the vote
		// to 0 gives 5 again.
		m_score += vote - m_vote;
		m_vote = vote;
	}

	public String getRelativeDate() {
		// A minimum resolution of 0 lets the text go down to seconds.
		return DateUtils.getRelativeTimeSpanString(m_date,
			System.currentTimeMillis(), 0).toString();
	}

	private static final long serialVersionUID = 8737353324132192983L;

	public int m_id;
	public String m_content;
	public int m_score;
	public int m_vote;
	public String m_displayName;
	public long m_date;
	public int m_replyTo;
	public int m_replyCount;

	public static class TypeAdapter implements JsonDeserializer<CommentItem> {
		@Override
		public CommentItem deserialize(JsonElement json, Type typeofT, JsonDeserializationContext ctx)
			throws JsonParseException {
			// The expected order is id, content, score, date in seconds, vote, display name,
			// reply-to and reply count; an array shorter than eight fails on get.
			JsonArray data = json.getAsJsonArray();

			return new CommentItem(
				data.get(0).getAsInt(), data.get(1).getAsString(), data.get(2).getAsInt(),
				data.get(3).getAsLong(), data.get(4).getAsInt(), data.get(5).getAsString(),
				data.get(6).getAsInt(), data.get(7).getAsInt()
			);
		}
	}
}

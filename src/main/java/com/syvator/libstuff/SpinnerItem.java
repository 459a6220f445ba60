/*
 * Pairs an integer id with display text; toString returns the text, so widgets that render items
 * through toString show it.
 */
package com.syvator.libstuff;

public class SpinnerItem {
	public SpinnerItem(int id) {
		m_id = id;
		// Without text, the id's decimal form is shown; for example, 42 shows "42".
		m_text = Integer.toString(id);
	}

	public SpinnerItem(int id, String text) {
		m_id = id;
		m_text = text;
	}

	@Override
	public String toString() {
		return m_text;
	}

	public int m_id;
	public String m_text;
}

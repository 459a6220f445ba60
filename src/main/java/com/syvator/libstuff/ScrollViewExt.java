package com.syvator.libstuff;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll change to its listener.
 */
public class ScrollViewExt extends ScrollView {
	public ScrollViewExt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollListener(ScrollListener listener) {
		m_listener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (m_listener != null)
			m_listener.onScrollChanged(this, l, t, oldl, oldt);
	}

	public interface ScrollListener {
		public void onScrollChanged(ScrollViewExt sv, int l, int t, int oldl, int oldt);
	}

	private ScrollListener m_listener;
}

/*
 * Three constructors pass straight through to TextView; the overrides below keep the view's focus
 * state from ever turning off.
 */
package com.mivorio.dev130378.app326599;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that always reports itself as focused, so that its text keeps
 * scrolling.
 */
public class ScrollingTextView extends TextView {

	public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScrollingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollingTextView(Context context) {
		super(context);
	}

	@Override
	public boolean isFocused() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		// Only gains of focus reach TextView; a loss is dropped, so nothing set up on focus is
		// torn down by it.
		if (focused)
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean focused) {
		// Same filter for window focus: losing window focus is not forwarded.
		if (focused)
			super.onWindowFocusChanged(focused);
	}
}

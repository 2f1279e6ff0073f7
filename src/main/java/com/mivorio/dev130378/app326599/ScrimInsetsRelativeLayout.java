/*
 * Draws a scrim drawable over the window inset margins of a RelativeLayout, with the drawable read
 * from the ScrimInsetsFrameLayout attribute set. fitSystemWindows records and consumes the insets,
 * enables drawing if a scrim exists and schedules a redraw. draw paints the scrim after the normal
 * content as four bands: top and bottom across the full width, left and right only between them.
 * The drawable's callback follows window attachment.
 */
package com.mivorio.dev130378.app326599;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
	private Drawable scrim;
	private Rect insets;
	private Rect scrimBounds = new Rect();
	private InsetsCallback insetsCallback;

	public ScrimInsetsRelativeLayout(Context context, AttributeSet atts) {
		super(context, atts);
		initAttributes(context, atts, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs,
			int defStyle) {
		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (attributes == null) {
			return;
		}

		// getDrawable returns null when the attribute is unset; draw then skips the scrim
		// entirely.
		scrim = attributes.getDrawable(0);
		attributes.recycle();

		// Stays off until fitSystemWindows, which turns drawing on only when a scrim exists.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if ((insets != null) && (scrim != null)) {
			int sc = canvas.save();
			// Shifts back by the scroll offset so the bands stay on the view's visible edges;
			// restoreToCount undoes it.
			canvas.translate(getScrollX(), getScrollY());
			scrimBounds.set(0, 0, width, insets.top);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);
			// Example: width 1080, right 40, top 63, bottom 126 and height 1920 give a right band
			// from x 1040 to 1080, y 63 to 1794.
			scrimBounds.set(width - insets.right, insets.top, width, height
					- insets.bottom);
			scrim.setBounds(scrimBounds);
			scrim.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Stored for draw; returning true consumes the insets instead of passing them to the
		// children.
		this.insets = new Rect(insets);
		setWillNotDraw(scrim == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrim != null) {
			scrim.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrim != null) {
			scrim.setCallback(null);
		}
	}

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	public interface InsetsCallback {
	}
}

/*
 * Checks that the layout paints its inset foreground only over the system-window insets, by
 * drawing it onto a Canvas that records each drawRect call instead of painting, first with no
 * insets and then with some.
 */
package com.mivorio.dev130378.app326599;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrimInsetsFrameLayoutTest {

    @Test
    public void drawsTheInsetForegroundOverTheInsetsOnly() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80000000").build());
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 200);
        final List<Rect> drawn = new ArrayList<>();
        // Each Rect is copied on arrival, so a later change to the passed object cannot alter what
        // was recorded.
        Canvas canvas = new Canvas() {
            @Override
            public void drawRect(Rect rect, Paint paint) {
                drawn.add(new Rect(rect));
            }
        };
        layout.draw(canvas);
        // With no insets set yet, nothing is drawn at all.
        assertEquals(0, drawn.size());

        // Insets here are left 0, top 24, right 8 and bottom 48 on the 100 by 200 layout.
        layout.fitSystemWindows(new Rect(0, 24, 8, 48));
        layout.draw(canvas);
        // Expected bands, in order top, bottom, left and right: 200 - 48 = 152 gives the bottom
        // band's top edge, the zero left inset gives a band of zero width, and 100 - 8 = 92 gives
        // the right band's left edge.
        assertEquals(Arrays.asList(new Rect(0, 0, 100, 24), new Rect(0, 152, 100, 200), new Rect(0, 24, 0, 152),
                new Rect(92, 24, 100, 152)), drawn);
    }
}

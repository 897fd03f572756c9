/*
 * Drives HelpActivity's pages by taps. Each tap moves the flipper and its indicator dot on by one,
 * and the tap on the last of the three pages finishes the activity.
 */
package com.dortaren;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.dortaren.ui.HelpActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HelpActivityTest extends AppTestBase {

	/**
	 * Sends a down and an up at the same point 50 ms apart, with no movement between them, so the
	 * gesture is a plain tap.
	 */
	private static void tapScreen(HelpActivity help) {
		long t = SystemClock.uptimeMillis();
		help.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		help.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	/**
	 * Returns the index of the dot whose image came from the focused drawable, or -1 when none
	 * does; if several match, the last one wins.
	 */
	private static int focusedDot(HelpActivity help) {
		LinearLayout dots = (LinearLayout) help.findViewById(R.id.pageControl);
		int focused = -1;
		for (int i = 0; i < dots.getChildCount(); i++) {
			if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.page_indicator_focused) {
				focused = i;
			}
		}
		return focused;
	}

	@Test
	public void tapsPageThroughTheHelpAndTheLastPageCloses() {
		HelpActivity help = open(HelpActivity.class, null);
		ViewFlipper pages = (ViewFlipper) help.findViewById(R.id.myViewGroup);
		assertEquals(3, ((LinearLayout) help.findViewById(R.id.pageControl)).getChildCount());
		for (int page = 0; page < 3; page++) {
			assertEquals(page, pages.getDisplayedChild());
			assertEquals(page, focusedDot(help));
			assertFalse(help.isFinishing());
			tapScreen(help);
		}
		assertTrue(help.isFinishing());
	}
}

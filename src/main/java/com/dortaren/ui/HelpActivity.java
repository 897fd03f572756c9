/*
 * Shows a fixed set of help images in a ViewFlipper, with one dot per page underneath. A tap or a
 * right-to-left fling moves forward and closes the screen from the last page. Any other fling goes
 * back unless the first page is showing. showDots runs after every page change to keep the focused
 * dot on the displayed child.
 */
package com.dortaren.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.dortaren.R;

/**
 * HelpActivity
 * 帮助页面：点击或滑动翻页，最后一页再翻即关闭
 *
 */
public class HelpActivity extends Activity {
	private static final int[] iHelpImages = { R.drawable.help_main_1, R.drawable.help_main_2, R.drawable.help_main_3 };

	private ViewFlipper vfPages;
	private LinearLayout llPageControl;
	private GestureDetector gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);
		vfPages = (ViewFlipper) findViewById(R.id.myViewGroup);
		llPageControl = (LinearLayout) findViewById(R.id.pageControl);
		for (int i = 0; i < iHelpImages.length; i++) {
			ImageView ivPage = new ImageView(this);
			ivPage.setImageResource(iHelpImages[i]);
			ivPage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			vfPages.addView(ivPage);
			// Each page gets an empty ImageView as its dot; showDots supplies the drawable.
			llPageControl.addView(new ImageView(this));
		}
		showDots();
		gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				nextPage();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Negative velocityX is a right-to-left fling; zero or positive counts as a move
				// back.
				if (velocityX < 0) {
					nextPage();
				} else if (vfPages.getDisplayedChild() > 0) {
					vfPages.showPrevious();
					showDots();
				}
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only touches that no child view consumed reach the detector through this method.
		return gestureDetector.onTouchEvent(event);
	}

	private void nextPage() {
		// With three images the last index is 2; a forward move from there finishes the activity
		// instead of letting the flipper wrap to page 0.
		if (vfPages.getDisplayedChild() == iHelpImages.length - 1) {
			finish();
		} else {
			vfPages.showNext();
			showDots();
		}
	}

	private void showDots() {
		for (int i = 0; i < llPageControl.getChildCount(); i++) {
			((ImageView) llPageControl.getChildAt(i)).setImageResource(i == vfPages.getDisplayedChild()
					? R.drawable.page_indicator_focused : R.drawable.page_indicator);
		}
	}
}

/*
 * Shows the point_details layout with a back image as its only interactive element; releasing that
 * image finishes the activity.
 */
package com.dortaren.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.dortaren.R;

public class PointDetailsActivity extends Activity {

	private ImageView ivTitleBack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.point_details);
		ivTitleBack = (ImageView) findViewById(R.id.back_tittle);
		// Shows the pressed image on touch-down; on release it restores the normal image and calls
		// finish, which returns to the screen that started this one.
		ivTitleBack.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ivTitleBack.setBackgroundResource(R.drawable.title_back_selected);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					ivTitleBack
							.setBackgroundResource(R.drawable.title_back_normal);
					finish();
				}
				// Not consuming the event lets the image view's own touch handling run as well.
				return false;
			}

		});
	}

}

/*
 * Tracks a drag that starts while the first row is at the top and turns half its vertical distance
 * into the header's top padding, so the hidden header slides into view. The state lives in fStartY
 * (-1 when no drag is tracked), isPulledEnough and isRefreshing. While isRefreshing is true,
 * touches only scroll the list until the owner calls onRefreshComplete. The list registers itself
 * as its own scroll listener and forwards both callbacks to the one the caller set.
 */
package com.dortaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortaren.R;
import com.dortaren.util.UtilModule;

/**
 * A ListView with one header row (pull_to_refresh_header): pulling it down past its height and
 * releasing starts a refresh; onRefreshComplete hides it again.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener onRefreshListener;
	private OnScrollListener onScrollListener;
	private View header;
	private TextView tvRefreshText;
	private TextView tvUpdatedAt;
	private ImageView ivArrow;
	private ProgressBar progRefresh;
	private int iHeaderHeight;
	private float fStartY = -1;
	private boolean isRefreshing = false;
	private boolean isPulledEnough = false;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		tvRefreshText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		tvUpdatedAt = (TextView) header.findViewById(R.id.pull_to_refresh_updated_at);
		ivArrow = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		progRefresh = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		// Measuring with zero specs (UNSPECIFIED) gives the header's natural height before any
		// layout pass.
		header.measure(0, 0);
		iHeaderHeight = header.getMeasuredHeight();
		// A negative top padding equal to that height hides the header above the first row.
		header.setPadding(0, -iHeaderHeight, 0, 0);
		addHeaderView(header);
		// super is needed here because this class's override only stores the caller's listener.
		super.setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	// the caller's scroll listener keeps working beside the list's own
	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		onScrollListener = listener;
	}

	/**
	 * The owner must call this once its refresh ends; until then touch tracking stays off and the
	 * header stays fully shown.
	 */
	public void onRefreshComplete() {
		isRefreshing = false;
		isPulledEnough = false;
		progRefresh.setVisibility(View.GONE);
		ivArrow.setVisibility(View.VISIBLE);
		tvRefreshText.setText(R.string.pull_to_refresh_pull_label);
		tvUpdatedAt.setText(UtilModule.getTime());
		header.setPadding(0, -iHeaderHeight, 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isRefreshing) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A drag is tracked only when position 0 is first visible at touch-down; -1 marks
				// it as untracked.
				fStartY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (fStartY >= 0) {
					// Only half the finger distance counts: with a 100 px header, a 250 px drag
					// gives iPull 125, past the height, so a release refreshes; a 150 px drag
					// gives 75 and padding -25.
					int iPull = (int) ((event.getY() - fStartY) / 2);
					isPulledEnough = iPull > iHeaderHeight;
					tvRefreshText.setText(isPulledEnough ? R.string.pull_to_refresh_release_label
							: R.string.pull_to_refresh_pull_label);
					// An upward drag makes iPull negative, and the clamp keeps the header from
					// going past fully hidden.
					header.setPadding(0, Math.max(iPull, 0) - iHeaderHeight, 0, 0);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				fStartY = -1;
				// Without a listener even a full pull just snaps back.
				if (isPulledEnough && onRefreshListener != null) {
					isRefreshing = true;
					header.setPadding(0, 0, 0, 0);
					ivArrow.setVisibility(View.GONE);
					progRefresh.setVisibility(View.VISIBLE);
					tvRefreshText.setText(R.string.pull_to_refresh_refreshing_label);
					onRefreshListener.onRefresh();
				} else {
					header.setPadding(0, -iHeaderHeight, 0, 0);
				}
				break;
			}
		}
		// super still receives every event, so normal scrolling and taps keep working during and
		// after a pull.
		return super.onTouchEvent(event);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (onScrollListener != null) {
			onScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (onScrollListener != null) {
			onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}

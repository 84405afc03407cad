/*
 * Switches a list's fast-scroll thumb on or off whenever its scroll state changes, based on how
 * many items the adapter holds; scroll position events are ignored.
 */
package jp.co.obnevel.commons.widget;

import android.widget.AbsListView;

public class FastScrollListener implements AbsListView.OnScrollListener {
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Strictly more than 50: 51 items enable fast scroll, 50 disable it, re-checked on each
		// state change as the adapter grows.
		if (view.getAdapter().getCount() > 50) {
			view.setFastScrollEnabled(true);
		} else {
			view.setFastScrollEnabled(false);
		}
	}
}

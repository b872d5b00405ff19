/*
 * Lays out every adapter row side by side inside one scrolling LinearLayout, without recycling
 * views.
 */
package com.draroro.zoomchat;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A horizontally scrolling strip with one child view per adapter row. The rows are rebuilt
 * whenever the adapter reports a change.
 */
public class HorizontalLV extends HorizontalScrollView {

	private LinearLayout rowsLL;
	private ListAdapter adapter;
	/**
	 * Changes and invalidations both rebuild every row, since no row is kept between fills.
	 */
	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillRows();
		}

		@Override
		public void onInvalidated() {
			fillRows();
		}
	};

	public HorizontalLV(Context context) {
		this(context, null);
	}

	public HorizontalLV(Context context, AttributeSet attrs) {
		super(context, attrs);
		rowsLL = new LinearLayout(context);
		rowsLL.setOrientation(LinearLayout.HORIZONTAL);
		// HorizontalScrollView takes a single child, so all rows go into this one LinearLayout.
		addView(rowsLL, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(ListAdapter newAdapter) {
		// The old adapter is detached first, so its later changes stop rebuilding this strip.
		if (adapter != null)
			adapter.unregisterDataSetObserver(observer);
		adapter = newAdapter;
		if (adapter != null)
			adapter.registerDataSetObserver(observer);
		fillRows();
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	private void fillRows() {
		// Clearing first keeps rows from piling up; with no adapter the strip stays empty.
		rowsLL.removeAllViews();
		if (adapter == null)
			return;
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a fresh view for each row on every fill.
			rowsLL.addView(adapter.getView(i, null, rowsLL));
		}
	}
}

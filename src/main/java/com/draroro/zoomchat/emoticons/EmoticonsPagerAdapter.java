/*
 * Splits the emoticon name list into pages of 18 for a ViewPager. Each page inflates an
 * emoticons_grid layout and gives its GridView a grid adapter over that page's slice of names. The
 * listener passes through unchanged, and the page view itself serves as the pager's key object.
 */
package com.draroro.zoomchat.emoticons;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.draroro.zoomchat.R;

import java.util.ArrayList;

/**
 * Pages the emoticon names in grids of NO_OF_EMOTICONS_PER_PAGE, each grid an emoticons_grid
 * layout.
 */
public class EmoticonsPagerAdapter extends PagerAdapter {

	private static final int NO_OF_EMOTICONS_PER_PAGE = 18;
	private final Activity activity;
	private final ArrayList<String> names;
	private final EmoticonsGridAdapter.KeyClickListener listener;

	public EmoticonsPagerAdapter(Activity activity, ArrayList<String> names, EmoticonsGridAdapter.KeyClickListener listener) {
		this.activity = activity;
		this.names = names;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		// Ceiling division: 40 names give (40 + 17) / 18 = 3 pages, 36 give 2, and an empty list
		// gives 0.
		return (names.size() + NO_OF_EMOTICONS_PER_PAGE - 1) / NO_OF_EMOTICONS_PER_PAGE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View layout = activity.getLayoutInflater().inflate(R.layout.emoticons_grid, container, false);
		int start = position * NO_OF_EMOTICONS_PER_PAGE;
		// The last page may be short. For 40 names, page 2 runs from 36 to min(54, 40) = 40, so it
		// holds 4 icons.
		int end = Math.min(start + NO_OF_EMOTICONS_PER_PAGE, names.size());
		GridView grid = (GridView) layout.findViewById(R.id.emoticons_grid);
		// The slice is copied into its own list, so the grid adapter does not hold a view backed
		// by the shared names list.
		grid.setAdapter(new EmoticonsGridAdapter(activity, new ArrayList<String>(names.subList(start, end)), listener));
		container.addView(layout);
		return layout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object view) {
		container.removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page layout itself, so identity is the match.
		return view == object;
	}
}

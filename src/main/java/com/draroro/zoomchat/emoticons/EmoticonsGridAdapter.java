/*
 * Binds one grid cell per emoticon file name. Each cell shows the drawable whose resource name is
 * the file name without ".png", and a tap passes that same name to the KeyClickListener. The pager
 * adapter builds one of these per page, over that page's slice of the names.
 */
package com.draroro.zoomchat.emoticons;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.draroro.zoomchat.R;

import java.util.ArrayList;

/**
 * Shows emoticon names ("ic_5.png") as their drawables. A tap hands the drawable name ("ic_5")
 * to the KeyClickListener.
 */
public class EmoticonsGridAdapter extends BaseAdapter {

	public interface KeyClickListener {
		void keyClickedIndex(String index);
	}

	private final Context context;
	private final ArrayList<String> names;
	private final KeyClickListener listener;

	public EmoticonsGridAdapter(Context context, ArrayList<String> names, KeyClickListener listener) {
		this.context = context;
		this.names = names;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		return names.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.emoticons_item, parent, false);
		// Every ".png" is removed, so "ic_5.png" becomes "ic_5". That form serves both as the
		// resource name and as the value handed to the listener.
		final String name = names.get(position).replace(".png", "");
		ImageView iconIV = (ImageView) convertView.findViewById(R.id.emoticon_icon);
		iconIV.setImageResource(context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
		// The click listener is set again on every bind. A recycled cell would otherwise still
		// report the name of the position it showed before.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.keyClickedIndex(name);
			}
		});
		return convertView;
	}
}

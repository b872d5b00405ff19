/*
 * Binds each UserDataItem into a grid cell showing name, picture, status and a checkbox, and
 * writes the checkbox state back into the item's ischecked flag, which CreateGroupActivity reads
 * to find the selected members. Child views are cached in a ViewHolder set as the cell's tag, so
 * recycled cells skip the view lookups.
 */
package com.draroro.zoomchat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draroro.imageview.SmartImageView;
import com.draroro.zoomchat.model.UserDataItem;

import java.util.ArrayList;

public class CreateGroupAdapter extends ArrayAdapter<UserDataItem> {
	public int layoutId;

	public CreateGroupAdapter(Activity context,
			ArrayList<UserDataItem> usersList, int layoutId) {
		super(context, layoutId, usersList);
		this.layoutId = layoutId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		UserDataItem data = getItem(position);
		final ViewHolder viewHolder;
		// A new cell inflates layoutId, caches its views, shows the name and checkbox and hides
		// the delete button; a recycled cell reuses its tagged holder.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutId, parent, false);
			viewHolder.nameTV = (TextView) convertView
					.findViewById(R.id.namesTV);
			viewHolder.statusIB = (ImageButton) convertView
					.findViewById(R.id.statusIB);
			viewHolder.itemRL = (RelativeLayout) convertView
					.findViewById(R.id.itemRL);
			viewHolder.personImageIV = (SmartImageView) convertView
					.findViewById(R.id.profileImageBoxIV);
			viewHolder.addFriendCB = (CheckBox) convertView
					.findViewById(R.id.addFriendCB);
			viewHolder.nameTV.setVisibility(View.VISIBLE);
			viewHolder.addFriendCB.setVisibility(View.VISIBLE);
			viewHolder.crossBT = (ImageButton) convertView
					.findViewById(R.id.deleteIB);
			viewHolder.crossBT.setVisibility(View.INVISIBLE);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// The tick is set from the item on every bind, because a recycled cell still shows the
		// previous item's state.
		viewHolder.addFriendCB.setChecked(data.ischecked);
		viewHolder.nameTV.setText(data.full_name);

		String url = data.image_file;
		viewHolder.personImageIV.setImageUrl(url, R.drawable.user_default);
		viewHolder.addFriendCB.setChecked(data.ischecked);
		// The background is reset first so a recycled cell loses an earlier item's red; status 0
		// shows the offline icon, 1 the online icon, and any other value only turns the cell red.
		viewHolder.itemRL.setBackgroundColor(Color.TRANSPARENT);
		if (data.status_id == 0) {
			viewHolder.statusIB.setBackgroundResource(R.drawable.offline);
		} else if (data.status_id == 1) {
			viewHolder.statusIB.setBackgroundResource(R.drawable.online);
		}else{
			viewHolder.itemRL.setBackgroundColor(Color.RED);
		}
		
		// The checkbox and the whole row both carry the holder and a listener bound to this item,
		// so a click on either can reach the checkbox.
		viewHolder.addFriendCB.setTag(viewHolder);
		viewHolder.itemRL.setTag(viewHolder);
		viewHolder.addFriendCB.setOnClickListener(new LayoutClickListener(data));
		viewHolder.itemRL.setOnClickListener(new LayoutClickListener(data));

		return convertView;
	}

	class ViewHolder {
		TextView nameTV;
		ImageButton statusIB;
		RelativeLayout itemRL;
		SmartImageView personImageIV;
		CheckBox addFriendCB;
		ImageButton crossBT;
	}

	private class LayoutClickListener implements View.OnClickListener {

		UserDataItem item;

		LayoutClickListener(UserDataItem data) {
			item = data;
		}

		@Override
		public void onClick(View v) {
			ViewHolder viewHolder = (ViewHolder) v.getTag();
			// Copies the checkbox's current state into the item; a click on the row itself does
			// not toggle the box, so it rewrites the value already there.
			if (viewHolder.addFriendCB.isChecked()) {
				item.ischecked = true;
			} else {
				item.ischecked = false;
			}
		}
	}

}

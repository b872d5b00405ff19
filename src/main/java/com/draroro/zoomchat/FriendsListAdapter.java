/*
 * Binds each friend into a list row with picture, unread-message badge, distance, status icon and
 * last-seen text. Each bind queries ChatMessageTable twice: getSessionId with the item, then the
 * unread count for the item's id. Picasso loads the picture into the row's SmartImageView. Rows
 * are recycled through a ViewHolder kept as the view's tag.
 */
package com.draroro.zoomchat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.draroro.imageview.SmartImageView;
import com.draroro.zoomchat.database.ChatMessageTable;
import com.draroro.zoomchat.database.MySQLiteOpenHelper;
import com.draroro.zoomchat.model.UserDataItem;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class FriendsListAdapter extends ArrayAdapter<UserDataItem> {
	private Activity context;
	private Picasso picasso;
	MySQLiteOpenHelper dbHelper;
	ChatMessageTable chatTable;

	public FriendsListAdapter(Activity context,
			ArrayList<UserDataItem> baseArrayList) {
		super(context, R.layout.list_item_friends_list, baseArrayList);
		this.context = context;
		// The database helper and table are opened once per adapter and queried on every getView
		// call.
		dbHelper = new MySQLiteOpenHelper(this.context);
		chatTable = new ChatMessageTable(dbHelper, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final UserDataItem item = getItem(position);
		// update session id of new user
		chatTable.getSessionId(item);
		// A fresh holder is built on each call, but for a recycled row it is replaced by the
		// tagged one, so its item field is set only on rows inflated in this call.
		ViewHolder viewHolder = new ViewHolder();
		viewHolder.item = item;
		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item_friends_list,
					parent, false);
			viewHolder.nameTV = (TextView) convertView
					.findViewById(R.id.nameTV);
			viewHolder.messageCountTV = (TextView) convertView
					.findViewById(R.id.messageCountTV);
			viewHolder.statusIV = (ImageView) convertView
					.findViewById(R.id.statusIV);
			viewHolder.itemRL = (RelativeLayout) convertView
					.findViewById(R.id.itemRL);
			viewHolder.personImageIV = (SmartImageView) convertView
					.findViewById(R.id.personImageIV);
			viewHolder.distanceTV = (TextView) convertView
					.findViewById(R.id.distanceTV);
			viewHolder.new_msgIV = (ImageView) convertView
					.findViewById(R.id.new_msgIV);
			viewHolder.lastSeenTV = (TextView) convertView
					.findViewById(R.id.lastSeenTV);

			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// A recycled row shows the default picture until Picasso delivers the new one.
			viewHolder.personImageIV.setImageResource(R.drawable.user_default);
		}

		picasso = Picasso.with(getContext());

		BaseActivity.log("user : " + item.id +
				  "username : "+item.full_name + " image: " + item.image_file ); 
		picasso.load(item.image_file)
				.into(viewHolder.personImageIV);

		// The unread count is looked up by the id as text; a positive count shows the badge and
		// number, and zero hides both.
		int count = chatTable.getUnreadMessage(item.id + "", null);
		if (count > 0) {
			viewHolder.new_msgIV.setVisibility(View.VISIBLE);
			viewHolder.messageCountTV.setVisibility(View.VISIBLE);
			viewHolder.messageCountTV.setText(count + "");
		} else {
			viewHolder.new_msgIV.setVisibility(View.INVISIBLE);
			viewHolder.messageCountTV.setVisibility(View.INVISIBLE);
		}

		viewHolder.nameTV.setText(item.full_name);

		// The pattern always gives two decimals and no leading zero: 3.456 gives "3.46 km" and 0.5
		// gives ".50 km".
		DecimalFormat df = new DecimalFormat("#####.00");
		String distanceText = df.format(item.distance) + " km";
		viewHolder.distanceTV.setText(distanceText);
		// Offline rows show the last-visit text and online rows show "Online". Any other status
		// only turns the row red (a recycled row's red is cleared first) and leaves the last text.
		viewHolder.itemRL.setBackgroundColor(Color.TRANSPARENT);
		if (item.status_id == 0) {
			viewHolder.statusIV.setBackgroundResource(R.drawable.offline);
			viewHolder.lastSeenTV.setText(item.last_visit_time_string);
		} else if (item.status_id == 1) {
			viewHolder.lastSeenTV.setText("Online");
			viewHolder.statusIV.setBackgroundResource(R.drawable.online);
					
		}else{
			viewHolder.itemRL.setBackgroundColor(Color.RED);
		}
		// A value of 1 hides the last-seen text whatever the status; any other value shows it.
		if (item.action_time_visible == 1) {
			viewHolder.lastSeenTV.setVisibility(View.GONE);
		} else {
			viewHolder.lastSeenTV.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	class ViewHolder {
		TextView nameTV;
		TextView distanceTV;
		TextView messageCountTV;
		TextView lastSeenTV;
		ImageView statusIV;
		ImageView new_msgIV;
		SmartImageView personImageIV;
		RelativeLayout itemRL;
		public UserDataItem item;

	}
}

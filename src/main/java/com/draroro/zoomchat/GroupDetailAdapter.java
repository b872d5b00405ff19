/*
 * Shows the members of the group held in appData.groupItems as rows with a name, a profile picture
 * and a delete button. Each bind attaches fresh listeners to the row's views. A tap on the row
 * flips the member's checked flag, and a tap on the picture opens that member's profile. The
 * delete button asks for confirmation, sends the removal to the server, and drops the member from
 * the list straight away. The server's reply goes to the hosting activity as a SyncEventListner,
 * not to this adapter.
 */
package com.draroro.zoomchat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draroro.http.RequestParams;
import com.draroro.http.SyncEventListner;
import com.draroro.imageview.SmartImageView;
import com.draroro.zoomchat.model.UserDataItem;

import java.util.ArrayList;

public class GroupDetailAdapter extends ArrayAdapter<UserDataItem>{
	UserData appData;
	private final Activity context;
	private ArrayList<UserDataItem> membersList;
	public int layoutId;
	/**
	 * The list is the same object handed to super, so remove() on the adapter also shrinks
	 * membersList.
	 */
	public GroupDetailAdapter(Activity context, ArrayList<UserDataItem> list, int _layoutId, UserData _appData) {
		super(context, _layoutId, list);
		this.appData = _appData;
		this.layoutId = _layoutId;
		this.context = context;
		this.membersList = list;
	}
	
	/**
	 * Holds the row's child views and is stored as the row's tag, so a recycled row skips the
	 * findViewById lookups.
	 */
	class ViewHolder {
		TextView nameTV;
		RelativeLayout itemRL;
		SmartImageView personImageIV;
		ImageButton statusIB, DeleteIB;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final UserDataItem data = getItem(position);
		ViewHolder viewHolder = new ViewHolder();
		// Only a freshly inflated row has its views looked up; a recycled convertView already
		// carries its holder in its tag.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(layoutId, parent, false);
			viewHolder.nameTV = (TextView) convertView.findViewById(R.id.namesTV);
			viewHolder.statusIB = (ImageButton) convertView.findViewById(R.id.statusIB);
			viewHolder.itemRL = (RelativeLayout) convertView.findViewById(R.id.itemRL);
			viewHolder.personImageIV = (SmartImageView) convertView.findViewById(R.id.profileImageBoxIV);
			viewHolder.DeleteIB = (ImageButton) convertView.findViewById(R.id.DeleteIB);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// Every field is set again on each bind because a recycled row still shows the previous
		// member's data.
		viewHolder.nameTV.setText(data.full_name);
		String url = data.image_file;
		viewHolder.personImageIV.setImageUrl(url);
		viewHolder.itemRL.setTag(data);
		viewHolder.personImageIV.setTag(data);
		// A new listener is built on each bind, so the row always acts on the member at this
		// position and never on the one it showed before recycling.
		viewHolder.itemRL.setOnClickListener(new LayoutClickListener(data));
		viewHolder.DeleteIB.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showConfirmDialog(data);

			}
		});
		viewHolder.personImageIV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// The numeric id becomes a string through concatenation and is opened as the
					// "userId" extra by getProfile.
					getProfile(""+data.id);
			}
		});
		return convertView;
	}

	/**
	 * Sends the delete action for group id with the member id in "GroupUsers". The context is cast
	 * to SyncEventListner, so the hosting activity must implement it or a ClassCastException
	 * follows. The reply is handled there, not here.
	 */
	private void removeUser(int id,String users)
	{
		
		String action = "api/group/deleteUsers/id/"+id;
		RequestParams params = new RequestParams();
		params.put("GroupUsers", users);
		appData.syncManager.sendToServer(action,params,(SyncEventListner)context);
		
	}
	
	/**
	 * Flips the member's ischecked flag on each tap, then asks the list to redraw so the rows show
	 * the new state.
	 */
	private class LayoutClickListener  implements View.OnClickListener {
		UserDataItem item;
		LayoutClickListener(UserDataItem _data) {
			item = _data;
		} 
		public void onClick(View v) {
			if(item.ischecked){
				item.ischecked = false;
			}else{
				item.ischecked = true;
			}
			notifyDataSetChanged();
		}
	}
	public void showConfirmDialog(final UserDataItem data){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The prompt is the resource text followed by the member's name, " from ", the group's
		// name and "?".
		builder.setMessage(context.getString(R.string.remove_group_member_confirm)+data.full_name
				+" from "+appData.groupItems.full_name+"?")
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The request is sent and the row is removed locally at once, without
						// waiting for the server to confirm.
						removeUser(appData.groupItems.group_id,""+data.id);
						notifyDataSetChanged();
						// ArrayAdapter.remove also notifies observers by default, so the list
						// redraws even though the notify above runs first.
						remove(data);
						dialog.cancel();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
			AlertDialog dialog = builder.create();
			dialog.show();
	}
	/**
	 * The target activity reads the id string from the "userId" extra.
	 */
	private void getProfile(String id){
		context.startActivity(new Intent(context,OthersProfileActivity.class)
		.putExtra("userId", id));
	}
}

/*
 * Binds each group member to a row that shows name, picture, online status and a selection
 * checkbox, and lets the user open a member's picture or remove the member. Rows reuse their views
 * through a ViewHolder kept in the view's tag, and all click listeners are rebuilt on every bind
 * with the row's current member. Removal asks for confirmation, drops the member from the list at
 * once and sends a deleteUsers request. Its callback returns to the friends list when the removed
 * id is the user's own, and otherwise shows a toast.
 */
package com.draroro.zoomchat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draroro.http.RequestParams;
import com.draroro.http.SyncEventListner;
import com.draroro.imageview.SmartImageView;
import com.draroro.zoomchat.model.UserDataItem;

import java.util.ArrayList;

import org.json.JSONObject;

/**
  * <h1>GroupChatRoomAdapter adapter class</h1>
  ==============================================================================
  * 
  * Adapter for Group Activity to show group users in a grid view
 */
public class GroupChatRoomAdapter extends ArrayAdapter<UserDataItem> {

    /**
     * Holder of the row being bound; it is reassigned on each getView call and only read within
     * that call.
     */
    public ViewHolder viewHolder;
    public int layoutId;
    private final BaseActivity context;
    private ArrayList<UserDataItem> membersList;
    /**
     * Id of the last member sent for removal, compared with the user's own id in the request
     * callback.
     */
    private String deleteId = "";
    UserData myself;

    public GroupChatRoomAdapter(BaseActivity context, ArrayList<UserDataItem> membersList, int layoutId, UserData appData) {
        super(context, layoutId, membersList);
        this.myself = appData;
        this.layoutId = layoutId;
        this.context = context;
        this.membersList = membersList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final UserDataItem member = membersList.get(position);

        // A new row inflates the layout and caches its views in a ViewHolder stored as the tag; a
        // recycled row reads the holder back from its tag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutId, parent, false);
            viewHolder.nameTV = (TextView) convertView.findViewById(R.id.namesTV);
            viewHolder.statusIB = (ImageButton) convertView.findViewById(R.id.statusIB);
            viewHolder.itemRL = (RelativeLayout) convertView.findViewById(R.id.itemRL);
            viewHolder.personImageIV = (SmartImageView) convertView.findViewById(R.id.profileImageBoxIV);
            viewHolder.addFriendCB = (CheckBox) convertView.findViewById(R.id.addFriendCB);
            viewHolder.deleteMemberIB = (ImageButton) convertView.findViewById(R.id.deleteIB);
            convertView.setTag(viewHolder);
        }

        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.personImageIV.setTag(member);
        // The member is stored on the delete button, so its click handler reads the member from
        // the clicked view.
        viewHolder.deleteMemberIB.setTag(member);

        viewHolder.addFriendCB.setChecked(member.ischecked);
        viewHolder.nameTV.setText(member.full_name);

        String url = member.image_file;
        // An empty image_file shows the default user picture instead of loading a URL.
        if (!url.contentEquals("")) {
         
            viewHolder.personImageIV.setImageUrl(url);
        
        } else {
          
            viewHolder.personImageIV.setImageDrawable(context.getResources().getDrawable(R.drawable.user_default));
        
        }
        // Reset first because rows are recycled. Status 0 shows the offline icon, 1 the online
        // icon, and any other value turns the row red.
        viewHolder.itemRL.setBackgroundColor(Color.TRANSPARENT);
        if (member.status_id == 0) {
            viewHolder.statusIB.setBackgroundResource(R.drawable.offline);
        
        } else if (member.status_id == 1) {
            viewHolder.statusIB.setBackgroundResource(R.drawable.online);
        
        } else{
            viewHolder.itemRL.setBackgroundColor(Color.RED);
        
        }
        final SmartImageView personImageIV = viewHolder.personImageIV;
        // Both the checkbox and the row toggle member.ischecked, and the redraw then sets the
        // checkbox from that field.
        viewHolder.addFriendCB.setOnClickListener(new LayoutClickListener(member));
        viewHolder.itemRL.setOnClickListener(new LayoutClickListener(member));
        viewHolder.personImageIV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showProfile("" + member.image_file);
            }

        });
        viewHolder.deleteMemberIB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Disables clicks on the picture; the setOnClickListener call on the row's next
                // bind makes it clickable again.
                personImageIV.setClickable(false);
                UserDataItem removeUser = (UserDataItem) view.getTag();
                showConfirmDialog(removeUser);
            
            }
        });
        return convertView;
    }

    /**
      * <h2>showProfile</h2> 
      * Method is responsible for showing a profile of a
      *  user in larger view by clicking on user's image.
     */
    public void showProfile(String url) {
        Intent intent = new Intent(context, AttachmentsActivity.class);
        intent.putExtra("image_file", url);
        intent.putExtra("bLocal", false);
        intent.putExtra("file_type", "image");
        context.startActivity(intent);
    }

    public void showConfirmDialog(final UserDataItem member) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage("Are you sure to remove " + member.full_name + " from group ?").setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // The member is removed from the adapter, and so from the list passed to the
                // constructor, right away, before the server replies.
                removeUser(member.group_id, "" + member.id);
                GroupChatRoomAdapter.this.remove(member);
                GroupChatRoomAdapter.this.notifyDataSetChanged();
                dialog.cancel();
            }

        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
      * <h2>removeUser</h2> 
      * Method is responsible for removing users from a group by calling api
     */
    private void removeUser(int groupId, String userId) {
        deleteId = userId;
        String action = "api/group/deleteUsers/id/" + groupId;
        RequestParams params = new RequestParams();
        params.put("GroupUsers", userId);
        context.syncManager.sendToServer(action, params, new SyncEventListner() {

            @Override
            public void onSyncStart() {
            }

            @Override
            public void onSyncProgress(int totalParts, int uploadedParts) {

            }

            @Override
            public void onSyncFinish() {

            }

            @Override
            public void onSyncSuccess(String controller, String action, boolean result, JSONObject data) {
                String myIDString = myself.myId + "";
                // Removing the user's own id shows the left-group toast, opens the friends list
                // and finishes the hosting activity; any other id only shows a success toast.
                if (action.compareTo("deleteUsers") == 0) {
                    if (myIDString.contentEquals(deleteId)) {
                        Toast.makeText(context, R.string.you_are_removed_from_this_group_successfully, Toast.LENGTH_LONG).show();
                        context.startActivity(new Intent(context, FriendsListActivity.class));
                        context.finish();
                    } else {
                        Toast.makeText(context, R.string.removed_successfully, Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onSyncForbidden(int error,String message) {
                // A forbidden reply triggers the host activity's autoLogin; failures get no
                // handling here.
                context.autoLogin();
            }

            @Override
            public void onSyncFailure(int errorType) {

            }
        });
    }

    class ViewHolder {

        TextView nameTV;
        ImageButton statusIB, deleteMemberIB;
        RelativeLayout itemRL;
        CheckBox addFriendCB;
        SmartImageView personImageIV;
    }

    /**
     * Toggles the member's selection and redraws all rows; one instance is made per bound view and
     * holds that row's member.
     */
    private class LayoutClickListener implements View.OnClickListener {

        UserDataItem member;

        LayoutClickListener(UserDataItem member) {
            this.member = member;
        }

        @Override
        public void onClick(View view) {
            if (member.ischecked) {
                member.ischecked = false;
            } else {
                member.ischecked = true;
            }
            GroupChatRoomAdapter.this.notifyDataSetChanged();
        }

    }
}

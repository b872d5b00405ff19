/*
 * Backs the contact picker's ListView with a list of UserContact items. Each item's isCheck flag
 * is the only record of whether it is selected. Rows are built fresh in getView; tapping a row
 * flips its checkbox, and the checkbox listener writes the new state back to the item, so
 * getSelected can later collect the checked items. checkSelectOptionAll sets every flag at once
 * and redraws the visible rows from them.
 */
package com.draroro.zoomchat.invitefriends;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draroro.zoomchat.R;
import com.draroro.zoomchat.model.UserContact;

import java.util.ArrayList;

public class InviteFriendsAdapter extends BaseAdapter {

    private Activity _context;
    /**
     * selectedUserList is reused: getSelected clears and refills it, so a list returned by an
     * earlier call changes on the next call.
     */
    private ArrayList<UserContact> userList,selectedUserList;
    public int totalcontacts = 0;
    public int alreadyblocked_contact = 0;

    public InviteFriendsAdapter(Activity context) {
        _context = context;
        userList = new ArrayList<>();
        selectedUserList =new ArrayList<>();
    }

    /**
     * Only appends and does not call notifyDataSetChanged, so the list shows new items once the
     * caller sets or refreshes the adapter.
     */
    public void AddUserContact(UserContact uc) {
        userList.add(uc);
    }

    public void checkSelectOptionAll(boolean checkedValue) {
        for (int i = 0; i < userList.size(); i++) {
            UserContact uc = userList.get(i);
            uc.isCheck = checkedValue;
        }
        // The redraw is needed because bound checkboxes read isCheck only when getView runs.
        notifyDataSetChanged();
    }

    public ArrayList<UserContact> getSelected() {
        selectedUserList.clear();
        for (int i = 0; i < userList.size(); i++) {
            UserContact uc = userList.get(i);
            if (uc.isCheck) {
                selectedUserList.add(uc);
            }
        }
        return selectedUserList;
    }

    @Override
    public int getCount() {
        return userList.size();
    }

    @Override
    public UserContact getItem(int position) {
        return userList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout view = null;
        try {
            final UserContact uc = getItem(position);

            LayoutInflater inflater = (LayoutInflater) _context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call and convertView is not reused, so the listeners
            // attached below belong only to this item.
            view = (RelativeLayout) inflater.inflate(R.layout.list_item_invite_friends_list, null);
            TextView userNameTV = (TextView) view.findViewById(R.id.userNameTV);
            TextView userPhoneTV = (TextView) view.findViewById(R.id.userPhoneTV);
            TextView userEmailTV = (TextView) view.findViewById(R.id.userEmailTV);
            CheckBox inviteFriendCB = (CheckBox) view.findViewById(R.id.inviteFriendCB);

            userNameTV.setText("" + uc.userName);
            userPhoneTV.setText("" + uc.userPhone);
            // The checked state is set before the change listener is attached, so binding does not
            // write back to the item.
            inviteFriendCB.setChecked(uc.isCheck);
            userEmailTV.setText("" + uc.userEmail);

            // Empty lines are hidden. Email-only entries have empty name and phone, so only their
            // email shows; a phone contact with no display name has a null name.
            if (uc.userName == null || uc.userName.equals("")) {
                userNameTV.setVisibility(View.GONE);
            }

            // userPhone must be non-null. Both fetch paths set it; a null would throw, land in the
            // catch and return a null row.
            if (uc.userPhone.equals("")) {
                userPhoneTV.setVisibility(View.GONE);
            }

            // Phone-list entries never assign userEmail, hence the null check here but not for
            // phone.
            if (uc.userEmail!=null && uc.userEmail.equals("")) {
                userEmailTV.setVisibility(View.GONE);
            }

            // A tap on the row toggles the checkbox, which fires MyCheckChangeListener. Row taps
            // and direct checkbox taps therefore end in the same isCheck update.
            view.setOnClickListener(new MyClickLIstener(uc,inviteFriendCB));
            inviteFriendCB.setOnCheckedChangeListener(new MyCheckChangeListener(uc));

        } catch(Exception e){
            e.printStackTrace();
            view = null;
        }
        return view;
    }

    public class MyClickLIstener implements View.OnClickListener {
        private CheckBox inviteFriendCB;
        private UserContact uc;

        public MyClickLIstener(UserContact uc, final CheckBox userCheck) {
            this.uc = uc;
            this.inviteFriendCB = userCheck;
        }

        @Override
        public void onClick(View v) {

            // setChecked fires the checkbox's change listener, which updates the item's isCheck
            // flag.
            if (inviteFriendCB.isChecked()) {
                inviteFriendCB.setChecked(false);
            } else {
                inviteFriendCB.setChecked(true);
            }
        }
    }

    public class MyCheckChangeListener implements CompoundButton.OnCheckedChangeListener {

        private UserContact uc;

        public MyCheckChangeListener(UserContact uc) {

            this.uc = uc;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {

            // Copies the checkbox state onto the item; this is how the user's taps reach
            // getSelected.
            if (isChecked) {
                uc.isCheck = true;
            } else {
                uc.isCheck = false;
            }
        }
    }
}

/*
 * Shows a group's name, taken from the GroupName intent extra, and lists the members held in
 * myself.currentGroupList.
 */
package com.draroro.zoomchat;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

/**
 * <h1>GroupDetailActivity class</h1> Group activity to active a group detail view
 */
public class GroupDetailActivity extends BaseActivity {

    private String groupName;
    private GroupDetailAdapter groupMembersAdapter;
    private TextView groupNameTV;
    private ListView groupMembersLV;

    /*
     * (non-Javadoc)
     * @see com.draroro.zoomchat.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_detail);
        groupName = getIntent().getStringExtra("GroupName");
        groupNameTV = (TextView) findViewById(R.id.groupNameTV);
        groupMembersLV = (ListView) findViewById(R.id.groupmembersLV);
        groupNameTV.setText(groupName);
    }

    /*
     * (non-Javadoc)
     * @see com.draroro.zoomchat.BaseActivity#onResume()
     */
    @Override
    protected void onResume() {
        // The adapter is rebuilt on every resume, so changes made to the shared member list while
        // away show on return.
        groupMembersAdapter = new GroupDetailAdapter(this, myself.currentGroupList, R.layout.list_item_group_detail, myself);
        groupMembersLV.setAdapter(groupMembersAdapter);
        super.onResume();
    }
}

/*
 * Lays out the shared current-group member list in a grid, using CreateGroupAdapter with the
 * group-members row layout. It also finds a save button and gives it a click listener.
 */
package com.draroro.zoomchat;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

public class GroupMembersActivity extends BaseActivity{
	private GridView membersGV;
	private Button saveBT;
	protected CreateGroupAdapter listAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listitem_groupchat_room);
		membersGV = (GridView)findViewById(R.id.membersGV);
		saveBT = (Button)findViewById(R.id.saveBT);
		// The adapter is given myself.currentGroupList directly, so the grid shows whatever that
		// shared list holds.
		listAdapter = new CreateGroupAdapter(this, myself.currentGroupList, R.layout.listitem_groupmembers);
		membersGV.setAdapter(listAdapter);
		
		saveBT.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
			}
		});
	}
}

/*
 * Lists a fixed set of sample chat lines and narrows them with a search field in the action bar.
 * Every change of the query, every submit and every close of the search field calls showResults,
 * which builds a new adapter from the full chats list. chats itself is filled once in onCreate and
 * never filtered in place.
 */
package com.draroro.zoomchat;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ChatListActivity extends BaseActivity implements SearchView.OnQueryTextListener,
	SearchView.OnCloseListener{
	
	private ListView chatLV;
	String[] sampleChats = {"hello how are you","hey, whats up?","hello","there","whats that","here you go","you can do"};
	ArrayList<String> chats = new ArrayList<String>();
	ArrayAdapter<String> adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_individual_chat);
		chatLV  = (ListView) findViewById(R.id.chatLV);
		for(int i=0;i<sampleChats.length;i++){
			chats.add(sampleChats[i]);
		}
		adapter = new ArrayAdapter<String>(this,android.R.layout.simple_expandable_list_item_1,chats);
		chatLV.setAdapter(adapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A search field in the action bar hands its query to the callbacks below.
		SearchView searchView = new SearchView(this);
		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);
		menu.add("Search").setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onClose() {
		showResults("");
		// Returning false lets the SearchView clear and collapse as usual.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
       showResults(newText);
		// false leaves the SearchView's default handling of the query in place.
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
        showResults(query);
		return false;
	}
	
	/**
	 * Case-sensitive substring match: "hello" keeps "hello how are you" and "hello", while "Hello"
	 * keeps nothing. An empty query keeps every line because contains("") is always true.
	 */
	private void showResults(String query) {
		ArrayList<String> searchedList = new ArrayList<String>();
		for(int i=0;i<chats.size();i++){
			if(chats.get(i).contains(query)){
				searchedList.add(chats.get(i));
			}
		}
		adapter = new ArrayAdapter<String>(this,android.R.layout.simple_expandable_list_item_1,searchedList);
		chatLV.setAdapter(adapter);
	}
	
}

/*
 * Displays one image full-screen from a path passed in the launching intent, and shows no options
 * menu.
 */
package com.draroro.zoomchat;

import android.os.Bundle;
import android.view.Menu;

import com.draroro.imageview.SmartImageView;

public class ZoomedImageActivity extends BaseActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zoomed_image);
		// The "path" extra is a server URL or a local file path.
		String path = getIntent().getStringExtra("path");
	    SmartImageView fillImageIV=(SmartImageView)findViewById(R.id.fillImageIV);
	    fillImageIV.setImageUrl(path);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Clearing after the super call removes any items added there, so the menu shows empty.
		menu.clear();
		return true;
	}

}

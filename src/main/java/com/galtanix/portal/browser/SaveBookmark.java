package com.galtanix.portal.browser;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.galtanix.portal.Def;
import com.galtanix.portal.PortalService;
import com.galtanix.portal.R;
import com.galtanix.portal.utilities.DatabaseHandler;

// Adds a bookmark, or with "position" updates that bookmark of the grid
public class SaveBookmark extends SherlockActivity {

	public static SherlockActivity saveBookmark;
	Def d = new Def();
	DatabaseHandler db;
	EditText name, address;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		saveBookmark = this;
		d.placeScreen(this);
		setContentView(R.layout.savebookmark);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		db = new DatabaseHandler(getApplicationContext());
		name = (EditText) findViewById(R.id.bookmarkName);
		address = (EditText) findViewById(R.id.bookmarkAddress);
		name.setText(getIntent().getStringExtra("name"));
		address.setText(getIntent().getStringExtra("address"));
		findViewById(R.id.saveBookmark).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String position = getIntent().getStringExtra("position");
				if (position == null)
					db.saveBookmark((Bitmap) getIntent().getParcelableExtra("icon"), name.getText().toString(), address.getText().toString(), "");
				else
					db.updateBookmark(db.getBookmarks().get(Integer.valueOf(position)).id, name.getText().toString(), address.getText().toString(), "");
				if (Bookmarks.aadapter != null) {
					Bookmarks.holderarray.clear();
					Bookmarks.holderarray.addAll(db.getBookmarks());
					Bookmarks.aadapter.notifyDataSetChanged();
				}
				PortalService.removeViews = false;
				finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			PortalService.removeViews = false;
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			PortalService.removeViews = false;
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		PortalService.removeViews = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		PortalService.removeViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		d.placeScreen(this);
	}
}

package com.galtanix.portal.facebook;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtanix.portal.Def;
import com.galtanix.portal.PortalService;
import com.galtanix.portal.R;

import java.util.ArrayList;

// The phone's pictures; a tap selects one, Done returns the selected paths as "all_path"
public class CustomGalleryActivity extends SherlockActivity {

	public static SherlockActivity customGallery;
	Def d = new Def();
	ArrayList<CustomGallery> pictures = new ArrayList<CustomGallery>();
	ArrayAdapter<CustomGallery> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		customGallery = this;
		d.placeScreen(this);
		setContentView(R.layout.customgallery);
		ArrayList<String> selected = getIntent().getStringArrayListExtra("photoPaths");
		Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		while (c.moveToNext()) {
			CustomGallery picture = new CustomGallery();
			picture.sdcardPath = c.getString(0);
			picture.isSeleted = selected != null && selected.contains(picture.sdcardPath);
			pictures.add(picture);
		}
		c.close();
		adapter = new ArrayAdapter<CustomGallery>(this, R.layout.gallery_item, pictures) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView item = (ImageView) ((convertView == null) ? getLayoutInflater().inflate(R.layout.gallery_item, parent, false) : convertView);
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inSampleSize = 8;
				item.setImageBitmap(BitmapFactory.decodeFile(pictures.get(position).sdcardPath, o));
				item.setAlpha(pictures.get(position).isSeleted ? 0.5f : 1f);
				return item;
			}
		};
		GridView grid = (GridView) findViewById(R.id.galleryGrid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pictures.get(position).isSeleted = !pictures.get(position).isSeleted;
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, R.string.done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != 0)
			return super.onOptionsItemSelected(item);
		ArrayList<String> paths = new ArrayList<String>();
		for (CustomGallery picture : pictures)
			if (picture.isSeleted)
				paths.add(picture.sdcardPath);
		setResult(RESULT_OK, getIntent().putExtra("all_path", paths.toArray(new String[paths.size()])));
		PortalService.removeViews = false;
		finish();
		return true;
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
}

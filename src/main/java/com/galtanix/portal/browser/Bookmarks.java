/*
 * Shows saved bookmarks as a grid in a window placed below the action bar and the chat head.
 * onCreate loads the list from DatabaseHandler into a static list that the adapter, the click
 * listeners and the delete dialog all index by grid position. A tap opens the URL through a
 * BrowserActivity instance and closes the screen. A long press offers seven actions: open, edit,
 * home-screen shortcut, share, copy, delete and set as home page. As in Settings, the
 * PortalService.removeViews flag is set true on resume and false before deliberate exits, and
 * onPause calls PortalService.removeViews().
 */
package com.galtanix.portal.browser;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.galtanix.portal.Def;
import com.galtanix.portal.PortalService;
import com.galtanix.portal.R;
import com.galtanix.portal.utilities.DatabaseHandler;

import java.util.ArrayList;

import android.widget.Toast;

public class Bookmarks extends SherlockActivity {

	Context context;
	public static SherlockActivity bookmarksActivity;
	/**
	 * The grid, inflater, list and adapter are static, so they hold the state of the last created
	 * instance.
	 */
	static GridView cGrid;
	static LayoutInflater InflateMe;
	/**
	 * Bookmarks in display order. Grid positions index into this list, so removing an entry must
	 * be followed by notifyDataSetChanged to keep the two aligned.
	 */
	static ArrayList<DatabaseHandler.Holder> holderarray;
	DatabaseHandler db;
	Intent intent;
	Def d = new Def();
	static ArrayAdapter<DatabaseHandler.Holder> aadapter;
	BrowserActivity ba = new BrowserActivity();

	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bookmarksActivity = this;
		context = getApplicationContext();
		// The action bar feature requested next must be set before setContentView, which the
		// platform requires for window features.
		db = new DatabaseHandler(context);

		// action bar window feature
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		
		 getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
			        WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			    WindowManager.LayoutParams params = getWindow().getAttributes();
			    
			    params.alpha = 1f;
			    params.dimAmount = 0.0f;
			    
			    params.x = d.intToDP(context, 0);
			    intent = getIntent();

				int actionBarHeight = 0;
				TypedValue tv = new TypedValue();
				if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
				{
				    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
				}
			    // Same geometry as Settings: y is the action bar height plus chatHeadHeight
			    // (default 100), and the window takes the remaining screen height below it.
			    params.y = actionBarHeight + intent.getIntExtra("chatHeadHeight", 100);
			    
			    params.height = d.screenHeight(context) - params.y;
			    params.width = d.screenWidth(context);
			    getWindow().setAttributes(params);
			    
			    getWindow().setLayout(d.screenWidth(context), d.screenHeight(context) - params.y);
		
			    setContentView(R.layout.bookmarks);
		
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		
		// this is the called code for initializing/setting up the Bookmarks grid
			holderarray = db.getBookmarks();
			// The bookmark list has just been fetched from the database. This code wires it into
			// the grid with short-press and long-press handlers.
			InflateMe = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cGrid = (GridView) findViewById(R.id.bookmarksGrid);
			aadapter = new MyCustomAdapter(InflateMe, this,
					R.layout.bookmarkrow, R.id.title, holderarray);
			cGrid.setAdapter(aadapter);
			cGrid.setOnItemClickListener(rowListen);
			cGrid.setOnItemLongClickListener(rowLongListen);
	}

	/**
	 * Adapter for the bookmark grid. getView reads entries from the static list, which is the same
	 * list passed to the constructor as items.
	 */
	public class MyCustomAdapter extends ArrayAdapter<DatabaseHandler.Holder> {

		LayoutInflater inflater;
		ArrayList<DatabaseHandler.Holder> array;

		public MyCustomAdapter(LayoutInflater inflater, Context context,
				int resource, int textViewResourceId, ArrayList<DatabaseHandler.Holder> items) {
			super(context, resource, textViewResourceId, items);
			this.inflater = inflater;
			array = items;

		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates and caches the child views only for a new cell. A recycled cell reuses the
			// ViewHolder stored in its tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.bookmarkrow, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView
						.findViewById(R.id.bookmarkIcon);
				holder.title = (TextView) convertView
						.findViewById(R.id.bookmarkTitle);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The image is set only when the bookmark has an icon.
			if (holderarray.get(position).icon != null) {
				holder.icon.setImageBitmap(holderarray.get(position).icon);
			}
			holder.title.setText(holderarray.get(position).title);

			return convertView;

		}
	}

	static class ViewHolder {
		ImageView icon;
		TextView title;
	}

	AdapterView.OnItemClickListener rowListen = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// Cleared before finish() so the following onPause calls removeViews with the flag
			// false.
			PortalService.removeViews = false;
			
			ba.openURL(holderarray.get(position).url);
			finish();
		}
	};
	
	AdapterView.OnItemLongClickListener rowLongListen = new AdapterView.OnItemLongClickListener() {
		@SuppressWarnings("deprecation")
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// Menu indexes map to actions in this order: 0 open, 1 edit, 2 shortcut, 3 share, 4
			// copy, 5 delete, 6 set home. For example, tapping the sixth entry, Delete, arrives as
			// item 5. The order here must match the branches below.
			final CharSequence[] items = { 
					context.getResources().getString(R.string.open), 
					context.getResources().getString(R.string.edit_bookmark_title),
					context.getResources().getString(R.string.add_shortcut),
					context.getResources().getString(R.string.sharelink),
					context.getResources().getString(R.string.copy_link),
					context.getResources().getString(R.string.delete),
					context.getResources().getString(R.string.set_home)};
			AlertDialog.Builder builder = new AlertDialog.Builder(
					Bookmarks.this);
			builder.setTitle(holderarray.get(position).title);
			builder.setItems(items, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int item) {
					if (item == 0) {
						PortalService.removeViews = false;
						
						ba.openURL(holderarray.get(position).url);
						finish();
					} else if (item == 1) {
						PortalService.removeViews = false;
						
						// Opens the editor pre-filled with the title and URL, passing the list
						// position as a String along with the chatHeadHeight extra.
						Intent sb = new Intent(Bookmarks.this, SaveBookmark.class);
						sb.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						sb.putExtra("chatHeadHeight", intent.getIntExtra("chatHeadHeight", 100));
						sb.putExtra("position", String.valueOf(position));
						sb.putExtra("name", holderarray.get(position).title);
						sb.putExtra("address", holderarray.get(position).url);
						startActivity(sb);
					} else if (item == 2) {
						
						// add shortcut on home screen
					    Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(holderarray.get(position).url));
					    
					    Intent intent = new Intent();
					    intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
					    intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, holderarray.get(position).title);
					    intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.ic_bookmark));
					    intent.putExtra("duplicate", false);
					    intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
					    sendBroadcast(intent);
					    
					} else if (item == 3) {
						// Shares the URL as plain text through a chooser titled with the bookmark
						// title. The flag is cleared because the chooser pauses this activity.
						PortalService.removeViews = false;
						
						// open sharing dialog for URL
						Intent sharingIntent = new Intent(Intent.ACTION_SEND);
						sharingIntent.setType("text/plain");
						sharingIntent.putExtra(Intent.EXTRA_TEXT, holderarray.get(position).url);
						
						startActivity(Intent.createChooser(sharingIntent, holderarray.get(position).title));
					} else if (item == 4) {
						// copy link
						ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						// Puts the URL on the clipboard and confirms with a long toast. The
						// activity stays open.
						ClipData clip = ClipData.newPlainText("label", holderarray.get(position).url);
						clipboard.setPrimaryClip(clip);
						Toast.makeText(Bookmarks.this, context.getResources().getString(R.string.copy_clipboard), Toast.LENGTH_LONG).show();
					} else if (item == 5) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								Bookmarks.this);

						builder.setMessage(holderarray.get(position).title + " "
								+ context.getResources().getString(R.string.will_delete))
								.setTitle(R.string.smsdeletetitle)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												// The database row is deleted by id before the list
												// entry is removed, because removing the entry
												// shifts the later positions. The adapter is then
												// told to redraw.
												db.deleteBookmark(holderarray
														.get(position).id);
												holderarray.remove(position);
												aadapter.notifyDataSetChanged();
											}
										})
								.setNegativeButton(R.string.cancel,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {

												// Cancel only closes the confirmation dialog,
												// leaving the bookmark untouched.
												dialog.cancel();

											}
										}).show();
					} else if (item == 6) {
						// Stores the URL under the homepage preference. commit() writes it
						// synchronously.
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Bookmarks.this);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("homepage", holderarray.get(position).url);
						editor.commit();
					}
				}
			}).show();
			// Returning true consumes the long press, so the short-click handler does not also
			// open the bookmark.
			return true;
		}
	};
	
	// event handling for ActionBar
		public boolean onOptionsItemSelected(MenuItem item) {
		    boolean result = true;
		    switch (item.getItemId()) {
		    case android.R.id.home: // when back arrow pressed on top
		    	PortalService.removeViews = false;
		        finish();
		        break;
		    default:
		        result = super.onOptionsItemSelected(item);
		    }
		    return result;
		}
		
		public boolean onKeyDown(int keyCode, KeyEvent event) {
		    boolean result = true;
		    if (keyCode == KeyEvent.KEYCODE_BACK) { // when back button pressed
		    	// Back is consumed here and, like the home arrow, clears the flag before finish().
		    	PortalService.removeViews = false;
		        finish();
		    } else {
		        result = super.onKeyDown(keyCode, event);
		    }
		    return result;
		}
		
		@Override
		public void onResume() {
			super.onResume();
			
			// Set on every resume, so a pause not preceded by an explicit exit calls removeViews
			// with the flag true.
			PortalService.removeViews = true;
		}
		
		@Override
		public void onPause() {
			super.onPause();
			
			PortalService.removeViews();
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			
			// Recomputes the window geometry after a configuration change, using the same formula
			// as onCreate.
			final WindowManager.LayoutParams params = getWindow().getAttributes();
	        params.alpha = 1f;
	        params.dimAmount = 0.0f;
	        params.x = d.intToDP(context, 0);
	        int actionBarHeight = 0;
	        TypedValue tv = new TypedValue();
	    	if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
	    	{
	            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
	    	}
	        Intent intent = getIntent();
			params.y = actionBarHeight + intent.getIntExtra("chatHeadHeight", 100);
			
			params.height = d.screenHeight(context) - params.y;		
			params.width = d.screenWidth(context);
			getWindow().setAttributes(params);
			getWindow().setLayout(d.screenWidth(context), d.screenHeight(context) - params.y);
		}

}

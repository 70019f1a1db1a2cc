/*
 * Shows saved browser tabs in a list, in a window placed below an offset taken from the
 * "chatHeadHeight" extra plus the action bar height. Rows load from DatabaseHandler.getTabs() into
 * the static holderarray, which also backs the adapter, so adapter removals shrink it too. A row
 * tap or new tab stores a tab id under the "selectedTab" preference and finishes. A swipe or close
 * all deletes tabs from the database and, once none remain, calls PortalService.removeViews() and
 * killActivities(). onResume sets the PortalService.removeViews flag true, and the row tap, back,
 * up, new tab, bookmarks and settings paths clear it before leaving.
 */
package com.galtanix.portal.browser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtanix.portal.Def;
import com.galtanix.portal.PortalService;
import com.galtanix.portal.R;
import com.galtanix.portal.utilities.DatabaseHandler;
import com.galtanix.portal.utilities.SwipeDismissListViewTouchListener;
import com.revmob.ads.link.RevMobLink;

import java.util.ArrayList;

public class TabView extends SherlockActivity {

	//Get Global Variables
	Def d = new Def();

	//Activity Context
	Context context;
	/**
	 * Set to the running instance in onCreate so other classes can reach this activity; a later
	 * instance overwrites it.
	 */
	public static SherlockActivity tabViewActivity;

	//Shared Preferences
	SharedPreferences prefs;
	/**
	 * One editor taken in onCreate and reused; every write below is followed by commit() so the
	 * selection is stored synchronously.
	 */
	SharedPreferences.Editor editor;

	static ArrayAdapter<Holder> aadapter;			//Custom Adapter for Holder class
	static ListView cList;							//List view displaying the tabs
	static LayoutInflater InflateMe;
	/**
	 * Static and the same list the adapter holds; getView, the swipe callback, closeAllTab and
	 * rowListen all index into it, so its order must match the list rows.
	 */
	static ArrayList<Holder> holderarray;			//Array list of Holder objects.
	static DatabaseHandler db;
	
	//Revmob
	private RevMobLink rml;

	Intent intent;

	/**
	 * One list row; tabID is the database id as a string and must be numeric, since rowListen
	 * parses it with Long.valueOf.
	 */
	public class Holder{
		//Data needed for each row of the list
		public String 	tabID, url, title;
		public Bundle   bundle;
		public Bitmap 	icon;

		public Holder(String TabID, Bundle Bundle, Bitmap Icon, String Title, String Url){
			this.tabID = TabID;
			this.bundle = Bundle;
			this.icon = Icon;
			this.title = Title;
			this.url = Url;
		}
	}

	/**
	 * litem is handed to ArrayAdapter as its backing list, so remove() on this adapter also
	 * removes from holderarray, which is the list passed in onCreate.
	 */
	public class MyCustomAdapter extends ArrayAdapter<Holder> {
		LayoutInflater inflater2;
		ArrayList<Holder> array;

		public MyCustomAdapter (LayoutInflater inflater, Context context, int resource, int textViewResourceId, ArrayList<Holder> litem)
		{
			super(context, resource, textViewResourceId, litem);
			inflater2 = inflater;
			array = litem;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder view;
			// With no recycled row, one is inflated and its icon and title views cached in a
			// ViewHolder tag; a recycled row reuses the tag and only rebinds data.
			if(convertView == null)
			{
				convertView = inflater2.inflate(R.layout.tabrow, null);
				view = new ViewHolder();
				view.icon = (ImageView) convertView.findViewById(R.id.tabIcon);
				view.title = (TextView) convertView.findViewById(R.id.tabTitle);
				convertView.setTag(view);
			}
			else
				view = (ViewHolder)convertView.getTag();

			// Reads the outer static holderarray rather than this adapter's array field; onCreate
			// makes both the same list.
			view.icon.setImageBitmap(holderarray.get(position).icon);
			view.title.setText(holderarray.get(position).title);


			return convertView;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabViewActivity = this;
		context = getApplicationContext();
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = prefs.edit();
		
		db = new DatabaseHandler(context);	

		// Window features must be requested before setContentView, which comes later in this
		// method.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		// FLAG_DIM_BEHIND is set, but dimAmount 0 below leaves what is behind the window undimmed.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 1.0f;
		params.dimAmount = 0f;			
		params.x = d.intToDP(context, 0);
		intent = getIntent();
		
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
		    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
		}
		
		// With no "chatHeadHeight" extra (default 100) and a 56-pixel action bar, y is 156;
		// actionBarHeight stays 0 if the theme does not resolve actionBarSize.
		params.y = intent.getIntExtra("chatHeadHeight", 100) + actionBarHeight;
		// Height is d.screenHeight(context) minus y so the window fills the space below the
		// offset; setLayout below applies the same size.
		params.height = d.screenHeight(context) - params.y;
		params.width = d.screenWidth(context);

		getWindow().setAttributes(params);	
		getWindow().setLayout(d.screenWidth(context), d.screenHeight(context)-params.y);

		setContentView(R.layout.tabview);
		
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);


		holderarray = db.getTabs();

		//Set the list view from the layout. Fill the array adapter with tabs and set the listener and adapter
		InflateMe = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		cList = (ListView) findViewById(R.id.tabList);

		aadapter = new MyCustomAdapter(InflateMe, TabView.this, R.layout.tabrow, R.id.tabTitle, holderarray);
		cList.setAdapter(aadapter);
		SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(cList, new SwipeDismissListViewTouchListener.OnDismissCallback() {
			@Override
			public void onDismiss(ListView listView,
					int[] reverseSortedPositions) {
				for (int position : reverseSortedPositions) {
					// The stored long becomes a string to compare with tabID: selectedTab 7 gives
					// "7", so swiping tab "7" resets the selection to -1 before that tab is
					// deleted.
					if(String.valueOf(prefs.getLong("selectedTab", -1)).equals(holderarray.get(position).tabID)){
						editor.putLong("selectedTab", -1);
						editor.commit();
					}

					// The id is read from holderarray before the adapter removal, because that
					// removal also takes the row out of holderarray and shifts later rows down.
					db.deleteTab(holderarray.get(position).tabID);
					aadapter.remove(aadapter.getItem(position));
					// Checked after each removal, so the PortalService calls run as soon as the
					// last tab is swiped away.
					if(aadapter.isEmpty()){
						PortalService.removeViews();
						PortalService.killActivities();
					}
				}
				aadapter.notifyDataSetChanged();
			}
		});
		cList.setOnTouchListener(touchListener);
		cList.setOnScrollListener(touchListener.makeScrollListener());
		cList.setOnItemClickListener(rowListen);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Ids 0 and 1 are the values the first two cases of onOptionsItemSelected match; the
		// tabmenu entries are inflated after them.
		menu.add(0, 0, 0, context.getResources().getString(R.string.new_tab)).setIcon(R.drawable.content_new).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(1, 1, 1, context.getResources().getString(R.string.bookmarks)).setIcon(R.drawable.tab_bookmark).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		getSupportMenuInflater().inflate(R.menu.tabmenu, menu);

		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){		
		MenuItem item = menu.findItem(R.id.moreApps);
		// Rebuilt from the moreApps item each time the menu is prepared; the moreApps case opens
		// it, so it relies on this having run first.
		rml = Def.revMobLink(this, item);
		
		return true;
	}

	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:{
			//new Tab
			PortalService.removeViews = false;
			// The long returned by db.saveTab(null, null, "", "") becomes the selected tab, and
			// finishing returns to whatever shows it.
			editor.putLong("selectedTab", db.saveTab(null, null, "", ""));
			editor.commit();
			finish();
			return true;
		}
		case 1:{
			//bookmarks
			PortalService.removeViews = false;
			Intent bm = new Intent(TabView.this, Bookmarks.class);
			bm.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			bm.putExtra("chatHeadHeight", intent.getIntExtra("chatHeadHeight", 100));
			startActivity(bm);
			return true;
		}
		case android.R.id.home:{
			PortalService.removeViews = false;
			finish();
			return true;
		}
		case R.id.settings:{
			PortalService.removeViews = false;
			Intent i = new Intent (TabView.this, BrowserSettings.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("chatHeadHeight", intent.getIntExtra("chatHeadHeight", 100));
			startActivity(i);
			return true;
		}
		case R.id.moreApps:{
			rml.open();
			return true;
		}
		case R.id.incognitoTab:
			return true;
		case R.id.closeAllTab:
			// The selection is cleared first, since every tab it could point to is deleted by the
			// loop below.
			editor.putLong("selectedTab", -1);
			editor.commit();
			//Walk backwards so removing rows does not shift the ones still to visit
			for(int i = holderarray.size() - 1; i >= 0; i--){
				db.deleteTab(holderarray.get(i).tabID);
				aadapter.remove(aadapter.getItem(i));
				aadapter.notifyDataSetChanged();
			}
			PortalService.removeViews();
			PortalService.killActivities();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back is consumed here: the flag is cleared and the activity finishes instead of the
			// default back handling.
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
	public void onPause(){
		super.onPause();
		// Runs on every pause, including after an exit path above has already set the
		// PortalService.removeViews flag false.
		PortalService.removeViews();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		
		// Repeats the placement from onCreate, since screen width and height change with
		// orientation; the offset extra is read again through getIntent().
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 1.0f;
		params.dimAmount = 0f;			
		params.x = d.intToDP(context, 0);
		
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
		    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
		}
		
		params.y = getIntent().getIntExtra("chatHeadHeight", 100) + actionBarHeight;
		params.height = d.screenHeight(context) - params.y;
		params.width = d.screenWidth(context);

		getWindow().setAttributes(params);	
		getWindow().setLayout(d.screenWidth(context), d.screenHeight(context)-params.y);
	}


	/**
	 * Row views cached as the row's tag, so recycled rows need no findViewById calls.
	 */
	static class ViewHolder{
		ImageView icon;
		TextView title;
	}

	AdapterView.OnItemClickListener rowListen = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			//send a signal to PortalService to show views again and kill TabView Activity:
			PortalService.removeViews = false;
			if(Long.valueOf(holderarray.get(position).tabID) == prefs.getLong("selectedTab", -1)){
				
			}
			// Long.valueOf throws NumberFormatException for a non-numeric tabID; the parsed id
			// becomes selectedTab before finishing.
			editor.putLong("selectedTab", Long.valueOf(holderarray.get(position).tabID));
			editor.commit();
			finish();

		}
	};
}

package com.galtanix.portal.browser;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtanix.portal.Def;
import com.galtanix.portal.PortalService;
import com.galtanix.portal.R;
import com.galtanix.portal.utilities.DatabaseHandler;

// The portal's browser: shows the selected tab and saves it when it pauses
public class BrowserActivity extends SherlockActivity {

	public static SherlockActivity browserActivity;
	static WebView webView;
	Def d = new Def();
	Context context;
	SharedPreferences prefs;
	DatabaseHandler db;
	EditText addressBar;
	String tabID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		browserActivity = this;
		context = getApplicationContext();
		d.placeScreen(this);
		setContentView(R.layout.browser);
		PreferenceManager.setDefaultValues(context, R.xml.browsersettings, false);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		db = new DatabaseHandler(context);

		webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient());
		addressBar = (EditText) findViewById(R.id.addressBar);
		addressBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String url = v.getText().toString().trim();
				openURL(url.contains("://") ? url : "http://" + url);
				return true;
			}
		});
	}

	// Loads the URL in the running browser's current tab, with TabView closed so that the page shows
	public void openURL(String url) {
		webView.loadUrl(url);
		if (TabView.tabViewActivity != null)
			TabView.tabViewActivity.finish();
	}

	// Shows the selected tab: its saved state, else its URL, else the home page; with none, the first or a new one
	void showTab() {
		long id = prefs.getLong("selectedTab", -1);
		TabView.Holder tab = db.restoreTab(String.valueOf(id));
		if (tab.url == null) {
			id = db.tabsExist() ? db.firstTabID() : db.saveTab(null, null, "", "");
			prefs.edit().putLong("selectedTab", id).commit();
			tab = db.restoreTab(String.valueOf(id));
		}
		tabID = String.valueOf(id);
		if (tab.tabID == null || webView.restoreState(tab.bundle) == null)
			webView.loadUrl(tab.url.length() > 0 ? tab.url : prefs.getString("homepage", ""));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, R.string.tabs).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, 1, 1, R.string.bookmarks).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, 2, 2, R.string.add_bookmark).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, 3, 3, R.string.settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Class<?>[] screens = { TabView.class, Bookmarks.class, SaveBookmark.class, BrowserSettings.class };
		if (item.getItemId() < 0 || item.getItemId() >= screens.length)
			return super.onOptionsItemSelected(item);
		PortalService.removeViews = false;
		Intent i = new Intent(BrowserActivity.this, screens[item.getItemId()]);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("chatHeadHeight", getIntent().getIntExtra("chatHeadHeight", 100));
		if (item.getItemId() == 2) {
			i.putExtra("name", webView.getTitle());
			i.putExtra("address", webView.getUrl());
			i.putExtra("icon", webView.getFavicon());
		}
		startActivity(i);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				PortalService.removeViews = false;
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		PortalService.removeViews = true;
		if (!String.valueOf(prefs.getLong("selectedTab", -1)).equals(tabID))
			showTab();
	}

	@Override
	public void onPause() {
		super.onPause();
		Bundle state = new Bundle();
		webView.saveState(state);
		db.updateTab(tabID, state, webView.getFavicon(), webView.getTitle(), webView.getUrl());
		PortalService.removeViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		d.placeScreen(this);
	}
}

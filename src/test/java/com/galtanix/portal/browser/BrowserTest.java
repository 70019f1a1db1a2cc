package com.galtanix.portal.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.EditText;

import com.galtanix.portal.PortalTest;
import com.galtanix.portal.R;
import com.galtanix.portal.utilities.DatabaseHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class BrowserTest extends PortalTest {

	DatabaseHandler db;

	ActivityController<BrowserActivity> browser() {
		db = new DatabaseHandler(context);
		return Robolectric.buildActivity(BrowserActivity.class, new Intent(context, BrowserActivity.class)).setup();
	}

	String shown() {
		return shadowOf(BrowserActivity.webView).getLastLoadedUrl();
	}

	<T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent.setClass(context, screen)).setup().get();
		idle();
		AbsListView list = (AbsListView) activity.findViewById((screen == TabView.class) ? R.id.tabList : R.id.bookmarksGrid);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return activity;
	}

	@Test
	public void aNewTabOpensTheHomePageAndIsSavedOnPause() {
		ActivityController<BrowserActivity> browser = browser();
		assertEquals("https://www.google.com/", shown());
		BrowserActivity.webView.loadUrl("http://example.com/page");
		browser.pause();
		long tab = PreferenceManager.getDefaultSharedPreferences(context).getLong("selectedTab", -1);
		assertEquals("http://example.com/page", db.restoreTab(String.valueOf(tab)).url);
	}

	@Test
	public void theTabSelectedInTabViewShowsOnReturnAndASwipeClosesATab() {
		ActivityController<BrowserActivity> browser = browser();
		db.saveTab(new android.os.Bundle(), null, "Second", "http://second.example/");
		browser.pause();
		TabView tabs = open(TabView.class, new Intent());
		TabView.cList.performItemClick(TabView.cList.getChildAt(1), 1, 1);
		assertTrue(tabs.isFinishing());
		browser.resume();
		assertEquals("http://second.example/", shown());

		tabs = open(TabView.class, new Intent());
		long now = SystemClock.uptimeMillis();
		// a swipe short of the close distance snaps back, and is no tap
		TabView.cList.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 5, 0));
		TabView.cList.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 60, 5, 0));
		TabView.cList.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 60, 5, 0));
		SystemClock.sleep(500);
		idle();
		assertFalse(tabs.isFinishing());
		assertEquals(0f, TabView.cList.getChildAt(0).getTranslationX(), 0f);
		assertEquals(2, db.getTabs().size());
		TabView.cList.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 5, 0));
		TabView.cList.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 300, 5, 0));
		TabView.cList.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 400, 5, 0));
		assertEquals(1, db.getTabs().size());
		assertEquals("Second", db.getTabs().get(0).title);

		// there is no ad: More apps hides itself
		RoboMenu menu = new RoboMenu(tabs);
		tabs.onCreateOptionsMenu(menu);
		tabs.onPrepareOptionsMenu(menu);
		idle();
		assertFalse(menu.findItem(R.id.moreApps).isVisible());

		tabs.onMenuItemSelected(0, new RoboMenuItem(R.id.closeAllTab));
		assertFalse(db.tabsExist());
		assertTrue(browser.get().isFinishing());
	}

	@Test
	public void aBookmarkOpensInTheBrowserAndItsMenuEditsDeletesAndSetsHome() {
		ActivityController<BrowserActivity> browser = browser();
		db.saveBookmark(null, "Example", "http://example.com/", "");
		db.saveBookmark(null, "Other", "http://other.example/", "");
		// from TabView's menu: the page shows, not the tab list
		browser.pause();
		TabView tabs = open(TabView.class, new Intent().putExtra("chatHeadHeight", 70));
		tabs.onMenuItemSelected(0, new RoboMenuItem(1));
		Bookmarks bookmarks = open(Bookmarks.class, nextActivity());
		Bookmarks.cGrid.performItemClick(Bookmarks.cGrid.getChildAt(1), 1, 1);
		assertEquals("http://other.example/", shown());
		assertTrue(bookmarks.isFinishing());
		assertTrue(tabs.isFinishing());

		bookmarks = open(Bookmarks.class, new Intent().putExtra("chatHeadHeight", 70));
		Bookmarks.cGrid.getOnItemLongClickListener().onItemLongClick(Bookmarks.cGrid, Bookmarks.cGrid.getChildAt(0), 0, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(6);
		assertEquals("http://example.com/", PreferenceManager.getDefaultSharedPreferences(context).getString("homepage", null));

		Bookmarks.cGrid.getOnItemLongClickListener().onItemLongClick(Bookmarks.cGrid, Bookmarks.cGrid.getChildAt(0), 0, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent edit = nextActivity();
		assertEquals("0", edit.getStringExtra("position"));
		assertEquals("Example", edit.getStringExtra("name"));
		SaveBookmark save = Robolectric.buildActivity(SaveBookmark.class, edit).setup().get();
		((EditText) save.findViewById(R.id.bookmarkName)).setText("Renamed");
		save.findViewById(R.id.saveBookmark).performClick();
		assertEquals("Renamed", db.getBookmarks().get(0).title);
		assertEquals("Renamed", Bookmarks.holderarray.get(0).title);

		Bookmarks.cGrid.getOnItemLongClickListener().onItemLongClick(Bookmarks.cGrid, Bookmarks.cGrid.getChildAt(0), 0, 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(5);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, db.getBookmarks().size());
		assertEquals("Other", db.getBookmarks().get(0).title);
	}

	@Test
	public void saveBookmarkAddsThePageFromTheBrowser() {
		ActivityController<BrowserActivity> browser = browser();
		BrowserActivity.webView.loadUrl("http://example.com/news");
		browser.get().onMenuItemSelected(0, new RoboMenuItem(2));
		Intent add = nextActivity();
		assertEquals(SaveBookmark.class.getName(), add.getComponent().getClassName());
		Robolectric.buildActivity(SaveBookmark.class, add).setup().get().findViewById(R.id.saveBookmark).performClick();
		assertEquals("http://example.com/news", db.getBookmarks().get(0).url);
	}
}

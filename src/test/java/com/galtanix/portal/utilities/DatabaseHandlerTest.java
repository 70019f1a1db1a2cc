package com.galtanix.portal.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.galtanix.portal.CalloutApps;
import com.galtanix.portal.PortalTest;
import com.galtanix.portal.browser.TabView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class DatabaseHandlerTest extends PortalTest {

	@Test
	public void bookmarksAreSavedUpdatedAndDeleted() {
		DatabaseHandler db = new DatabaseHandler(context);
		db.saveBookmark(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "Example", "http://example.com/", "");
		db.saveBookmark(null, "Other", "http://other.example/", "");
		DatabaseHandler.Holder first = db.getBookmarks().get(0);
		assertEquals("Example", first.title);
		assertEquals(4, first.icon.getWidth());
		assertNull(db.getBookmarks().get(1).icon);

		db.updateBookmark(first.id, "Renamed", "http://renamed.example/", "");
		assertEquals("http://renamed.example/", db.getBookmarks().get(0).url);

		db.deleteBookmark(first.id);
		assertEquals(Arrays.asList("Other"), Arrays.asList(db.getBookmarks().get(0).title));
		assertEquals(1, db.getBookmarks().size());
	}

	@Test
	public void calloutsDefaultToShownAndFollowTheirSwitches() {
		DatabaseHandler db = new DatabaseHandler(context);
		assertEquals(1, db.calloutSelected("unknown.app"));
		assertTrue(db.showCallout("unknown.app"));

		CalloutApps screen = new CalloutApps();
		ArrayList<CalloutApps.Holder> apps = new ArrayList<CalloutApps.Holder>();
		apps.add(screen.new Holder(true, null, "A", "a.app"));
		apps.add(screen.new Holder(false, null, "B", "b.app"));
		db.updateCallouts(apps);
		assertTrue(db.showCallout("a.app"));
		assertFalse(db.showCallout("b.app"));

		db.updateCalloutApp("a.app", 0);
		assertFalse(db.showCallout("a.app"));
		db.updateAllCalloutApps(1);
		assertTrue(db.showCallout("a.app"));
		assertEquals(1, db.calloutSelected("b.app"));
	}

	@Test
	public void tabsAreSavedRestoredListedAndDeleted() {
		DatabaseHandler db = new DatabaseHandler(context);
		assertFalse(db.tabsExist());
		assertEquals(-1, db.firstTabID());

		Bundle state = new Bundle();
		state.putString("url", "http://example.com/");
		long first = db.saveTab(state, Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), "Example", "http://example.com/");
		long second = db.saveTab(null, null, "", "");
		assertEquals(first, db.firstTabID());
		assertEquals(2, db.getTabs().size());

		TabView.Holder tab = db.restoreTab(String.valueOf(first));
		assertEquals("http://example.com/", tab.bundle.getString("url"));
		assertEquals(2, tab.icon.getWidth());
		assertEquals("Example", tab.title);
		// a tab saved without a state has no id to restore it by, but keeps its address
		assertNull(db.restoreTab(String.valueOf(second)).tabID);

		state.putString("url", "http://changed.example/");
		db.updateTab(String.valueOf(second), state, null, "Changed", "http://changed.example/");
		assertEquals("Changed", db.getTabs().get(1).title);
		assertEquals("http://changed.example/", db.getTabs().get(1).bundle.getString("url"));

		db.deleteTab(String.valueOf(first));
		assertEquals(second, db.firstTabID());
		db.deleteTab(String.valueOf(second));
		assertFalse(db.tabsExist());
	}
}

package com.galtanix.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.galtanix.portal.browser.BrowserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;

public class PortalServiceTest extends PortalTest {

	@Test
	public void chatHeadAppearsWithTheSavedColours() {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("portalBgColor", 0xFF112233).commit();
		startPortal();
		assertNotNull(PortalService.chatHead.getParent());
		GradientDrawable bg = (GradientDrawable) PortalService.chatHead.findViewById(R.id.chatHeadBg).getBackground();
		assertEquals(0xFF112233, bg.getColor().getDefaultColor());
		GradientDrawable ring = (GradientDrawable) PortalService.chatHead.findViewById(R.id.chatHeadOutline).getBackground();
		assertEquals(context.getResources().getColor(R.color.holo_blue_light), shadowOf(ring).getStrokeColor());
	}

	@Test
	public void aServiceStoppedAndStartedAgainShowsOneChatHeadAndWatchesMessagesOnce() {
		ServiceController<PortalService> first = Robolectric.buildService(PortalService.class).create();
		PortalService.chatHead.performClick();
		first.destroy();
		Robolectric.buildService(PortalService.class).create();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		assertEquals(Arrays.asList(PortalService.chatHead), ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews());
		assertEquals(1, shadowOf(context.getContentResolver()).getContentObservers(Uri.parse("content://mms-sms/")).size());
	}

	static ArrayList<String> entries() {
		ArrayList<String> names = new ArrayList<String>();
		idle();
		ViewGroup page = (ViewGroup) ((ViewGroup) PortalService.portal).getChildAt(0);
		for (int i = 0; i < page.getChildCount(); i++)
			names.add(((TextView) page.getChildAt(i)).getText().toString());
		return names;
	}

	static void tap(String entry) {
		idle();
		ViewGroup page = (ViewGroup) ((ViewGroup) PortalService.portal).getChildAt(0);
		for (int i = 0; i < page.getChildCount(); i++)
			if (((TextView) page.getChildAt(i)).getText().toString().equals(entry))
				page.getChildAt(i).performClick();
	}

	@Test
	public void portalListsTheScreensAndShownAppsAndOpensThemUnderTheChatHead() {
		installApp("com.example.maps", "Maps");
		startPortal();
		PortalService.chatHead.performClick();
		assertEquals(Arrays.asList("Browser", "Messages", "Facebook", "Settings", "Maps"), entries());

		tap("Browser");
		Intent opened = nextActivity();
		assertEquals(BrowserActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(PortalService.chatHead.getLayoutParams().height, opened.getIntExtra("chatHeadHeight", -1));
		assertNull(PortalService.portal);

		PortalService.chatHead.performClick();
		tap("Maps");
		assertEquals("com.example.maps.Main", nextActivity().getComponent().getClassName());

		PortalService.chatHead.performClick();
		PortalService.chatHead.performClick();
		assertNull(PortalService.portal);
	}

	@Test
	public void leavingAScreenClosesThePortalButNavigationDoesNot() {
		startPortal();
		PortalService.chatHead.performClick();
		ActivityController<Apps> apps = Robolectric.buildActivity(Apps.class, new Intent(context, Apps.class)).setup();
		PortalService.removeViews = false;
		apps.pause();
		assertNotNull(PortalService.portal);
		assertFalse(apps.get().isFinishing());

		apps.resume().pause();
		assertNull(PortalService.portal);
		assertTrue(apps.get().isFinishing());
	}
}

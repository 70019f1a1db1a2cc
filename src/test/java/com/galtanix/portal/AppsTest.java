package com.galtanix.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.galtanix.portal.utilities.DatabaseHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

public class AppsTest extends PortalTest {

	ListView list(android.app.Activity screen) {
		idle();
		ListView list = (ListView) screen.findViewById(R.id.appList);
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		return list;
	}

	@Test
	public void uncheckedAppsLeaveThePortalAndTickingBringsThemBack() {
		installApp("com.example.maps", "Maps");
		installApp("com.example.camera", "Camera");
		startPortal();
		Apps apps = Robolectric.buildActivity(Apps.class, new Intent(context, Apps.class)).setup().get();
		ListView list = list(apps);
		assertEquals("Camera", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.appName)).getText().toString());
		list.performItemClick(list.getChildAt(0), 0, 0);

		PortalService.chatHead.performClick();
		assertEquals(Arrays.asList("Browser", "Messages", "Facebook", "Settings", "Maps"), PortalServiceTest.entries());
		// the choice survives a restart
		assertEquals(Arrays.asList("com.example.camera"), new Def().loadArray("hiddenApps", "hidden", context));

		CheckBox camera = (CheckBox) list(apps).getChildAt(0).findViewById(R.id.appCheckBox);
		assertFalse(camera.isChecked());
		camera.performClick();
		assertTrue(((CheckBox) list(apps).getChildAt(0).findViewById(R.id.appCheckBox)).isChecked());
		assertEquals(0, new Def().loadArray("hiddenApps", "hidden", context).size());
	}

	@Test
	public void calloutAppsTogglesAllAndNoneReachTheDatabase() {
		installApp("com.example.maps", "Maps");
		DatabaseHandler db = new DatabaseHandler(context);
		CalloutApps callouts = Robolectric.buildActivity(CalloutApps.class, new Intent(context, CalloutApps.class)).setup().get();
		ListView list = list(callouts);
		int maps = -1;
		for (int i = 0; i < list.getCount(); i++)
			if (((CalloutApps.Holder) list.getItemAtPosition(i)).pname.equals("com.example.maps"))
				maps = i;
		assertTrue(db.showCallout("com.example.maps"));
		list.performItemClick(list.getChildAt(maps), maps, 0);
		assertFalse(db.showCallout("com.example.maps"));
		list.getChildAt(maps).findViewById(R.id.appCheckBox).performClick();
		assertTrue(db.showCallout("com.example.maps"));

		callouts.onMenuItemSelected(0, new RoboMenuItem(1));
		assertFalse(db.showCallout("com.example.maps"));
		callouts.onMenuItemSelected(0, new RoboMenuItem(0));
		assertTrue(db.showCallout("com.example.maps"));
	}
}

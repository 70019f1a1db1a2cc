package com.galtanix.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.GradientDrawable;

import org.junit.Test;

public class PortalServiceTest extends PortalTest {

	@Test
	public void chatHeadAppearsWithTheSavedColours() {
		android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("portalBgColor", 0xFF112233).commit();
		startPortal();
		assertNotNull(PortalService.chatHead.getParent());
		GradientDrawable bg = (GradientDrawable) PortalService.chatHead.findViewById(R.id.chatHeadBg).getBackground();
		assertEquals(0xFF112233, bg.getColor().getDefaultColor());
	}
}

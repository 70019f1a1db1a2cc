package com.galtanix.portal.facebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.facebook.Session;
import com.galtanix.portal.Def;
import com.galtanix.portal.PortalTest;
import com.galtanix.portal.utilities.EncryptedPrefs;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.FacebookServer;

public class FacebookTest extends PortalTest {

	FacebookServer facebook;

	@Before
	public void facebook() throws Exception {
		Session.setActiveSession(null);
		facebook = FacebookServer.start();
	}

	@After
	public void stop() {
		facebook.stop();
	}

	FacebookPostActivity signIn() throws Exception {
		startPortal();
		Robolectric.buildActivity(FacebookPostActivity.class, new Intent(context, FacebookPostActivity.class).putExtra("chatHeadHeight", 80)).setup();
		FacebookActivity signIn = Robolectric.buildActivity(FacebookActivity.class, nextActivity()).setup().get();
		facebook.completeLogin(signIn);
		Intent post = nextActivity();
		assertEquals(FacebookPostActivity.class.getName(), post.getComponent().getClassName());
		assertEquals(80, post.getIntExtra("chatHeadHeight", -1));
		FacebookPostActivity screen = Robolectric.buildActivity(FacebookPostActivity.class, post).setup().get();
		idle();
		return screen;
	}

	@Test
	public void signInOpensThePostScreenAndTheProfileFillsThePreferences() throws Exception {
		signIn();
		assertEquals("100001", PreferenceManager.getDefaultSharedPreferences(context).getString("fbID", null));
		assertEquals("04/15/1990", EncryptedPrefs.getEncryptedPref(context, Def.BIRTHDAY_PREF, ""));
		assertEquals("female", EncryptedPrefs.getEncryptedPref(context, Def.GENDER_PREF, ""));
		assertEquals("https://www.facebook.com/alex.doe", EncryptedPrefs.getEncryptedPref(context, Def.FBURL_PREF, ""));
		Calendar today = Calendar.getInstance();
		int age = today.get(Calendar.YEAR) - 1990 - ((today.get(Calendar.MONTH) < Calendar.APRIL
				|| (today.get(Calendar.MONTH) == Calendar.APRIL && today.get(Calendar.DAY_OF_MONTH) < 15)) ? 1 : 0);
		assertEquals(String.valueOf(age), EncryptedPrefs.getEncryptedPref(context, Def.AGE_PREF, ""));
	}
}

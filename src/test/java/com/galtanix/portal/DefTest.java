package com.galtanix.portal;

import static org.junit.Assert.assertEquals;

import com.galtanix.portal.utilities.EncryptedPrefs;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class DefTest extends PortalTest {

	@Test
	public void savedArrayLoadsBackInOrder() {
		Def d = new Def();
		d.saveArray("smsblacklist", "blacklist", new ArrayList<String>(Arrays.asList("A <1>", "B <2>")), context);
		assertEquals(Arrays.asList("A <1>", "B <2>"), d.loadArray("smsblacklist", "blacklist", context));
		assertEquals(0, d.loadArray("empty", "list", context).size());
	}

	@Test
	public void encryptedPrefReadsBackOrGivesTheDefault() {
		EncryptedPrefs.setEncryptedPref(context, Def.GENDER_PREF, "female");
		assertEquals("female", EncryptedPrefs.getEncryptedPref(context, Def.GENDER_PREF, "none"));
		assertEquals("none", EncryptedPrefs.getEncryptedPref(context, Def.AGE_PREF, "none"));
	}
}

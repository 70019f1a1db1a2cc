package com.galtanix.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Arrays;

public class SettingsTest extends PortalTest {

	PortalService service;
	PreferenceFragment settings;

	void openSettings() {
		service = startPortal();
		Robolectric.buildActivity(Settings.class, new Intent(context, Settings.class).putExtra("chatHeadHeight", 90)).setup();
		idle();
		settings = (PreferenceFragment) Settings.aboutSettings.getFragmentManager().findFragmentById(android.R.id.content);
	}

	// The user taps a preference
	void click(String key) throws Exception {
		Method onClick = Preference.class.getDeclaredMethod("onClick");
		onClick.setAccessible(true);
		Preference preference = settings.findPreference(key);
		onClick.invoke(preference);
		if (preference.getOnPreferenceClickListener() != null)
			preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		// the host hands the service the Intents that the app sent it
		for (Intent sent; (sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			service.onStartCommand(sent, 0, 2);
	}

	@Test
	public void persistPutsTheServiceInTheForegroundAndPersistHideLowersItsNotification() throws Exception {
		openSettings();
		assertFalse(settings.findPreference("persistHide").isEnabled());
		click("persist");
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertTrue(settings.findPreference("persistHide").isEnabled());

		click("persistHide");
		assertEquals(android.app.Notification.PRIORITY_MIN, shadowOf(service).getLastForegroundNotification().priority);

		click("persist");
		assertTrue(shadowOf(service).isForegroundStopped());
		assertFalse(settings.findPreference("persistHide").isEnabled());
	}

	@Test
	public void hideShowOpensAppsAndCalloutAppsNeedsTheAccessibilityService() throws Exception {
		openSettings();
		click("hideshow");
		Intent apps = nextActivity();
		assertEquals(Apps.class.getName(), apps.getComponent().getClassName());
		assertEquals(90, apps.getIntExtra("chatHeadHeight", -1));
		assertFalse(settings.findPreference("hideCalloutApps").isEnabled());

		AccessibilityServiceInfo on = new AccessibilityServiceInfo();
		AccessibilityServiceInfo.class.getDeclaredMethod("setComponentName", ComponentName.class)
				.invoke(on, new ComponentName(context, "com.galtanix.portal.utilities.NotificationManager"));
		shadowOf((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabledAccessibilityServiceList(Arrays.asList(on));
		openSettings();
		assertTrue(settings.findPreference("hideCalloutApps").isEnabled());
		click("hideCalloutApps");
		assertEquals(CalloutApps.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void coloursRecolourTheChatHeadAndAutohideHidesIt() throws Exception {
		openSettings();
		click("ringColor");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("#FF00FF00");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		GradientDrawable ring = (GradientDrawable) PortalService.chatHead.findViewById(R.id.chatHeadOutline).getBackground();
		assertEquals(0xFF00FF00, shadowOf(ring).getStrokeColor());

		click("portalBgColor");
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("#FF0000FF");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		GradientDrawable bg = (GradientDrawable) PortalService.chatHead.findViewById(R.id.chatHeadBg).getBackground();
		assertEquals(0xFF0000FF, bg.getColor().getDefaultColor());

		click("autohide");
		assertEquals(View.GONE, PortalService.chatHead.getVisibility());
		click("autohide");
		assertEquals(View.VISIBLE, PortalService.chatHead.getVisibility());
	}
}

package com.galtanix.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtanix.portal.facebook.FriendPickerApplication;
import com.galtanix.portal.utilities.DatabaseHandler;
import com.galtanix.portal.utilities.NotificationManager;
import com.galtanix.portal.sms.SMSActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

public class NotificationManagerTest extends PortalTest {

	void notify(String pname, String text) {
		Notification notification = new Notification();
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
		notification.contentIntent = PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW).setPackage(pname), PendingIntent.FLAG_IMMUTABLE);
		AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		event.setPackageName(pname);
		event.setParcelableData(notification);
		Robolectric.buildService(NotificationManager.class).create().get().onAccessibilityEvent(event);
	}

	static String shown(int id) {
		return ((TextView) PortalService.callout.findViewById(id)).getText().toString();
	}

	@Test
	public void anAllowedAppsNotificationMakesOneCalloutEntryAndASwitchedOffOneNone() {
		installApp("com.example.mail", "Mail");
		installApp("com.example.news", "News");
		// bound by the system before the app is opened: no callout yet, and no crash
		notify("com.example.mail", "Before the portal runs");
		startPortal();
		FriendPickerApplication.getApplication().removeAllNotifications();
		new DatabaseHandler(context).updateCallouts(new ArrayList<CalloutApps.Holder>(Arrays.asList(
				new CalloutApps().new Holder(false, null, "News", "com.example.news"))));
		notify("com.example.news", "Headline");
		assertTrue(FriendPickerApplication.getApplication().notificationsEmpty());
		assertNull(PortalService.callout);

		notify("com.example.mail", "First mail");
		notify("com.example.mail", "Second mail");
		assertEquals(1, FriendPickerApplication.getApplication().getNotifications().size());
		assertEquals("Mail", shown(R.id.calloutTitle));
		assertEquals("Second mail", shown(R.id.calloutMessage));

		// tapping it sends the app's own intent and takes it off the list
		PortalService.callout.performClick();
		assertEquals("com.example.mail", nextActivity().getPackage());
		assertNull(PortalService.callout);
	}

	@Test
	public void clearAllEmptiesTheCallouts() {
		installApp("com.example.mail", "Mail");
		installApp("com.example.news", "News");
		startPortal();
		notify("com.example.mail", "Mail");
		notify("com.example.news", "News");
		assertEquals("News", shown(R.id.calloutMessage));
		PortalService.callout.findViewById(R.id.calloutClear).performClick();
		assertTrue(FriendPickerApplication.getApplication().notificationsEmpty());
		assertNull(PortalService.callout);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anUnreadSmsGivesACalloutAndTheBadgeButABlacklistedSenderNone() {
		startPortal();
		FriendPickerApplication.getApplication().removeAllNotifications();
		insert("content://com.android.contacts/contacts", "display_name", "Ada");
		insert("content://com.android.contacts/data/phones", "contact_id", 1, "data1", "5551234567", "data2", 2);
		// a number that is not a contact, as the thread list's Blacklist saves it
		new Def().saveArray("smsblacklist", "blacklist", new ArrayList<String>(Arrays.asList("5559999999 <5559999999>")), context);
		insert("content://sms/inbox", "address", "5559999999", "date", 1000, "body", "Spam", "read", 0);
		idle();
		assertNull(PortalService.callout);

		insert("content://sms/inbox", "address", "5551234567", "date", 2000, "body", "Hello there", "read", 0);
		idle();
		assertEquals("Ada", shown(R.id.calloutTitle));
		assertEquals("Hello there", shown(R.id.calloutMessage));
		// the SMS icon, decoded as the phone does, shows: its middle is opaque
		Bitmap icon = ((BitmapDrawable) ((ImageView) PortalService.callout.findViewById(R.id.calloutIcon)).getDrawable()).getBitmap();
		assertEquals(255, Color.alpha(icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2)));
		assertEquals(200, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		TextView badge = (TextView) PortalService.chatHead.findViewById(R.id.chatHeadBadge);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("2", badge.getText().toString());

		// tapping it opens that sender's conversation
		PortalService.callout.performClick();
		assertEquals(SMSActivity.class.getName(), nextActivity().getComponent().getClassName());
		assertEquals("5551234567", SMSActivity.address);
		assertEquals(SMSActivity.threadOf(context, "5551234567"), SMSActivity.threadID);
	}
}

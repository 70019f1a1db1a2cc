package com.galtanix.portal;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.PagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galtanix.portal.browser.Bookmarks;
import com.galtanix.portal.browser.BrowserActivity;
import com.galtanix.portal.browser.BrowserSettings;
import com.galtanix.portal.browser.SaveBookmark;
import com.galtanix.portal.browser.TabView;
import com.galtanix.portal.facebook.CustomGalleryActivity;
import com.galtanix.portal.facebook.FacebookActivity;
import com.galtanix.portal.facebook.FacebookPostActivity;
import com.galtanix.portal.facebook.FriendPickerApplication;
import com.galtanix.portal.facebook.PickFriendsActivity;
import com.galtanix.portal.facebook.PickLocationActivity;
import com.galtanix.portal.sms.ComposeSMS;
import com.galtanix.portal.sms.ContactPicker;
import com.galtanix.portal.sms.SMSActivity;
import com.galtanix.portal.sms.SMSContentObserver;
import com.galtanix.portal.utilities.MyViewPager;
import com.galtanix.portal.utilities.NotificationsHolder;

import java.util.ArrayList;

public class PortalService extends Service {

	public static boolean removeViews = false;
	public static View chatHead;
	static View portal;
	static View callout;
	static PortalService portalService;
	static final int ENTRIES_PER_PAGE = 8;
	WindowManager wm;
	SharedPreferences prefs;
	SMSContentObserver smsObserver;
	Def d = new Def();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static PortalService getPortalService() {
		return portalService;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		portalService = this;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		wm = (WindowManager) getSystemService(WINDOW_SERVICE);

		chatHead = LayoutInflater.from(this).inflate(R.layout.chathead, null);
		GradientDrawable bg = new GradientDrawable();
		bg.setShape(GradientDrawable.OVAL);
		bg.setColor(prefs.getInt("portalBgColor", getResources().getColor(R.color.portal_bg)));
		chatHead.findViewById(R.id.chatHeadBg).setBackgroundDrawable(bg);
		GradientDrawable ring = new GradientDrawable();
		ring.setShape(GradientDrawable.OVAL);
		ring.setStroke(d.intToDP(this, 4), prefs.getInt("ringColor", getResources().getColor(R.color.holo_blue_light)));
		chatHead.findViewById(R.id.chatHeadOutline).setBackgroundDrawable(ring);
		chatHead.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (portal != null) {
					closePortal();
				} else {
					removeViews = false;
					killActivities();
					openPortal();
				}
			}
		});
		int size = d.intToDP(this, 60);
		wm.addView(chatHead, overlay(size, size, 0, 0));

		smsObserver = new SMSContentObserver(this);
		getContentResolver().registerContentObserver(Uri.parse("content://mms-sms/"), true, smsObserver);
	}

	// What onCreate added and registered goes with the service, so that a new one starts clean
	@Override
	public void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(smsObserver);
		closePortal();
		if (callout != null)
			wm.removeView(callout);
		callout = null;
		wm.removeView(chatHead);
		portalService = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "stopForeground".equals(intent.getAction())) {
			stopForeground(true);
		} else if (prefs.getBoolean("persist", false)) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.icon)
					.setContentTitle(getString(R.string.app_name))
					.setContentText(getString(R.string.running))
					.setOngoing(true)
					.setPriority(prefs.getBoolean("persistHide", false) ? NotificationCompat.PRIORITY_MIN : NotificationCompat.PRIORITY_DEFAULT)
					.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, Start.class), 0));
			startForeground(1, builder.build());
		}
		return START_STICKY;
	}

	// Called on any instance: the running service reads the saved preferences when the Intent reaches it
	public void startForeground(Context context) {
		context.startService(new Intent(context, PortalService.class));
	}

	public void stopForeground(Context context) {
		context.startService(new Intent(context, PortalService.class).setAction("stopForeground"));
	}

	WindowManager.LayoutParams overlay(int width, int height, int x, int y) {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height, WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = x;
		params.y = y;
		return params;
	}

	public static int chatHeadHeight() {
		return (chatHead == null) ? 100 : chatHead.getLayoutParams().height;
	}

	void openPortal() {
		final ArrayList<String> names = new ArrayList<String>();
		final ArrayList<Intent> intents = new ArrayList<Intent>();
		Class<?>[] screens = { BrowserActivity.class, SMSActivity.class, FacebookPostActivity.class, Settings.class };
		int[] titles = { R.string.browser, R.string.messages, R.string.facebook, R.string.settings };
		for (int i = 0; i < screens.length; i++) {
			names.add(getString(titles[i]));
			intents.add(new Intent(this, screens[i]).putExtra("chatHeadHeight", chatHeadHeight()));
		}
		ArrayList<String> hidden = d.loadArray("hiddenApps", "hidden", this);
		for (ResolveInfo app : Apps.launchableApps(this)) {
			if (!hidden.contains(app.activityInfo.packageName)) {
				names.add(app.loadLabel(getPackageManager()).toString());
				intents.add(new Intent(Intent.ACTION_MAIN).setClassName(app.activityInfo.packageName, app.activityInfo.name));
			}
		}

		MyViewPager pager = new MyViewPager(this);
		pager.setBackgroundColor(prefs.getInt("portalBgColor", getResources().getColor(R.color.portal_bg)));
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return (names.size() + ENTRIES_PER_PAGE - 1) / ENTRIES_PER_PAGE;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int page) {
				LinearLayout entries = new LinearLayout(PortalService.this);
				entries.setOrientation(LinearLayout.VERTICAL);
				for (int i = page * ENTRIES_PER_PAGE; i < Math.min(names.size(), (page + 1) * ENTRIES_PER_PAGE); i++) {
					final Intent intent = intents.get(i);
					TextView entry = (TextView) LayoutInflater.from(PortalService.this).inflate(R.layout.portalentry, entries, false);
					entry.setText(names.get(i));
					entry.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							closePortal();
							startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						}
					});
					entries.addView(entry);
				}
				container.addView(entries);
				return entries;
			}

			@Override
			public void destroyItem(ViewGroup container, int page, Object object) {
				container.removeView((View) object);
			}
		});
		portal = pager;
		chatHead.setVisibility(View.VISIBLE);
		wm.addView(portal, overlay(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, 0, chatHeadHeight()));
	}

	void closePortal() {
		if (portal != null) {
			wm.removeView(portal);
			portal = null;
		}
		autoHide(prefs.getBoolean("autohide", false));
	}

	public void autoHide(boolean hide) {
		chatHead.setVisibility((hide && portal == null && callout == null) ? View.GONE : View.VISIBLE);
	}

	// The user left the portal (e.g. Home): collapse it and finish its screens
	public static void removeViews() {
		if (removeViews) {
			if (portalService != null)
				portalService.closePortal();
			killActivities();
		}
	}

	public static void killActivities() {
		Activity[] screens = { Settings.aboutSettings, Apps.appsActivity, CalloutApps.calloutActivity, BrowserActivity.browserActivity,
				TabView.tabViewActivity, Bookmarks.bookmarksActivity, SaveBookmark.saveBookmark, BrowserSettings.browserSettings,
				SMSActivity.smsActivity, ComposeSMS.composeSMS, ContactPicker.contactPicker, FacebookActivity.facebookActivity,
				FacebookPostActivity.facebookPostActivity, PickFriendsActivity.pickFriends, PickLocationActivity.pickLocation,
				CustomGalleryActivity.customGallery };
		for (Activity screen : screens)
			if (screen != null)
				screen.finish();
	}

	// ComposeSMS opened from outside the portal (a share): show the chat head above it
	public static void loadChatViewfromSearch() {
		if (portalService != null) {
			portalService.wm.removeView(chatHead);
			chatHead.setVisibility(View.VISIBLE);
			portalService.wm.addView(chatHead, chatHead.getLayoutParams());
		}
	}

	public void showCallout(final Context context, int index) {
		final FriendPickerApplication app = FriendPickerApplication.getApplication();
		if (app.notificationsEmpty()) {
			if (callout != null)
				wm.removeView(callout);
			callout = null;
			autoHide(prefs.getBoolean("autohide", false));
			return;
		}
		final NotificationsHolder note = app.getNotifications().get(index);
		if (callout == null) {
			callout = LayoutInflater.from(this).inflate(R.layout.callout, null);
			wm.addView(callout, overlay(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
					chatHead.getLayoutParams().width, 0));
		}
		((ImageView) callout.findViewById(R.id.calloutIcon)).setImageBitmap(note.icon);
		((TextView) callout.findViewById(R.id.calloutTitle)).setText(note.title);
		((TextView) callout.findViewById(R.id.calloutMessage)).setText(note.message);
		((TextView) callout.findViewById(R.id.calloutTime)).setText(note.time);
		callout.findViewById(R.id.calloutClear).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				app.removeAllNotifications();
				showCallout(context, 0);
			}
		});
		callout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				app.removeNotification(note);
				showCallout(context, 0);
				if ("portalSMS".equals(note.kind)) {
					SMSActivity.threadID = SMSActivity.threadOf(PortalService.this, note.address);
					SMSActivity.name = note.title;
					SMSActivity.address = note.address;
					SMSActivity.offset = 0;
					removeViews = false;
					killActivities();
					startActivity(new Intent(PortalService.this, SMSActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
							.putExtra("chatHeadHeight", chatHeadHeight()));
				} else if (note.intent != null) {
					try {
						note.intent.send();
					} catch (PendingIntent.CanceledException e) {
					}
				}
			}
		});
		chatHead.setVisibility(View.VISIBLE);
	}

	public static void notifyUser() {
		((Vibrator) portalService.getSystemService(VIBRATOR_SERVICE)).vibrate(200);
		Ringtone sound = RingtoneManager.getRingtone(portalService, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		if (sound != null)
			sound.play();
	}
}

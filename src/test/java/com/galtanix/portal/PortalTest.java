package com.galtanix.portal;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.galtanix.portal.sms.ComposeSMS;
import com.galtanix.portal.sms.SMSActivity;
import com.galtanix.portal.sms.SMSContentObserver;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.ContactsProvider;
import stubs.MediaProvider;
import stubs.TelephonyProvider;

// The host's part for every test: the phone's providers, AsyncTasks run in place, the app's statics as at a first start
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {

	protected Context context;

	@Before
	public void host() {
		context = RuntimeEnvironment.getApplication();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		for (String authority : new String[] { "sms", "mms", "mms-sms" })
			Robolectric.setupContentProvider(TelephonyProvider.class, authority);
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		// the permissions that the manifest asks for are granted at install, and a phone sends SMS
		try {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
					context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
		TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setIsSmsCapable(true);
		shadowOf(phone).setDeviceSmsCapable(true);
		PortalService.portal = null;
		PortalService.callout = null;
		PortalService.removeViews = false;
		PortalService.portalService = null;
		SMSActivity.threadID = null;
		SMSActivity.address = "";
		SMSActivity.name = "";
		SMSContentObserver.SMSShow = false;
		ComposeSMS.autoText = null;
		try {
			java.lang.reflect.Field seen = SMSContentObserver.class.getDeclaredField("msgID");
			seen.setAccessible(true);
			seen.set(null, "");
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	// A launchable app of another package
	public void installApp(String pname, String label) {
		PackageInfo p = new PackageInfo();
		p.packageName = pname;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pname;
		p.applicationInfo.nonLocalizedLabel = label;
		shadowOf(context.getPackageManager()).installPackage(p);
		ComponentName main = new ComponentName(pname, pname + ".Main");
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(main).nonLocalizedLabel = label;
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);
	}

	// The Intent of the activity the app started last, with the host's part of checking it was one
	public Intent nextActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Does the host's part of starting the service that the app asked for
	public PortalService startPortal() {
		Robolectric.buildActivity(Start.class, new Intent(context, Start.class)).setup();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		PortalService service = Robolectric.buildService(PortalService.class, started).create().startCommand(0, 1).get();
		idle();
		return service;
	}

	public Uri insert(String uri, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2)
			values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		return context.getContentResolver().insert(Uri.parse(uri), values);
	}
}

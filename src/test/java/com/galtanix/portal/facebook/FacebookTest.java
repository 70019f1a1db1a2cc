package com.galtanix.portal.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.preference.PreferenceManager;

import com.facebook.Session;
import com.galtanix.portal.Def;
import com.galtanix.portal.PortalTest;
import com.galtanix.portal.R;
import com.galtanix.portal.utilities.EncryptedPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.FacebookServer;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookTest extends PortalTest {

	FacebookServer facebook;

	@Before
	public void facebook() throws Exception {
		// each test is a new install: the SDK forgets the last one's session and its storage
		Session.setActiveSession(null);
		java.lang.reflect.Field storage = Session.class.getDeclaredField("staticContext");
		storage.setAccessible(true);
		storage.set(null, null);
		facebook = FacebookServer.start();
	}

	FacebookPostActivity signIn() throws Exception {
		startPortal();
		Robolectric.buildActivity(FacebookPostActivity.class, new Intent(context, FacebookPostActivity.class).putExtra("chatHeadHeight", 80)).setup();
		FacebookActivity signIn = Robolectric.buildActivity(FacebookActivity.class, nextActivity()).setup().get();
		facebook.completeLogin(signIn);
		Intent post = nextActivity();
		assertEquals(FacebookPostActivity.class.getName(), post.getComponent().getClassName());
		assertEquals(80, post.getIntExtra("chatHeadHeight", -1));
		// the screen is started, then resumed
		ActivityController<FacebookPostActivity> controller = Robolectric.buildActivity(FacebookPostActivity.class, post);
		final ArrayList<String> lifecycle = new ArrayList<String>();
		controller.get().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle state) {}
			public void onActivityStarted(Activity a) { lifecycle.add("started"); }
			public void onActivityResumed(Activity a) { lifecycle.add("resumed"); }
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle state) {}
			public void onActivityDestroyed(Activity a) {}
		});
		FacebookPostActivity screen = controller.setup().get();
		assertEquals(Arrays.asList("started", "resumed"), lifecycle);
		idle();
		return screen;
	}

	@Test
	public void signInOpensThePostScreenAndTheProfileFillsThePreferencesAndLogoutReturnsToIt() throws Exception {
		FacebookPostActivity post = signIn();
		assertEquals("100001", PreferenceManager.getDefaultSharedPreferences(context).getString("fbID", null));
		assertEquals("04/15/1990", EncryptedPrefs.getEncryptedPref(context, Def.BIRTHDAY_PREF, ""));
		assertEquals("female", EncryptedPrefs.getEncryptedPref(context, Def.GENDER_PREF, ""));
		assertEquals("https://www.facebook.com/alex.doe", EncryptedPrefs.getEncryptedPref(context, Def.FBURL_PREF, ""));
		Calendar today = Calendar.getInstance();
		int age = today.get(Calendar.YEAR) - 1990 - ((today.get(Calendar.MONTH) < Calendar.APRIL
				|| (today.get(Calendar.MONTH) == Calendar.APRIL && today.get(Calendar.DAY_OF_MONTH) < 15)) ? 1 : 0);
		assertEquals(String.valueOf(age), EncryptedPrefs.getEncryptedPref(context, Def.AGE_PREF, ""));
		// the profile picture that Facebook serves (50 px) replaces the blank one
		ImageView picture = (ImageView) ((ViewGroup) post.findViewById(R.id.profile_pic)).getChildAt(0);
		for (int i = 0; i < 250 && ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() != 50; i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(50, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());

		post.onMenuItemSelected(0, new RoboMenuItem(1));
		assertTrue(Session.getActiveSession().isClosed());
		Intent signInAgain = nextActivity();
		assertEquals(FacebookActivity.class.getName(), signInAgain.getComponent().getClassName());
		assertEquals(80, signInAgain.getIntExtra("chatHeadHeight", -1));
	}

	// The host's part: run the screen that the post screen started for a result, and hand the result back
	<T extends Activity> T pick(FacebookPostActivity post, Class<T> screen) {
		ShadowActivity.IntentForResult started = shadowOf(post).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		picked = started.intent;
		T activity = Robolectric.buildActivity(screen, started.intent).setup().get();
		idle();
		return activity;
	}

	Intent picked;

	void handBack(FacebookPostActivity post, Activity screen) {
		assertTrue(screen.isFinishing());
		shadowOf(post).receiveResult(picked, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	static void tapRow(Activity screen, String text) {
		ListView list = (ListView) screen.findViewById(com.facebook.android.R.id.com_facebook_picker_list_view);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(com.facebook.android.R.id.com_facebook_picker_title)) != null
					&& ((TextView) list.getChildAt(i).findViewById(com.facebook.android.R.id.com_facebook_picker_title)).getText().toString().equals(text))
				list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
	}

	@Test
	public void aPostWithFriendsPlaceAndPrivacyAsksToPublishThenReachesTheFeed() throws Exception {
		FacebookPostActivity post = signIn();
		EditText text = (EditText) post.findViewById(R.id.postText);
		text.setText("Dinner tonight");

		post.findViewById(R.id.addFriend).performClick();
		PickFriendsActivity friends = pick(post, PickFriendsActivity.class);
		tapRow(friends, "Ben Smith");
		tapRow(friends, "Cara Jones-Lee");
		friends.findViewById(com.facebook.android.R.id.com_facebook_picker_done_button).performClick();
		handBack(post, friends);
		assertEquals("Dinner tonight-with Ben Smith, Cara Jones-Lee", text.getText().toString());

		LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.7127);
		here.setLongitude(-74.0059);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		post.findViewById(R.id.location).performClick();
		PickLocationActivity places = pick(post, PickLocationActivity.class);
		tapRow(places, "Central Cafe");
		handBack(post, places);
		assertEquals("Dinner tonight-at Central Cafe with Ben Smith, Cara Jones-Lee", text.getText().toString());

		// the user taps in the text: the host reports it focused
		text.requestFocus();
		shadowOf(post).setCurrentFocus(text);
		post.findViewById(R.id.privacysettings).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tvPublic).performClick();

		post.onMenuItemSelected(0, new RoboMenuItem(0));
		assertTrue(facebook.posts.isEmpty());
		facebook.completeLogin(post);
		JSONObject feed = facebook.posts.get(0);
		assertEquals("me/feed", feed.getString("path"));
		assertEquals("Dinner tonight", feed.getString("message"));
		assertEquals("100002, 100003", feed.getString("tags"));
		assertEquals("200001", feed.getString("place"));
		assertEquals("{'value':'EVERYONE'}", feed.getString("privacy"));
		assertEquals("Message posted", ShadowToast.getTextOfLatestToast());

		// nothing to post: Facebook refuses it
		post.onMenuItemSelected(0, new RoboMenuItem(0));
		idle();
		assertEquals("(#100) Missing message or attachment", ShadowToast.getTextOfLatestToast());
		assertEquals(1, facebook.posts.size());

		// a token that Facebook did not issue
		facebook.forget();
		text.setText("Again");
		post.onMenuItemSelected(0, new RoboMenuItem(0));
		idle();
		assertEquals("Invalid OAuth access token.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, facebook.posts.size());
	}

	@Test
	public void theGalleryReturnsTheSelectedPhotosAndTheUploadPostsThemAsABatch() throws Exception {
		String[] paths = new String[2];
		for (int i = 0; i < 2; i++) {
			File picture = new File(context.getCacheDir(), "photo" + i + ".png");
			FileOutputStream out = new FileOutputStream(picture);
			// the second a camera's, decoded at a quarter of its size
			Bitmap.createBitmap(600 + 1400 * i, 400 + 1600 * i, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			paths[i] = picture.getPath();
			insert("content://media/external/images/media", "_data", paths[i], "date_added", 10 - i);
		}
		FacebookPostActivity post = signIn();
		post.findViewById(R.id.addPhoto).performClick();
		CustomGalleryActivity gallery = pick(post, CustomGalleryActivity.class);
		((GridView) gallery.findViewById(R.id.galleryGrid)).performItemClick(null, 0, 0);
		gallery.onMenuItemSelected(0, new RoboMenuItem(0));
		assertArrayEquals(new String[] { paths[0] }, shadowOf(gallery).getResultIntent().getStringArrayExtra("all_path"));
		handBack(post, gallery);

		// the chosen photo comes back selected; a second one is added
		((LinearLayout) post.findViewById(R.id.imageHolderView)).getChildAt(0).performClick();
		gallery = pick(post, CustomGalleryActivity.class);
		((GridView) gallery.findViewById(R.id.galleryGrid)).performItemClick(null, 1, 1);
		gallery.onMenuItemSelected(0, new RoboMenuItem(0));
		assertArrayEquals(paths, shadowOf(gallery).getResultIntent().getStringArrayExtra("all_path"));
		handBack(post, gallery);
		ImageView second = (ImageView) ((LinearLayout) post.findViewById(R.id.imageHolderView)).getChildAt(1);
		assertEquals(500, ((BitmapDrawable) second.getDrawable()).getBitmap().getWidth());

		post.onMenuItemSelected(0, new RoboMenuItem(0));
		facebook.completeLogin(post);
		Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(FacebookUploadService.class.getName(), upload.getComponent().getClassName());
		Robolectric.buildService(FacebookUploadService.class, upload).create().startCommand(0, 1);
		idle();

		assertEquals(6, facebook.posts.size());
		assertEquals("me/staging_resources", facebook.posts.get(0).getString("path"));
		assertTrue(facebook.posts.get(0).getInt("file") > 0);
		assertEquals(600, facebook.posts.get(0).getInt("width"));
		assertEquals(500, facebook.posts.get(3).getInt("width"));
		JSONObject object = new JSONObject(facebook.posts.get(1).getString("object"));
		assertTrue(object.getString("image").startsWith("fbstaging://"));
		JSONObject posted = facebook.posts.get(2);
		assertEquals("me/portalandroidapp:posted", posted.getString("path"));
		assertEquals(object.getString("image"), posted.getString("image:url"));
		assertTrue(posted.getString("photo").matches("\\d+"));
		android.app.NotificationManager notifications = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Finished uploading 2 photo's to Facebook",
				shadowOf(shadowOf(notifications).getNotification(FacebookUploadService.NOTIFICATION_ID)).getContentText().toString());
		// a photo gone before its upload: the upload ends in its error, not in a report that every photo is finished
		new File(paths[0]).delete();
		Robolectric.buildService(FacebookUploadService.class, upload).create().startCommand(0, 2);
		idle();
		assertEquals("Error:(#100) A request that this one depends on failed",
				shadowOf(shadowOf(notifications).getNotification(FacebookUploadService.NOTIFICATION_ID)).getContentText().toString());

		// a text post after the photos goes to the feed
		((EditText) post.findViewById(R.id.postText)).setText("Back home - jet-lagged");
		post.onMenuItemSelected(0, new RoboMenuItem(0));
		idle();
		assertEquals("me/feed", facebook.posts.get(9).getString("path"));
		assertEquals("Back home - jet-lagged", facebook.posts.get(9).getString("message"));
	}
}

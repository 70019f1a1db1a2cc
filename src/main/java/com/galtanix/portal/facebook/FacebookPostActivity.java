/*
 * Shows a window that sits below a floating head, where the user writes a Facebook post, tags
 * friends and a place, attaches photos, picks an audience and publishes. onCreate sizes the
 * window, sets up the Facebook session and calls updateView. If the session is open, updateView
 * wires the pickers; if not, it starts FacebookActivity. Picker results come back through the
 * shared FriendPickerApplication and onActivityResult. updateText then renders the chosen tags as
 * a styled "-at"/"-with" suffix, while a TextWatcher keeps message as the text before that suffix.
 * The Post menu item sends text-only posts to me/feed through publishStory and photo posts to
 * FacebookUploadService through graphPhotoObject; both first make sure publish_actions is granted.
 * The authorizingFacebook flag keeps onPause from closing the activity while another screen is in
 * front of it.
 */
package com.galtanix.portal.facebook;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphPlace;
import com.facebook.model.GraphUser;
import com.facebook.widget.ProfilePictureView;
import com.galtanix.portal.Def;
import com.galtanix.portal.PortalService;
import com.galtanix.portal.R;
import com.galtanix.portal.utilities.EncryptedPrefs;
import com.revmob.ads.link.RevMobLink;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class FacebookPostActivity extends SherlockActivity {

	/**
	 * Post body without the tag suffix; set by the TextWatcher and by updateText, and sent as the
	 * "message" value by both post paths.
	 */
	private String message;
	private EditText postText;
	private Dialog myDialog;
	/**
	 * Static handle set in onCreate; the privacy button handler reaches the input method service
	 * and the current focus through it.
	 */
	public static SherlockActivity facebookPostActivity;
	/**
	 * Audience value sent with every post; holds one of the three literals assigned in onCreate
	 * and showActionView.
	 */
	private String privacy;
	Def def = new Def();
	private UiLifecycleHelper uiHelper;
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, and any other
	 * code goes to the active session.
	 */
	private static final int PICK_FRIENDS_ACTIVITY = 1;
	private static final int PICK_LOCATION_ACTIVITY = 2;
	private static final int PHOTO_PICKER_ID = 3;
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	private GraphPlace chosenLocation;
	/**
	 * Friends to tag; null means no friend tags, which publishStory, graphPhotoObject and
	 * updateText all test for.
	 */
	Collection<GraphUser> chosenUsers;
	/**
	 * Screen width in pixels from onCreate; showActionView uses it as the dialog width.
	 */
	int width;
	private ProfilePictureView profilePictureView;
	private ImageButton addfriend;
	private ImageButton addLocation;
	private ImageButton addPhoto;
	private ImageButton privacyButton;
	/**
	 * True while a picker, dialog or permission screen is expected on top; onPause finishes the
	 * activity only when this is false, and onActivityResult sets it back to false.
	 */
	private Boolean authorizingFacebook = false;
	private RevMobLink rml;
	LinearLayout imageViewHolder;
	/**
	 * Gate for updateText: when true the text is rebuilt and the flag drops to false;
	 * displaySelectedFriends sets it to true before each call.
	 */
	boolean textChanged = true;
	/**
	 * photos and photoPaths are filled together, so index i of one matches index i of the other; a
	 * non-empty photos list sends a post down the upload path.
	 */
	ArrayList<Bitmap> photos = new ArrayList<Bitmap>();
	ArrayList<String> photoPaths = new ArrayList<String>();
	/**
	 * Permissions needed to post; isSubsetOf checks the session's granted list against it before
	 * each post.
	 */
	private static final List<String> PERMISSIONS = Arrays
			.asList("publish_actions");

	/**
	 * Set when a post had to ask for publish permission; SessionStatusCallback clears it and
	 * retries that post on the next session state change.
	 */
	private boolean pendingPublishReauthorization = false;
    /**
     * Vertical offset from the launching intent; every launched activity gets it so they line up
     * at the same height.
     */
    private int chatheadheight;
    Context context;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		facebookPostActivity = this;
		context = getApplicationContext();
		// Window features must be requested before setContentView, so the action bar is requested
		// first.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
		// Dim flag is set, but dimAmount 0 below leaves the content behind at full brightness.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 1.0f;
		params.dimAmount = 0f;
		params.x = def.intToDP(context, 0);

		Intent intent = getIntent();
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
        // Converts the theme's actionBarSize into pixels; if the theme lacks it, the height stays
        // 0.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
        	actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }
       
        chatheadheight = intent.getIntExtra("chatHeadHeight", 100);
		// The top edge sits under the floating head and the action bar. For example, with no extra
		// (default 100) and a 56 px bar, y is 156 and the height is the screen height minus 156.
		params.y = intent.getIntExtra("chatHeadHeight", 100) + actionBarHeight;
		
		params.height = def.screenHeight(context) - params.y;
		params.width = def.screenWidth(context);
	
		getWindow().setAttributes(params);
		
		// Applies the same full width and reduced height as the layout params just set.
		getWindow().setLayout(def.screenWidth(context), def.screenHeight(context) - params.y);
		setContentView(R.layout.facebookpost);

		ActionBar ab = getSupportActionBar();
		ab.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.facebook_blue));
		ab.setTitle(R.string.write_post);

		// to remove chosen friends, location from previous sessions
		FriendPickerApplication application = (FriendPickerApplication) getApplication();
		application.setSelectedPlace(null);
		application.setSelectedUsers(null);

		postText = (EditText) findViewById(R.id.postText);
		profilePictureView = (ProfilePictureView) findViewById(R.id.profile_pic);
		profilePictureView.setCropped(true);
		addfriend = (ImageButton) findViewById(R.id.addFriend);
		addLocation = (ImageButton) findViewById(R.id.location);
		addPhoto = (ImageButton) findViewById(R.id.addPhoto);
		privacyButton = (ImageButton) findViewById(R.id.privacysettings);
		imageViewHolder = (LinearLayout) findViewById(R.id.imageHolderView);
		chosenLocation = null;
		chosenUsers = null;
		// No photos until the first gallery result; both post paths test for null before reading
		// the size.
		photos = null;

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		width = metrics.widthPixels;

		uiHelper = new UiLifecycleHelper(this, statusCallback);
		uiHelper.onCreate(savedInstanceState);

		// Starts every compose session with the friends-only audience.
		privacy = "{'value':'ALL_FRIENDS'}";

		// With no active session, restores one from saved state or creates a new one. It is opened
		// for reading only when a cached token was loaded, so no login screen appears from here.
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null, statusCallback,
						savedInstanceState);
			}
			if (session == null) {
				session = new Session(this);
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(this)
						.setCallback(statusCallback));
			}
		}

		updateView();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Sets PortalService's static removeViews flag on each start and resume; only the logout
		// menu path sets it to false.
		PortalService.removeViews = true;
		// The status callback stays registered from onStart until onStop removes it.
		Session.getActiveSession().addCallback(statusCallback);

	}

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
		PortalService.removeViews = true;

	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
		// Leaving the screen in any other way than through a picker or permission request closes
		// this activity and calls PortalService.removeViews().
		if (!authorizingFacebook) {
			finish();
			PortalService.removeViews();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Session.getActiveSession().removeCallback(statusCallback);

	}

	/**
	 * Wires the screen to the session. When it is open, it loads the profile and attaches the
	 * button and text listeners. When it is not, it starts FacebookActivity; NEW_TASK is set
	 * because the launch goes through the application context rather than an activity.
	 */
	private void updateView() {

		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			makeMeRequest(session);
			privacyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					authorizingFacebook = true;
					InputMethodManager inputMethodManager = (InputMethodManager) facebookPostActivity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the keyboard so the bottom sheet is not covered by it.
					inputMethodManager.hideSoftInputFromWindow(facebookPostActivity.
									getCurrentFocus().getWindowToken(), 0);
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					showActionView();
				}
			});

			addfriend.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					authorizingFacebook = true;
					// Clears old friend tags in both places before picking. If the picker returns
					// nothing, displaySelectedFriends finds no selection and the post ends up with
					// no friend tags.
					chosenUsers = null;
					FriendPickerApplication application = (FriendPickerApplication) getApplication();
					application.setSelectedUsers(null);
					Intent i = new Intent(context, PickFriendsActivity.class);
					i.putExtra("chatHeadHeight", chatheadheight);
					PickFriendsActivity.populateParameters(i, null, true, true);
					
					startActivityForResult(i, PICK_FRIENDS_ACTIVITY);
				}
			});
			addLocation.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					authorizingFacebook = true;
					// Clears the old place the same way, so a picker that returns no place drops
					// the place tag.
					chosenLocation = null;
					FriendPickerApplication application = (FriendPickerApplication) getApplication();
					application.setSelectedPlace(null);

					Intent i = new Intent(context, PickLocationActivity.class);
					i.putExtra("chatHeadHeight", chatheadheight);
					startActivityForResult(i, PICK_LOCATION_ACTIVITY);

				}
			});
			addPhoto.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					authorizingFacebook = true;
					Intent i = new Intent(context, CustomGalleryActivity.class);
					i.putExtra("chatHeadHeight", chatheadheight);
					// Sends the current paths to the gallery; the result replaces the whole list
					// in onActivityResult.
					i.putStringArrayListExtra("photoPaths", photoPaths);
					startActivityForResult(i, PHOTO_PICKER_ID);

				}
			});
			postText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				// Strips the tag suffix only when some tag is chosen. For example, "Hi-with Ann"
				// with chosenUsers set gives message "Hi"; with no tags the whole text, "-with "
				// included, is the message.
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					String text = s.toString();
					int withIndex = tagsStart(text);
					if (withIndex != -1 && (chosenUsers != null || chosenLocation != null)) {
						message = text.substring(0, withIndex);

					} else
						message = text;
				}
			});

		} else {
			Intent i = new Intent(context,FacebookActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("chatHeadHeight", chatheadheight);
			context.startActivity(i);

		}
	}

	/**
	 * Shows the cached profile id at once, then requests the user's profile in the background. The
	 * reply refreshes the picture and stores the id, birthday, gender, profile link and age.
	 */
	private void makeMeRequest(final Session session) {
		String id = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("fbID", null);
		if (id != null)
			profilePictureView.setProfileId(id);

		Request request = Request.newMeRequest(session,
				new Request.GraphUserCallback() {

					@Override
					public void onCompleted(GraphUser user, Response response) {
						// Drops replies that arrive after the active session has changed.
						if (session == Session.getActiveSession()) {
							if (user != null) {

								// Set the id for the ProfilePictureView
								// view that in turn displays the profile
								// picture.
								profilePictureView.setProfileId(user.getId());
								SharedPreferences sharedPreferences = PreferenceManager
										.getDefaultSharedPreferences(FacebookPostActivity.this);
								SharedPreferences.Editor editor = sharedPreferences
										.edit();
								editor.putString("fbID", user.getId());
								editor.commit();

								SimpleDateFormat sdf = new SimpleDateFormat(
										"MM/dd/yyyy");
								Date birthdate = new Date();
								try {
									// A birthday that does not parse as MM/dd/yyyy throws here, so
									// nothing goes to the encrypted prefs; the fbID saved above is
									// kept.
									birthdate = sdf
											.parse(user.getBirthday());

									// Stored in order: birthday, gender, link, age. An exception
									// at any step skips the ones after it.
									EncryptedPrefs
											.setEncryptedPref(
													context,
													Def.BIRTHDAY_PREF,
													user.getBirthday());

									EncryptedPrefs
											.setEncryptedPref(
													context,
													Def.GENDER_PREF,
													user.getProperty("gender")
															.toString());

									EncryptedPrefs.setEncryptedPref(context,
											Def.FBURL_PREF, user
													.getProperty("link")
													.toString());

									EncryptedPrefs.setEncryptedPref(context,
											Def.AGE_PREF, Integer
													.toString(getAge(birthdate)));

								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						response.getError();
					}
				});
		request.executeAsync();

	}

	/**
	 * Whole years from DOB to today: the year difference, minus one if this year's birthday has
	 * not come yet. For example, born 15 Aug 1990 and today 10 Aug 2020 gives 30, the months are
	 * equal, 10 < 15, so 29. Calendar months are zero-based, but both sides use the same base.
	 */
	private static int getAge(Date DOB) {
		// java.util.Date DOB = DOB date for which the age to be calculated.
		Calendar cal = Calendar.getInstance();
		cal.setTime(DOB);
		int year1 = cal.get(Calendar.YEAR);
		int month1 = cal.get(Calendar.MONTH);
		int day1 = cal.get(Calendar.DAY_OF_MONTH);

		cal = Calendar.getInstance();
		int year2 = cal.get(Calendar.YEAR);
		int month2 = cal.get(Calendar.MONTH);
		int day2 = cal.get(Calendar.DAY_OF_MONTH);
		int age = year2 - year1;
		if (month2 < month1) {
			age = age - 1;
		} else if (month1 == month2) {
			if (day2 < day1) {
				age = age - 1;
			}
		}
		return age;
	}

	@Override

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes through uiHelper first, so Facebook login and permission results are
		// handled before the switch.
		uiHelper.onActivityResult(requestCode, resultCode, data);
		// Cleared on every return, so the next pause closes the activity again.
		authorizingFacebook = false;
		switch (requestCode) {
		case PICK_FRIENDS_ACTIVITY:
			displaySelectedFriends(resultCode);
			break;

		case PICK_LOCATION_ACTIVITY:
			// Uses the same handler as the friends result; displaySelectedFriends checks both the
			// friend and the place selections.
			displaySelectedFriends(resultCode);
			break;

		case PHOTO_PICKER_ID:
			if (resultCode == RESULT_OK) {	
				// Rebuilds the photo lists and thumbnails from the returned paths. Files that fail
				// to decode are skipped in both lists, so they stay aligned. The hint goes back to
				// the default when nothing usable remains.
				String all_path[] = data.getStringArrayExtra("all_path");
				photoPaths = new ArrayList<String>();
				imageViewHolder.removeAllViews();
				photos = new ArrayList<Bitmap>();
				for (String string : all_path) {
					Bitmap photo = decodeFile(new File(string));
					if (photo == null)
						continue;
					photos.add(photo);
					photoPaths.add(string);
					System.out.println(string);
					postText.setHint(R.string.say_something_about_this_photo);
					insertPhoto(photo);
				}
				if(photoPaths.size() == 0)
					postText.setHint(R.string.what_s_on_your_mind_);

			}
			break;
			
		default:
			Session.getActiveSession().onActivityResult(this, requestCode,
					resultCode, data);
			break;
		}
	}


	/**
	 * Adds one square thumbnail, 60 dp on a side with a 10 dp right margin, to the strip. On a
	 * density-2.0 screen that is 120 px with a 20 px margin. The params passed to addView replace
	 * the ones set on the view.
	 */
	private void insertPhoto(Bitmap bm) {
		final int IMAGE_MAX_SIZE = 60;
		int thumb_picture_height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, IMAGE_MAX_SIZE, getResources()
						.getDisplayMetrics());
		int horizontalMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
						.getDisplayMetrics());
		ImageView imageView = new ImageView(this.getApplicationContext());
		imageView.setLayoutParams(new WindowManager.LayoutParams(
				IMAGE_MAX_SIZE, IMAGE_MAX_SIZE));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		imageView.setImageBitmap(bm);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);  
		lp.setMargins(0, 0, horizontalMargin, 0); // left,top,right,bottom 
		lp.width = thumb_picture_height;
		lp.height = thumb_picture_height;
		imageViewHolder.addView(imageView, lp);
		// Tapping a thumbnail reopens the gallery with the current paths, the same as the
		// add-photo button.
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				authorizingFacebook = true;
				Intent i = new Intent(context, CustomGalleryActivity.class);
				i.putExtra("chatHeadHeight", chatheadheight);
				i.putStringArrayListExtra("photoPaths", photoPaths);
				startActivityForResult(i, PHOTO_PICKER_ID);

			}
		});
	}

	/**
	 * Decodes in two passes. The first reads only the bounds. The second decodes with a
	 * power-of-two sample size, halving while both halves stay at least 480 px. For example,
	 * 3264x2448 becomes 1632x1224, then 816x612, and stops there because 408 < 480, so scale is 4.
	 * Returns null on an IOException.
	 */
	private Bitmap decodeFile(File f) {
		try {
			final int REQUIRED_SIZE = 480;
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;

			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE
						|| height_tmp / 2 < REQUIRED_SIZE) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			System.out.println("Width:" + width_tmp + " Height:" + height_tmp);

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			FileInputStream fis2 = new FileInputStream(f);
			Bitmap bitmap = BitmapFactory.decodeStream(fis2, null, o2);
			fis2.close();
			return bitmap;
		} catch (IOException e) {
		}
		return null;
	}

	/**
	 * Takes one selection per call from the application: a non-empty friend list wins over a
	 * place. The taken value is cleared so it isn't read twice. Then forces a rebuild of the text.
	 */
	private void displaySelectedFriends(int resultCode) {
		FriendPickerApplication application = (FriendPickerApplication) getApplication();
		Collection<GraphUser> selection = application.getSelectedUsers();
		GraphPlace place = application.getSelectedPlace();

		if (selection != null && selection.size() > 0) {
			chosenUsers = selection;
			application.setSelectedUsers(null);

		} else if (place != null) {
			chosenLocation = place;
			application.setSelectedPlace(null);
		}
		textChanged = true;
		updateText();
	}

	// Where the tags that updateText appends ("-at ..." or "-with ...") start, or -1
	private static int tagsStart(String text) {
		// Takes the later of the two markers; -1 only when neither occurs. For "Hi-at Park with
		// Ann", "-at " is at 2 and "-with " is absent, so the result is 2; the joined form uses "
		// with ", so only "-at " marks it.
		return Math.max(text.lastIndexOf("-at "), text.lastIndexOf("-with "));
	}

	/**
	 * If the old cursor was inside the tag suffix, it moves to the end of the message; otherwise
	 * it returns to where it was. With no suffix, the selection is left as it is.
	 */
	private void setCursorPosition(int cursorPosition) {
		String text = postText.getText().toString();
		int withIndex = tagsStart(text);
		if (withIndex != -1) {
			if (cursorPosition > withIndex)
				postText.setSelection(message.length());
			else
				postText.setSelection(cursorPosition);

		}
	}

	/**
	 * Rebuilds the field as message plus a styled tag suffix. For message "Hi", place "Park" and
	 * friends Ann and Bob, the text is "Hi-at Park with Ann, Bob": "-at " is gray at 2..6, "Park"
	 * is blue and 1.1x at 6..10, "with" is gray at 11..15, and the names are blue and 1.1x from 16
	 * to the end.
	 */
	private void updateText() {

		int cursorPosition = postText.getSelectionStart();
		String text = postText.getText().toString();
		int withIndex = tagsStart(text);
		if (textChanged) {
			if (withIndex != -1) {
				// Recomputes message from the field first, so an old suffix is never kept inside
				// the message.
				message = text.substring(0, withIndex);
			} else
				message = text;
			if (chosenLocation != null) {
				textChanged = false;
				if (chosenUsers != null) {
					ArrayList<String> names = new ArrayList<String>();
					for (GraphUser user : chosenUsers) {
						names.add(user.getName());
					}
					SpannableStringBuilder stringBuilder = new SpannableStringBuilder(
							message + "-at " + chosenLocation.getName()
									+ " with " + TextUtils.join(", ", names));

					// Start of the " with " part, used together with withIndex to place the spans
					// for the place name and the friend names.
					int index = stringBuilder.toString().lastIndexOf("with");

					withIndex = message.length();
					stringBuilder.setSpan(new RelativeSizeSpan(1.1f), withIndex + 4, index - 1,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					stringBuilder.setSpan(new RelativeSizeSpan(1.1f), index + 5, stringBuilder.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					stringBuilder.setSpan(new ForegroundColorSpan(getResources()
							.getColor(R.color.gray_dark)), withIndex,
							withIndex + 4,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					stringBuilder.setSpan(new ForegroundColorSpan(getResources()
							.getColor(R.color.holo_blue_light)), withIndex + 4,
							index - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					stringBuilder.setSpan(new ForegroundColorSpan(getResources()
							.getColor(R.color.gray_dark)), index,
							index + 4,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					stringBuilder.setSpan(new ForegroundColorSpan(getResources()
							.getColor(R.color.holo_blue_light)), index + 5,
							stringBuilder.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					// setText fires the TextWatcher, which again cuts the suffix off to set
					// message.
					postText.setText(stringBuilder,
							TextView.BufferType.EDITABLE);
				} else {
					SpannableStringBuilder stringBuilder = new SpannableStringBuilder(
							message + "-at " + chosenLocation.getName());
					withIndex = message.length();
					stringBuilder.setSpan(new RelativeSizeSpan(1.1f), withIndex + 4, stringBuilder.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					stringBuilder.setSpan(new ForegroundColorSpan(getResources()
							.getColor(R.color.gray_dark)), withIndex,
							withIndex + 4,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					stringBuilder.setSpan(new ForegroundColorSpan(getResources()
							.getColor(R.color.holo_blue_light)), withIndex + 4,
							stringBuilder.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

					postText.setText(stringBuilder,
							TextView.BufferType.EDITABLE);
				}
			} else if (chosenUsers != null) {
				textChanged = false;
				ArrayList<String> names = new ArrayList<String>();
				for (GraphUser user : chosenUsers) {
					names.add(user.getName());
				}

				SpannableStringBuilder stringBuilder = new SpannableStringBuilder(
						message + "-with " + TextUtils.join(", ", names));
				// The suffix here is "-with ", five characters before the names, so the spans
				// start at withIndex + 5.
				withIndex = message.length();
				stringBuilder.setSpan(new RelativeSizeSpan(1.1f), withIndex + 5, stringBuilder.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				stringBuilder.setSpan(new ForegroundColorSpan(getResources()
						.getColor(R.color.gray_dark)), withIndex,
						withIndex + 5,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				stringBuilder.setSpan(new ForegroundColorSpan(getResources()
						.getColor(R.color.holo_blue_light)), withIndex + 5,
						stringBuilder.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				postText.setText(stringBuilder, TextView.BufferType.EDITABLE);
			} else {
				textChanged = false;
				// With no tags, the field is set to the bare message, which removes any earlier
				// suffix.
				SpannableStringBuilder stringBuilder = new SpannableStringBuilder(
						message);
				postText.setText(stringBuilder, TextView.BufferType.EDITABLE);
			}
			setCursorPosition(cursorPosition);
		} else {
			textChanged = true;
			setCursorPosition(cursorPosition);
		}
	}

	/**
	 * Runs on each session state change while registered. A post waiting on permissions is retried
	 * by the same path it took, chosen by whether photos exist. The flag is cleared first, so a
	 * retry that still lacks the permission asks again and sets it anew.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		// This method will be called each time the session state changes

		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			// Settle up any pending publish action.
			if (pendingPublishReauthorization) {
				pendingPublishReauthorization = false;
				authorizingFacebook = true;
				if (photos != null && photos.size() > 0)
					graphPhotoObject();
				else
					publishStory();

			}
		}
	}

	/**
	 * Closes the session and clears its cached token, unless it is already closed.
	 */
	private void onClickLogout() {
		Session session = Session.getActiveSession();
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// Item ids 0 (Post), 1 (Logout) and 2 (More Apps) must match the cases in
		// onOptionsItemSelected.
		String send = "Post";
		menu.add(Menu.NONE, 0, Menu.NONE, send).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, 1, 1, "Logout").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(Menu.NONE, 2, 2, "More Apps").setShowAsAction(
				MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		MenuItem mi = menu.findItem(2);
		// Rebuilt each time the menu is prepared; case 2 of onOptionsItemSelected opens it.
		rml = Def.revMobLink(this, mi);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			// Set before posting so a permission screen opened by the post does not close this
			// activity.
			authorizingFacebook = true;
			if (photos != null && photos.size() > 0)
				graphPhotoObject();
			else
				publishStory();
			break;
		case 1:
			onClickLogout();
			// The flag is set to false before handing over to FacebookActivity and finishing.
			PortalService.removeViews = false;
			Intent i = new Intent(context, FacebookActivity.class);
			i.putExtra("chatHeadHeight", chatheadheight);
			startActivity(i);
			finish();

			break;
		case 2:
			rml.open();
			break;
		default:
			return false;
		}
		return true;
	}

	/**
	 * Without publish_actions, it asks for it and returns; the callback retries later. With it, it
	 * sends message, privacy, place and friend ids, plus a fixed action link, to me/feed in the
	 * background. On success, tags and text are cleared; on failure, the error is shown and
	 * everything is kept.
	 */
	private void publishStory() {
		Session session = Session.getActiveSession();

		if (session != null) {

			// Check for publish permissions
			List<String> permissions = session.getPermissions();
			if (!isSubsetOf(PERMISSIONS, permissions)) {
				pendingPublishReauthorization = true;
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
						this, PERMISSIONS);
				session.requestNewPublishPermissions(newPermissionsRequest);
				return;
			} else {
				final ProgressBar pg = (ProgressBar) findViewById(R.id.progressBar1);
				pg.setVisibility(View.VISIBLE);
				Bundle postParams = new Bundle();
				if (chosenLocation != null)
					postParams.putString("place", chosenLocation.getId());

				if (chosenUsers != null) {

					ArrayList<String> ids = new ArrayList<String>();
					for (GraphUser user : chosenUsers) {
						ids.add(user.getId());
					}
					// Friend ids are joined with ", ".
					postParams.putString("tags", TextUtils.join(", ", ids));
					if (chosenLocation == null) {
						// Friend tags always go out with a place: when none was chosen, a fixed
						// place id is used.
						postParams.putString("place", "155021662189");
					}
				}

				if (message != null && message.length() > 0)
					postParams.putString("message", message);

				postParams
						.putString(
								"actions",
								"[{'name':'Get Portal','link':'http://www.apps.example/stories/portal.html'}]");

				postParams.putString("privacy", privacy);

				Request.Callback callback = new Request.Callback() {
					public void onCompleted(Response response) {

						FacebookRequestError error = response.getError();
						if (error != null) {
							Toast.makeText(getApplicationContext(),
									error.getErrorMessage(),
									Toast.LENGTH_SHORT).show();
							pg.setVisibility(View.GONE);
						} else {
							chosenLocation = null;
							chosenUsers = null;
							Toast.makeText(getApplicationContext(),
									R.string.message_posted_,
									Toast.LENGTH_LONG).show();
							// Emptying the field fires the TextWatcher, which also resets message
							// to "".
							postText.setText("");
							pg.setVisibility(View.GONE);
						}
					}
				};

				Request request = new Request(session, "me/feed", postParams,
						HttpMethod.POST, callback);

				RequestAsyncTask task = new RequestAsyncTask(request);
				task.execute();
			}

		}

	}

	/**
	 * Uses the same permission check as publishStory. With permission, it hands message, friend
	 * ids, place id, privacy and photo paths to FacebookUploadService, then resets the compose
	 * state right away without waiting for the upload.
	 */
	public void graphPhotoObject() {
		Session session = Session.getActiveSession();

		if (session != null) {

			// Check for publish permissions
			List<String> permissions = session.getPermissions();
			if (!isSubsetOf(PERMISSIONS, permissions)) {
				pendingPublishReauthorization = true;
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
						this, PERMISSIONS);
				session.requestNewPublishPermissions(newPermissionsRequest);
				return;
			} else {
				Intent i = new Intent(this,FacebookUploadService.class);
				
				// Only a null message is left out; an empty string is still passed on.
				if (message != null)
					i.putExtra("message",message);

				if (chosenUsers != null) {

					ArrayList<String> ids = new ArrayList<String>();
					for (GraphUser user : chosenUsers) {
						ids.add(user.getId());
					}
					i.putExtra("chosenUsers", ids);

				}
				if(chosenLocation != null)
					i.putExtra("chosenLocation",chosenLocation.getId());
				
				i.putExtra("privacy",privacy);
				
				i.putExtra("photos",photoPaths);
				
				context.startService(i);
				chosenLocation = null;
				chosenUsers = null;
				photoPaths = new ArrayList<String>();
				photos = new ArrayList<Bitmap>();
				postText.setText("");
				imageViewHolder.removeAllViews();
				postText.setHint(R.string.what_s_on_your_mind_);
				
				Toast.makeText(getApplicationContext(),
						R.string.photo_s_are_uploading_check_notification_bar_for_progress_,
						Toast.LENGTH_LONG).show();
			}

		}

	}

	/**
	 * Builds a bottom sheet with three exclusive audience rows. It opens with the current choice
	 * checked. Each row checks itself, clears the others, closes the sheet and stores its literal
	 * in privacy. Cancel or a touch outside keeps the current value.
	 */
	private void showActionView() {
		myDialog = new Dialog(this,R.style.CustomTheme);
		myDialog.setContentView(R.layout.actionsheet);
		final CheckBox publicCheck = (CheckBox) myDialog
				.findViewById(R.id.publicCB);
		publicCheck.setChecked(false);
		final CheckBox friendCheck = (CheckBox) myDialog
				.findViewById(R.id.friendCB);
		friendCheck.setChecked(false);
		final CheckBox meCheck = (CheckBox) myDialog.findViewById(R.id.meCB);
		meCheck.setChecked(false);

		if (privacy == "{'value':'EVERYONE'}")
			publicCheck.setChecked(true);
		else if (privacy == "{'value':'ALL_FRIENDS'}")
			friendCheck.setChecked(true);
		else if (privacy == "{'value':'SELF'}")
			meCheck.setChecked(true);

		LinearLayout tvPublic = (LinearLayout) myDialog
				.findViewById(R.id.tvPublic);
		tvPublic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				publicCheck.setChecked(true);
				friendCheck.setChecked(false);
				meCheck.setChecked(false);
				myDialog.dismiss();
				privacy = "{'value':'EVERYONE'}";
			}
		});

		LinearLayout tvFriends = (LinearLayout) myDialog
				.findViewById(R.id.tvFriends);
		tvFriends.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				publicCheck.setChecked(false);
				friendCheck.setChecked(true);
				meCheck.setChecked(false);
				myDialog.dismiss();
				privacy = "{'value':'ALL_FRIENDS'}";
			}
		});

		LinearLayout tvMe = (LinearLayout) myDialog.findViewById(R.id.tvMe);
		tvMe.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				publicCheck.setChecked(false);
				friendCheck.setChecked(false);
				meCheck.setChecked(true);
				myDialog.dismiss();
				privacy = "{'value':'SELF'}";
			}
		});
		LinearLayout cancel = (LinearLayout) myDialog
				.findViewById(R.id.cancelLayout);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});
		// Full screen width from onCreate, with gravity set to the bottom after show.
		myDialog.getWindow().getAttributes().width = width;
		myDialog.setCanceledOnTouchOutside(true);
		myDialog.show();
		myDialog.getWindow().setGravity(Gravity.BOTTOM);
	}

	/**
	 * True when every element of subset is found in superset; an empty subset gives true.
	 */
	private boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Forwards to uiHelper so the Facebook session state is saved with the activity.
		uiHelper.onSaveInstanceState(outState);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Lets uiHelper release its session tracking when the activity goes away.
		uiHelper.onDestroy();

	}
	
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 1.0f;
		params.dimAmount = 0f;
		params.x = def.intToDP(context, 0);

        
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
        	actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }
       
        
		params.y = getIntent().getIntExtra("chatHeadHeight", 100) + actionBarHeight;
		
		params.height = def.screenHeight(context) - params.y;
		params.width = def.screenWidth(context);
		getWindow().setAttributes(params);
		
		getWindow().setLayout(def.screenWidth(context), def.screenHeight(context) - params.y);
	}

}

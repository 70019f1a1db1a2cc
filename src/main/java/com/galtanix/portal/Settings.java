/*
 * Shows the app's preference screen in a window placed below the action bar and the chat head, and
 * links several preferences to live changes in PortalService. onCreate sizes and positions the
 * window from the launching intent's chatHeadHeight extra. It also stores the application context
 * and that intent in static fields, which the nested fragment reads when it sets up its listeners.
 * The lifecycle hooks drive PortalService.removeViews: they set it true on resume and false before
 * finishing through back or home, and onPause calls PortalService.removeViews().
 */
package com.galtanix.portal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

public class Settings extends SherlockPreferenceActivity{
	
	/**
	 * Points at the most recently created instance; it is assigned in onCreate and never cleared
	 * here.
	 */
	public static PreferenceActivity aboutSettings;
	/**
	 * Application context shared with MyPreferenceFragment; it must be set in onCreate before the
	 * fragment transaction, because the fragment reads it in its own onCreate.
	 */
	static Context context;
	/**
	 * Instance whose startForeground and stopForeground the persist listeners call.
	 */
	static PortalService ps = new PortalService();
	/**
	 * Launching intent, kept static so the fragment's click listeners can forward its
	 * chatHeadHeight extra to the screens they start.
	 */
	static Intent intent;
	Def d = new Def();

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
				
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.alpha = 1f;
		params.dimAmount = 0.0f;
		// Window top sits at actionBarHeight plus chatHeadHeight. For example, a 96 px action bar
		// and no extra gives y = 96 + 100 = 196, and the height becomes screen height minus 196,
		// so the window fills the rest of the screen below the chat head.
		params.x = d.intToDP(context, 0);
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		// If the theme has no actionBarSize attribute, actionBarHeight stays 0 and only the chat
		// head height offsets the window.
		if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
		{
		    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
		}
		aboutSettings = this;
		intent = getIntent();
		params.y = actionBarHeight + intent.getIntExtra("chatHeadHeight", 100);
		
		params.height = d.screenHeight(context) - params.y;		
		params.width = d.screenWidth(context);
		getWindow().setAttributes(params);
		getWindow().setLayout(d.screenWidth(context), d.screenHeight(context) - params.y);
		
		// The fragment replaces the whole content area, so the activity needs no layout of its
		// own.
		getFragmentManager().beginTransaction().replace(android.R.id.content,	new MyPreferenceFragment()).commit();		
		
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
	}
	
	// event handling for ActionBar
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
	    switch (item.getItemId()) {
	    case android.R.id.home: // when back arrow pressed on top
	    	// Clearing the flag before finish() means the onPause that follows calls
	    	// PortalService.removeViews() while the flag is false, not the true value set in
	    	// onResume.
	    	PortalService.removeViews = false;
	        finish();
	        break;
	    default:
	        result = super.onOptionsItemSelected(item);
	    }
	    return result;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean result = true;
	    // Back is consumed here (returns true) and takes the same path as the home arrow. Every
	    // other key goes to the superclass.
	    if (keyCode == KeyEvent.KEYCODE_BACK) { // when back button pressed
	    	PortalService.removeViews = false;
	    	finish();
	    } else {
	        result = super.onKeyDown(keyCode, event);
	    }
	    return result;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Set on every resume, so any pause not preceded by one of the explicit exits (back, home
		// arrow, or a fragment link) reaches onPause with the flag true.
		PortalService.removeViews = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		PortalService.removeViews();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Repeats the onCreate window geometry so the size follows the new screen dimensions after
		// rotation. It reads the extra from a fresh getIntent() rather than the static field.
		final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.alpha = 1f;
        params.dimAmount = 0.0f;
        params.x = d.intToDP(context, 0);
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
    	if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
    	{
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
    	}
        Intent intent = getIntent();
		params.y = actionBarHeight + intent.getIntExtra("chatHeadHeight", 100);
		
		params.height = d.screenHeight(context) - params.y;		
		params.width = d.screenWidth(context);
		getWindow().setAttributes(params);
		getWindow().setLayout(d.screenWidth(context), d.screenHeight(context) - params.y);
	}
	
	/**
	 * Builds the preference list from aboutsettings and attaches listeners that apply changes
	 * directly to the running PortalService and its chat head views.
	 */
	public static class MyPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			final Def d = new Def();
			final SharedPreferences pref = PreferenceManager
		            .getDefaultSharedPreferences(context);
	        // With readAgain true, the XML defaults are re-read each time the screen opens, but
	        // keys that already hold a value keep it.
	        addPreferencesFromResource(R.xml.aboutsettings);
	        
	        // set default values from XML resource if first time starting
	        PreferenceManager.setDefaultValues(context, R.xml.aboutsettings, true);
	        
	        CheckBoxPreference persist = (CheckBoxPreference) findPreference("persist");
	        final CheckBoxPreference persistHide = (CheckBoxPreference) findPreference("persistHide");
	        
	        // if not persistent then make persistHide off
	        if (!pref.getBoolean("persist", false)) {
	        	// persistHide can only be toggled while persist is on. The two listeners below
	        	// keep this rule in sync.
	        	persistHide.setEnabled(false);
	        }
	        
	        persist.setOnPreferenceChangeListener(
	        		new Preference.OnPreferenceChangeListener() {
	        			public boolean onPreferenceChange(Preference preference, Object newValue) {
	        				// onPreferenceChange runs before the new value is saved, so this reads
	        				// the old value: a stored true means persist is being turned off, so
	        				// foreground mode stops and persistHide is disabled, and the reverse
	        				// for false.
	        				if (pref.getBoolean("persist", false)) {
	        					persistHide.setEnabled(false);
	        					ps.stopForeground(context);
	        				} else {
	        					persistHide.setEnabled(true);
	        					ps.startForeground(context);
	        				}
	        				return true;
	        			}
	        		});
	        
	        persistHide.setOnPreferenceChangeListener(
	        		new Preference.OnPreferenceChangeListener() {
	        			public boolean onPreferenceChange(Preference preference, Object newValue) {
	        				// Stops and restarts foreground mode on every persistHide change. The
	        				// new checkbox value is not yet stored when this runs.
	        				ps.stopForeground(context);
	        				ps.startForeground(context);
	        				return true;
	        			}
	        		});
	        
	        Preference myPref = findPreference("hideshow");
	        myPref.setEnabled(true);
	        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	                public boolean onPreferenceClick(Preference preference) {
	                	// Cleared before leaving so the pause triggered by the new activity takes
	                	// the false branch of removeViews. The callout listener below does the
	                	// same.
	                	PortalService.removeViews = false;
	                        
	                		Intent i = new Intent(context, Apps.class);
	                		// NEW_TASK is needed because the activity is started from the
	                		// application context rather than from an activity.
	                		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            			i.putExtra("chatHeadHeight", intent.getIntExtra("chatHeadHeight", 100));
	                        context.startActivity(i);
	                        
	                        return true;
	                }
	        });
	        
	        Preference callout = (Preference) findPreference("hideCalloutApps");
	        // The callout screen can be opened only when Def.isAccessibilityEnabled reports true.
	        // Otherwise the entry stays visible but disabled.
	        if (Def.isAccessibilityEnabled(context)) {
	        	callout.setEnabled(true);
	        	callout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
	                public boolean onPreferenceClick(Preference preference) {
	                	PortalService.removeViews = false;
	                        
	                		Intent i = new Intent(context, CalloutApps.class);
	                		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            			i.putExtra("chatHeadHeight", intent.getIntExtra("chatHeadHeight", 100));
	                        context.startActivity(i);
	                        
	                        return true;
	                }
	        	});
	        } else {
	        	callout.setEnabled(false);
	        }
	        
	        ColorPickerPreference ringColor = (ColorPickerPreference) findPreference("ringColor");
	        ringColor.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                	// Repaints the ring on the live chat head view, using a stroke width from
                	// intToDP(context, 4) and the colour stored under ringColor, with
                	// holo_blue_light as the fallback. Returning false stops the preference
                	// framework from applying newValue itself.
                	View chatHeadRing = PortalService.chatHead.findViewById(R.id.chatHeadOutline);
                	GradientDrawable gd = (GradientDrawable) chatHeadRing.getBackground();
            		gd.setStroke(d.intToDP(context, 4), pref.getInt("ringColor", context.getResources().getColor(R.color.holo_blue_light)));
            		
                	return false;
                }
	        });
	        
	        ColorPickerPreference portalBgColor = (ColorPickerPreference) findPreference("portalBgColor");
	        portalBgColor.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                	// Recolours the chat head background from the stored portalBgColor, with
                	// portal_bg as the fallback. Returning false likewise keeps the framework from
                	// applying newValue.
                	View chatHeadBG = PortalService.chatHead.findViewById(R.id.chatHeadBg);
                	GradientDrawable gd = (GradientDrawable) chatHeadBG.getBackground();
            		gd.setColor(pref.getInt("portalBgColor", context.getResources().getColor(R.color.portal_bg)));
            		
                	return false;
                }
	        });
	        
	        CheckBoxPreference autoHide = (CheckBoxPreference) findPreference("autohide");
	        autoHide.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	        	public boolean onPreferenceChange(Preference preference, Object newValue) {
	        		// A CheckBoxPreference delivers its new state as a Boolean, which is passed
	        		// straight to the service's autoHide.
	        		PortalService.getPortalService().autoHide((Boolean) newValue);
	        		return true;
	        	}
	        });
		}
	}

}

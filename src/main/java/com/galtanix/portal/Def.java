package com.galtanix.portal;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.actionbarsherlock.view.MenuItem;
import com.revmob.RevMob;
import com.revmob.RevMobAdsListener;
import com.revmob.RevMobTestingMode;
import com.revmob.ads.link.RevMobLink;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class Def {

    public final String ITEM_SKU = "com.galtanix.portal.remove.ads";
    public String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    public static final String AGE_PREF = "dfs53sfd8es5";
    public static final String BIRTHDAY_PREF = "jksial34jks";
    public static final String GENDER_PREF = "iejsycj3j7j3h2";
    public static final String FBURL_PREF = "5dakf97x776";
    public static final String REVMOB_APP_ID = "YOUR_REVMOB_APP_ID";
    public static RevMobTestingMode revMobTesting = RevMobTestingMode.DISABLED; // ENABLED, etc
    public static RevMobTestingMode resetRevMobTesting = RevMobTestingMode.DISABLED;

    public static RevMobLink revMobLink(final Activity act, final MenuItem item) {

        RevMob revmob = RevMob.start(act, REVMOB_APP_ID);

        revmob.setTestingMode(revMobTesting);

        RevMobAdsListener listener = new RevMobAdsListener() {

            @Override
            public void onRevMobAdReceived() {
                Log.i("[RevMob]", "onAdReceived");
            }

            @Override
            public void onRevMobAdNotReceived(String message) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        item.setVisible(false);
                    }
                });
            }

            @Override
            public void onRevMobAdDismiss() {
            }

            @Override
            public void onRevMobAdDisplayed() {
            }

            @Override
            public void onRevMobAdClicked() {
            }

        };

        RevMobLink link = revmob.createAdLink(act, listener);

        return link;

    }

    public int intToDP(Context context, int height) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, context.getResources().getDisplayMetrics());
    }

    public int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    public int screenHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getHeight();
    }

    public int screenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        return display.getWidth();
    }

    // Lays a portal screen out under the chat head, filling the rest of the screen
    public void placeScreen(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = activity.getWindow().getAttributes();
        params.alpha = 1.0f;
        params.dimAmount = 0.0f;
        params.x = 0;
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
        }
        params.y = activity.getIntent().getIntExtra("chatHeadHeight", 100) + actionBarHeight;
        params.height = screenHeight(activity) - params.y;
        params.width = screenWidth(activity);
        activity.getWindow().setAttributes(params);
        activity.getWindow().setLayout(params.width, params.height);
    }

    public ArrayList<String> loadArray(String pref, String arrayName, Context context) {

        SharedPreferences prefs = context.getSharedPreferences(pref, 0);
        int size = prefs.getInt(arrayName + "_size", 0);
        ArrayList<String> array = new ArrayList<String>();
        for (int i = 0; i < size; i++)
            array.add(prefs.getString(arrayName + "_" + i, null));
        return array;

    }

    public boolean saveArray(String pref, String arrayName, ArrayList<String> array, Context context) {

        SharedPreferences prefs = context.getSharedPreferences(pref, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
        editor.putInt(arrayName + "_size", array.size());
        for (int i = 0; i < array.size(); i++)
            editor.putString(arrayName + "_" + i, array.get(i));
        return editor.commit();
    }

    public static String getContactName(Context context, String contactId) {
        String contact = "";
        ContentResolver cr = context.getContentResolver();
        Cursor crCon = cr.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + " = ?",
                new String[] { contactId }, null);
        if (crCon.moveToNext()) {
            int nameIndex = crCon.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            contact = crCon.getString(nameIndex);
        }
        crCon.close();
        return contact;
    }

    public static String getContactId(Context context, String number) {
        String contactId = "0";
        String contactNumber = Uri.encode(number);
        ContentResolver cr = context.getContentResolver();
        Uri contUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, contactNumber);
        String[] projection = new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.PhoneLookup._ID };
        Cursor crCon = cr.query(contUri, projection, null, null, null);
        while (crCon.moveToNext()) {
            contactId = String.valueOf(crCon.getInt(crCon.getColumnIndex(ContactsContract.Contacts._ID)));
        }
        crCon.close();
        return contactId;
    }

    public static String getMMSAddress(Context context, String id) {
        // type 137 is the sender address of the message
        String selectionAdd = "type=137 AND msg_id=?";
        String uriStr = MessageFormat.format("content://mms/{0}/addr", id);
        Uri uriAddress = Uri.parse(uriStr);
        String[] columns = { "address" };
        Cursor cursor = context.getContentResolver().query(uriAddress, columns, selectionAdd, new String[] { id }, null);
        String name = "";
        if (cursor.moveToFirst()) {
            do {
                String tmp = cursor.getString(cursor.getColumnIndex("address"));
                if (tmp != null) {
                    name = tmp;
                    break;
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return name;
    }

    public boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PortalService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAccessibilityEnabled(Context context) {

        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> runningServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityEvent.TYPES_ALL_MASK);
        for (AccessibilityServiceInfo service : runningServices)
            if ("com.galtanix.portal/.utilities.NotificationManager".equals(service.getId()))
                return true;

        return false;

    }

}

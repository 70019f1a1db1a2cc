package com.galtanix.portal.utilities;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.galtanix.portal.PortalService;
import com.galtanix.portal.R;
import com.galtanix.portal.facebook.FriendPickerApplication;
import com.galtanix.portal.sms.SMSContentObserver;


// Hands other apps' notifications to the callout beside the chat head
public class NotificationManager extends AccessibilityService {

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		String pname = String.valueOf(event.getPackageName());
		if (event.getEventType() != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED || !(event.getParcelableData() instanceof Notification)
				|| pname.equals(getPackageName()) || !FriendPickerApplication.getDatabaseHandler().showCallout(pname)
				|| PortalService.getPortalService() == null)
			return;
		Notification notification = (Notification) event.getParcelableData();
		CharSequence message = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
		if (message == null)
			message = TextUtils.join(" ", event.getText());
		PackageManager pm = getPackageManager();
		try {
			ApplicationInfo app = pm.getApplicationInfo(pname, 0);
			Drawable icon = app.loadIcon(pm);
			Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
			icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
			icon.draw(new Canvas(bitmap));
			FriendPickerApplication.getApplication().addNotification(new NotificationsHolder(bitmap, SMSContentObserver.time(), pm.getApplicationLabel(app).toString(),
					message.toString(), notification.contentIntent, "", "", pname));
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}
		PortalService.getPortalService().showCallout(this, 0);
		PortalService.notifyUser();
	}

	@Override
	public void onInterrupt() {
	}

	// Counts the unread messages and shows the count on the chat head
	public class msgBadgeTask extends AsyncTask<Void, Void, Integer> {
		Context context;

		public msgBadgeTask(Context context) {
			this.context = context;
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			Cursor c = context.getContentResolver().query(Uri.parse("content://sms"), null, "read = 0 AND type = 1", null, null);
			int count = c.getCount();
			c.close();
			return count;
		}

		@Override
		protected void onPostExecute(Integer count) {
			TextView badge = (TextView) PortalService.chatHead.findViewById(R.id.chatHeadBadge);
			badge.setText(String.valueOf(count));
			badge.setVisibility((count == 0) ? View.GONE : View.VISIBLE);
		}
	}
}

package com.galtanix.portal.utilities;

import android.app.PendingIntent;
import android.graphics.Bitmap;

// One notification shown in the callout beside the chat head
public class NotificationsHolder {
	public Bitmap icon;
	public String time;
	public String title;
	public String message;
	public PendingIntent intent;
	public String kind;
	public String address;
	public String packageName;

	public NotificationsHolder(Bitmap icon, String time, String title, String message, PendingIntent intent, String kind, String address,
			String packageName) {
		this.icon = icon;
		this.time = time;
		this.title = title;
		this.message = message;
		this.intent = intent;
		this.kind = kind;
		this.address = address;
		this.packageName = packageName;
	}
}

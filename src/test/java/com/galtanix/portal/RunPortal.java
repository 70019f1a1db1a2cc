package com.galtanix.portal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Application;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

// The start: runs the app in Robolectric, its host, as a phone would, and shows what is on screen.
// mvn -B test -Dtest=RunPortal (see README)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunPortal extends PortalTest {

	@Test
	public void run() throws Exception {
		insert("content://com.android.contacts/contacts", "display_name", "Ada Lovelace");
		insert("content://com.android.contacts/data/phones", "contact_id", 1, "data1", "5551234567", "data2", 2);
		insert("content://sms/inbox", "address", "5551234567", "date", System.currentTimeMillis(), "body", "Are you coming tonight?", "read", 0);

		// The launcher's intent, through the manifest
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ResolveInfo start = context.getPackageManager().resolveActivity(launcher, 0);
		launcher.setClassName(context, start.activityInfo.name);
		Robolectric.buildActivity(Class.forName(start.activityInfo.name).asSubclass(android.app.Activity.class), launcher).setup();

		// The host's part: create the service that the app started
		Intent started = shadowOf((Application) context).getNextStartedService();
		Robolectric.buildService(PortalService.class, started).create().startCommand(0, 1);
		idle();
		// Tap the chat head: the portal opens beneath it
		PortalService.chatHead.performClick();
		idle();

		WindowManager wm = (WindowManager) PortalService.getPortalService().getSystemService(android.content.Context.WINDOW_SERVICE);
		List<View> windows = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
		for (int i = 0; i < windows.size(); i++) {
			View window = windows.get(i);
			System.out.println("Window " + i + " (" + window.getClass().getSimpleName() + "):");
			print(window, "  ");
			ViewGroup.LayoutParams size = window.getLayoutParams();
			window.measure(View.MeasureSpec.makeMeasureSpec((size.width > 0) ? size.width : 480, View.MeasureSpec.EXACTLY),
					(size.height > 0) ? View.MeasureSpec.makeMeasureSpec(size.height, View.MeasureSpec.EXACTLY) : View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
			window.layout(0, 0, Math.max(1, window.getMeasuredWidth()), Math.max(1, window.getMeasuredHeight()));
			Bitmap picture = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(picture));
			FileOutputStream png = new FileOutputStream("target/window-" + i + ".png");
			picture.compress(Bitmap.CompressFormat.PNG, 100, png);
			png.close();
			System.out.println("  saved target/window-" + i + ".png");
		}
	}

	static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}

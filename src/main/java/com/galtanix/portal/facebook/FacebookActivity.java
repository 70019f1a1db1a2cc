package com.galtanix.portal.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockActivity;
import com.facebook.Session;
import com.facebook.SessionState;
import com.galtanix.portal.Def;
import com.galtanix.portal.PortalService;

import java.util.Arrays;

// Facebook sign-in; once the session is open, the post screen
public class FacebookActivity extends SherlockActivity {

	public static SherlockActivity facebookActivity;
	Def d = new Def();

	private Session.StatusCallback statusCallback = new Session.StatusCallback() {
		public void call(Session session, SessionState state, Exception exception) {
			if (session.isOpened())
				showPost();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		facebookActivity = this;
		d.placeScreen(this);
		Session session = Session.getActiveSession();
		if (session == null || session.isClosed()) {
			session = new Session(this);
			Session.setActiveSession(session);
		}
		if (session.isOpened())
			showPost();
		else
			session.openForRead(new Session.OpenRequest(this).setPermissions(Arrays.asList("user_birthday", "user_friends"))
					.setCallback(statusCallback));
	}

	void showPost() {
		PortalService.removeViews = false;
		Intent i = new Intent(this, FacebookPostActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("chatHeadHeight", getIntent().getIntExtra("chatHeadHeight", 100));
		startActivity(i);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			PortalService.removeViews = false;
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

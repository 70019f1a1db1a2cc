package com.galtanix.portal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Start extends Activity {

	Def d = new Def();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!d.isMyServiceRunning(this))
			startService(new Intent(this, PortalService.class));
		finish();
	}
}

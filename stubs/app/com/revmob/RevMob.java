// Stand-in for the RevMob ad SDK (an ad service, not rebuilt): there is no ad server here, so no ad is ever received.
package com.revmob;

import android.app.Activity;

import com.revmob.ads.link.RevMobLink;

public class RevMob {

	public static RevMob start(Activity activity, String appId) {
		return new RevMob();
	}

	public void setTestingMode(RevMobTestingMode mode) {
	}

	public RevMobLink createAdLink(Activity activity, RevMobAdsListener listener) {
		listener.onRevMobAdNotReceived("No ad server");
		return new RevMobLink();
	}
}

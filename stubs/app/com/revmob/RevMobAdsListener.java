// Stand-in for the RevMob ad SDK (an ad service, not rebuilt): the listener its callers implement.
package com.revmob;

public interface RevMobAdsListener {
	void onRevMobAdReceived();

	void onRevMobAdNotReceived(String message);

	void onRevMobAdDismiss();

	void onRevMobAdDisplayed();

	void onRevMobAdClicked();
}

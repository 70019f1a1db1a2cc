// Stand-in for the RevMob ad SDK (an ad service, not rebuilt): a link to an ad that never arrived, so opening it shows nothing.
package com.revmob.ads.link;

public class RevMobLink {
	public void open() {
	}
}

// Stand-in for the RevMob ad SDK (an ad service, not rebuilt).
package com.revmob;

public enum RevMobTestingMode {
	DISABLED
}

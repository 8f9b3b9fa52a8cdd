/*
 * Stand-in for the ad service's banner size. The ad service is not rebuilt.
 */
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
}

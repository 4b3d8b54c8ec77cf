// Stand-in for the ad SDK's AdSize (no registry serves that SDK): a banner's height in dp.
package com.facebook.ads;

public class AdSize {
	public static final AdSize BANNER_HEIGHT_90 = new AdSize(90);

	final int height;

	private AdSize(int height) {
		this.height = height;
	}
}

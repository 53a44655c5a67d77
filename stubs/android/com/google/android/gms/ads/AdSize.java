// Stand-in for AdMob's banner size (com.google.android.gms.ads.AdSize): only the BANNER constant
// (320x50 dp) that the tablet published-polls screen passes to AdView.setAdSize.
package com.google.android.gms.ads;

public class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);

	private final int width;
	private final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}

// Stand-in for AdMob's ad request (com.google.android.gms.ads.AdRequest): an empty value made by
// new AdRequest.Builder().build(), handed to AdView.loadAd / InterstitialAd.loadAd, which show no ad.
package com.google.android.gms.ads;

public class AdRequest {

	private AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}

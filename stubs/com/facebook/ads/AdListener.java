// Stand-in for the ad SDK's AdListener (no registry serves that SDK). The stand-in AdView loads
// nothing, so none of these is ever called.
package com.facebook.ads;

public interface AdListener {
	void onError(Ad ad, AdError error);

	void onAdLoaded(Ad ad);

	void onAdClicked(Ad ad);

	void onLoggingImpression(Ad ad);
}

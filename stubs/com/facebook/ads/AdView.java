// Stand-in for the ad SDK's AdView (no registry serves that SDK): an empty banner place of the
// size's height. It reaches no ad service, so loadAd() loads nothing and no listener is called.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private final AdSize adSize;

	public AdView(Context context, String placementId, AdSize adSize) {
		super(context);
		this.adSize = adSize;
	}

	/**
	 * Does nothing in this stub, unlike the SDK, which requests an ad.
	 */
	public void loadAd() {
	}

	public AdViewLoadConfigBuilder buildLoadAdConfig() {
		return new AdViewLoadConfigBuilder();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = Math.round(adSize.height * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	public class AdViewLoadConfigBuilder {
		// No ad ever loads, so the listener is never called and need not be kept.
		public AdViewLoadConfigBuilder withAdListener(AdListener adListener) {
			return this;
		}
	}
}

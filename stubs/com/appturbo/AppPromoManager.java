// Stand-in for the promotion manager's AppPromoManager (no registry serves it). It knows of no
// running promotion, so checking the promotion period unlocks nothing.
package com.appturbo;

import android.app.Activity;

public class AppPromoManager {
	private static final AppPromoManager INSTANCE = new AppPromoManager();

	public static AppPromoManager getInstance() {
		return INSTANCE;
	}

	public void CheckPromoPeriod(Activity activity) {
	}
}

/*
 * Converts an ad response into an AdSizer and passes it to the wrapped callback, which receives
 * null when the response is null or has no content to pick. A valid response becomes an HTML
 * banner; otherwise one item is picked and rendered natively through an InterstitialAdFactory.
 */
package com.appbrain.core;

import android.content.Context;
import android.text.TextUtils;

import app.support.Callback;

final class ResultCallback implements Callback {
	final Callback callback;
	final Context context;
	final BannerConfig config;

	ResultCallback(Callback callback, Context context, BannerConfig config) {
		this.callback = callback;
		this.context = context;
		this.config = config;
	}

	@Override
	public void onResult(Object val) {
		AdResponse adResponse = (AdResponse) val;

		AdSizer adSizer = null;
		if (adResponse != null) {
			if (adResponse.isValid()) {
				adSizer = HtmlBanner.createBanner(context, config, adResponse);
			} else {
				AdItem toShow = adResponse.pickContent();
				if (toShow != null) {
					config.getListener();
					int selectedIndex = config.getAppDesign();
					boolean hasExtraData = !TextUtils.isEmpty(toShow.extraData);

					// The configured design is replaced when it is outside 0 to 3, or when it is
					// excluded for an item without extra data; for example, a design of 5 is
					// always re-picked.
					if (selectedIndex < 0 || selectedIndex >= 4
							|| (!hasExtraData && BannerRenderers.isExcluded(selectedIndex))) {
						selectedIndex = BannerRenderers.pickIndex(hasExtraData);
					}

					BannerRenderers.BannerRenderer renderer = BannerRenderers.rendererForIndex(selectedIndex);

					// Only renderers that fill the parent use the configured color scheme.
					int index =
							renderer.getFillsParent() ? config.getColorScheme() : 0;
					adSizer =
							new InterstitialAdFactory(context, selectedIndex, index, renderer, config, toShow, false);
				}
			}
		}

		callback.onResult(adSizer);
	}

}

/*
 * Turns one picked offer into a rendered interstitial view. createAdView chooses a layout from the
 * requested size, unless useDefault forces the default one. A VERTICAL layout swaps in type 7 with
 * the default renderer, and INVALID yields null. It then builds the tracking query, wires a click
 * listener that opens the offer through openOffer and destroys the banner config, resolves the
 * image URL for the given height, and hands everything to the chosen renderer.
 */
package com.appbrain.core;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import support.ImageSizer;
import app.support.MainThread;

/**
 * Knows how to build an interstitial ad based on the specified style.
 */
public final class InterstitialAdFactory extends AdSizer {
	private final BannerRenderers.BannerRenderer style;
	private final BannerConfig viewData;
	private final AdItem offer;
	private final boolean useDefault;
	private final Context context;
	private final int defaultType;
	private final int index;

	InterstitialAdFactory(Context context, int type, int index, BannerRenderers.BannerRenderer style,
			BannerConfig viewData, AdItem offer, boolean useDefault) {
		this.context = context;
		this.defaultType = type;
		this.index = index;
		this.style = style;
		this.viewData = viewData;
		this.offer = offer;
		this.useDefault = useDefault;
	}

	/**
	 * Always launches the target through CarrierInfo; the analytics call is made only when
	 * followTarget is true.
	 */
	public static void openOffer(Activity context, String installedPackage, String targetUrl,
			boolean followTarget, String clickedPackage, int itemPosition, String trackingTag) {
		CarrierInfo.launch(context, targetUrl,
				new CarrierInfo.LaunchParams(followTarget, installedPackage, trackingTag, clickedPackage, itemPosition));
		if (followTarget) {
			Analytics.getInstance().logOffer(installedPackage, trackingTag, clickedPackage);
		}
	}

	@Override
	public AdViewHolder createAdView(int width, int height) {
		final int type;
		BannerRenderers.BannerRenderer renderer;
		switch (useDefault ? AdLayout.DEFAULT : getAdLayout(width, height)) {
		case VERTICAL:
			type = 7;
			renderer = BannerRenderers.DEFAULT_RENDERER;
			break;
		case INVALID:
			return null;
		case DEFAULT:
		default:
			type = defaultType;
			renderer = style;
			break;
		}
		BannerRenderers.ColorScheme colorScheme = BannerRenderers.COLOR_SCHEMES[index];
		QueryBuilder queryBuilder =
				new QueryBuilder().withBannerType(type * 1000 + 4096 + index);
		// Id and tracking tag are added only when the config carries an ad id; otherwise neither
		// is added.
		if (viewData.getAdId() != null) {
			queryBuilder.withId(viewData.getAdId().getId());
			queryBuilder.withTag(AdUrlUtil.trackingTag(viewData.getTrackingData()));
		}
		final String query = offer.category + queryBuilder.toString();

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openOffer(
						MainThread.getActivity(context),
						offer.packageName,
						offer.targetUrl,
						offer.followTarget,
						offer.title,
						offer.position,
						query);
				viewData.destroy();
			}
		};

		BannerRenderers.AppInfo appInfo =
				new BannerRenderers.AppInfo(offer.iconUrl, offer.imageUrl, offer.description, clickListener);
		String imageUrl = ImageSizer.build(offer.extraData, height, ImageSizer.Dimension.HEIGHT);
		// Relative image paths are made absolute against the ad server, and other URLs pass
		// through unchanged.
		if (imageUrl.startsWith("/")) {
			imageUrl = ServerUrls.AD_SERVER + imageUrl;
		}
		BannerRenderers.AppAd appAd = new BannerRenderers.AppAd(appInfo, imageUrl, colorScheme, width, height);
		View view = renderer.createView(context, appAd);
		return new AdViewHolder(view, query);
	}
}

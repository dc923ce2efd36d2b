/*
 * Builds a locally rendered text banner from a BannerConfig: the layout chosen for the given size
 * selects a renderer, the config supplies color scheme, title and button text, and these indices
 * are packed into one style number. That number goes with the click request sent through AdUrlUtil
 * and into the report query used as the view holder's label. An INVALID layout yields no view.
 */
package com.appbrain.core;

import android.content.Context;
import android.view.View;

import app.ads.AdConfig;
import app.ads.AdId;
import proto.AdFormat;
import app.support.MainThread;

public final class BannerViewFactory extends AdSizer {

    private final Context context;

    private final BannerConfig config;

    /**
     * LocalizedStrings ids for titles, indexed by the config's title index, so that index must
     * stay within 0 to 3.
     */
    static final int[] TITLE_STRING_IDS = {0, 1, 2, 3};

    /**
     * LocalizedStrings ids for button texts, indexed by the config's button text index, so that
     * index must stay within 0 to 2.
     */
    static final int[] BUTTON_STRING_IDS = {23, 4, 24};

    private BannerViewFactory(Context context, BannerConfig bannerConfig) {
        this.context = context;
        this.config = bannerConfig;
    }

    public static BannerViewFactory create(Context context, BannerConfig bannerConfig) {
        return new BannerViewFactory(context, bannerConfig);
    }

    @Override
    public final AdViewHolder createAdView(int width, int height) {
        AdLayout layout = getAdLayout(width, height);
        BannerRenderers.AdRenderer renderer;
        int styleIndex;
        // A vertical layout always uses the default renderer and reports style 7, whatever style
        // the config holds.
        if (layout == AdLayout.VERTICAL) {
            renderer = BannerRenderers.defaultStyle;
            styleIndex = 7;
        } else {
            if (layout == AdLayout.INVALID) {
                return null;
            }
            styleIndex = this.config.getStyleIndex();
            renderer = BannerRenderers.styles[styleIndex];
        }
        AdId adId = this.config.getAdId();
        // Packs the chosen colors, style, title and button text into one number.
        final int adStyleFlags = this.config.getColorSchemeIndex() + (styleIndex * 16) + (this.config.getTitleIndex() * 128) + (this.config.getButtonTextIndex() * 1024);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AdConfig adConfig = new AdConfig();
                adConfig.setAdId(adId);
                adConfig.setTrackingData(BannerViewFactory.this.config.getTrackingData());
                AdUrlUtil.AdClickRequest clickRequest = new AdUrlUtil.AdClickRequest(new InterstitialOptions(adConfig), AdFormat.BANNER);
                clickRequest.styleFlags = adStyleFlags;
                clickRequest.fromBanner = true;
                // The click is handled before the config is told about it, using the unwrapped
                // context.
                AdUrlUtil.handleClick(MainThread.unwrapContext(BannerViewFactory.this.context), clickRequest);
                BannerViewFactory.this.config.notifyClick();
            }
        };
        BannerRenderers.ColorScheme colorScheme = BannerRenderers.colorSchemes[this.config.getColorSchemeIndex()];
        String language = this.context.getResources().getConfiguration().locale.getLanguage();
        BannerRenderers.TextAd textAd = new BannerRenderers.TextAd(
                LocalizedStrings.get(TITLE_STRING_IDS[this.config.getTitleIndex()], language),
                LocalizedStrings.get(BUTTON_STRING_IDS[this.config.getButtonTextIndex()], language),
                colorScheme,
                width,
                height,
                onClickListener
        );
        View view = renderer.createView(this.context, textAd);
        SampleReporter.QueryBuilder query = new SampleReporter.QueryBuilder().withBannerType(adStyleFlags);
        // Id and tag are added to the report query only when the config has an ad id.
        if (adId != null) {
            query.withId(adId.getValue());
            query.withTag(AdUrlUtil.formatTrackingData(this.config.getTrackingData()));
        }
        return new AdViewHolder(view, query.toString());
    }
}

/*
 * Drives one banner slot: resume decides, at once or after SampleCheckTask, whether to fetch an ad
 * through AdResponseCache or build a local BannerViewFactory banner, and either result goes to
 * setAdResult. setAdResult lays out a view sized to the last width and height from the host, then
 * finishLoad logs an impression if allowed and clears the in-progress flag. resize turns the
 * host's measure specs into exact sizes and re-runs layout directly or by posting it to the host.
 * An impression is reported at most once per controller.
 */
package com.appbrain.core;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import ads.BannerSize;
import proto.AdFormat;
import app.support.Callback;
import app.support.ClientInfo;
import app.support.DebugLog;
import app.support.DisplayUtil;
import app.support.MainThread;

public final class BannerAdController implements BannerController {
    private final BannerHost host;

    /**
     * View holder made by the last applyLayout; each call replaces it with a new view.
     */
    private AdSizer.AdViewHolder currentBanner;

    /**
     * Source of banner views; null means nothing to show.
     */
    private AdSizer adResult;
    final BannerConfig request;
    /**
     * Last max width and height read from the host; they start at 0 until updateSizeIfChanged
     * reads the host.
     */
    private int width;
    private int height;
    private boolean impressionSent = false;
    private boolean hasStarted = false;
    /**
     * Set while resume is running and cleared by finishLoad, so overlapping resume calls are
     * ignored.
     */
    private boolean requestInProgress = false;

    /**
     * Posted by resize when the host is not in the foreground, so the size is read after the host
     * has applied it.
     */
    private final Runnable updateSize = new Runnable() {
        @Override
        public final void run() {
            BannerAdController.this.updateSizeIfChanged();
            BannerAdController.this.maybeLogImpression();
        }
    };

    /**
     * When the cache returns no ad and the request is not ready, a locally generated banner is
     * used instead, so the slot is not left empty.
     */
    private final Callback adLoadCallback = new Callback() {
        @Override
        public final void onResult(Object loaded) {
            AdSizer result = (AdSizer) loaded;
            if (result == null && !BannerAdController.this.request.isReady()) {
                result = BannerViewFactory.create(BannerAdController.this.host.getContext(), BannerAdController.this.request);
            }
            BannerAdController.this.setAdResult(result);
        }
    };

    public BannerAdController(BannerHost bannerHost, BannerConfig bannerConfig) {
        this.host = bannerHost;
        this.request = bannerConfig;
        if (host.isInForeground()) {
            DisplayUtil.init(bannerHost.getContext());
        }
    }

    /**
     * RESPONSIVE becomes LARGE on a large screen and STANDARD otherwise; all other types pass
     * through unchanged.
     */
    private static BannerSize.AdSizeType resolveSize(Context context, BannerSize.AdSizeType adSizeType) {
        return adSizeType == BannerSize.AdSizeType.RESPONSIVE ? MainThread.isLargeScreen(context) ? BannerSize.AdSizeType.LARGE : BannerSize.AdSizeType.STANDARD : adSizeType;
    }

    private void setAdResult(AdSizer adSizer) {
        this.adResult = adSizer;
        applyLayout();
        finishLoad();
    }

    /**
     * EXACTLY returns the spec
     * size, AT_MOST caps the preferred size, and UNSPECIFIED returns the preferred size. For
     * example, AT_MOST 300 with a preferred 320 gives 300.
     */
    private static int measureDimension(int measureSpec, int preferredSize) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        int size = View.MeasureSpec.getSize(measureSpec);
        if (mode == View.MeasureSpec.EXACTLY) {
            return size;
        }
        return mode == View.MeasureSpec.AT_MOST ? Math.min(size, preferredSize) : preferredSize;
    }

    /**
     * Re-layout happens only when the host's max size differs from the stored one, which avoids
     * creating a new view on every size pass.
     */
    private void updateSizeIfChanged() {
        int maxWidth = this.host.getMaxWidth();
        int maxHeight = this.host.getMaxHeight();
        if (this.width == maxWidth && this.height == maxHeight) {
            return;
        }
        this.width = maxWidth;
        this.height = maxHeight;
        applyLayout();
    }

    private void applyLayout() {
        AdSizer adSizer = this.adResult;
        // Builds a fresh view for the current size; a null sizer, or a sizer that gives no view
        // for this size, clears the host.
        this.currentBanner = adSizer == null ? null : adSizer.createAdView(this.width, this.height);
        AdSizer.AdViewHolder adViewHolder = this.currentBanner;
        if (adViewHolder == null) {
            this.host.addView(null, null);
        } else if (this.request.isReady()) {
            this.host.addView(adViewHolder.view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            this.host.addView(adViewHolder.view, new FrameLayout.LayoutParams(this.width, this.height));
        }
    }

    private void finishLoad() {
        maybeLogImpression();
        // setPaused receives whether a result exists, and clearing requestInProgress lets a later
        // resume run.
        this.request.setPaused(adResult != null);
        this.requestInProgress = false;
    }

    private void maybeLogImpression() {
        // Skips when already reported, when there is nothing displayed, when the host cannot show
        // or when it is in the foreground.
        if (this.impressionSent || this.adResult == null || this.currentBanner == null || !this.host.canShow() || this.host.isInForeground()) {
            return;
        }
        this.impressionSent = true;
        SampleReporter.sampleBanner(this.currentBanner.label);
    }

    @Override
    public final void show() {
        // After the first start, show only re-checks the impression; before it, show starts
        // loading when the host can show or is in the foreground.
        if (this.hasStarted) {
            maybeLogImpression();
        } else if (this.host.canShow() || this.host.isInForeground()) {
            resume();
        }
    }

    @Override
    public final void hide() {
        AdSizer.AdViewHolder adViewHolder = this.currentBanner;
        if (adViewHolder != null) {
            adViewHolder.show();
        }
    }

    @Override
    public final void pause() {
        AdSizer.AdViewHolder adViewHolder = this.currentBanner;
        if (adViewHolder != null) {
            adViewHolder.hide();
        }
    }

    @Override
    public final void resume() {
        // Only the first successful call loads; later calls just run finishLoad again on the
        // current result.
        if (this.requestInProgress) {
            return;
        }
        this.requestInProgress = true;
        if (this.hasStarted) {
            finishLoad();
            return;
        }
        this.hasStarted = true;
        Callback callback = new Callback() {
            @Override
            public final void onResult(Object passed) {
                // FALSE from the sampling decision leaves the slot empty.
                if (!((Boolean) passed).booleanValue()) {
                    BannerAdController.this.setAdResult(null);
                    return;
                }
                boolean fetchAd;
                // Outside the foreground a ready request always fetches, and another fetches only
                // with probability "nbp", 0.05 by default; in the foreground nothing is fetched
                // and a local banner is built.
                if (!BannerAdController.this.host.isInForeground()) {
                    fetchAd = true;
                    if (!BannerAdController.this.request.isReady()) {
                        FeatureFlags featureFlags = FeatureFlags.FeatureFlagsHolder.instance;
                        if (!(Math.random() < FeatureFlags.getDouble("nbp", 0.05d))) {
                            fetchAd = false;
                        }
                    }
                } else {
                    fetchAd = false;
                }
                Context context = BannerAdController.this.host.getContext();
                // The context is wrapped for every path except fetching for a ready request.
                if (!fetchAd || !BannerAdController.this.request.isReady()) {
                    context = AdUrlUtil.wrapContext(context);
                }
                if (fetchAd) {
                    BannerConfig bannerConfig = BannerAdController.this.request;
                    Callback resultCallback = adLoadCallback;
                    Integer adId = bannerConfig.getAdId() == null ? null : Integer.valueOf(bannerConfig.getAdId().getValue());
                    if (bannerConfig.isReady()) {
                        bannerConfig.getListener();
                        throw null;
                    }
                    // The tracking data serves as the extra key, so banners with different
                    // tracking data are cached and fetched apart.
                    AdResponseCache.getInstance().load(AdFormat.BANNER, adId, bannerConfig.getTrackingData(), new AdCallbacks.ResultCallback(resultCallback, context, bannerConfig));
                    return;
                }
                BannerAdController bannerAdController = BannerAdController.this;
                bannerAdController.setAdResult(BannerViewFactory.create(context, bannerAdController.request));
            }
        };
        // In the foreground, for a ready request, or with sampling disabled, the decision is TRUE
        // at once; a vending cache value of -1 gives FALSE; any other case is settled by
        // SampleCheckTask.
        if (this.host.isInForeground() || this.request.isReady() || SettingsStore.getInstance().isSamplingDisabled()) {
            callback.onResult(Boolean.TRUE);
        } else if (((Integer) ClientInfo.getVendingCache().get()).intValue() == -1) {
            callback.onResult(Boolean.FALSE);
        } else {
            new SampleCheckTask(this, callback).execute(new Void[0]);
        }
    }

    @Override
    public final void resize(int widthSpec, int heightSpec) {
        // A ready request passes the specs through unchanged; any other request is measured
        // against preferred sizes.
        if (!this.request.isReady()) {
            Context context = this.host.getContext();
            BannerSize.AdSizeType widthMode = this.request.getWidthMode();
            int defaultWidth;
            // Preferred width in dp: 320 for STANDARD, 480 for LARGE and ten times 480 for
            // MATCH_PARENT, so that under AT_MOST the parent's limit wins; at density 1 with
            // AT_MOST 1080 this gives min(1080, 4800) = 1080.
            switch (resolveSize(context, widthMode)) {
                default:
                    DebugLog.verify(false, "Non resolved banner size: ".concat(String.valueOf(widthMode)));
                    // falls through to the standard size
                case STANDARD:
                    defaultWidth = DisplayUtil.dpToPxRounded(320.0f);
                    break;
                case LARGE:
                    defaultWidth = DisplayUtil.dpToPxRounded(480.0f);
                    break;
                case MATCH_PARENT:
                    defaultWidth = DisplayUtil.dpToPxRounded(480.0f) * 10;
                    break;
            }
            int measuredWidth = measureDimension(widthSpec, defaultWidth);
            Context context2 = this.host.getContext();
            BannerSize.AdSizeType heightMode = this.request.getHeightMode();
            int defaultHeight;
            // Preferred height in dp: 50 for STANDARD, 90 for LARGE and ten times 90 for
            // MATCH_PARENT.
            switch (resolveSize(context2, heightMode)) {
                default:
                    DebugLog.verify(false, "Non resolved banner size: ".concat(String.valueOf(heightMode)));
                    // falls through to the standard size
                case STANDARD:
                    defaultHeight = DisplayUtil.dpToPxRounded(50.0f);
                    break;
                case LARGE:
                    defaultHeight = DisplayUtil.dpToPxRounded(90.0f);
                    break;
                case MATCH_PARENT:
                    defaultHeight = DisplayUtil.dpToPxRounded(90.0f) * 10;
                    break;
            }
            int measuredHeight = measureDimension(heightSpec, defaultHeight);
            // Both results become EXACTLY specs, so the host is sized to the computed values.
            widthSpec = View.MeasureSpec.makeMeasureSpec(measuredWidth, View.MeasureSpec.EXACTLY);
            heightSpec = View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY);
        }
        this.host.setSize(widthSpec, heightSpec);
        // In the foreground the new size is applied at once; otherwise it is read after the post.
        if (this.host.isInForeground()) {
            updateSizeIfChanged();
        } else {
            this.host.post(this.updateSize);
        }
    }
}

/*
 * Builds Android views for banner ads and text ads from plain ad data. SizedAd carries a pixel
 * size and a ColorScheme, and its computeScale compares that size with a reference size in dp to
 * yield a Scale. Every renderer then uses that Scale to turn dp measures into pixels and text
 * sizes. Text ads go through an AdRenderer from styles or defaultStyle, and app ads through a
 * BannerRenderer chosen by pickIndex and rendererForIndex or taken from defaultRenderer. Each
 * createView call builds a new tree of nested layouts, DrawableFactory backgrounds and click
 * listeners, some forwarding to the ad's own listener and others handing views to a
 * ViewAnimator-backed toggle listener.
 */
package com.appbrain.core;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import animation.ViewAnimator;
import app.support.AutoSizeTextView;
import app.support.Callback;
import app.support.DisplayUtil;
import app.support.ImageLoader;
import app.support.PlatformCompat;
import app.support.RandomUtil;
import drawables.BorderDrawable;
import drawables.DrawableFactory;

import java.util.ArrayList;
import java.util.Arrays;

public final class BannerRenderers {
  /**
   * A set of ARGB colours that renderers read while building views. No code here writes to these
   * fields after construction, so one instance can back many views.
   */
  public static final class ColorScheme {
    public int borderColor;
    public int gradientEnd;
    public int gradientStart;
    public int highlightColor;
    public int pressedBorderColor;
    public int shadowColor;
    public int textColor;
    public int titleColor;

    /**
     * The default palette, which IconBannerRenderer and LargeBannerRenderer use in place of the
     * ad's own colours. highlightColor is not assigned here, so it keeps the int default of 0.
     */
    public ColorScheme() {
      this.gradientStart = -14474461;
      this.gradientEnd = -13421773;
      this.textColor = -1;
      this.borderColor = -14653729;
      this.pressedBorderColor = -14653729;
      this.shadowColor = -14257944;
      this.titleColor = -1;
    }

    /**
     * The parameter order matches the literals in colorSchemes. Each entry there reads
     * gradientStart, gradientEnd, textColor, borderColor, pressedBorderColor, shadowColor,
     * titleColor, highlightColor.
     */
    public ColorScheme(int gradientStart, int gradientEnd, int textColor, int borderColor,
        int pressedBorderColor, int shadowColor, int titleColor, int highlightColor) {
      this.gradientStart = gradientStart;
      this.gradientEnd = gradientEnd;
      this.textColor = textColor;
      this.borderColor = borderColor;
      this.pressedBorderColor = pressedBorderColor;
      this.shadowColor = shadowColor;
      this.titleColor = titleColor;
      this.highlightColor = highlightColor;
    }
  }

  /**
   * Multiplies dp measures by the factor from SizedAd.computeScale before converting them to
   * pixels, so a layout drawn for the reference size grows or shrinks with the ad.
   */
  public static final class Scale {
    private float scale;

    public Scale(float scale) {
      this.scale = scale;
    }

    /**
     * For example, with a factor of 2, scalePx(4) returns DisplayUtil.dpToPx(8) as a float, for
     * drawable geometry.
     */
    public final float scalePx(float dp) {
      return DisplayUtil.dpToPx(this.scale * dp);
    }

    /**
     * Same product as scalePx, but rounded to an int for layout params, margins and padding.
     */
    public final int scaleRounded(float dp) {
      return DisplayUtil.dpToPxRounded(this.scale * dp);
    }

    /**
     * Applies the factor without dp conversion. Its results go to TextView.setTextSize, whose
     * default sp unit already follows screen density.
     */
    public final float scaleFloat(float value) {
      return this.scale * value;
    }
  }

  /**
   * Builds the complete view for one text ad. The implementations here create a fresh view tree on
   * every call.
   */
  public interface AdRenderer {
    View createView(Context context, TextAd textAd);
  }

  /**
   * Content and click target of an app ad. imageUrl goes to ImageLoader for the icon, and
   * clickListener is set on the button area of each banner.
   */
  public static final class AppInfo {
    public final View.OnClickListener clickListener;
    public final String description;
    public final String imageUrl;
    public final String title;

    public AppInfo(String title, String description, String imageUrl, View.OnClickListener clickListener) {
      this.title = title;
      this.description = description;
      this.imageUrl = imageUrl;
      this.clickListener = clickListener;
    }
  }

  /**
   * Pairs AppInfo with a package name. Of the renderers here, only ImageOnlyRenderer reads
   * packageName, passing it to the image loader.
   */
  public static final class AppAd extends SizedAd {
    public final AppInfo info;
    public final String packageName;

    protected AppAd(AppInfo appInfo, String packageName, ColorScheme colorScheme, int width, int height) {
      super(width, height, colorScheme);
      this.info = appInfo;
      this.packageName = packageName;
    }
  }

  /**
   * Centres a one-line title above a single description button. The background is a two-colour
   * BorderDrawable with an extra arc shape along the bottom.
   */
  private static final class ArcTextRenderer implements AdRenderer {
    private ArcTextRenderer() {}

    public final View createView(Context context, final TextAd textAd) {
      // Reference strip of 320x50 dp. An ad of exactly that size gets a factor of 1, and larger
      // ads scale up by the smaller of the two ratios.
      final Scale scale = textAd.computeScale(320, 50);
      int titleMargin = scale.scaleRounded(2.0f);
      int sidePadding = scale.scaleRounded(4.0f);
      int buttonHeight = scale.scaleRounded(80.0f);
      // Centres an 80 dp (scaled) button vertically. A height of 100 with buttonHeight 80 gives
      // 10. A height of 50 gives -15, which the check below raises to sidePadding, so the padding
      // never drops under it.
      int verticalPadding = (textAd.height - buttonHeight) / 2;
      if (verticalPadding <= sidePadding) {
        verticalPadding = sidePadding;
      }
      AutoSizeTextView titleView = new AutoSizeTextView(context);
      titleView.setMaxLines(1);
      titleView.setText(textAd.title);
      titleView.setTextSize(scale.scaleFloat(13.0f));
      titleView.setTextColor(textAd.colors.textColor);
      titleView.setGravity(Gravity.CENTER_HORIZONTAL);
      LinearLayout.LayoutParams titleParams =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      titleParams.bottomMargin = titleMargin;
      AutoSizeTextView buttonView = new AutoSizeTextView(context);
      TextView popupButtonView = new TextView(context);
      styleTextView(buttonView, textAd, scale);
      styleTextView(popupButtonView, textAd, scale);
      // Zero height with weight 1 makes the button take all vertical space left after the title,
      // its margin and the padding.
      LinearLayout.LayoutParams buttonParams =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0);
      buttonParams.weight = 1.0f;
      buttonParams.gravity = Gravity.CENTER_HORIZONTAL;
      ColorScheme colorScheme = textAd.colors;
      int endColor = colorScheme.gradientEnd;
      int startColor = colorScheme.gradientStart;
      // Equal gradient colours would give a flat fill, so the end colour is recomputed with alpha
      // kept and each channel scaled by 0.95 and truncated. For example, 0xFF646464 (100 per
      // channel) becomes 0xFF5F5F5F (95 per channel). Several entries in colorSchemes hit this
      // case.
      if (endColor == startColor) {
        // Darken each colour channel slightly so the gradient stays visible.
        endColor = (int) ((startColor & 0xff) * 0.95) & 0xff
            | (~0xffffff & startColor | 0xff0000 & (int) ((startColor & 0xff0000) * 0.95)
            | 0xff00 & (int) ((startColor & 0xff00) * 0.95));
      }
      // BorderDrawable receives the start colour and the possibly darkened end colour. The
      // anonymous subclass paints its arc shape over whatever the base class draws.
      BorderDrawable borderDrawable = new BorderDrawable(
          colorScheme.gradientStart,
          endColor
      ) {
        // Rebuilt in every setBounds call and drawn in draw, so draw relies on bounds having been
        // set first.
        private Path arcPath;
        // The default fill style paints the area under the arc in
        // highlightColor.
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        @Override
        public final void draw(Canvas canvas) {
          // Calls super.draw before drawing the path so that the arc lands on top of the base
          // drawable.
          super.draw(canvas);
          canvas.drawPath(this.arcPath, this.paint);
        }

        {
          // This initializer runs at construction, before any bounds arrive. It takes the colour
          // from the captured textAd.
          this.paint.setColor(textAd.colors.highlightColor);
        }

        @Override
        public final void setBounds(int left, int top, int right, int bottom) {
          super.setBounds(left, top, right, bottom);
          // A new Path per bounds change keeps segments from earlier bounds from piling up.
          this.arcPath = new Path();
          this.arcPath.moveTo(left, bottom);
          // The oval reaches 30 dp (scaled) past each side, spanning from 50 dp above the top down
          // to two thirds of the height. Starting at 180 degrees and sweeping -180 traces its
          // lower half from the left edge, through the lowest point at top + 2/3 of the height, to
          // the right edge. Because arcTo does not force a move, a straight line first joins
          // bottom-left to the arc's start.
          this.arcPath.arcTo(
              new RectF(left - scale.scalePx(30.0f), top - scale.scalePx(50.0f),
                  right + scale.scalePx(30.0f), top + (bottom - top) * 2 / 3), 180.0f, -180.0f);
          // These lines run down to the bottom-right corner and back along the bottom edge,
          // closing the region between the bottom and the arc.
          this.arcPath.lineTo(right, bottom);
          this.arcPath.lineTo(left, bottom);
        }
      };

      LinearLayout linearLayout = new LinearLayout(context);
      linearLayout.setGravity(Gravity.CENTER);
      linearLayout.setOrientation(LinearLayout.VERTICAL);
      // PlatformCompat sets the background so the same call works across platform levels.
      PlatformCompat.getInstance().setViewBackground(linearLayout, borderDrawable);
      // The vertical padding computed above centres the title-and-button column in the ad height.
      linearLayout.setPadding(sidePadding, verticalPadding, sidePadding, verticalPadding);
      linearLayout.addView(titleView, titleParams);
      linearLayout.addView(buttonView, buttonParams);
      // The column is wrapped in a RelativeLayout. That wrapper is what the ViewAnimator and
      // BubbleClickListener receive, and what createView returns to the caller.
      RelativeLayout relativeLayout = new RelativeLayout(linearLayout.getContext());
      relativeLayout.addView(linearLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      ViewAnimator viewAnimator = new ViewAnimator(relativeLayout);
      // Taps on the column outside the button go to BubbleClickListener. It gets the
      // never-attached popupButtonView alongside the visible buttonView, and both were styled
      // identically above. Each button still forwards its own taps to textAd.clickListener.
      linearLayout.setOnClickListener(
          new BubbleClickListener(popupButtonView, buttonView, relativeLayout, viewAnimator));
      return relativeLayout;
    }
    /**
     * Shared by the visible and popup buttons so both match. It sets a bordered background with
     * scaleRounded(1) and scalePx(0.5) as the two size arguments, the description in bold
     * titleColor, and a minimum width of 96 dp scaled.
     */
    private void styleTextView(TextView textView, final TextAd textAd, Scale scale) {
      ColorScheme colorScheme = textAd.colors;
      Drawable background = DrawableFactory.createBorderedDrawable(
          colorScheme.borderColor,
          colorScheme.pressedBorderColor,
          colorScheme.shadowColor,
          scale.scaleRounded(1.0f),
          scale.scalePx(0.5f));
      PlatformCompat.getInstance().setViewBackground(textView, background);
      textView.setMaxLines(2);
      textView.setGravity(Gravity.CENTER);
      textView.setTextColor(textAd.colors.titleColor);
      textView.setText(textAd.description);
      textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
      textView.setOnClickListener(textAd.clickListener);
      textView.setTextSize(scale.scaleFloat(12.0f));
      textView.setPadding(scale.scaleRounded(8.0f), scale.scaleRounded(4.0f),
          scale.scaleRounded(8.0f), scale.scaleRounded(4.0f));
      textView.setMinWidth(scale.scaleRounded(96.0f));
    }
  }

  /**
   * Base for app-ad renderers. fillsParent is fixed at construction and read back through
   * getFillsParent by code in the same package.
   */
  public static abstract class BannerRenderer {
    private final boolean fillsParent;

    protected abstract View createView(Context context, AppAd appAd);

    /**
     * Subclasses that use this constructor report false; here that means IconBannerRenderer,
     * ImageOnlyRenderer and LargeBannerRenderer.
     */
    protected BannerRenderer() {
      this(false);
    }

    protected BannerRenderer(boolean fillsParent) {
      this.fillsParent = fillsParent;
    }

    final boolean getFillsParent() {
      return this.fillsParent;
    }
  }

  /**
   * A row with the app icon, title and description on the left and a right-aligned button. The
   * button shows only an icon until its label is toggled, and the colours come from appAd.colors.
   */
  private static final class CompactBannerRenderer extends BannerRenderer {
    public CompactBannerRenderer() {
      super(true);
    }

    public final View createView(Context context, final AppAd appAd) {
      // Uses the same 320x50 dp reference as the text strips, so a standard strip gets a factor of
      // 1.
      Scale scale = appAd.computeScale(320, 50);
      ColorScheme colorScheme = appAd.colors;
      int buttonWidth = scale.scaleRounded(60.0f);
      int buttonPadding = scale.scaleRounded(12.0f);
      // The button glyph takes titleColor and an intrinsic size of 44 dp times the scale factor.
      ShapeDrawable iconDrawable =
          BannerRenderers.createIconDrawable(colorScheme.titleColor, scale);
      int borderColor = colorScheme.borderColor;
      int pressedBorderColor = colorScheme.pressedBorderColor;
      int padding = scale.scaleRounded(4.0f);
      int iconMargin = scale.scaleRounded(8.0f);
      int buttonHeight = scale.scaleRounded(50.0f);
      int iconSize = scale.scaleRounded(42.0f);
      ImageView imageView = new ImageView(context);
      ImageLoader.getInstance().loadImage(imageView, appAd.info.imageUrl);
      LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
      iconParams.gravity = Gravity.CENTER_VERTICAL;
      iconParams.rightMargin = iconMargin;
      AutoSizeTextView titleView = new AutoSizeTextView(context);
      titleView.setMaxLines(1);
      titleView.setText(appAd.info.title);
      titleView.setTextSize(scale.scaleFloat(16.0f));
      titleView.setTextColor(colorScheme.textColor);
      AutoSizeTextView descriptionView = new AutoSizeTextView(context);
      descriptionView.setMaxLines(1);
      descriptionView.setText(appAd.info.description);
      descriptionView.setTextSize(scale.scaleFloat(13.0f));
      descriptionView.setTextColor(colorScheme.textColor);
      LinearLayout textLayout = new LinearLayout(context);
      textLayout.setOrientation(LinearLayout.VERTICAL);
      textLayout.addView(titleView);
      textLayout.addView(descriptionView);
      LinearLayout.LayoutParams textParams =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      textParams.gravity = Gravity.CENTER_VERTICAL;
      LinearLayout infoLayout = new LinearLayout(context);
      infoLayout.setOrientation(LinearLayout.HORIZONTAL);
      infoLayout.setPadding(padding, padding, padding, padding);
      infoLayout.addView(imageView, iconParams);
      infoLayout.addView(textLayout, textParams);
      RelativeLayout.LayoutParams infoParams =
          new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      // Reserves buttonWidth on the right so the icon and text never run under the button, whose
      // icon view is buttonWidth wide.
      infoParams.rightMargin = buttonWidth;
      // The two-letter language code of the current configuration selects the button label's text.
      String language = context.getResources().getConfiguration().locale.getLanguage();
      TextView buttonLabelView = new TextView(context);
      buttonLabelView.setText(LocalizedStrings.getString(23, language));
      buttonLabelView.setTextSize(scale.scaleFloat(16.0f));
      buttonLabelView.setTextColor(colorScheme.titleColor);
      buttonLabelView.setMaxLines(1);
      // The label starts hidden and takes no space, so at first only the icon
      // shows in the button.
      buttonLabelView.setVisibility(View.GONE);
      // Extra padding on the left separates the label from the row when it appears, and the
      // smaller right padding sits next to the icon.
      buttonLabelView.setPadding(scale.scaleRounded(16.0f), 0, scale.scaleRounded(8.0f), 0);
      ImageView buttonIconView = new ImageView(context);
      buttonIconView.setImageDrawable(iconDrawable);
      buttonIconView.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
      // A fixed 60x50 dp (scaled) box keeps the button at the same size while the label is gone.
      buttonIconView.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
      LinearLayout buttonLayout = new LinearLayout(context);
      buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
      buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
      buttonLayout.addView(buttonLabelView);
      buttonLayout.addView(buttonIconView);
      // The animator is bound to buttonLayout, the parent of the label whose visibility the toggle
      // listener controls.
      ViewAnimator viewAnimator = new ViewAnimator(buttonLayout);
      // Tapping the info area does not reach the ad's listener. It goes to
      // VisibilityToggleClickListener with the hidden label and the animator, and only
      // buttonLayout forwards to appAd.info.clickListener.
      infoLayout.setOnClickListener(new VisibilityToggleClickListener(buttonLabelView, viewAnimator));
      buttonLayout.setOnClickListener(appAd.info.clickListener);
      // The third colour is pressedBorderColor darkened to two thirds per channel and made opaque
      // by darkenColor.
      PlatformCompat.getInstance().setViewBackground(
          buttonLayout,
          DrawableFactory.createBorderedDrawable(borderColor, pressedBorderColor,
              darkenColor(pressedBorderColor), scale.scaleRounded(1.0f), 0.0f));
      RelativeLayout.LayoutParams buttonLayoutParams =
          new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
      buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      buttonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
      // Zero side margins let the button sit flush with the right edge at full height.
      buttonLayoutParams.leftMargin = 0;
      buttonLayoutParams.rightMargin = 0;
      RelativeLayout relativeLayout = new RelativeLayout(context);
      GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
          new int[] { colorScheme.gradientStart, colorScheme.gradientEnd });
      PlatformCompat.getInstance().setViewBackground(relativeLayout, gradientDrawable);
      // infoLayout is added first, so buttonLayout draws above it wherever the two overlap.
      relativeLayout.addView(infoLayout, infoParams);
      relativeLayout.addView(buttonLayout, buttonLayoutParams);
      return relativeLayout;
    }
  }

  /**
   * Width and height are in pixels, since computeScale divides them by reference sizes converted
   * from dp to pixels.
   */
  public static abstract class SizedAd {
    public final ColorScheme colors;
    public final int height;
    public final int width;

    protected SizedAd(int width, int height, ColorScheme colorScheme) {
      this.width = width;
      this.height = height;
      this.colors = colorScheme;
    }

    /**
     * Takes the smaller of the width and height ratios so the reference layout fits both ways. On
     * a screen where 1 dp is 1 px, a 640x80 ad against 320x50 gives min(2.0, 1.6) = 1.6.
     */
    public final Scale computeScale(int referenceWidth, int referenceHeight) {
      float factor = Math.min(
          this.width / DisplayUtil.dpToPx(referenceWidth), this.height / DisplayUtil.dpToPx(referenceHeight));
      // A zero width or height gives a factor of 0, which would shrink every measure to nothing,
      // so the factor falls back to 1.
      if (factor == 0.0f) {
        factor = 1.0f;
      }
      return new Scale(factor);
    }
  }

  /**
   * Text-only ad: renderers show title as a label and description on the button. clickListener is
   * attached to the button views.
   */
  public static final class TextAd extends SizedAd {
    public final View.OnClickListener clickListener;
    public final String description;
    public final String title;

    public TextAd(String title, String description, ColorScheme colorScheme, int width, int height,
        View.OnClickListener clickListener) {
      super(width, height, colorScheme);
      this.title = title;
      this.description = description;
      this.clickListener = clickListener;
    }
  }
  /**
   * Must stay sorted ascending because isExcluded uses Arrays.binarySearch. Index 3, the
   * ImageOnlyRenderer slot in rendererForIndex, is left out of pickIndex unless includeExcluded is
   * true.
   */
  private static final int[] excludedIndexes = {3};
  /**
   * Used without any index lookup; it reports fillsParent as true.
   */
  public static final BannerRenderer defaultRenderer = new ImageBannerRenderer();
  public static final AdRenderer defaultStyle = new PlainTextRenderer();
  /**
   * Four text styles. The two WeightedTextRenderer entries differ only in typeface, button weight
   * and the two border size arguments.
   */
  public static final AdRenderer[] styles = {
      new WeightedTextRenderer(Typeface.DEFAULT, 0.33333334f, 1.0f, 1.0f),
      new WeightedTextRenderer(Typeface.SERIF, 0.3f, 0.5f, 1.5f),
      new ShadowTextRenderer(), new ArcTextRenderer()};
  /**
   * Fourteen palettes, each listed in constructor order. Five of them have equal gradientStart and
   * gradientEnd, which is the case where ArcTextRenderer derives a darker end colour.
   */
  public static final ColorScheme[] colorSchemes = {new ColorScheme(-12303292, -15658735, -1118482, -12207149, -12736838, -1, -1, -10967038),
      new ColorScheme(-1, -1118482, -13421773, -12207149, -12736838, -1, -1, -10967038),
      new ColorScheme(-2565928, -2565928, -13421773, -10967038, -10967038, -1, -1, -10967038),
      new ColorScheme(-13224394, -13224394, -1, -16738603, -16738603, 0, -1, -37373),
      new ColorScheme(-16738603, -16738603, -1, -2796288, -2796288, -1, -1, -10967038),
      new ColorScheme(-1, -1, -16777216, -10967038, -10967038, -1, -1, -37373),
      new ColorScheme(-34304, -2135038, -1, -2031540, -2031540, -1, -1, -13824),
      new ColorScheme(-5869824, -4223184, -1, -22016, -22016, -1, -1, -12173),
      new ColorScheme(-5895168, -4244944, -1, -60672, -60672, -1, -1, -4105646),
      new ColorScheme(-16744682, -14314952, -1, -15897058, -15897058, -1, -1, -13049514),
      new ColorScheme(-15252318, -13876104, -1, -16308633, -16308633, -1, -1, -10057779),
      new ColorScheme(-12384921, -10868616, -1, -9695070, -9695070, -1, -1, -6004531),
      new ColorScheme(-1710619, -3618873, -12435134, -1, -1, -1, -12435134, -3223858),
      new ColorScheme(-1, -1, -12435134, -856091, -856091, -4609383, -12435134, -1645868)};

  /**
   * A vertical card with the icon on top, a title that takes the remaining height, and an icon
   * button in a fixed-height frame at the bottom.
   */
  private static final class ImageBannerRenderer extends BannerRenderer {
    public ImageBannerRenderer() {
      super(true);
    }

    public final View createView(Context context, final AppAd appAd) {
      // Reference 100x200 dp, a tall shape, unlike the 320x50 strip used by the horizontal
      // renderers.
      Scale scale = appAd.computeScale(100, 200);
      int margin = scale.scaleRounded(4.0f);
      final int spacing = scale.scaleRounded(8.0f);
      ImageView iconView = new ImageView(context);
      ImageLoader.getInstance().loadImage(iconView, appAd.info.imageUrl);
      // The icon is the smallest of a third of the height, half the width and 50 dp. On a 1
      // px-per-dp screen, a 200x300 ad gets min(100, min(100, 50)) = 50.
      int iconSize = Math.min(appAd.height / 3,
          Math.min(appAd.width / 2, DisplayUtil.dpToPxRounded(50.0f)));
      LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
      iconParams.bottomMargin = scale.scaleRounded(16.0f);
      iconParams.leftMargin = margin;
      iconParams.rightMargin = margin;
      iconParams.topMargin = margin;
      AutoSizeTextView titleView = new AutoSizeTextView(context);
      titleView.setText(appAd.info.title);
      // Ads 90 dp wide or narrower allow a fifth title line, since fewer words fit per line.
      titleView.setMaxLines(appAd.width <= DisplayUtil.dpToPxRounded(90.0f) ? 5 : 4);
      titleView.setTypeface(Typeface.SANS_SERIF);
      titleView.setTextSize(scale.scaleFloat(16.0f));
      titleView.setTextColor(appAd.colors.textColor);
      titleView.setGravity(Gravity.CENTER);
      LinearLayout.LayoutParams titleParams =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      titleParams.leftMargin = margin;
      titleParams.rightMargin = margin;
      titleParams.bottomMargin = spacing;
      // Weight 1 lets the title absorb whatever height the icon and button frame leave.
      titleParams.weight = 1.0f;
      ColorScheme colorScheme = appAd.colors;
      int buttonPadding = scale.scaleRounded(8.0f);
      ImageView buttonView = new ImageView(context);
      buttonView.setImageDrawable(BannerRenderers.createIconDrawable(colorScheme.titleColor, scale));
      buttonView.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
      int borderColor = colorScheme.borderColor;
      int pressedBorderColor = colorScheme.pressedBorderColor;
      Drawable buttonBackground = DrawableFactory.createBorderedDrawable(
          borderColor, pressedBorderColor, darkenColor(pressedBorderColor), scale.scaleRounded(1.0f), 0.0f);
      PlatformCompat.getInstance().setViewBackground(buttonView, buttonBackground);
      buttonView.setOnClickListener(appAd.info.clickListener);
      FrameLayout.LayoutParams buttonParams =
          new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      // Keeps the button at the foot of its frame.
      buttonParams.gravity = Gravity.BOTTOM;
      // Margins are left, top, right, bottom: margin on three sides and the larger spacing above.
      buttonParams.setMargins(margin, spacing, margin, margin);
      FrameLayout frameLayout = new FrameLayout(context);
      frameLayout.addView(buttonView, buttonParams);
      // The frame height is 60 dp scaled, holding the button plus its margins at the foot of the
      // card.
      int buttonAreaHeight = scale.scaleRounded(60.0f);
      LinearLayout.LayoutParams frameParams =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonAreaHeight);
      frameParams.gravity = Gravity.BOTTOM;
      GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
          new int[] { appAd.colors.gradientStart, appAd.colors.gradientEnd });
      LinearLayout linearLayout = new LinearLayout(context);
      linearLayout.setOrientation(LinearLayout.VERTICAL);
      linearLayout.setGravity(Gravity.CENTER);
      PlatformCompat.getInstance().setViewBackground(linearLayout, gradientDrawable);
      linearLayout.addView(iconView, iconParams);
      linearLayout.addView(titleView, titleParams);
      linearLayout.addView(frameLayout, frameParams);
      // Reads the params back through the view. Because addView attached buttonParams to
      // buttonView, these are the margins set above: margin, spacing, margin, margin.
      ViewGroup.MarginLayoutParams marginLayoutParams =
          (ViewGroup.MarginLayoutParams) buttonView.getLayoutParams();
      final int leftMargin = marginLayoutParams.leftMargin;
      final int rightMargin = marginLayoutParams.rightMargin;
      final int topMargin = marginLayoutParams.topMargin;
      final int bottomMargin = marginLayoutParams.bottomMargin;
      ViewAnimator viewAnimator = new ViewAnimator(null);
      // Tapping the card outside the button hands the button, the animator and its original
      // margins to ToggleLayoutClickListener. Only the button itself forwards to the ad's
      // listener.
      linearLayout.setOnClickListener(new ToggleLayoutClickListener(buttonView, viewAnimator,
          leftMargin, topMargin, rightMargin, bottomMargin));
      return linearLayout;
    }
  }

  /**
   * A horizontal row with a serif title and a shadowed button. Thick stroked chevrons are drawn at
   * both ends of the gradient background.
   */
  private static final class ShadowTextRenderer implements AdRenderer {
    private ShadowTextRenderer() {}

    public final View createView(Context context, final TextAd textAd) {
      Scale scale = textAd.computeScale(320, 50);
      final int padding = scale.scaleRounded(4.0f);
      final int chevronX = scale.scaleRounded(10.0f);
      final int centerY = textAd.height / 2;
      final int strokeWidth = scale.scaleRounded(16.0f);
      // Each chevron arm reaches half the height plus two stroke widths from the tip. A height of
      // 50 with strokeWidth 16 gives 25 + 32 = 57.
      final int chevronSize = (textAd.height / 2) + strokeWidth * 2;
      AutoSizeTextView titleView = new AutoSizeTextView(context);
      titleView.setMaxLines(2);
      titleView.setText(textAd.title);
      titleView.setTextSize(scale.scaleFloat(13.0f));
      titleView.setTextColor(textAd.colors.textColor);
      titleView.setTypeface(Typeface.SERIF);
      titleView.setGravity(Gravity.CENTER_VERTICAL);
      LinearLayout.LayoutParams titleParams =
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
      titleParams.weight = 2.0f;
      // The title starts past the left chevron, whose tip sits at chevronX, with one stroke width
      // added for its thickness.
      titleParams.leftMargin = chevronX + strokeWidth;
      titleParams.rightMargin = padding;
      AutoSizeTextView buttonView = new AutoSizeTextView(context);
      TextView popupButtonView = new TextView(context);
      styleTextView(buttonView, textAd, scale, padding);
      styleTextView(popupButtonView, textAd, scale, padding);
      LinearLayout.LayoutParams buttonParams =
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
      buttonParams.weight = 1.0f;
      buttonParams.gravity = Gravity.CENTER_VERTICAL;
      // Mirrors the title's left margin so the button clears the shifted chevron copy near the
      // right edge.
      buttonParams.rightMargin = titleParams.leftMargin;
      // Chevrons drawn at the left edge and, shifted by the width, at the right edge.
      Drawable drawable = new Drawable() {
        // Built once in the initializer from values captured at construction, so it does not
        // follow later bounds.
        private final Path chevronPath = new Path();
        // Filled only by onBoundsChange. Until bounds are set, it stays empty and draws nothing.
        private final Path offsetPath = new Path();
        private final Paint paint = new Paint();
        @Override
        public final void draw(Canvas canvas) {
          canvas.drawPath(this.chevronPath, this.paint);
          canvas.drawPath(this.offsetPath, this.paint);
        }
        {
          this.paint.setColor(textAd.colors.borderColor);
          this.paint.setStrokeWidth(strokeWidth);
          this.paint.setStrokeJoin(Paint.Join.MITER);
          this.paint.setStyle(Paint.Style.STROKE);
          // Traces a right-pointing chevron with its tip at (chevronX, centerY) and arms running
          // chevronSize back and up or down, mostly beyond the left edge. With the example values,
          // the upper arm starts at (10 - 57, 25 - 57) = (-47, -32).
          this.chevronPath.moveTo(chevronX - chevronSize, centerY - chevronSize);
          this.chevronPath.lineTo(chevronX, centerY);
          this.chevronPath.lineTo(chevronX - chevronSize, centerY + chevronSize);
        }

        @Override
        public final int getOpacity() {
          return PixelFormat.UNKNOWN;
        }

        @Override
        protected final void onBoundsChange(Rect rect) {
          super.onBoundsChange(rect);
          // Copies the chevron shifted right by the bounds width into offsetPath, so its tip lands
          // chevronX beyond the right edge. Only the part of the arms reaching back inside is
          // visible.
          this.chevronPath.offset(rect.width(), 0.0f, this.offsetPath);
        }

        @Override
        public final void setAlpha(int alpha) {
        }

        @Override
        public final void setColorFilter(ColorFilter colorFilter) {
        }
      };

      GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;
      int[] colors =
          new int[] { textAd.colors.gradientStart, textAd.colors.gradientEnd };
      // The chevrons come after the gradient in the layer array, so they paint over it.
      Drawable[] drawables = new Drawable[] { new GradientDrawable(orientation, colors), drawable };
      LayerDrawable layerDrawable = new LayerDrawable(drawables);
      LinearLayout linearLayout = new LinearLayout(context);
      linearLayout.setOrientation(LinearLayout.HORIZONTAL);
      PlatformCompat.getInstance().setViewBackground(linearLayout, layerDrawable);
      // Only vertical padding is set. The side spacing comes from the title and button margins
      // that clear the chevrons.
      linearLayout.setPadding(0, padding, 0, padding);
      linearLayout.addView(titleView, titleParams);
      linearLayout.addView(buttonView, buttonParams);
      RelativeLayout relativeLayout = new RelativeLayout(linearLayout.getContext());
      relativeLayout.addView(linearLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      ViewAnimator viewAnimator = new ViewAnimator(relativeLayout);
      linearLayout.setOnClickListener(
          new BubbleClickListener(popupButtonView, buttonView, relativeLayout, viewAnimator));
      return relativeLayout;
    }

    /**
     * Gives the visible and popup buttons the same shadowed background, bold description text and
     * sizing. padding is the base text inset before the shadow room is added.
     */
    private void styleTextView(TextView textView, final TextAd textAd, Scale scale, int padding) {
      float cornerRadius = scale.scalePx(0.5f);
      int shadowSize = scale.scaleRounded(4.0f);
      int textPadding = shadowSize + padding;
      ColorScheme colorScheme = textAd.colors;
      Drawable background = DrawableFactory.createBorderedDrawable(
          colorScheme.borderColor,
          colorScheme.pressedBorderColor,
          colorScheme.shadowColor,
          scale.scaleRounded(1.4f),
          cornerRadius);
      PaintDrawable paintDrawable = new PaintDrawable();
      // An OUTER blur paints only outside the shape, producing a soft shadow of radius shadowSize
      // around the button area.
      paintDrawable.getPaint().setMaskFilter(new BlurMaskFilter(shadowSize, BlurMaskFilter.Blur.OUTER));
      // Integer.MIN_VALUE has the bit pattern 0x80000000: alpha 128 with all colour channels zero.
      paintDrawable.getPaint().setColor(Integer.MIN_VALUE);
      // The shadow layer goes first so the bordered background covers its interior.
      LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { paintDrawable, background });
      // Insetting both layers by shadowSize leaves room inside the view for the blur to spread.
      PlatformCompat.getInstance().setViewBackground(textView, new InsetDrawable(layerDrawable, shadowSize));
      textView.setMaxLines(2);
      textView.setGravity(Gravity.CENTER);
      textView.setTextColor(textAd.colors.titleColor);
      textView.setText(textAd.description);
      textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
      textView.setOnClickListener(textAd.clickListener);
      textView.setTextSize(scale.scaleFloat(13.0f));
      // Padding is shadowSize + padding, which keeps the text inside the inset background. At
      // factor 1 on a 1 px-per-dp screen, that is 4 + 4 = 8.
      textView.setPadding(textPadding, textPadding, textPadding, textPadding);
      textView.setMinHeight(scale.scaleRounded(40.0f));
    }
  }

  /**
   * A horizontal row with the title on the left and a bordered button on the right, sharing the
   * width by weight. The typeface and border sizes come from the constructor.
   */
  private static final class WeightedTextRenderer implements AdRenderer {
    private final Typeface typeface;
    /**
     * The button's share of the row width; the title gets 1 - weight.
     */
    private final float weight;
    /**
     * Passed, after scalePx, as the last size argument of createBorderedDrawable.
     */
    private final float spacing;
    /**
     * Passed, after scaleRounded, as the first size argument of createBorderedDrawable.
     */
    private final float padding;

    private WeightedTextRenderer(Typeface typefaceValue, float weightValue, float spacingValue, float paddingValue) {
      this.typeface = typefaceValue;
      this.weight = weightValue;
      this.spacing = spacingValue;
      this.padding = paddingValue;
    }

    public final View createView(Context context, final TextAd textAd) {
      Scale scale = textAd.computeScale(320, 50);
      int smallMargin = scale.scaleRounded(4.0f);
      int largeMargin = scale.scaleRounded(8.0f);
      AutoSizeTextView titleView = new AutoSizeTextView(context);
      titleView.setMaxLines(2);
      titleView.setText(textAd.title);
      titleView.setTypeface(this.typeface);
      titleView.setTextSize(scale.scaleFloat(13.0f));
      titleView.setTextColor(textAd.colors.textColor);
      titleView.setGravity(Gravity.CENTER_VERTICAL);
      LinearLayout.LayoutParams titleParams =
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
      // With weight 0.33333334, the title gets about two thirds of the row and the button one
      // third. With 0.3, the split is 0.7 to 0.3.
      titleParams.weight = 1.0f - this.weight;
      titleParams.leftMargin = largeMargin;
      titleParams.rightMargin = largeMargin;
      AutoSizeTextView buttonView = new AutoSizeTextView(context);
      TextView popupButtonView = new TextView(context);
      styleTextView(buttonView, textAd, scale, smallMargin);
      styleTextView(popupButtonView, textAd, scale, smallMargin);
      LinearLayout.LayoutParams buttonParams =
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
      // Taller ads cap the button at 70 dp scaled instead of filling the height. At factor 1 on a
      // 1 px-per-dp screen, a 100 px ad gets a 70 px button, while a 50 px ad keeps MATCH_PARENT.
      if (textAd.height > scale.scaleRounded(70.0f)) {
        buttonParams.height = scale.scaleRounded(70.0f);
      }
      buttonParams.weight = this.weight;
      buttonParams.rightMargin = smallMargin;
      buttonParams.gravity = Gravity.CENTER_VERTICAL;
      GradientDrawable.Orientation orientation = GradientDrawable.Orientation.TOP_BOTTOM;
      int[] colors =
          new int[] { textAd.colors.gradientStart, textAd.colors.gradientEnd };
      GradientDrawable gradientDrawable = new GradientDrawable(orientation, colors);
      LinearLayout linearLayout = new LinearLayout(context);
      linearLayout.setOrientation(LinearLayout.HORIZONTAL);
      PlatformCompat.getInstance().setViewBackground(linearLayout, gradientDrawable);
      linearLayout.addView(titleView, titleParams);
      linearLayout.addView(buttonView, buttonParams);
      // The padding goes on the row rather than the children, so both children lose the same top
      // and bottom space.
      linearLayout.setPadding(0, smallMargin, 0, smallMargin);
      RelativeLayout relativeLayout = new RelativeLayout(linearLayout.getContext());
      relativeLayout.addView(linearLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      ViewAnimator viewAnimator = new ViewAnimator(relativeLayout);
      linearLayout.setOnClickListener(
          new BubbleClickListener(popupButtonView, buttonView, relativeLayout, viewAnimator));
      return relativeLayout;
    }

    /**
     * Shared by the visible and popup buttons. The border sizes come from this instance's fields,
     * and textPadding is applied on all four sides.
     */
    private void styleTextView(TextView textView, final TextAd textAd, Scale scale, int textPadding) {
      ColorScheme colorScheme = textAd.colors;
      Drawable background = DrawableFactory.createBorderedDrawable(
          colorScheme.borderColor,
          colorScheme.pressedBorderColor,
          colorScheme.shadowColor,
          scale.scaleRounded(this.padding),
          scale.scalePx(this.spacing));
      PlatformCompat.getInstance().setViewBackground(textView, background);
      textView.setMaxLines(2);
      textView.setGravity(Gravity.CENTER);
      textView.setTextColor(textAd.colors.titleColor);
      textView.setText(textAd.description);
      textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
      textView.setOnClickListener(textAd.clickListener);
      textView.setTextSize(scale.scaleFloat(13.0f));
      textView.setPadding(textPadding, textPadding, textPadding, textPadding);
    }
  }

  /**
   * Collects the indexes 0 to 3 handled by rendererForIndex, dropping excluded ones unless
   * includeExcluded is set. It returns the candidate at RandomUtil.nextInt of the list size. With
   * excludedIndexes as {3}, that yields one of 0, 1 or 2, or one of 0 to 3 when includeExcluded is
   * true.
   */
  public static int pickIndex(boolean includeExcluded) {
    ArrayList candidates = new ArrayList();
    // The bound of 4 matches the four cases in rendererForIndex; changing one means changing the
    // other.
    for (int index = 0; index < 4; index++) {
      if (includeExcluded || !isExcluded(index)) {
        candidates.add(Integer.valueOf(index));
      }
    }
    return ((Integer) candidates.get(RandomUtil.nextInt(candidates.size()))).intValue();
  }

  // Builds the button icon from a path on an 88x88 grid, tinted with the given colour.
  static ShapeDrawable createIconDrawable(int color, Scale scale) {
    // The contours are a line plus upper half-circle over x 22 to 66, a box from y 24 to 88 with
    // rounded bottom corners, an inner arc over x 30 to 58, and a triangle.
    Path path = new Path();
    RectF rectF = new RectF();
    path.moveTo(0.0f, 24.0f);
    rectF.set(22.0f, 2.0f, 66.0f, 46.0f);
    path.arcTo(rectF, 180.0f, 180.0f);
    path.moveTo(88.0f, 24.0f);
    rectF.set(78.0f, 78.0f, 88.0f, 88.0f);
    path.arcTo(rectF, 0.0f, 90.0f);
    rectF.set(0.0f, 78.0f, 10.0f, 88.0f);
    path.arcTo(rectF, 90.0f, 90.0f);
    path.lineTo(0.0f, 24.0f);
    path.close();
    rectF.set(30.0f, 10.0f, 58.0f, 38.0f);
    path.arcTo(rectF, 0.0f, -180.0f);
    path.close();
    path.moveTo(32.0f, 40.0f);
    path.lineTo(32.0f, 73.0f);
    // 56.5 is midway between 40 and 73, so the triangle's tip points straight right.
    path.lineTo(61.0f, 56.5f);
    path.close();
    // PathShape maps the 88x88 grid onto whatever bounds the drawable receives, so the path itself
    // needs no pixel values.
    ShapeDrawable shapeDrawable = new ShapeDrawable(new PathShape(path, 88.0f, 88.0f));
    // Without a Scale, the icon falls back to an unscaled 44 dp intrinsic size in both directions.
    if (scale == null) {
      shapeDrawable.setIntrinsicHeight(DisplayUtil.dpToPxRounded(44.0f));
      shapeDrawable.setIntrinsicWidth(DisplayUtil.dpToPxRounded(44.0f));
    } else {
      shapeDrawable.setIntrinsicHeight(scale.scaleRounded(44.0f));
      shapeDrawable.setIntrinsicWidth(scale.scaleRounded(44.0f));
    }
    shapeDrawable.getPaint().setColor(color);
    return shapeDrawable;
  }

  public static boolean isExcluded(int index) {
    // binarySearch returns a non-negative position only when the index is present.
    return Arrays.binarySearch(excludedIndexes, index) >= 0;
  }

  /**
   * Returns a new renderer on every call. Any index outside 0 to 3 throws IllegalStateException
   * naming it; for example, 4 gives "Invalid index for SingleAppBannerRenderer: 4".
   */
  public static BannerRenderer rendererForIndex(int index) {
    if (index == 0) {
      return new LargeBannerRenderer();
    }
    if (index == 1) {
      return new IconBannerRenderer();
    }
    if (index == 2) {
      return new CompactBannerRenderer();
    }
    if (index == 3) {
      return new ImageOnlyRenderer();
    }
    StringBuilder message = new StringBuilder("Invalid index for SingleAppBannerRenderer: ");
    message.append(String.valueOf(index));
    throw new IllegalStateException(message.toString());
  }

  // Scales each RGB channel to two thirds and makes the colour fully opaque.
  static int darkenColor(int color) {
    // Each channel is masked in place before scaling, and integer division truncates. For example,
    // red 0x30, green 0x60 and blue 0x90 become 0x20, 0x40 and 0x60. Any alpha in gives
    // 0xFF204060, because 0xff000000 is ORed in.
    int alphaRedGreen = 0xff0000 & (color & 0xff0000) * 2 / 3 | 0xff000000 | 0xff00 & (color & 0xff00) * 2 / 3;
    return (color & 0xff) * 2 / 3 & 0xff | alphaRedGreen;
  }

  /**
   * Like the compact banner, but with a downward-arrow button, a bold title and a smaller two-line
   * description. Its colours come from a fresh default ColorScheme rather than appAd.colors.
   */
  private static final class IconBannerRenderer extends BannerRenderer {
    private IconBannerRenderer() {}

    public final View createView(Context context, final AppAd appAd) {
      Scale scale = appAd.computeScale(320, 50);
      ColorScheme colorScheme = new ColorScheme();
      int buttonWidth = scale.scaleRounded(50.0f);
      int buttonPadding = scale.scaleRounded(4.0f);
      int buttonMargin = scale.scaleRounded(4.0f);
      // Downward arrow drawn on a 38x38 grid.
      Path path = new Path();
      path.moveTo(14.0f, 7.0f);
      path.lineTo(23.0f, 7.0f);
      path.lineTo(23.0f, 19.0f);
      path.lineTo(29.0f, 19.0f);
      path.lineTo(19.0f, 30.0f);
      path.lineTo(9.0f, 19.0f);
      path.lineTo(14.0f, 19.0f);
      path.close();
      // PathShape stretches the 38x38 grid onto the bounds, and the intrinsic size is 48 dp
      // scaled.
      ShapeDrawable shapeDrawable = new ShapeDrawable(new PathShape(path, 38.0f, 38.0f));
      shapeDrawable.setIntrinsicHeight(scale.scaleRounded(48.0f));
      shapeDrawable.setIntrinsicWidth(scale.scaleRounded(48.0f));
      shapeDrawable.getPaint().setColor(colorScheme.titleColor);
      int borderColor = colorScheme.borderColor;
      int pressedBorderColor = colorScheme.pressedBorderColor;
      int padding = scale.scaleRounded(4.0f);
      int iconMargin = scale.scaleRounded(8.0f);
      int buttonHeight = scale.scaleRounded(50.0f);
      int iconSize = scale.scaleRounded(42.0f);
      ImageView imageView = new ImageView(context);
      ImageLoader.getInstance().loadImage(imageView, appAd.info.imageUrl);
      LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
      iconParams.gravity = Gravity.CENTER_VERTICAL;
      iconParams.rightMargin = iconMargin;
      AutoSizeTextView titleView = new AutoSizeTextView(context);
      titleView.setMaxLines(1);
      titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
      titleView.setText(appAd.info.title);
      titleView.setTextSize(scale.scaleFloat(13.0f));
      titleView.setTextColor(colorScheme.textColor);
      AutoSizeTextView descriptionView = new AutoSizeTextView(context);
      descriptionView.setMaxLines(2);
      descriptionView.setText(appAd.info.description);
      descriptionView.setTextSize(scale.scaleFloat(10.0f));
      descriptionView.setTextColor(colorScheme.textColor);
      LinearLayout textLayout = new LinearLayout(context);
      textLayout.setOrientation(LinearLayout.VERTICAL);
      textLayout.addView(titleView);
      textLayout.addView(descriptionView);
      LinearLayout.LayoutParams textParams =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      textParams.gravity = Gravity.CENTER_VERTICAL;
      LinearLayout infoLayout = new LinearLayout(context);
      infoLayout.setOrientation(LinearLayout.HORIZONTAL);
      infoLayout.setPadding(padding, padding, padding, padding);
      infoLayout.addView(imageView, iconParams);
      infoLayout.addView(textLayout, textParams);
      RelativeLayout.LayoutParams infoParams =
          new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      // buttonHeight and buttonWidth are both 50 dp scaled, so this reserves the button's width on
      // the right.
      infoParams.rightMargin = buttonHeight;
      String language = context.getResources().getConfiguration().locale.getLanguage();
      TextView buttonLabelView = new TextView(context);
      buttonLabelView.setText(LocalizedStrings.getString(23, language));
      buttonLabelView.setTextSize(scale.scaleFloat(16.0f));
      buttonLabelView.setTextColor(colorScheme.titleColor);
      buttonLabelView.setMaxLines(1);
      buttonLabelView.setVisibility(View.GONE);
      buttonLabelView.setPadding(scale.scaleRounded(16.0f), 0, scale.scaleRounded(8.0f), 0);
      ImageView buttonIconView = new ImageView(context);
      buttonIconView.setImageDrawable(shapeDrawable);
      buttonIconView.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
      // The icon view shrinks by the margin on both sides; at factor 1 on a 1 px-per-dp screen,
      // that is 50 - 8 = 42 each way.
      buttonIconView.setLayoutParams(new LinearLayout.LayoutParams(
          buttonWidth - (buttonMargin * 2), buttonHeight - (buttonMargin * 2)));
      LinearLayout buttonLayout = new LinearLayout(context);
      buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
      buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
      buttonLayout.addView(buttonLabelView);
      buttonLayout.addView(buttonIconView);
      ViewAnimator viewAnimator = new ViewAnimator(buttonLayout);
      infoLayout.setOnClickListener(new VisibilityToggleClickListener(buttonLabelView, viewAnimator));
      buttonLayout.setOnClickListener(appAd.info.clickListener);
      PlatformCompat.getInstance().setViewBackground(
          buttonLayout,
          DrawableFactory.createBorderedDrawable(borderColor, pressedBorderColor,
              darkenColor(pressedBorderColor), scale.scaleRounded(1.0f), 0.0f));
      // With a positive margin, the button wraps its content and is centred. Only when the scaled
      // margin rounds to 0 does it stretch to full height.
      RelativeLayout.LayoutParams buttonLayoutParams =
          new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, buttonMargin > 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT);
      buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      buttonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
      // These side margins leave a gap around the button, unlike the flush button of the compact
      // banner.
      buttonLayoutParams.leftMargin = buttonMargin;
      buttonLayoutParams.rightMargin = buttonMargin;
      RelativeLayout relativeLayout = new RelativeLayout(context);
      GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
          new int[] { colorScheme.gradientStart, colorScheme.gradientEnd });
      PlatformCompat.getInstance().setViewBackground(relativeLayout, gradientDrawable);
      relativeLayout.addView(infoLayout, infoParams);
      relativeLayout.addView(buttonLayout, buttonLayoutParams);
      return relativeLayout;
    }
  }

  /**
   * Shows only an image looked up by package name, with no text, colours or scaling.
   */
  private static final class ImageOnlyRenderer extends BannerRenderer {
    private ImageOnlyRenderer() {
    }

    public final View createView(Context context, final AppAd appAd) {
      final ImageView imageView = new ImageView(context);
      // Loads the image into the view and reports back through the callback.
      ImageLoader.getInstance().loadImageWithCallback(imageView, appAd.packageName,
          new Callback() {
            @Override public final void onResult(Object result) {
              // The ad's click listener is attached only once the loader calls back, whatever the
              // result object is. Until then, the view does not respond to taps.
              imageView.setOnClickListener(appAd.info.clickListener);
            }
          });

      return imageView;
    }
  }

  /**
   * Same layout as the compact banner, but with default colours and fixed gradient shaders instead
   * of appAd.colors.
   */
  private static final class LargeBannerRenderer extends BannerRenderer {
    private LargeBannerRenderer() {}

    public final View createView(Context context, final AppAd appAd) {
      Scale scale = appAd.computeScale(320, 50);
      ColorScheme colorScheme = new ColorScheme();
      int buttonWidth = scale.scaleRounded(50.0f);
      int buttonPadding = scale.scaleRounded(12.0f);
      ShapeDrawable iconDrawable =
          BannerRenderers.createIconDrawable(colorScheme.titleColor, scale);
      ShapeDrawable buttonShape = new ShapeDrawable(new RectShape());
      // resize receives the drawable's current size, so the gradient is rebuilt to span the full
      // height whenever bounds change. The stops at 0.04 and 0.8 share a colour, giving a flat
      // band across most of the height between thin bands at each edge.
      buttonShape.setShaderFactory(new ShapeDrawable.ShaderFactory() {
        @Override
        public final Shader resize(int width, int height) {
          return new LinearGradient(0.0f, 0.0f, 0.0f, height,
              new int[] { -10908144, -6372760, -8343745, -8343745, -10908144 },
              new float[] { 0.0f, 0.02f, 0.04f, 0.8f, 1.0f },
              Shader.TileMode.CLAMP);
        }
      });

      // DrawableFactory wraps the gradient shape so the button shows a pressed state.
      Drawable buttonBackground = DrawableFactory.createPressableDrawable(buttonShape);
      ShapeDrawable backgroundShape = new ShapeDrawable(new RectShape());
      // Uses the same stop positions as the button shader, with different colours, for the banner
      // background.
      backgroundShape.setShaderFactory(new ShapeDrawable.ShaderFactory() {
        @Override
        public final Shader resize(int width, int height) {
          return new LinearGradient(0.0f, 0.0f, 0.0f, height,
              new int[] { -14408668, -10000280, -12763586, -12763586, -14408668 },
              new float[] { 0.0f, 0.02f, 0.04f, 0.8f, 1.0f },
              Shader.TileMode.CLAMP);
        }
      });

      int padding = scale.scaleRounded(4.0f);
      int iconMargin = scale.scaleRounded(8.0f);
      int buttonHeight = scale.scaleRounded(50.0f);
      int iconSize = scale.scaleRounded(42.0f);
      ImageView imageView = new ImageView(context);
      ImageLoader.getInstance().loadImage(imageView, appAd.info.imageUrl);
      LinearLayout.LayoutParams iconParams =
          new LinearLayout.LayoutParams(iconSize, iconSize);
      iconParams.gravity = Gravity.CENTER_VERTICAL;
      iconParams.rightMargin = iconMargin;
      AutoSizeTextView titleView = new AutoSizeTextView(context);
      titleView.setMaxLines(1);
      titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
      titleView.setText(appAd.info.title);
      titleView.setTextSize(scale.scaleFloat(16.0f));
      titleView.setTextColor(colorScheme.textColor);
      AutoSizeTextView descriptionView = new AutoSizeTextView(context);
      descriptionView.setMaxLines(1);
      descriptionView.setText(appAd.info.description);
      descriptionView.setTextSize(scale.scaleFloat(13.0f));
      descriptionView.setTextColor(colorScheme.textColor);
      LinearLayout textLayout = new LinearLayout(context);
      textLayout.setOrientation(LinearLayout.VERTICAL);
      textLayout.addView(titleView);
      textLayout.addView(descriptionView);
      LinearLayout.LayoutParams textParams =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      textParams.gravity = Gravity.CENTER_VERTICAL;
      LinearLayout infoLayout = new LinearLayout(context);
      infoLayout.setOrientation(LinearLayout.HORIZONTAL);
      infoLayout.setPadding(padding, padding, padding, padding);
      infoLayout.addView(imageView, iconParams);
      infoLayout.addView(textLayout, textParams);
      RelativeLayout.LayoutParams infoParams =
          new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      // Keeps the text row clear of the right-aligned button, which is buttonWidth wide.
      infoParams.rightMargin = buttonWidth;
      String language = context.getResources().getConfiguration().locale.getLanguage();
      TextView buttonLabelView = new TextView(context);
      buttonLabelView.setText(LocalizedStrings.getString(23, language));
      buttonLabelView.setTextSize(scale.scaleFloat(16.0f));
      buttonLabelView.setTextColor(colorScheme.titleColor);
      buttonLabelView.setMaxLines(1);
      buttonLabelView.setVisibility(View.GONE);
      buttonLabelView.setPadding(scale.scaleRounded(16.0f), 0, scale.scaleRounded(8.0f), 0);
      ImageView buttonIconView = new ImageView(context);
      buttonIconView.setImageDrawable(iconDrawable);
      buttonIconView.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
      buttonIconView.setLayoutParams(new LinearLayout.LayoutParams(buttonWidth, buttonHeight));
      LinearLayout buttonLayout = new LinearLayout(context);
      buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
      buttonLayout.setGravity(Gravity.CENTER_VERTICAL);
      buttonLayout.addView(buttonLabelView);
      buttonLayout.addView(buttonIconView);
      ViewAnimator viewAnimator = new ViewAnimator(buttonLayout);
      // The info area toggles the hidden label through the listener, and only buttonLayout
      // forwards to the ad's listener.
      infoLayout.setOnClickListener(new VisibilityToggleClickListener(buttonLabelView, viewAnimator));
      buttonLayout.setOnClickListener(appAd.info.clickListener);
      PlatformCompat.getInstance().setViewBackground(buttonLayout, buttonBackground);
      RelativeLayout.LayoutParams buttonLayoutParams =
          new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
      buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      buttonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
      buttonLayoutParams.leftMargin = 0;
      buttonLayoutParams.rightMargin = 0;
      RelativeLayout relativeLayout = new RelativeLayout(context);
      // The shader-based background replaces the GradientDrawable used by the other banners.
      PlatformCompat.getInstance().setViewBackground(relativeLayout, backgroundShape);
      relativeLayout.addView(infoLayout, infoParams);
      relativeLayout.addView(buttonLayout, buttonLayoutParams);
      return relativeLayout;
    }
  }

  /**
   * A vertical card for text ads: a centred title, a full-width button below it, and an
   * ArrowDrawable layered over the gradient background.
   */
  private static final class PlainTextRenderer implements AdRenderer {
    private PlainTextRenderer() {}

    public final View createView(Context context, final TextAd textAd) {
      // Uses the same tall 100x200 dp reference as ImageBannerRenderer, since the layout is
      // vertical.
      Scale scale = textAd.computeScale(100, 200);
      int sideMargin = scale.scaleRounded(4.0f);
      AutoSizeTextView titleView = new AutoSizeTextView(context);
      titleView.setText(textAd.title);
      // Ads 90 dp wide or narrower allow a fifth title line.
      titleView.setMaxLines(textAd.width <= DisplayUtil.dpToPxRounded(90.0f) ? 5 : 4);
      titleView.setTypeface(Typeface.SANS_SERIF);
      titleView.setTextSize(scale.scaleFloat(16.0f));
      titleView.setTextColor(textAd.colors.textColor);
      titleView.setGravity(Gravity.CENTER);
      LinearLayout.LayoutParams titleParams =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      titleParams.leftMargin = sideMargin;
      titleParams.rightMargin = sideMargin;
      titleParams.bottomMargin = scale.scaleRounded(20.0f);
      AutoSizeTextView buttonView = new AutoSizeTextView(context);
      TextView popupButtonView = new TextView(context);
      styleTextView(buttonView, textAd, scale);
      styleTextView(popupButtonView, textAd, scale);
      // The popup copy allows three lines, where the visible button keeps the two set in
      // styleTextView.
      popupButtonView.setMaxLines(3);
      LinearLayout.LayoutParams buttonParams =
          new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      buttonParams.gravity = Gravity.CENTER;
      buttonParams.leftMargin = sideMargin;
      buttonParams.rightMargin = sideMargin;
      // Geometry comes from the ad's pixel width and scaled dp values, with the 7 dp value
      // negated.
      ArrowDrawable arrowDrawable = new ArrowDrawable(
          textAd.colors,
          scale.scaleRounded(40.0f),
          scale.scaleRounded(40.0f),
          textAd.width / 2,
          -scale.scaleRounded(7.0f),
          textAd.width,
          scale.scaleRounded(33.0f));

      GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
          new int[] { textAd.colors.gradientStart, textAd.colors.gradientEnd });
      // The arrow follows the gradient in the layer array, so it paints on top.
      Drawable[] drawables = new Drawable[] { gradientDrawable, arrowDrawable };
      LayerDrawable layerDrawable = new LayerDrawable(drawables);
      LinearLayout linearLayout = new LinearLayout(context);
      linearLayout.setOrientation(LinearLayout.VERTICAL);
      linearLayout.setGravity(Gravity.CENTER);
      PlatformCompat.getInstance().setViewBackground(linearLayout, layerDrawable);
      linearLayout.addView(titleView, titleParams);
      linearLayout.addView(buttonView, buttonParams);
      RelativeLayout relativeLayout = new RelativeLayout(linearLayout.getContext());
      relativeLayout.addView(linearLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      // The animator and BubbleClickListener get the wrapping RelativeLayout, as in the other text
      // renderers.
      ViewAnimator viewAnimator = new ViewAnimator(relativeLayout);
      linearLayout.setOnClickListener(
          new BubbleClickListener(popupButtonView, buttonView, relativeLayout, viewAnimator));
      return relativeLayout;
    }

    /**
     * Shared by both buttons: a bordered background with scaleRounded(2) and 0 as size arguments,
     * bold description text, and padding of 4 dp sideways and 8 dp vertically, scaled.
     */
    private void styleTextView(TextView textView, final TextAd textAd, Scale scale) {
      ColorScheme colorScheme = textAd.colors;
      Drawable background = DrawableFactory.createBorderedDrawable(
          colorScheme.borderColor,
          colorScheme.pressedBorderColor,
          colorScheme.shadowColor,
          scale.scaleRounded(2.0f),
          0.0f);
      PlatformCompat.getInstance().setViewBackground(textView, background);
      textView.setMaxLines(2);
      textView.setGravity(Gravity.CENTER);
      textView.setTextColor(textAd.colors.titleColor);
      textView.setText(textAd.description);
      textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
      textView.setOnClickListener(textAd.clickListener);
      textView.setTextSize(scale.scaleFloat(13.0f));
      int horizontalPadding = scale.scaleRounded(4.0f);
      int verticalPadding = scale.scaleRounded(8.0f);
      textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
    }
  }
}

/*
 * Shrinks the text size while the view is being measured so the text fits the width, the height
 * and the line limit. onMeasure lays the text out with StaticLayout on a copied paint and
 * binary-searches between an 8dp floor and the requested size. It caches the result keyed by
 * width, height spec and text. The size and line setters record the new requested size or limit
 * and empty that cache, so the next measure fits again. A new view starts as a single line with an
 * ending ellipsis.
 */
package app.support;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public final class AutoSizeTextView extends TextView {

    /**
     * Width used by the last fit; -1 marks the cache as empty, and each setter writes -1 to force
     * a new fit on the next measure.
     */
    private int lastMeasuredWidth = -1;
    private int lastHeightMeasureSpec;
    /**
     * Line limit the overflow check compares against, kept in step with setMaxLines.
     */
    private int maxLines;
    /**
     * Requested size in pixels and the largest size a fit may choose; lastComputedSize holds the
     * fitted result for the cached inputs.
     */
    private float currentTextSize;
    private float lastComputedSize = -1.0f;
    private String lastText = "";

    /**
     * Reports overflow when the laid-out text needs more lines than allowed or more height than
     * available. It sets the size on the paint it is given, so callers pass a copy rather than the
     * view's paint.
     */
    private static boolean doesTextOverflow(final float textSize,
                                            final TextPaint textPaint,
                                            final String text,
                                            final int availableWidth,
                                            final int availableHeight,
                                            final int maxLines) {
        textPaint.setTextSize(textSize);

        final StaticLayout layout = new StaticLayout(
                text,
                textPaint,
                availableWidth,
                Layout.Alignment.ALIGN_NORMAL,
                1.0f, 0.0f, // line spacing multiplier and add, respectively
                false);

        return layout.getLineCount() > maxLines
                || layout.getHeight() > availableHeight;
    }

    @Override protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures first so the view has a size even when no fit runs; when the width is 0 the
        // requested size is kept.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float textSize = currentTextSize;

        int inWidth = View.MeasureSpec.getSize(widthMeasureSpec);

        if (inWidth > 0) {
            final String text = getText().toString();

            // The cache key is width, height spec and text; a new text size or line limit clears
            // it.
            if (inWidth == lastMeasuredWidth && heightMeasureSpec == lastHeightMeasureSpec && text.equals(lastText)) {
                // same width, height and text as last time: reuse the cached size
                textSize = lastComputedSize;
            } else {
                // remember the inputs of this run for the cache
                lastMeasuredWidth = inWidth;
                lastHeightMeasureSpec = heightMeasureSpec;
                lastText = text;

                final int heightLimit;
                {
                    int mode = View.MeasureSpec.getMode(heightMeasureSpec);
                    int limit;

                    // UNSPECIFIED gives no height bound, so only the line count can overflow.
                    switch (mode) {
                        case View.MeasureSpec.EXACTLY, View.MeasureSpec.AT_MOST -> {
                            limit = View.MeasureSpec.getSize(heightMeasureSpec);
                        }
                        default -> limit = Integer.MAX_VALUE;
                    }

                    heightLimit = limit;
                }

                // Both axes lose the compound padding plus one more pixel; e.g. width 200 with
                // left and right padding of 8 leaves 183.
                final int availableWidth = inWidth - (getCompoundPaddingLeft() + getCompoundPaddingRight() + 1);
                final int availableHeight = heightLimit - (getCompoundPaddingTop() + getCompoundPaddingBottom() + 1);

                if (availableWidth > 0) {
                    final String displayedText = getText().toString();
                    final int targetLines = maxLines;
                    // Lower bound of the search; if even this size overflows, it is still the size
                    // used.
                    float textSizeMin = DisplayUtil.dpToPx(8F);
                    final TextPaint textSizePaint = getResettedTextPaint(getPaint(), getTypeface());

                    if (doesTextOverflow(currentTextSize, textSizePaint, displayedText, availableWidth, availableHeight, targetLines)) {
                        float smallestFullTextSize = currentTextSize;
                        final float deltaThreshold = 0.5f;

                        // binary search between the minimum and the current size
                        while (smallestFullTextSize - textSizeMin > deltaThreshold) {
                            // Invariant: smallestFullTextSize always overflows and textSizeMin is
                            // either the floor or a size that fits. The search stops when they are
                            // within 0.5. E.g. between 16 and 40 the first probe is 28; if 28
                            // overflows, the upper bound becomes 28 and the next probe is 22.
                            float smallerTextSize = (smallestFullTextSize + textSizeMin) / 2F;

                            if (doesTextOverflow(smallerTextSize, textSizePaint, displayedText, availableWidth, availableHeight, targetLines)) {
                                smallestFullTextSize = smallerTextSize;
                            } else {
                                textSizeMin = smallerTextSize;
                            }
                        }

                        // Takes the largest size known to fit. It is then floored when at least
                        // 10, so 25.75 becomes 25 while 9.6 stays.
                        textSize = textSizeMin;
                    } else {
                        textSize = currentTextSize;
                    }

                    // round larger sizes down to whole pixels
                    textSize = textSize >= 10F ? (float)Math.floor(textSize) : textSize;
                }

                // Cached even when the padding left no width, in which case it equals the
                // requested size.
                lastComputedSize = textSize;
            }
        }

        // Applies the size only when it differs by more than 0.1 px. It goes through
        // super.setTextSize so the overridden setter doesn't overwrite currentTextSize with the
        // shrunken size or empty the cache. Measuring again is needed because the first pass used
        // the old size.
        if (Math.abs(getTextSize() - textSize) > 0.1f) {
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            // run again with new text size
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Copies the view's paint into a new TextPaint so the sizes set while probing never reach the
     * paint the view draws with.
     */
    private static TextPaint getResettedTextPaint(TextPaint originalPaint, Typeface typeFace) {
        final Paint basePaint = new Paint();

        basePaint.set(originalPaint);

        final TextPaint textSizePaint = new TextPaint(basePaint);

        // the typeface affects how StaticLayout measures the text
        textSizePaint.setTypeface(typeFace);

        return textSizePaint;
    }

    public AutoSizeTextView(Context context) {
        super(context);

        // Goes through the setMaxLines override, so maxLines is recorded as 1.
        setMaxLines(1);
        setEllipsize(TextUtils.TruncateAt.END);

        // The default size from the theme becomes the requested size.
        currentTextSize = getTextSize();
    }

    @Override
    public final void setMaxLines(int lines) {
        super.setMaxLines(lines);

        maxLines = lines;
        lastMeasuredWidth = -1;
    }

    @Override public final void setTextSize(float size) {
        super.setTextSize(size);

        // Reads the size back in pixels, so a value given in sp or dp is stored already converted.
        currentTextSize = getTextSize();
        lastMeasuredWidth = -1;
    }

    @Override public final void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);

        currentTextSize = getTextSize();
        lastMeasuredWidth = -1;
    }

}

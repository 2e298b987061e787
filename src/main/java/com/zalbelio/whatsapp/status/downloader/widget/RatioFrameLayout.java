/*
 * A FrameLayout that sizes one side from the other using ratio, the width over the height of the
 * area inside the padding. ratio comes from its attribute or setRatio, and forceRatio comes from
 * its attribute. onMeasure sets the height when the width is exact, and sets the width when only
 * the height is exact. With forceRatio, the height is computed from the width even when the parent
 * gave an exact height.
 */
package com.zalbelio.whatsapp.status.downloader.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zalbelio.whatsapp.status.downloader.R;

public class RatioFrameLayout extends FrameLayout {

    /**
     * Final and set once from the attribute, so it stays fixed for the life of the view.
     */
    private final boolean forceRatio;
    private float ratio = 1.0f;

    public RatioFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RatioFrameLayout);
        // The ratio defaults to 1 and forceRatio to false.
        ratio = typedArray.getFloat(R.styleable.RatioFrameLayout_ratio, 1);
        forceRatio = typedArray.getBoolean(R.styleable.RatioFrameLayout_forceRatio, false);
        typedArray.recycle();
    }

    /**
     * Values closer than 0.001 count as equal. This keeps a zero or near-zero ratio from being
     * divided by.
     */
    public static boolean approxEquals(final float a, final float b) {
        return Math.abs(a - b) < 0.001f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        final int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        // forceRatio lets this branch override an exact height. For example, an exact width of 200
        // with no padding and ratio 0.5 gives 200 / 0.5 + 0.5 = 400.5, so the height becomes
        // exactly 400 whatever the parent asked for.
        if (widthMode == MeasureSpec.EXACTLY && (heightMode != MeasureSpec.EXACTLY || forceRatio) && !approxEquals(ratio, 0.0f)) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(width / ratio + 0.5f) + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY);

        } else if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY && !approxEquals(ratio, 0.0f)) {

            // Reached only when the width is not exact and the height is. For example, content
            // height 300 with ratio 0.5 gives 150.5, so 150 plus horizontal padding.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(height * ratio + 0.5f) + getPaddingLeft() + getPaddingRight(), MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
        requestLayout();
    }
}

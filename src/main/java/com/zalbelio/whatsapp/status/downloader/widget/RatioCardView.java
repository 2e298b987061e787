/*
 * A CardView that computes its unspecified side from the other, so the area inside the padding
 * keeps width divided by height equal to ratio. The constructor reads ratio from the ratio
 * attribute, and setRatio changes it and requests a new layout. onMeasure rewrites only the
 * measure spec of the side that was not given exactly.
 */
package com.zalbelio.whatsapp.status.downloader.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;

import com.zalbelio.whatsapp.status.downloader.R;

/**
 * 保持宽高比的CardView
 */

public class RatioCardView extends CardView {

    /**
     * Width divided by height. 0 turns ratio sizing off; the attribute defaults to 1.
     */
    protected float ratio = 0f;

    public RatioCardView(Context context) {
        this(context, null);
    }

    public RatioCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RatioCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RatioCardView);
        ratio = typedArray.getFloat(R.styleable.RatioCardView_ratio, 1);
        typedArray.recycle();
    }

    /**
     * Values closer than 0.001 count as equal. This lets a ratio of zero, or near zero, switch
     * ratio sizing off instead of being divided by.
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

        // With an exact width and a free height, the height is the content width divided by ratio,
        // rounded by adding 0.5 before truncating, plus vertical padding. For example, width 300
        // with padding 10 on each side and ratio 1.5 gives 280 / 1.5 + 0.5 = 187.17, so 187, plus
        // 20 for an exact height of 207.
        if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY && !approxEquals(ratio, 0.0f)) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(width / ratio + 0.5f) + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY);

        } else if (widthMode != MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY && !approxEquals(ratio, 0.0f)) {

            // With an exact height and a free width, the width is the content height times ratio,
            // rounded the same way, plus horizontal padding. For example, content height 200 and
            // ratio 0.75 give 150.5, so 150.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(height * ratio + 0.5f) + getPaddingLeft() + getPaddingRight(), MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setRatio(float ratio) {
        this.ratio = ratio;
        requestLayout();
    }
}

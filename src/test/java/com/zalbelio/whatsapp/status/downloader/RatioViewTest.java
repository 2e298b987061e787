/*
 * Checks that the two ratio views size themselves from the ratio attribute given in XML. With one
 * side exact and the other free, the free side follows width = 1.5 × height. Without forceRatio,
 * two exact sides are kept as given; with it, the ratio wins.
 */
package com.zalbelio.whatsapp.status.downloader;

import static org.junit.Assert.assertEquals;

import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;

import com.zalbelio.whatsapp.status.downloader.widget.RatioCardView;
import com.zalbelio.whatsapp.status.downloader.widget.RatioFrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RatioViewTest extends Host {

    /**
     * UNSPECIFIED leaves that side for the view to choose.
     */
    private static final int FREE = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static void assertMeasures(View view, int widthSpec, int heightSpec, int width, int height) {
        view.measure(widthSpec, heightSpec);
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    @Test
    public void ratioViewsTakeTheirSizeFromTheXmlRatio() {
        AttributeSet ratio = Robolectric.buildAttributeSet().addAttribute(R.attr.ratio, "1.5").build();
        AttributeSet forced = Robolectric.buildAttributeSet().addAttribute(R.attr.ratio, "1.5")
                .addAttribute(R.attr.forceRatio, "true").build();

        RatioCardView card = new RatioCardView(RuntimeEnvironment.getApplication(), ratio);
        // 300 wide / 1.5 gives 200 high; 200 high × 1.5 gives 300 wide.
        assertMeasures(card, exactly(300), FREE, 300, 200);
        assertMeasures(card, FREE, exactly(200), 300, 200);

        RatioFrameLayout frame = new RatioFrameLayout(RuntimeEnvironment.getApplication(), ratio);
        assertMeasures(frame, exactly(300), FREE, 300, 200);
        assertMeasures(frame, FREE, exactly(200), 300, 200);
        // Without forceRatio, both exact sizes stand, so 300 by 500 is kept.
        assertMeasures(frame, exactly(300), exactly(500), 300, 500);
        // With forceRatio, the exact 500 height gives way to 300 / 1.5 = 200.
        assertMeasures(new RatioFrameLayout(RuntimeEnvironment.getApplication(), forced),
                exactly(300), exactly(500), 300, 200);
    }
}

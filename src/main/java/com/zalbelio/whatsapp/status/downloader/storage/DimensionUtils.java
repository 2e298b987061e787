package com.zalbelio.whatsapp.status.downloader.storage;

import android.content.Context;

public class DimensionUtils {

    /**
     * Converts density-independent pixels to whole screen pixels, rounded to the nearest one.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}

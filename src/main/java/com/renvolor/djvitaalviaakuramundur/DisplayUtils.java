package com.renvolor.djvitaalviaakuramundur;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Display figures for ColumnGridLayoutManager.
 */
final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * Whether the grid fits its span count to the screen width (the bool resource use_column_width).
     */
    static boolean useColumnWidth(Context context) {
        return context.getResources().getBoolean(R.bool.use_column_width);
    }

    /**
     * The display width in density-independent pixels.
     */
    static int getScreenWidthDip(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (metrics.widthPixels / metrics.density);
    }
}

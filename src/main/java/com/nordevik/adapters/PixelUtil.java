/*
 * Converts dp to pixels, rounding: 3dp at density 1.5 gives 5px.
 */
package com.nordevik.adapters;

import android.content.Context;

class PixelUtil {

    public static int dipToPx(int dip, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }
}

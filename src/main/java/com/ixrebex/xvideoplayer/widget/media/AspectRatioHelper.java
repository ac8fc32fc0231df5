/*
 * Defines five aspect-ratio codes, numbered 0 to 4 so that IjkVideoView can cycle through them
 * modulo COUNT. getAspectRatioText maps a code to its name by indexing a string-array resource.
 */
package com.ixrebex.xvideoplayer.widget.media;

import android.content.Context;

import com.cdfsw.crdgd.R;

/**
 * The aspect ratios IjkVideoView steps through, in order, and their names.
 */
public class AspectRatioHelper {
    public static final int AR_ASPECT_FIT_PARENT = 0;
    public static final int AR_ASPECT_FILL_PARENT = 1;
    public static final int AR_ASPECT_WRAP_CONTENT = 2;
    public static final int AR_16_9_FIT_PARENT = 3;
    public static final int AR_4_3_FIT_PARENT = 4;
    public static final int COUNT = 5;

    public static String getAspectRatioText(Context context, int aspectRatio) {
        String[] names = context.getResources().getStringArray(R.array.aspect_ratio_names);
        // A code outside the array, such as -1 or 5, gets the unknown-ratio string instead of
        // throwing.
        return aspectRatio >= 0 && aspectRatio < names.length
                ? names[aspectRatio] : context.getString(R.string.aspect_ratio_unknown);
    }
}

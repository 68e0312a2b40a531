/*
 * Static helpers that read colours and resources from the current theme and derive opaque or
 * half-transparent variants of them for controls.
 */
package com.normerio.camilacabellobestsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Theme attribute and colour look-ups for the screens' controls.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /**
     * The resource id a theme attribute points at, 0 when the theme does not set it.
     */
    static int resolveThemeAttr(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs true, chained attribute references are followed to the final value
        // before its resource id is read.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The colour a theme attribute holds, 0 when the theme does not set it.
     */
    static int resolveColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if(!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A non-zero resourceId means the attribute names a colour resource, which is loaded.
        // Otherwise the colour was given inline and sits in data.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /**
     * The primary text colour of the theme style themeResId, 0 when it sets none.
     */
    static int themeTextColor(Context context, int themeResId)
    {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] { android.R.attr.textColorPrimary });
        try {
            return a.getColor(0, 0);
        } finally {
            // TypedArrays are pooled, so recycle runs in finally even when getColor throws.
            a.recycle();
        }
    }

    /**
     * The colour made opaque, so controls drawn in it stay readable.
     */
    static int themeColorOf(int color)
    {
        // Only the alpha byte is forced to full: 0x00336699 becomes 0xFF336699.
        return color | 0xFF000000;
    }

    /**
     * The colour at about half strength, for controls in their off state; the default when the
     * colour is 0.
     */
    static int colorOrDefault(int color, int defaultColor)
    {
        // Alpha becomes 0x80 while red, green and blue are kept, so 0xFF336699 gives 0x80336699. A
        // colour of 0, which resolveColor returns when nothing is set, yields defaultColor.
        return color != 0 ? Color.argb(0x80, Color.red(color), Color.green(color), Color.blue(color)) : defaultColor;
    }
}

/*
 * Reports the single theme: index 0 whatever the context, and a name taken from the app's label
 * resource.
 */
package com.normerio.camilacabellobestsongs;

import android.content.Context;

/**
 * The app's theme choice. The app ships one theme, so its index is 0 and its name is the app's
 * title.
 */
final class ThemeHelper
{
    static final int DEFAULT_THEME = 0;

    private ThemeHelper()
    {
    }

    static int getDefaultTheme(Context context)
    {
        return DEFAULT_THEME;
    }

    static String getThemeName(Context context, int themeIndex)
    {
        // themeIndex is not consulted, so every index yields the app label.
        return context.getString(context.getApplicationInfo().labelRes);
    }
}

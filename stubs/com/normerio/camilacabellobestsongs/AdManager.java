/*
 * Offers only static ad calls, and its private constructor keeps callers from creating instances.
 */
package com.normerio.camilacabellobestsongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this build: it loads no ads and leaves the
 * screens' ad layout empty where it stands.
 */
final class AdManager
{
    private AdManager()
    {
    }

    /**
     * Would load an ad into the layout; the layout stays empty.
     */
    static void loadInto(Activity activity, LinearLayout layout)
    {
    }

    /**
     * Would refresh ads when a screen comes back.
     */
    static void onRestart()
    {
    }
}

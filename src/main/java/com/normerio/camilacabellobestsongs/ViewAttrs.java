package com.normerio.camilacabellobestsongs;

/**
 * The custom views' attribute sets, as aapt declares them in R.
 */
final class ViewAttrs
{
    private ViewAttrs()
    {
    }

    /**
     * Attribute arrays for obtainStyledAttributes, indexed as the views read them.
     */
    static final class styleable
    {
        /** 0 aspectMatch, 1 heightRatio, 2 relativeTo, 3 widthRatio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private styleable()
        {
        }
    }
}

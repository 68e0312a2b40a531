/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, so that one measured side sets
 * the other or both sides scale to fit. The constructor reads the layout attributes once into
 * final fields, and every onMeasure pass uses them. Before scaling, onMeasure can lower the
 * available width and height to a fraction of an ancestor's size, found by id up the parent chain.
 * When there is no drawable, no intrinsic size or no match flag to work from, measuring falls back
 * to ImageView's own.
 */
package com.normerio.camilacabellobestsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Set from bit 2 of aspectMatch; when it is set alone, the width is derived from the available
	 * height.
	 */
	private final boolean matchHeight;
	/**
	 * Set from bit 1 of aspectMatch; when it is set alone, the height is derived from the
	 * available width.
	 */
	private final boolean matchWidth;
	/**
	 * Multipliers for the ancestor's size, both 1.0 by default; while both stay 1.0 the ancestor
	 * search is skipped even if relativeTo is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * Id of the ancestor to size against, or -1 when relativeTo is absent.
	 */
	private final int relativeToViewId;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

	public AspectRatioImageView(final Context ctx, final AttributeSet attrs, final int defStyle) {
		super(ctx, attrs, defStyle);
        final TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectMatch is a bit set: 1 matches width, 2 matches height, 3 matches both. The default
        // 0 matches neither, so onMeasure falls back to the standard measurement.
        final int match = a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0);

        // For example, match 3 sets both flags and match 2 sets only matchHeight.
        this.matchWidth = (match & AspectRatioImageView.ASPECT_RATIO_MATCH_WIDTH) == AspectRatioImageView.ASPECT_RATIO_MATCH_WIDTH;
        this.matchHeight = (match & AspectRatioImageView.ASPECT_RATIO_MATCH_HEIGHT) == AspectRatioImageView.ASPECT_RATIO_MATCH_HEIGHT;

        this.relativeToViewId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // Every value is copied into a field before this call, because the TypedArray must not be
        // read after it is recycled.
        a.recycle();
	}

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int paddingLeftAndRight = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingTopAndBottom = this.getPaddingTop() + this.getPaddingBottom();

		// Bounds of the content area: a 500 px width spec with 20 px padding on each side leaves w
		// = 460.
		double w = widthSize - paddingLeftAndRight; // maximum width & height
		double h = heightSize - paddingTopAndBottom;

        /*
		 * Find a parent view with the specified id, but only if at least
		 * one of the ratios differs from 1.0.
		 */

		if (this.relativeToViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
		    ViewParent viewParent = this.getParent();
		    View parentView;

			// The walk ends at the first parent that is not a View, such as the top of the
			// hierarchy.
			while ((parentView = viewParent instanceof View ? (View) viewParent : null) != null) {
				if (parentView.getId() == this.relativeToViewId) {
					final ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();

					if (parentLayoutParams != null) {
						double parentWidth, parentHeight;

						// MATCH_PARENT and WRAP_CONTENT are negative, so only a fixed pixel width
						// is used directly; otherwise the ancestor's last measured width is taken.
						if (parentLayoutParams.width > 0) {
							parentWidth = parentLayoutParams.width;
						}
						else {
							parentWidth = parentView.getMeasuredWidth();
						}

						// For example, a 400 px ancestor with widthRatio 0.5 and 40 px of
						// horizontal padding gives 160.
						parentWidth *= this.widthRatio;
						parentWidth -= paddingLeftAndRight;

						if (parentLayoutParams.height > 0) {
							parentHeight = parentLayoutParams.height;
							parentHeight *= this.heightRatio;
							parentHeight -= paddingTopAndBottom;
						}
						else {
							parentHeight = parentView.getMeasuredHeight();
							parentHeight *= this.heightRatio;
							parentHeight -= paddingTopAndBottom;
						}

						/*
						 * Use the parent view's size if its positive and lower
						 * than this view's max width & height.
						 */

						if (parentWidth > 0 && w > parentWidth) {
							w = parentWidth;
						}

						if (parentHeight > 0 && h > parentHeight) {
							h = parentHeight;
						}
					}

					// The search stops at the first ancestor with the id, even when that ancestor
					// has no layout params.
					break;
				}

				viewParent = parentView.getParent();
			}
		}

		final Drawable d = this.getDrawable();

		if (d != null) {
			if (this.matchHeight && this.matchWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                // Drawables with no intrinsic size report -1, which falls through to the default
                // measure.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    double factorH = Math.abs(w / intrinsicWidth);
                    double factorV = Math.abs(h / intrinsicHeight);

                    // The smaller factor makes the image fit both bounds: a 200x100 drawable with
                    // w 400 and h 100 gives factors 2 and 1, so it is measured at exactly 200x100.
                    double factor = Math.min(factorH, factorV);

                    // Adding 0.5 before the cast rounds to the nearest pixel, and the padding is
                    // added back because w and h exclude it.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (intrinsicWidth * factor + 0.5) + paddingLeftAndRight, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (intrinsicHeight * factor + 0.5) + paddingTopAndBottom, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
			}
			else if (this.matchWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();

                if (intrinsicWidth > 0) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    // The incoming width spec is kept and only the height is forced: with w 300
                    // and a 600x400 drawable, h becomes 200.
                    h = w * intrinsicHeight / intrinsicWidth;

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (h + 0.5) + paddingTopAndBottom, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
			}
			else if (this.matchHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicHeight > 0) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    // Mirrors the width case: the height spec is kept and the width follows from
                    // h.
                    w = h * intrinsicWidth / intrinsicHeight;

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + paddingLeftAndRight, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
			}
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
		}
		else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}

    /**
     * Bit values that the constructor tests against aspectMatch.
     */
    private final static int ASPECT_RATIO_MATCH_WIDTH = 1;
    private final static int ASPECT_RATIO_MATCH_HEIGHT = 2;

}

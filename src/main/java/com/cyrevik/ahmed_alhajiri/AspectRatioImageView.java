/*
 * Image view that measures itself from its drawable's intrinsic aspect ratio, fixing the width,
 * the height or both from the space it is given. The constructor reads the XML attributes once
 * into final fields. They choose which dimensions follow the ratio and may name an ancestor whose
 * size, scaled by the width and height ratios, further caps the space that onMeasure works from.
 */
package com.cyrevik.ahmed_alhajiri;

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
	 * Resource id of the ancestor used as a size cap; -1 when the attribute is absent, which turns
	 * the cap off.
	 */
	private final int referenceViewId;

	/**
	 * Multipliers applied to the reference view's width and height, each defaulting to 1; when
	 * both are exactly 1 the reference view is not searched for at all.
	 */
	private final double widthRatio;
	private final double heightRatio;

	// flag bits: 1 = match width, 2 = match height
	private final boolean matchWidth;
	private final boolean matchHeight;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// Both flags come from one integer attribute, so a value of 3 sets both; an absent
		// attribute gives 0, and onMeasure then measures like a plain ImageView.
		matchWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectFlag, 0) & 1) == 1;

		matchHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFlag, 0) & 2) == 2;

		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);

		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		// All attributes are read before recycling, and the fields are final, so later attribute
		// changes have no effect on this instance.
		a.recycle();
	}

	/**
	 * Sizes the view to the drawable's aspect ratio. The available size can be
	 * limited by an ancestor view's size multiplied by the configured ratios.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();

		// Content space excluding padding; with an UNSPECIFIED spec the size can be 0, and a large
		// padding makes these values negative.
		double maxAvailableWidth = (MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding);
		double maxAvailableHeight = (MeasureSpec.getSize(heightMeasureSpec) - verticalPadding);

		if (referenceViewId != -1
				&& (widthRatio != 1.0 || heightRatio != 1.0)) {

			double referenceViewWidth = 0, referenceViewHeight = 0;

			ViewParent parent = getParent();
			// Only ancestor views are searched, up to the window's root, so a sibling or child
			// carrying the id is never found.
			while (parent instanceof View) {
				View view = (View) parent;
				if (view.getId() == referenceViewId) {

					ViewGroup.LayoutParams lParams = view.getLayoutParams();
					if (lParams != null) {
						// A positive layout-params size is an explicit dimension and wins;
						// MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the
						// measured size, which may come from an earlier pass or still be 0.
						referenceViewWidth = lParams.width > 0 ? lParams.width
								: view.getMeasuredWidth();
						referenceViewHeight = lParams.height > 0 ? lParams.height
								: view.getMeasuredHeight();

						// Example: a 400px-wide reference, widthRatio 0.5 and 20px of horizontal
						// padding give 180, which replaces the available width only if it is
						// positive and smaller.
						final double constrainedWidth = referenceViewWidth * widthRatio
								- horizontalPadding;

						final double constrainedHeight = referenceViewHeight * heightRatio
								- verticalPadding;

						if (constrainedWidth > 0 && maxAvailableWidth > constrainedWidth) {
							maxAvailableWidth = constrainedWidth;
						}
						if (constrainedHeight > 0 && maxAvailableHeight > constrainedHeight) {
							maxAvailableHeight = constrainedHeight;
						}
					}
					// The search stops at the first ancestor with the id, even when that ancestor
					// has no layout params.
					break;
				}
				parent = view.getParent();
			}
		}

		final Drawable d = getDrawable();

		if (d != null) {

			// BOTH
			if (matchWidth && matchHeight) {
				final double intrinsicWidth = d.getIntrinsicWidth();
				final double intrinsicHeight = d.getIntrinsicHeight();

				if (intrinsicWidth > 0 && intrinsicHeight > 0) {

					// The smaller scale keeps the image inside both limits. Example: a 200x100
					// drawable in 300x300 gives scales 1.5 and 3, so 1.5 and a 300x150 content
					// size; adding .5 before the int cast rounds to nearest.
					final double widthScale = Math.abs(maxAvailableWidth
							/ intrinsicWidth);
					final double heightScale = Math.abs(maxAvailableHeight
							/ intrinsicHeight);

					final double allowedScale = Math.min(widthScale,
							heightScale);

					final int width = (int) (intrinsicWidth * allowedScale + .5)
							+ horizontalPadding;
					final int height = (int) (intrinsicHeight * allowedScale + .5)
							+ verticalPadding;

					super.onMeasure(MeasureSpec.makeMeasureSpec(width,
							MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
							height, MeasureSpec.EXACTLY));
				} else {

					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}

			// WIDTH
			else if (matchWidth) {
				final double intrinsicWidth = d.getIntrinsicWidth();

				if (intrinsicWidth > 0) {
					final double intrinsicHeight = d.getIntrinsicHeight();
					// The height follows the possibly capped width, while the width spec passed on
					// stays the parent's original one. Example: 300px available and a 400x200
					// drawable give 300*200/400 = 150, plus vertical padding.
					final int height = (int) (maxAvailableWidth
							* intrinsicHeight / intrinsicWidth + .5)
							+ verticalPadding;

					super.onMeasure(widthMeasureSpec, MeasureSpec
							.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {

					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}

			// HEIGHT
			else if (matchHeight) {
				final double intrinsicHeight = d.getIntrinsicHeight();

				if (intrinsicHeight > 0) {
					final double intrinsicWidth = d.getIntrinsicWidth();
					// Mirror of the width case: a 300px available height and a 400x200 drawable
					// give a width of 600 plus horizontal padding.
					final int width = (int) (maxAvailableHeight * intrinsicWidth
							/ intrinsicHeight + .5)
							+ horizontalPadding;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec(width,
									MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {

					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {

				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {

			// Without a drawable, or when an intrinsic size is not positive, ImageView's own
			// measuring applies unchanged.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}

package com.mivorio.dev681525.app842056;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that derives one dimension from the other using the drawable's intrinsic aspect
 * ratio. The available size can be capped by an ancestor's size times a multiplier.
 */
public class AspectRatioImageView extends ImageView {

	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	private final int referenceViewId;
	private final double widthMultiplier;
	private final double heightMultiplier;

	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The aspect mode is a bit set. Bit 1 derives height from width, bit 2 derives width from
		// height, and a value of 3 sets both, which fits the drawable inside the available box.
		heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
		widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
		// -1 means no reference view, and the ancestor search below is skipped.
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
		widthMultiplier = a.getFloat(R.styleable.AspectRatioImageView_widthMultiplier, 1.0f);
		heightMultiplier = a.getFloat(R.styleable.AspectRatioImageView_heightMultiplier, 1.0f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Adjust the widths we consider for padding.
		final int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		final int paddingVertical = getPaddingTop() + getPaddingBottom();

		// Determine our overall identified width and height before we start adjusting incoming ones based on reference
		// view.
		double width = MeasureSpec.getSize(widthMeasureSpec) - paddingHorizontal;
		// These sizes exclude padding, and padding is added back to each measured result. Example:
		// a spec width of 300 with 10 + 10 padding gives 280.
		double height = MeasureSpec.getSize(heightMeasureSpec) - paddingVertical;

		// If we have a reference id, and need to adjust our own dimensions by a multiplier, find the
		// reference view and read its size.
		if ((referenceViewId != -1) && ((widthMultiplier != 1.0) || (heightMultiplier != 1.0))) {
			View reference = (View)getParent();
			while (reference != null) {
				if (reference.getId() == referenceViewId) {
					// Found the reference view; establish its dimensions as both width and height.
					ViewGroup.LayoutParams params = reference.getLayoutParams();
					if (params != null) {
						// Determine the measured width and height of the view (before multipliers).
						double refWidth = params.width > 0 ? params.width : reference.getMeasuredWidth();
						double refHeight = params.height > 0 ? params.height : reference.getMeasuredHeight();

						// If the reference view had a width, apply our width multiplier against it, then adjust
						// down by any padding we have on the horizontal dimension. If this is positive, and less than
						// what was passed down from spec, then use it.
						boolean refWidthSpecified = refWidth > 0;
						refWidth = (refWidthSpecified ? refWidth * widthMultiplier : refWidth) - paddingHorizontal;
						// The reference can only shrink the spec size, never enlarge it. Example:
						// a reference 400 wide, multiplier 0.5 and padding 20 give 180, so a width
						// of 280 becomes 180.
						if (refWidthSpecified && (refWidth > 0) && (width > refWidth)) {
							width = refWidth;
						}

						// If the reference view had a height, apply our height multiplier against it, then adjust
						// down by any padding we have on the vertical dimension. If this is positive, and less than
						// what was passed down from spec, then use it.
						boolean refHeightSpecified = refHeight > 0;
						refHeight = (refHeightSpecified ? refHeight * heightMultiplier : refHeight) - paddingVertical;
						if (refHeightSpecified && (refHeight > 0) && (height > refHeight)) {
							height = refHeight;
						}
					}
					// Stops at the first ancestor with a matching id, even when it has no layout
					// params.
					break;
				}
				reference = (View)reference.getParent();
			}
		}

		final Drawable d = getDrawable();

		if (d != null) {
			if (heightFromWidth && widthFromHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if ((intrinsicWidth <= 0) || (intrinsicHeight <= 0)) {
					// Don't have enough info to drive any resizing; just pass on through.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				// Scale width and height based on what sort we have going on, then add in extra per the padding.
				final double wScale = Math.abs(width / intrinsicWidth);
				final double hScale = Math.abs(height / intrinsicHeight);
				// The smaller scale keeps both dimensions within bounds. Example: a 200x100
				// drawable in a 280x100 box gives wScale 1.4 and hScale 1.0, so the result is
				// 200x100 plus padding.
				final double scale = Math.min(wScale, hScale);
				// Adding .5 before the int cast rounds non-negative values to the nearest pixel.
				final int measuredWidth = (int)(intrinsicWidth * scale + .5) + paddingHorizontal;
				final int measuredHeight = (int)(intrinsicHeight * scale + .5) + paddingVertical;

				// Set width and height to whatever we determined tightest suits the intrinsic dimensional ratio.
				super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
			} else if (heightFromWidth) {
				final double intrinsicWidth = d.getIntrinsicWidth();

				// Divide height by width of the drawable we have and multiply by the number of horizontal pixels allotted.
				if (intrinsicWidth > 0) {
					double intrinsicHeight = d.getIntrinsicHeight();
					// Example: width 280 and a 200x100 drawable give 140 plus vertical padding.
					// The width spec passes through unchanged.
					final int scaledHeight = (int)(width * intrinsicHeight / intrinsicWidth + .5) + paddingVertical;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthFromHeight) {
				final double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					double intrinsicWidth = d.getIntrinsicWidth();
					final int scaledWidth = (int)(height * intrinsicWidth / intrinsicHeight + .5) + paddingHorizontal;
					super.onMeasure(MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

/*
 * Animates a view open or shut by changing its layout height frame by frame, over a duration
 * proportional to its height. expand measures the natural height, starts from one pixel and grows
 * to it. collapse shrinks from the current measured height and hides the view at the end.
 */
package com.cylara.mobiaudit.inbox.parts;

import android.support.v4.view.animation.PathInterpolatorCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

public class ViewSlideAnimator {

	/**
	 * Cubic Bézier timing curve with control points (0.77, 0) and (0.175, 1), shared by both
	 * animations.
	 */
	static Interpolator interpolator = PathInterpolatorCompat.create(0.77f, 0, 0.175f, 1);

	/**
	 * Duration in milliseconds equals the height in dp: 300 px at density 2.0 gives 150 ms.
	 */
	private static int calculateDuration(View v) {
		float dp = v.getMeasuredHeight() / v.getContext().getResources().getDisplayMetrics().density;
		return (int)dp;
	}
	
	public static Animation expand(final View v) {
		// Width exactly that of the parent and height unconstrained, so getMeasuredHeight gives
		// the full content height. The parent must already have a width.
		v.measure(View.MeasureSpec.makeMeasureSpec(((View)v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
				  View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int initialHeight = v.getMeasuredHeight();
		v.getLayoutParams().height = 1;
		v.setVisibility(View.VISIBLE);
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// At the end the height returns to WRAP_CONTENT, so the view can follow later
				// content changes. Before that the height is a fraction of the target, e.g. 200 px
				// at t = 0.5 gives 100.
				v.getLayoutParams().height = interpolatedTime == 1
						? ViewGroup.LayoutParams.WRAP_CONTENT
						: (int)(initialHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setInterpolator(interpolator);
		animation.setDuration(calculateDuration(v));
		v.startAnimation(animation);
		return animation;
	}

	public static Animation collapse(final View v) {		
		// Uses the last measured height, so the view must have been laid out. When hidden, the
		// layout height stays at its last step value; expand resets it to 1 before growing.
		final int initialHeight = v.getMeasuredHeight();		
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					v.setVisibility(View.GONE);
				} else {
					v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setInterpolator(interpolator);
		animation.setDuration(calculateDuration(v));		
		v.startAnimation(animation);
		return animation;
	}
}

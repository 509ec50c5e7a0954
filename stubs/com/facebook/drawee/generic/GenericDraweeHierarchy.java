// Stand-in for Fresco's GenericDraweeHierarchy (Fresco's image pipeline needs native libraries a JVM cannot load):
// holds the placeholder image and the rounding a SimpleDraweeView draws with.
package com.facebook.drawee.generic;

import android.graphics.drawable.Drawable;

public class GenericDraweeHierarchy {
	private Drawable mPlaceholder;
	/**
	 * Rounding params start non-null here, unlike Fresco, whose hierarchy starts without any.
	 */
	private RoundingParams mRoundingParams = new RoundingParams();

	public void setPlaceholderImage(Drawable placeholder) {
		mPlaceholder = placeholder;
	}

	public Drawable getPlaceholderImage() {
		return mPlaceholder;
	}

	public void setRoundingParams(RoundingParams roundingParams) {
		mRoundingParams = roundingParams;
	}

	public RoundingParams getRoundingParams() {
		return mRoundingParams;
	}
}

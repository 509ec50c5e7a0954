// Stand-in for Fresco's RoundingParams (Fresco's image pipeline needs native libraries a JVM cannot load):
// only the round-as-circle flag the app sets.
package com.facebook.drawee.generic;

public class RoundingParams {
	private boolean mRoundAsCircle;

	public RoundingParams setRoundAsCircle(boolean roundAsCircle) {
		mRoundAsCircle = roundAsCircle;
		return this;
	}

	public boolean getRoundAsCircle() {
		return mRoundAsCircle;
	}
}

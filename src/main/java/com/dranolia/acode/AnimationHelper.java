/*
 * Maps elapsed animation time to an eased share of the distance covered.
 */
package com.dranolia.acode;

/**
 * Interpolation for hand-made animations.
 */
public class AnimationHelper {

	/**
	 * Share of the way, 0 to 1, covered after time of duration ms: speeding up when accelerate is
	 * set, else slowing down towards the end. Times past the duration give 1.
	 */
	public static float getMoveRate(int time, int duration, boolean accelerate) {
		float r = duration <= 0 ? 1f : Math.min(1f, Math.max(0f, time / (float) duration));
		// At time 250 of duration 1000, r is 0.25: accelerating gives 0.0625, decelerating gives
		// 0.25 * 1.75 = 0.4375.
		return accelerate ? r * r : r * (2 - r);
	}
}

package com.alsator.p865.view.controls;

import android.view.animation.Animation;

/**
 * Animation listener with empty methods, so that users override only the events they need.
 */
public abstract class SimplifiedAnimationListener implements Animation.AnimationListener {

	/**
	 * Only the callbacks a subclass overrides do anything; all three are empty here.
	 */
	@Override
	public void onAnimationStart(Animation animation) {}

	@Override
	public void onAnimationEnd(Animation animation) {}

	@Override
	public void onAnimationRepeat(Animation animation) {}
}

/*
 * Fades one view by setting its alpha directly on each animation frame, moving linearly from a
 * start value to an end value; the Transformation passed in is left untouched.
 */
package com.alsator.p865.view.controls;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class AlphaAnimation extends Animation
{
	protected void applyTransformation(float interpolatedTime,Transformation t)
	{
		// Example: start 0.2, end 1.0, interpolatedTime 0.5 gives 0.2 + 0.8 × 0.5 = 0.6.
		_view.setAlpha(_alphaStart + ((_alphaEnd - _alphaStart) * interpolatedTime));
	}

	public AlphaAnimation(View view,float alphaEnd)
	{
		// The start alpha is read when this object is constructed, not when the animation begins.
		this(view,view.getAlpha(),alphaEnd);
	}

	public AlphaAnimation(View view,float alphaStart,float alphaEnd)
	{
		_view = view;
		_alphaStart = alphaStart;
		_alphaEnd = alphaEnd;
	}

	private View _view;
	private float _alphaStart;
	private float _alphaEnd;
}

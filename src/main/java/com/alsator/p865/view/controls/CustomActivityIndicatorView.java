/*
 * Spinner view whose background is a bitmap chosen by a style code, and which rotates around its
 * own centre while animating. setIsAnimating and setIsAlwaysVisible change a flag and call
 * updateState, which sets visibility and starts or clears the rotation. loadView applies the small
 * dark style and the first state.
 */
package com.alsator.p865.view.controls;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.alsator.p865.R;

public class CustomActivityIndicatorView extends CustomView
{
	@Override
	protected void initialize(Object owner)
	{
		super.initialize(owner);
	}

	private void updateState()
	{
		// GONE only when neither flag is set, so an always-visible indicator shows its still
		// bitmap when it is not animating.
		setVisibility((!_isAlwaysVisible && !_isAnimating)?View.GONE:View.VISIBLE);

		if(_isAnimating)
		{
			startAnimating();
		}
		else
		{
			stopAnimating();
		}
	}

	private void startAnimating()
	{
		// Turns from 0 to 359 degrees about the view's midpoint, taking 3 seconds at constant
		// speed and repeating without end.
		RotateAnimation animation = new RotateAnimation(0.0f,359.0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		animation.setStartOffset(0);
		animation.setDuration(3000);
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(Animation.INFINITE);
		startAnimation(animation);
	}

	private void stopAnimating()
	{
		clearAnimation();
	}

	@Override
	protected void loadView()
	{
		super.loadView();

		setClipChildren(true);
		setStyle(CustomActivityIndicatorView.StyleSmallDark);
		updateState();
	}

	public CustomActivityIndicatorView(Context context)
	{
		super(context);
	}

	public void setStyle(int style)
	{
		if(style != _style)
		{
			int resourceId = 0;

			switch(style)
			{
				case CustomActivityIndicatorView.StyleSmallDark:
				{
					resourceId = R.drawable.animation_loading_small_blue;
					break;
				}
				case CustomActivityIndicatorView.StyleSmallLight:
				{
					resourceId = R.drawable.animation_loading_small_white;
					break;
				}
				case CustomActivityIndicatorView.StyleWizard:
				{
					resourceId = R.drawable.wizard_loading;
					break;
				}
			}

			// An unknown style leaves resourceId at 0 and changes nothing.
			if(resourceId > 0)
			{
				BitmapDrawable drawable = (BitmapDrawable)(getContext().getResources().getDrawable(resourceId));
				// The frame is resized to the bitmap's intrinsic size while the old centre point
				// is kept, so the indicator stays where it was.
				Point center = getCenter();
				setFrame(new Rect(0,0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight()));
				setCenter(center);
				setBackgroundDrawable(drawable);
			}
		}
	}

	public void setIsAnimating(boolean value)
	{
		if(value != _isAnimating)
		{
			_isAnimating = value;
			updateState();
		}
	}

	public void setIsAlwaysVisible(boolean value)
	{
		if(value != _isAlwaysVisible)
		{
			_isAlwaysVisible = value;
			updateState();
		}
	}

	/**
	 * Style codes that setStyle accepts.
	 */
	public final static int StyleSmallDark = 2;
	public final static int StyleSmallLight = 3;
	public final static int StyleWizard = 4;
	private int _style;
	private boolean _isAlwaysVisible;
	private boolean _isAnimating;
}

/*
 * Animates a view's position and size by rewriting its FrameLayout margins and size on every
 * animation step, moving each value linearly from a start rect to an end rect. The start can be
 * given explicitly or read from the view's current layout params. Because layout params change on
 * each step, the parent re-lays out the view rather than only redrawing it.
 */
package com.alsator.p865.view.controls;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

//----------------------------------------------------------------------------------------------------------------------------------
//--helper class to animate a view
//----------------------------------------------------------------------------------------------------------------------------------
public class FrameAnimation extends Animation
{
	//-----------------------------------------------------------------------------------------------
	//--private variables
	//-----------------------------------------------------------------------------------------------
	private View _view;
	private CustomView.Rect _frameStart;
	private CustomView.Rect _frameEnd;

	public FrameAnimation(View view, CustomView.Rect frameEnd) {
		// Start frame comes from the layout params as they are when the animation is built, not
		// when it starts.
		this(view, CustomView.Rect.fromLayoutParams(view.getLayoutParams()), frameEnd);
	}
	public FrameAnimation(View view, CustomView.Rect frameStart, CustomView.Rect frameEnd) {
		super();
		_view = view;
		_frameStart = frameStart;
		_frameEnd = frameEnd;
	}

	protected void applyTransformation(float interpol, Transformation t)
	{
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)_view.getLayoutParams();
        // Each field is start + (end - start) * interpol, cut to int: top 0 to 100 at interpol
        // 0.25 gives 25. The view's params must be FrameLayout.LayoutParams for this cast.
        layoutParams.topMargin = (int) (_frameStart.top() + (_frameEnd.top() - _frameStart.top()) * interpol);
        layoutParams.leftMargin = (int) (_frameStart.left() + (_frameEnd.left() - _frameStart.left()) * interpol);
        layoutParams.width = (int) (_frameStart.width() + (_frameEnd.width() - _frameStart.width()) * interpol);
        layoutParams.height = (int) (_frameStart.height() + (_frameEnd.height() - _frameStart.height()) * interpol);
        _view.setLayoutParams(layoutParams);
	}
	/**
	 * True only when width or height differs; a move that keeps the size reports false.
	 */
	public boolean willChangeBounds()
    {
        return  _frameStart.width() != _frameEnd.width() ||
        		_frameStart.height() != _frameEnd.height();
    }	
}

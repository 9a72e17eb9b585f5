/*
 * Callbacks from an observable scroll view: scrollChanged with the new offsets on each scroll
 * step, and scrollEnded once movement stops, flagged with whether the scroll was animated.
 */
package com.alsator.p865.view.controls;

//----------------------------------------------------------------------------------------------------------------------------------
//--listener interface for observable scroll views
//----------------------------------------------------------------------------------------------------------------------------------
public interface IObservableScrollViewListener
{
	public void scrollChanged(IObservableScrollView scrollView, int x, int y);
	public void scrollEnded(IObservableScrollView scrollView, boolean animated);
}

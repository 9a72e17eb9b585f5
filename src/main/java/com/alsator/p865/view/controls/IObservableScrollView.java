package com.alsator.p865.view.controls;

//----------------------------------------------------------------------------------------------------------------------------------
//--Interface for observable scrollviews so that we can set listener and scrollto animated
//----------------------------------------------------------------------------------------------------------------------------------
public interface IObservableScrollView 
{
	//-----------------------------------------------------------------------------
	//--scrollview functions
	//-----------------------------------------------------------------------------
	public void scrollTo(int x, int y, boolean animated);

	public void setListener(IObservableScrollViewListener listener);
}

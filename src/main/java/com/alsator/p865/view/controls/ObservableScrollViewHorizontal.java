/*
 * Horizontal counterpart of ObservableScrollView with the same logic. Scroll changes are reported
 * to a listener with the new offsets. Each change refreshes a timestamp and ensures one polling
 * task is pending. That task re-enables the view and fires scrollEnded once more than 250 ms pass
 * without movement. An animated scrollTo disables the view until that moment, and a flag can stop
 * it from intercepting touches meant for its children.
 */
package com.alsator.p865.view.controls;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

//----------------------------------------------------------------------------------------------------------------------------------
//--horizontal scroll view
//----------------------------------------------------------------------------------------------------------------------------------
public class ObservableScrollViewHorizontal extends HorizontalScrollView implements IObservableScrollView 
{
	//--------------------------------------------------------------------------------------------------------------------------
	//--private variables
	//--------------------------------------------------------------------------------------------------------------------------
	private IObservableScrollViewListener _listener;
	private boolean _isScrollDisabled;
	private IObservableScrollView _scrollView;
	private boolean _animated;
	/**
	 * Set while an end check is pending and nulled when the scroll ends; this is how
	 * startScrollEndTimer avoids posting a second chain.
	 */
	private Handler _timerHandler;
	private long _lastScrollTimestamp;
	//--------------------------------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------------------
	//--timer to change enable state when scrolling is ended
	//--------------------------------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------------------
	private Runnable _timerTask = new Runnable() {
		@Override
		public void run() {
			// Example: a last scroll at t=1000 re-posts at a 1200 check (200 ms) and ends at 1300
			// (300 ms). Re-posting uses an uptime base, as postAtTime requires, while elapsed time
			// uses wall-clock millis.
			if((System.currentTimeMillis() - _lastScrollTimestamp) > 250) {
				((View) _scrollView).setEnabled(true);
				if(_listener != null) {
					_listener.scrollEnded(_scrollView, _animated);
				}
				_animated = false;
				// Clearing the handler lets a later scroll start a fresh check.
				_timerHandler = null;
			}
			else {
			    // set timer again
				_timerHandler.postAtTime(this, SystemClock.uptimeMillis() + 100);
			}
		}
	};

	public ObservableScrollViewHorizontal(Context context) {
		super(context);
	}

	public ObservableScrollViewHorizontal(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableScrollViewHorizontal(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Refreshed on each step, so the end is only declared after 250 ms of quiet.
		_lastScrollTimestamp = System.currentTimeMillis();
		if(_listener != null) {
			_listener.scrollChanged(this, l, t);
		}
		startScrollEndTimer();
	}

	private void startScrollEndTimer() {
		// _scrollView must be set before the task runs, since the task casts it to a View to
		// re-enable it.
		if(_timerHandler == null) {
			_scrollView = this;
			_timerHandler = new Handler();
			_timerHandler.removeCallbacks(_timerTask);
			_timerHandler.postDelayed(_timerTask, 100);
		}
	}
	
	//--------------------------------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------------------
	//--IObservableScrollView implementation
	//--------------------------------------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------------------------------------------------------
	@Override
	public void scrollTo(int x, int y, boolean animated) {
		// Stored first so the scrollEnded callback can report how this scroll was made.
		_animated = animated;
		if(!animated) {
			// An instant move reaches onScrollChanged, which starts the end check; a move to the
			// current position fires nothing.
			scrollTo(x, y);
		}
		else {
			// Stays disabled until the timer task sees 250 ms without movement; the timestamp and
			// timer are started here as well, so the end is still reported if smoothScrollTo moves
			// nothing.
			this.setEnabled(false);
			smoothScrollTo(x, y);
			_lastScrollTimestamp = System.currentTimeMillis();
			startScrollEndTimer();
		}
	}
	
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While scrolling is disabled, touches over children are never taken over as a drag.
		if(_isScrollDisabled) return false;
		return super.onInterceptTouchEvent(event);
	}
	
	@Override
	public void setListener(IObservableScrollViewListener listener) {
		_listener = listener;
	}
	
	public boolean getIsScrollEnabled() {
		return !_isScrollDisabled;
	}
	
	public void setIsScrollEnabled(boolean enabled) {
		_isScrollDisabled = !enabled;
	}
}

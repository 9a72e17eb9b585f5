/*
 * Base FrameLayout container whose position and size are set as an explicit rectangle, stored in
 * its FrameLayout margins and size. Point, Size and Rect are small mutable geometry types, and
 * Rect converts to and from layout params. Construction runs initialize, then loadView, then
 * loadViewCompleted. Subclasses build their children in loadView and then call setFrame. setFrame
 * keeps _frame, _bounds and the layout params in step, and calls customViewUpdateLayout and the
 * listener only when the size changes.
 */
package com.alsator.p865.view.controls;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class CustomView extends FrameLayout
{
	public static class Point {
		public int x;
		public int y;
		
		public Point(int x, int y) {
			this.x = x;
			this.y = y;
		}

		/**
		 * Compares coordinates, not identity; a null argument gives false.
		 */
		public boolean pointEqualToPoint(Point point) {
			if(point == null) return false;
			if(this.x != point.x) return false;
			if(this.y != point.y) return false;
			return true;
		}
	}
	public static class Size {
		public int width;
		public int height;
		
		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
	/**
	 * Mutable rectangle held as origin plus size; right() and bottom() add the size to the origin,
	 * so Rect(10,20,30,40) spans x 10..40 and y 20..60.
	 */
	public static class Rect {
		public Point origin;
		public Size size;

		public Rect() {
			this(0,0,0,0);
		}

		public Rect(Point origin, Size size) {
			this.origin = origin;
			this.size = size;
		}
		
		public Rect(int x, int y, int width, int height) {
			this(new Point(x,y), new Size(width,height));
		}
		
		/**
		 * Builds a fresh Point and Size, so changing the copy never touches the source; offset,
		 * inset and setFrame rely on this.
		 */
		public Rect(Rect rect) {
			this(rect.left(), rect.top(), rect.width(), rect.height());
		}
		
		public int left() {
			return origin.x;
		}
		
		public int top() {
			return origin.y;
		}
		
		public int width() {
			return size.width;
		}
		
		public int height() {
			return size.height;
		}
		
		public int bottom() {
			return origin.y + size.height;
		}
		
		public int right() {
			return origin.x + size.width;
		}
		
		/**
		 * Both edges are inclusive: for Rect(10,20,30,40), the point (40,60) counts as inside.
		 */
		public boolean contains(Point point) {
			if(point.x >= this.left() && point.x <= this.right() && point.y >= this.top() && point.y <= this.bottom()) {
				return true;
			}
			else {
				return false;
			}
		}
		
		public boolean isEqualToRect(Rect rect) {
			if(this.origin.x == rect.origin.x && this.origin.y == rect.origin.y && this.size.width == rect.size.width && this.size.height == rect.size.height) {
				return true;
			}
			return false;
		}
		
		/**
		 * Returns a shifted copy and leaves this rect unchanged; the int overload below does the
		 * same with separate values.
		 */
		public Rect offset(Point point) {
			Rect rect = new Rect(this);
			rect.origin = new Point(rect.left() + point.x, rect.top() + point.y);
			return rect;
		}
		
		public Rect offset(int contentOffsetX, int contentOffsetY) {
			Rect rect = new com.alsator.p865.view.controls.CustomView.Rect(this);
			rect.origin = new Point(rect.left() + contentOffsetX, rect.top() + contentOffsetY);
			return rect;
		}
		
		/**
		 * Shrinks the copy by the given amount on every side: Rect(0,0,100,50) inset by Size(10,5)
		 * gives (10,5,80,40). Sizes are not clamped, so a large inset yields negative width or
		 * height.
		 */
		public Rect inset(Size size) {
			Rect rect = new Rect(this);
			rect.origin.x += size.width;
			rect.origin.y += size.height;
			rect.size.width -= (size.width * 2);
			rect.size.height -= (size.height * 2);
			return rect;
		}
		
		/**
		 * Rects that only share an edge count as intersecting, e.g. (0,0,10,10) and (10,0,5,5).
		 */
		public boolean intersects(Rect rect) {
			if(rect.left() > this.right()) return false;
			if(rect.top() > this.bottom()) return false;
			if(rect.right() < this.left()) return false;
			if(rect.bottom() < this.top()) return false;
			return true;
		}
		
		/**
		 * Smallest rect covering both: (0,0,10,10) with (5,5,10,10) gives (0,0,15,15).
		 */
		public Rect union(Rect rect) {
			Rect rectResult = new Rect();
			rectResult.origin.x = this.left() < rect.left() ? this.left() : rect.left();
			rectResult.origin.y = this.top() < rect.top() ? this.top() : rect.top();
			rectResult.size.width = (this.right() > rect.right() ? this.right() : rect.right()) - rectResult.left();
			rectResult.size.height = (this.bottom() > rect.bottom() ? this.bottom() : rect.bottom()) - rectResult.top();
			return rectResult;
		}
		
		
		/**
		 * The origin travels in leftMargin and topMargin, which a FrameLayout parent uses as the
		 * child position.
		 */
		public LayoutParams toLayoutParams() {
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width(), height());
			layoutParams.leftMargin = left();
			layoutParams.topMargin = top();
			return layoutParams;
		}

		
		/**
		 * Width and height are copied raw, so MATCH_PARENT or WRAP_CONTENT arrive as their
		 * negative constants; params without margins give origin 0,0.
		 */
		public static Rect fromLayoutParams(ViewGroup.LayoutParams layoutParams) {
			Rect rect = new Rect(0, 0, layoutParams.width, layoutParams.height);
			if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
				rect.origin.x = ((ViewGroup.MarginLayoutParams) layoutParams).leftMargin;
				rect.origin.y = ((ViewGroup.MarginLayoutParams) layoutParams).topMargin;
			}
			return rect;
		}
	}
	//------------------------------------------------------------------------------------------------------------------------------
	//--private variables
	//------------------------------------------------------------------------------------------------------------------------------
	private boolean _isVisible;
	/**
	 * Plain flags set by load/unload and show/hide; they do not change the Android visibility of
	 * the view.
	 */
	private boolean _isLoaded;
	/**
	 * _frame is position and size in the parent, _bounds the same size at origin 0,0; both stay
	 * null until the first setFrame.
	 */
	private Rect _frame;
	private Rect _bounds;
	//------------------------------------------------------------------------------------------------------------------------------
	//--listener interface
	//------------------------------------------------------------------------------------------------------------------------------
	public static interface ICustomViewListener {
		/**
		 * Fired by setFrame after customViewUpdateLayout, only when the size differs from the
		 * previous bounds.
		 */
		public void customViewDidUpdateBounds(CustomView customView);
	}
	//------------------------------------------------------------------------------------------------------------------------------
	//--protected variables
	//------------------------------------------------------------------------------------------------------------------------------
	protected ICustomViewListener _listener;

	/**
	 * Passes no Context and runs none of the initialize/loadView steps.
	 */
	public CustomView() {
		super(null);
	}

	public CustomView(Context context) {
		this(context, null);
	}

	/**
	 * Runs inside a subclass's super(...) call, so these hooks execute before the subclass's own
	 * field initializers and constructor body.
	 */
	public CustomView(Context context, Object parameter) {
		super(context);
		initialize(parameter);
		loadView();
		loadViewCompleted();
	}

	/**
	 * Null when the view is detached or its parent is not a ViewGroup, which makes the three
	 * methods below do nothing.
	 */
	private ViewGroup getParentView() {
		if(this.getParent() == null) {
			return null;
		}
		if(!(this.getParent() instanceof ViewGroup)) {
			return null;
		}
		return (ViewGroup)this.getParent();
	}
	
	public void removeFromSuperview() {
		ViewGroup parentView = this.getParentView();
		if(parentView != null) {
			parentView.removeView(this);
		}
	}
	
	public void bringToFront() {
		ViewGroup parentView = this.getParentView();
		if(parentView != null) {
			parentView.bringChildToFront(this);
		}
	}
	public void sendToBack() {
		ViewGroup parentView = this.getParentView();
		if(parentView == null) return;
		// bring every other child to the front so this view ends up behind them
		int index = 0;
		// Each other child at the scan position moves to the end, which pulls the next child into
		// that position, so index only advances past this view. Trace [A, self, B]: A moves →
		// [self,B,A], self is skipped, then B moves → [self,A,B], putting this view first with the
		// others in their old order.
		for(int i = 0; i < parentView.getChildCount(); i++) {
			if(parentView.getChildAt(index) == (View)this) {
				index++;
				continue;
			}
			parentView.bringChildToFront(parentView.getChildAt(index));
		}
	}

	public void load() {
		_isLoaded = true;
	}
	
	public void show() {
		_isVisible = true;
	}

	public void hide() {
		_isVisible = false;
	}
	
	public void unload() {
		_isLoaded = false;
	}

	public void dispose() {}

	/**
	 * First hook, receiving the constructor's parameter before any child views exist.
	 */
	protected void initialize(Object parameter) {}
	//------------------------------------------------------------------------------------------------------------------------------
	//--protected functions - developers (sub class developers ) can override these functions for instance event in subclasses of the customview
	//------------------------------------------------------------------------------------------------------------------------------
	protected void loadViewCompleted() {}
	
	/**
	 * Installs FrameLayout params of size zero so that setFrame's cast and margin writes have an
	 * object to work on; subclasses call super before calling setFrame.
	 */
	protected void loadView() {
		this.setLayoutParams(new LayoutParams(0,0));
		this.setClipChildren(true);
		
	}
		
	/**
	 * Hook run by setFrame whenever the size changes, so subclasses can lay out children for the
	 * new bounds.
	 */
	protected void customViewUpdateLayout() {}
	//-----------------------------------------------------------------------------
	//--helper functions
	//-----------------------------------------------------------------------------
	protected CustomView.Size customViewMeasureViewWithMaxWidth(View view, int maxWidth) {
		// Width is capped at maxWidth and height is unconstrained, so the result is the natural
		// height of the view at up to that width.
		view.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return new CustomView.Size(view.getMeasuredWidth(), view.getMeasuredHeight());
	}
	protected boolean customViewSetTextToTextField(EditText editText, String text) {
		//-------------------------------------------------------------------------------------------
		//--empty string is regarded equal to nil, if you want to clear text, use nil instead of ""
		//-------------------------------------------------------------------------------------------
		String oldText = editText.getText().toString();
		// "" and null are both mapped to null, so changing between them counts as no change.
		// Example: old "" and new null compare equal, so nothing is set and false is returned.
		oldText = oldText != null ? (oldText.equals("") ? null : oldText) : null;
		text = text != null ? (text.equals("") ? null : text) : null;
		
		if(!TextUtils.equals(oldText, text)) {
			editText.setText(text);
			return true;
		}
		return false;
	}
	//-----------------------------------------------------------------------------
	//--property getters / setters
	//-----------------------------------------------------------------------------
	public Rect getFrame() {
		// Returns a copy so callers cannot change the stored frame without going through setFrame.
		return _frame != null ? new Rect(_frame) : null;
	}
	
	public void setFrame(Rect frame) {
		// Captured before _bounds is replaced; it is null on the first call, so the first setFrame
		// always notifies.
		Size oldSize = _bounds != null ? _bounds.size : null;
		_frame = new Rect(frame);
		_bounds = new Rect(0,0, _frame.size.width, _frame.size.height);
		
		// The cast needs FrameLayout.LayoutParams, as installed by loadView.
		LayoutParams layoutParams = (LayoutParams)this.getLayoutParams();
		layoutParams.leftMargin = _frame.origin.x;
		layoutParams.topMargin = _frame.origin.y;
		layoutParams.width = _frame.size.width;
		layoutParams.height = frame.size.height;
		this.setLayoutParams(layoutParams);
		// The minimum size is also set, so measuring does not shrink the view below its frame.
		this.setMinimumHeight(frame.height());
		this.setMinimumWidth(frame.width());
		
		// A move that keeps the size skips the callbacks: old bounds 100x50 with a new frame
		// (5,5,100,50) triggers nothing.
		if(oldSize == null || oldSize.width != _frame.width() || oldSize.height != frame.height()) {
			customViewUpdateLayout();
			if(_listener != null) {
				_listener.customViewDidUpdateBounds(this);
			}
		}
	}
	
	public Rect getBounds() {
		return _bounds != null ? new Rect(_bounds) : _bounds;
	}
	
	public Point getCenter() {
		if(getFrame() == null) return null;
		// Integer division truncates: frame (10,20,101,50) gives center (60,45).
		return new Point(getFrame().left() + getFrame().size.width / 2, getFrame().top() + getFrame().height() / 2);
	}
	
	public void setCenter(Point point) {
		if(point == null) return;
		// Keeps the current size and needs a frame already set; each getFrame() call returns a new
		// copy.
		setFrame(new Rect(new Point(point.x - getFrame().size.width / 2, point.y - getFrame().size.height / 2), getFrame().size));
	}
	
	public boolean getIsLoaded() {
		return _isLoaded;
	}
	
	public boolean getIsVisible() {
		return _isVisible;
	}
	
	public void setListener(ICustomViewListener listener) {
		_listener = listener;
	}
	
	
	/**
	 * Snapshot of the children at call time; later adds or removes are not reflected in the list.
	 */
	public ArrayList<View> getSubviews() {
		ArrayList<View> subViews = new ArrayList<View>();
		for(int i = 0; i < this.getChildCount(); i++) {
			subViews.add(this.getChildAt(i));
		}
		return subViews;
	}
}

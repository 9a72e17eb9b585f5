/*
 * Shows a small count badge: a filled rounded background in a style colour with a centred white
 * number on top. setCount, setCountMax and setHidesWhenZero store a value and call updateState,
 * which sets visibility, rebuilds the background and writes the capped count into the label.
 * loadView sets the 15dp square frame, creates the label and applies the first state, so the
 * setters expect the view to be loaded before they show a count.
 */
package com.alsator.p865.view.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alsator.p865.view.styles.Styles;

public class BadgeView extends CustomView
{
	@Override
	protected void initialize(Object owner)
	{
		super.initialize(owner);

		// Defaults: counts above 99 display as 99, and a zero count hides the badge.
		_countMax = 99;
		_hidesWhenZero = true;
	}

	private void updateState()
	{
		// GONE rather than INVISIBLE, so a hidden badge takes no layout space; the background is
		// rebuilt whether or not the badge is shown.
		setVisibility((_hidesWhenZero && (_count == 0))?View.GONE:View.VISIBLE);
		updateLayout();

		if(getVisibility() == VISIBLE)
		{
			// Caps the shown number. With _countMax 99, a count of 150 shows 99. While hidden, the
			// label keeps its old text.
			_labelCount.setText(String.valueOf((_count > _countMax)?_countMax:_count));
		}
	}

	private void updateLayout()
	{
		int cornerRadius = getBounds().width();
		// Each of the eight values is the x or y radius of one of the four corners, and all are
		// set to the frame width.
		ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(new float[] { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius },null,null));
		shape.setIntrinsicWidth(getBounds().width());
		shape.setIntrinsicHeight(getBounds().height());
		shape.getPaint().setColor(Styles.color2());
		shape.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
		setBackground(shape);
	}

	@Override
	protected void loadView()
	{
		super.loadView();

		setFrame(new Rect(0,0,Styles.ConvertDPToPX(15),Styles.ConvertDPToPX(15)));
		// Not clickable until a click listener is set.
		setClickable(false);

		_labelCount = new TextView(getContext());

		addView(_labelCount);
		_labelCount.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
		_labelCount.setGravity(Gravity.CENTER);
		_labelCount.setSingleLine();
		_labelCount.setTypeface(Styles.fontBold());
		_labelCount.setTextSize(TypedValue.COMPLEX_UNIT_PX,Styles.ConvertSPToPX(10));
		_labelCount.setTextColor(Color.WHITE);

		updateState();
	}

	public BadgeView(Context context)
	{
		super(context);
	}

	public void setCount(int count)
	{
		if(count != _count)
		{
			_count = count;
			updateState();
		}
	}

	public void setCountMax(int countMax)
	{
		// Refreshes even if the maximum did not change.
		_countMax = countMax;
		updateState();
	}

	public void setHidesWhenZero(boolean hidesWhenZero)
	{
		if(hidesWhenZero != _hidesWhenZero)
		{
			_hidesWhenZero = hidesWhenZero;
			updateState();
		}
	}

	@Override
	public void setFrame(Rect frame)
	{
		// Sizes are compared before the super call replaces the frame. A move that keeps the size
		// does not rebuild the background, and a null previous frame counts as no change.
		boolean sizeDidChange = (getFrame() != null) && ((frame.width() != getFrame().width()) || (frame.height() != getFrame().height()));

		super.setFrame(frame);

		if(sizeDidChange)
		{
			updateLayout();
		}
	}

	@Override
	public void setOnClickListener(OnClickListener listener)
	{
		super.setOnClickListener(listener);
		// Adding a listener re-enables the clicks that loadView turned off.
		setClickable(true);
	}

	private int _count;
	private int _countMax;
	private boolean _hidesWhenZero;
	private TextView _labelCount;
}

/*
 * Checkbox made of an image that switches between unchecked and checked bitmaps with the selected
 * state, plus a text label to its right. All instances share the two drawables, which are kept in
 * static fields and loaded once. sizeToFit keeps the width, sets the height to the taller of the
 * image and the wrapped text, then centres both vertically.
 */
package com.alsator.p865.view.controls;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.view.styles.Styles;

public class CustomCheckbox extends CustomView
{
	@Override
	protected void initialize(Object owner)
	{
		super.initialize(owner);

		// Only the first instance loads the drawables, using its own Context resources; later
		// instances reuse them.
		if(_bitmapDefault == null)
		{
			_bitmapDefault = (BitmapDrawable)(getContext().getResources().getDrawable(R.drawable.button_checkbox));
			_bitmapSelected = (BitmapDrawable)(getContext().getResources().getDrawable(R.drawable.button_checkbox_selected));
		}
	}

	private void updateState()
	{
		setAlpha(isEnabled()?1.0f:Styles.disabledButtonAlpha());

		// Alpha and image are redone on each enabled or selected change.
		_viewImage.setImageBitmap((isSelected()?_bitmapSelected:_bitmapDefault).getBitmap());
	}

	public void sizeToFit()
	{
		// The image bounds come from its layout params; the text starts at the image's right edge
		// and takes the remaining width.
		Rect boundsImage = Rect.fromLayoutParams(_viewImage.getLayoutParams());
		int maxWidthText = getBounds().width() - boundsImage.right();
		// Text height is its measured height at that width plus the default margin above and
		// below. Example: an image 24 tall and text 18 tall with a margin of 8 give 34, so the
		// frame is 34 tall and the image sits at y 5.
		Rect boundsText = new Rect(boundsImage.right(),0,maxWidthText,customViewMeasureViewWithMaxWidth(_labelText,maxWidthText).height + (Styles.marginDefault() * 2));
		Rect frame = getFrame();
		// Only the height changes; width and origin are kept.
		frame.size.height = Math.max(boundsImage.height(),boundsText.height());
		setFrame(frame);

		// Centring reads the bounds after setFrame, so it uses the new height.
		boundsImage.origin.y = (getBounds().height() - boundsImage.height()) / 2;
		_viewImage.setLayoutParams(boundsImage.toLayoutParams());

		boundsText.origin.y = (getBounds().height() - boundsText.height()) / 2;
		_labelText.setLayoutParams(boundsText.toLayoutParams());
	}

	protected void loadView()
	{
		super.loadView();

		_viewImage = new ImageView(getContext());
		addView(_viewImage);
		// The image keeps its bitmap's natural size, placed at the top-left corner.
		_viewImage.setLayoutParams(new Rect(0,0,_bitmapDefault.getIntrinsicWidth(),_bitmapDefault.getIntrinsicHeight()).toLayoutParams());

		_labelText = new TextView(getContext());
		addView(_labelText);
		_labelText.setTypeface(Styles.fontMedium());
		_labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX,Styles.fontSizeDefault());
		_labelText.setTextColor(Styles.colorTextDefault());
		_labelText.setGravity(Gravity.CENTER_VERTICAL);

		updateState();
	}

	public CustomCheckbox(Context context)
	{
		super(context);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		updateState();
	}

	public String getText()
	{
		return(_labelText.getText().toString());
	}

	public void setText(String value)
	{
		_labelText.setText(value);
	}

	@Override
	public void setSelected(boolean selected)
	{
		super.setSelected(selected);
		updateState();
	}

	private static BitmapDrawable _bitmapDefault;
	private static BitmapDrawable _bitmapSelected;
	private ImageView _viewImage;
	private TextView _labelText;
}

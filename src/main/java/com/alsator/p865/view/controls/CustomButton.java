/*
 * Button-like view with three children added in drawing order: a full-size background image, a
 * centred text label and a busy spinner on top. updateState works out alpha, the background image
 * and the spinner state from enabled, selected and busy. Each setter that affects these calls it.
 * updateLayout resizes the label and re-centres the spinner, and runs on every setFrame. While
 * busy, the button is dimmed and the spinner turns.
 */
package com.alsator.p865.view.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.view.styles.Styles;

public class CustomButton extends CustomView
{
	private void updateState()
	{
		// Busy dims the view just like disabled does.
		setAlpha((isEnabled() && !_isBusy)?(1.0f):Styles.disabledButtonAlpha());

		if(_imageBackground != null)
		{
			// An image replaces the flat button colour set in loadView. Clearing the image later
			// hides the image view but does not restore that colour.
			setBackgroundColor(0);

			_imageViewBackground.setVisibility(VISIBLE);
			// If no selected bitmap was set, a selected button shows no image.
			_imageViewBackground.setImageBitmap(isSelected()?_imageBackgroundSelected:_imageBackground);
		}
		else
		{
			_imageViewBackground.setVisibility(GONE);
		}

		if(_isBusy)
		{
			// Child alpha multiplies with the parent's, so a busy label is dimmed twice.
			_labelText.setAlpha(Styles.disabledButtonAlpha());

			_viewIndicatorBusy.setIsAnimating(true);
		}
		else
		{
			_labelText.setAlpha(1.0f);

			_viewIndicatorBusy.setIsAnimating(false);
		}
	}

	public void sizeToFit()
	{
		// Measures the label with no width limit and uses that size as the frame, keeping the
		// origin; the spinner and any icon are not counted.
		Size sizeText = customViewMeasureViewWithMaxWidth(_labelText,Integer.MAX_VALUE);
		Rect frame = getFrame();
		frame.size = sizeText;
		setFrame(frame);
	}

	private void updateLayout()
	{
		// The label fills the button, and its centre gravity centres the text.
		_labelText.setLayoutParams(getBounds().toLayoutParams());
		_viewIndicatorBusy.setCenter(new Point(getBounds().width() / 2,getBounds().height() / 2));
	}

	@Override
	protected void loadView()
	{
		super.loadView();

		// The flat colour shows only while no background image is set.
		setBackgroundColor(Styles.colorButtons());

		_imageViewBackground = new ImageView(getContext());
		addView(_imageViewBackground,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
		_imageViewBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);

		_labelText = new TextView(getContext());
		addView(_labelText);
		_labelText.setGravity(Gravity.CENTER);
		_labelText.setSingleLine();
		_labelText.setTypeface(Styles.fontMedium());
		_labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX,Styles.fontSizeDefault());
		_labelText.setTextColor(Styles.colorBackgroundDefault());

		_viewIndicatorBusy = new CustomActivityIndicatorView(getContext());
		addView(_viewIndicatorBusy);
		// setStyle sizes the spinner to its bitmap; updateLayout then keeps it centred on each
		// frame change.
		_viewIndicatorBusy.setStyle(CustomActivityIndicatorView.StyleSmallLight);

		updateState();
	}

	public CustomButton(Context context)
	{
		super(context);
	}

	@Override
	public void setFrame(Rect frame)
	{
		// Layout is redone on every frame set, even when only the origin moves.
		super.setFrame(frame);
		updateLayout();
	}

	public void setBackgroundImage(Bitmap image)
	{
		_imageBackground = image;
		updateState();
	}

	public void setBackgroundImageSelected(Bitmap image)
	{
		_imageBackgroundSelected = image;
		updateState();
	}

	public void setIconImage(int resourceId)
	{
		// The current text is copied into the new Button once, so it should be set before this
		// call; later setText calls change only the removed label.
		removeView(_labelText);

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;

		Button button = new Button(getContext());
		button.setBackgroundColor(0);
		button.setCompoundDrawablesWithIntrinsicBounds(resourceId,0,0,0);
		button.setText(_labelText.getText());
		button.setSingleLine();
		button.setTypeface(Styles.fontMedium());
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX,Styles.fontSizeDefault());
		button.setTextColor(Styles.colorBackgroundDefault());
		button.setLayoutParams(getBounds().toLayoutParams());
		// Not clickable, so touches are not consumed by the inner Button.
		button.setClickable(false);

		// Wraps to the text width and is centred, which keeps the icon beside the text in the
		// middle.
		addView(button,layoutParams);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		updateState();
	}

	@Override
	public void setSelected(boolean selected)
	{
		super.setSelected(selected);
		updateState();
	}

	public void setIsBusy(boolean isBusy)
	{
		if(isBusy != _isBusy)
		{
			_isBusy = isBusy;
			updateState();
		}
	}

	public boolean getIsBusy()
	{
		return(_isBusy);
	}

	public void setText(String text)
	{
		_labelText.setText(text);
	}

	public TextView getTextLabel()
	{
		return(_labelText);
	}

	public CustomActivityIndicatorView getBusyIndicator()
	{
		return(_viewIndicatorBusy);
	}

	private boolean _isBusy;
	private Bitmap _imageBackground;
	private Bitmap _imageBackgroundSelected;
	private ImageView _imageViewBackground;
	private CustomActivityIndicatorView _viewIndicatorBusy;
	private TextView _labelText;
}

/*
 * Lays out one timeline entry as a vertical stack inside the content view: an icon with an overlay
 * frame, a title, optional subtitles, an optional date, a separator, an optional image with a
 * loading spinner, and optional HTML text. loadView places each piece below the running offset
 * contentOffset and sizes the content view and this view to the final offset. Subclasses change
 * what is shown by overriding the timelineBaseTemplateGet… hooks. initialize must run before
 * loadView, because the icon frame is sized from the shared overlay drawable. show loads the
 * bitmaps and hide clears them, so image data is held only while the entry is shown. isLoading
 * changes from the container refresh the photo and its spinner.
 */
package com.alsator.p865.view.templates;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.format.DateUtils;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsania.ContentResource;
import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerTimelineBase;
import com.alsator.p865.view.controls.CustomActivityIndicatorView;
import com.alsator.p865.view.controls.CustomImageView;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.Date;
import java.util.Locale;

public class ContainerTimelineBaseTemplate extends ContainerPreviewBaseTemplate
{
	/**
	 * The overlay drawable is static, so it is loaded by the first initialize and shared by every
	 * instance; its intrinsic size sets the icon frame.
	 */
	private static BitmapDrawable _imageOverlay;
	
	private ContainerTimelineBase _timelineContainer;
	private TextView _labelTitle;
	private TextView _labelSubtitle1;
	private TextView _labelSubtitle2;
	private TextView _labelDate;
	private TextView _labelText;
	private CustomActivityIndicatorView _imageViewResourceLoadingIndicator;
	
	protected CustomImageView _imageViewIcon;
	private ImageView _imageViewIconOverlay;
	protected ImageView _imageViewResource;
	
	public ContainerTimelineBaseTemplate (ContainerBase container, Context context)
	{
		super (container, context);
	}
	
	@Override
	protected void initialize (Object container)
	{
		super.initialize (container);
		_timelineContainer = (ContainerTimelineBase) container;
		
		if (_imageOverlay == null)
		{
			_imageOverlay = (BitmapDrawable) getContext().getResources().getDrawable (R.drawable.icon_layer);
		}
	}
	
	@Override
	protected void updateState()
	{
		super.updateState();
		
		if (_labelDate != null)
		{
			// The date is in seconds, which is why the current time is divided by 1000 before
			// subtracting.
			int timelineDate = timelineBaseTemplateGetDate();
			long currentTime = (new Date().getTime()) / 1000;
			
			int timeInterval = (int) currentTime - timelineDate;
			String dateToShow;
			
			// A date in the future gives a negative interval, which also falls into this branch
			// and shows "now".
			if (timeInterval < 5 * 60)
			{
				dateToShow = getContext().getResources().getString (R.string.TimelineDateNow);
			}
			else if (timeInterval < 60 * 60)
			{
				dateToShow = String.format (Locale.getDefault(), getContext().getResources().getString (R.string.TimelineDateMinutes), timeInterval / 60);
			}
			else if (timeInterval < 24 * 60 * 60)
			{
				// Whole hours, rounded down: an interval of 7199 seconds gives 1 and uses the
				// singular string, and 7200 gives 2.
				timeInterval = timeInterval / 3600;
				if (timeInterval == 1)
				{
					dateToShow = getContext().getResources().getString (R.string.TimelineDateHoursOne);
				}
				else
				{
					dateToShow = String.format (Locale.getDefault(), getContext().getResources().getString (R.string.TimelineDateHours), timeInterval);
				}
			}
			else
			{
				// At 24 hours or more, shows an absolute date and time instead; the seconds are
				// converted back to milliseconds.
				dateToShow = DateUtils.formatDateTime (getContext(), timelineDate * 1000L, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
			}
			
			_labelDate.setText (dateToShow);
		}
	}
	
	private void showIcon()
	{
		_imageViewIconOverlay.setImageDrawable (_imageOverlay);
		// Replaces the green placeholder background that loadView sets.
		_imageViewIcon.setBackgroundColor (Color.TRANSPARENT);
		
		Bitmap imageToShow = timelineBaseTemplateGetIcon();
		if (imageToShow == null)
		{
			imageToShow = ((BitmapDrawable) getContext().getResources().getDrawable (R.drawable.icon_timeline)).getBitmap();
			
			// Half the view width as every corner radius makes the coloured backdrop a circle or
			// pill behind the default icon; this only happens when no icon bitmap exists.
			int cornerRadius = _imageViewIcon.getLayoutParams().width / 2;
			float[] radius = new float[] {cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
			ShapeDrawable backgroundDrawable = new ShapeDrawable (new RoundRectShape (radius, null, null));
			backgroundDrawable.getPaint().setColor (Styles.color2());
			_imageViewIcon.setBackground (backgroundDrawable);
		}
		
		_imageViewIcon.setImageBitmap (imageToShow);
	}
	
	protected void showPhoto()
	{
		if (_imageViewResource != null)
		{
			Bitmap imageToShow = timelineBaseTemplateGetImage();
			
			if (imageToShow != null)
			{
				_imageViewResource.setImageBitmap (imageToShow);
			}
			
			// The spinner runs only while there is no bitmap yet and the container is still
			// loading; once the file exists, the next call shows it and stops the spinner.
			_imageViewResourceLoadingIndicator.setIsAnimating (imageToShow == null && _timelineContainer.getIsLoading());
		}
	}
	
	@Override
	public void load()
	{
		super.load();
		updateState();
	}
	
	@Override
	public void show()
	{
		super.show();
		
		showIcon();
		showPhoto();
		updateState();
	}
	
	@Override
	public void hide()
	{
		super.hide();
		
		// Swaps the bitmaps for a transparent colour so they can be released while the entry is
		// hidden; show loads them again.
		_imageViewIconOverlay.setImageResource (android.R.color.transparent);
		_imageViewIcon.setImageResource (android.R.color.transparent);
		
		if (_imageViewResource != null)
		{
			_imageViewResource.setImageResource (android.R.color.transparent);
		}
	}
	
	@Override
	protected void loadView()
	{
		super.loadView();
		
		// Narrows the content view by one default margin on each side; every width below is
		// measured from this narrowed bounds.
		_viewContent.setFrame (_viewContent.getFrame().inset (new Size (Styles.marginDefault(), 0)));
		
		int contentMargin = Styles.marginDefault();
		Rect frameIcon = new Rect (0, 0, _imageOverlay.getIntrinsicWidth(), _imageOverlay.getIntrinsicHeight());
		
		_imageViewIcon = new CustomImageView (getContext());
		_viewContent.addView (_imageViewIcon);
		// The icon view sits inside the overlay frame, inset by the margin, so the overlay
		// drawable frames it.
		_imageViewIcon.setLayoutParams (frameIcon.inset (new Size (contentMargin, contentMargin)).toLayoutParams());
		_imageViewIcon.setScaleType (ImageView.ScaleType.CENTER_CROP);
		_imageViewIcon.setBackgroundColor (Color.GREEN);
		
		_imageViewIconOverlay = new ImageView (getContext());
		_viewContent.addView (_imageViewIconOverlay);
		_imageViewIconOverlay.setLayoutParams (frameIcon.toLayoutParams());
		_imageViewIconOverlay.setVisibility (View.VISIBLE);
		
		int contentOffset = 0;
		int contentWidth;
		
		_labelTitle = new TextView (getContext());
		_viewContent.addView (_labelTitle);
		// The title starts to the right of the icon frame and one margin below the top, and runs
		// to one margin short of the content's right edge.
		Rect frameLabelTitle = new Rect (frameIcon.right(), contentOffset + contentMargin, 0, 0);
		frameLabelTitle.size.width = _viewContent.getBounds().width() - frameLabelTitle.left() - contentMargin;
		
		_labelTitle.setTextColor (Styles.colorTextDefault());
		_labelTitle.setTypeface (Styles.fontMedium());
		_labelTitle.setTextSize (TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
		_labelTitle.setText (timelineBaseTemplateGetTitle());
		
		frameLabelTitle.size.height = customViewMeasureViewWithMaxWidth (_labelTitle, frameLabelTitle.width()).height;
		_labelTitle.setLayoutParams (frameLabelTitle.toLayoutParams());
		contentOffset = frameLabelTitle.bottom();
		
		String subtitle1 = timelineBaseTemplateGetSubtitle1();
		if (subtitle1 != null && subtitle1.length() > 0)
		{
			_labelSubtitle1 = new TextView (getContext());
			_viewContent.addView (_labelSubtitle1);
			
			// Subtitles reuse the title's left edge and are stacked at the current offset, each
			// measured to its own wrapped height.
			Rect frameLabel = Rect.fromLayoutParams (_labelTitle.getLayoutParams());
			frameLabel.size.width = _viewContent.getBounds().width() - frameLabel.left() - contentMargin;
			frameLabel.origin.y = contentOffset;
			
			_labelSubtitle1.setTextColor (Styles.color2());
			_labelSubtitle1.setTypeface (Styles.fontDefault());
			_labelSubtitle1.setTextSize (TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
			_labelSubtitle1.setText (subtitle1);
			
			frameLabel.size.height = customViewMeasureViewWithMaxWidth (_labelSubtitle1, frameLabel.width()).height;
			_labelSubtitle1.setLayoutParams (frameLabel.toLayoutParams());
			contentOffset = frameLabel.bottom();
		}
		
		String subtitle2 = timelineBaseTemplateGetSubtitle2();
		if (subtitle2 != null && subtitle2.length() > 0)
		{
			_labelSubtitle2 = new TextView (getContext());
			_viewContent.addView (_labelSubtitle2);
			
			Rect frameLabel = Rect.fromLayoutParams (_labelTitle.getLayoutParams());
			frameLabel.size.width = _viewContent.getBounds().width() - frameLabel.left() - contentMargin;
			frameLabel.origin.y = contentOffset;
			
			_labelSubtitle2.setTextColor (Styles.colorTextAlternative1());
			_labelSubtitle2.setTypeface (Styles.fontDefault());
			_labelSubtitle2.setTextSize (TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
			_labelSubtitle2.setText (subtitle2);
			
			frameLabel.size.height = customViewMeasureViewWithMaxWidth (_labelSubtitle2, frameLabel.width()).height;
			_labelSubtitle2.setLayoutParams (frameLabel.toLayoutParams());
			contentOffset = frameLabel.bottom();
		}
		
		// The date label exists only for a positive date; updateState checks for null to match
		// this.
		if (timelineBaseTemplateGetDate() > 0)
		{
			_labelDate = new TextView (getContext());
			_viewContent.addView (_labelDate);
			
			Rect frameLabelDate = new Rect (Styles.marginDefault(), contentOffset, _viewContent.getBounds().width() - 2 * Styles.marginDefault(), 0);
			
			_labelDate.setSingleLine();
			_labelDate.setTextColor (Styles.colorTextAlternative1());
			_labelDate.setTypeface (Styles.fontDefault());
			_labelDate.setTextSize (TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
			_labelDate.setGravity (Gravity.RIGHT);
			// Placeholder text, used only to measure a single-line height, because updateState
			// writes the real text.
			_labelDate.setText ("MEASURE");
			
			frameLabelDate.size.height = customViewMeasureViewWithMaxWidth (_labelDate, frameLabelDate.width()).height;
			// Pushes a date that would end above the icon down so its bottom lines up with the
			// icon's bottom.
			if (frameLabelDate.bottom() < frameIcon.bottom())
			{
				frameLabelDate.origin.y += frameIcon.bottom() - frameLabelDate.bottom();
			}
			
			_labelDate.setLayoutParams (frameLabelDate.toLayoutParams());
			contentOffset = frameLabelDate.bottom();
		}
		
		// The next section must start below the icon even when the text column is shorter than the
		// icon.
		if (frameIcon.bottom() > contentOffset)
		{
			contentOffset = frameIcon.bottom();
		}
		
		contentOffset += contentMargin + Styles.marginDefault();
		
		CustomView viewSeparator = new CustomView (getContext());
		_viewContent.addView (viewSeparator);
		viewSeparator.setFrame (new Rect (0, contentOffset, _viewContent.getBounds().width(), Styles.marginSeparator()));
		viewSeparator.setBackgroundColor (Styles.colorSeparator());
		
		contentOffset = viewSeparator.getFrame().bottom() + contentMargin;
		
		Size imageSize = timelineBaseTemplateGetImageSize();
		if (imageSize != null)
		{
			_imageViewResource = new ImageView (getContext());
			_viewContent.addView (_imageViewResource);
			contentWidth = _viewContent.getBounds().width();
			// Keeps the image's aspect ratio at the full content width: a 1200×800 image in a
			// 300-wide content view gets a height of 200.
			Rect frameImageViewResource = new Rect (0, contentOffset, contentWidth, (int) (((float) contentWidth / imageSize.width) * imageSize.height));
			_imageViewResource.setLayoutParams (frameImageViewResource.toLayoutParams());
			
			_imageViewResourceLoadingIndicator = new CustomActivityIndicatorView (getContext());
			_viewContent.addView (_imageViewResourceLoadingIndicator);
			_imageViewResourceLoadingIndicator.setStyle (CustomActivityIndicatorView.StyleSmallDark);
			_imageViewResourceLoadingIndicator.setCenter (
					new Point (frameImageViewResource.origin.x + frameImageViewResource.size.width / 2, frameImageViewResource.origin.y + frameImageViewResource.size.height / 2));
			
			contentOffset = frameImageViewResource.bottom();
		}
		
		contentOffset += contentMargin;
		
		String text = timelineBaseTemplateGetText();
		if (text != null && text.length() > 0)
		{
			_labelText = new TextView (getContext());
			_viewContent.addView (_labelText);
			_labelText.setTextColor (Styles.colorTextDefault());
			_labelText.setLinkTextColor (Styles.colorDefaultDark());
			
			// Newlines become HTML breaks and tabs are dropped before parsing, so plain line
			// breaks in the text still show.
			_labelText.setText (Html.fromHtml (text.replace ("\n", "<br/>").replace ("\t", "")));
			
			_labelText.setTypeface (Styles.fontDefault());
			_labelText.setTextSize (TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
			_labelText.setOnTouchListener (new OnTouchListener()
			{
				@Override
				@SuppressLint ("ClickableViewAccessibility")
				public boolean onTouch (View v, MotionEvent event)
				{
					TextView textView = (TextView) v;
					boolean result = false;
					CharSequence text = textView.getText();
					
					// Wrap the shown text in a new Spannable to look up
					// the clickable spans under the touch position.
					Spannable spanText = Spannable.Factory.getInstance().newSpannable (text);
					
					int action = event.getAction();
					
					// Maps the touch point to a character offset: it removes the padding, adds the
					// scroll, then finds the line and the offset in the text layout.
					if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN)
					{
						int x = (int) event.getX();
						int y = (int) event.getY();
						x -= textView.getTotalPaddingLeft();
						y -= textView.getTotalPaddingTop();
						x += textView.getScrollX();
						y += textView.getScrollY();
						Layout layout = textView.getLayout();
						int line = layout.getLineForVertical (y);
						int off = layout.getOffsetForHorizontal (line, x);
						ClickableSpan[] link = spanText.getSpans (off, off, ClickableSpan.class);
						if (link.length != 0)
						{
							// A link under ACTION_DOWN returns true to claim the gesture, so
							// ACTION_UP also reaches this listener and fires the first span's
							// onClick there.
							if (action == MotionEvent.ACTION_UP)
							{
								link[0].onClick (textView);
							}
							
							result = true;
						}
					}
					
					return result;
				}
			});
			
			Rect frameLabelText = new Rect (Styles.marginDefault(), contentOffset, _viewContent.getBounds().width() - 2 * Styles.marginDefault(), 0);
			
			frameLabelText.size.height = customViewMeasureViewWithMaxWidth (_labelText, frameLabelText.width()).height;
			_labelText.setLayoutParams (frameLabelText.toLayoutParams());
			contentOffset = frameLabelText.bottom();
			contentOffset += Styles.marginDefault();
		}
		
		Rect frameContent = _viewContent.getFrame();
		// The content view's height is the final offset, so it fits exactly what was laid out
		// above.
		frameContent.size.height = contentOffset;
		_viewContent.setFrame (frameContent);
		
		if (_barSocial != null && _barSocial.getVisibility() == View.VISIBLE)
		{
			// When the social bar is visible, this view grows by the bar's height so the bar fits
			// under the content.
			contentOffset += _barSocial.getFrame().size.height;
		}
		
		Rect frameView = getFrame();
		frameView.size.height = contentOffset;
		setFrame (frameView);
	}
	
	@Override
	protected boolean baseTemplateLoadsBarSocial()
	{
		return true;
	}
	
	protected String timelineBaseTemplateGetTitle()
	{
		// Falls back to the container's plain title when the timeline title is null or empty.
		String result = _timelineContainer.getTimelineTitle();
		if (result == null || result.length() <= 0)
		{
			result = _timelineContainer.getTitle();
		}
		
		return result;
	}
	
	protected String timelineBaseTemplateGetSubtitle1()
	{
		// Returns null in this class, so no first subtitle label is built unless a subclass
		// returns text.
		return null;
	}
	
	protected String timelineBaseTemplateGetSubtitle2()
	{
		// Falls back to the preview subtitle when the timeline subtitle is null or empty.
		String result = _timelineContainer.getTimelineSubtitle();
		if (result == null || result.length() <= 0)
		{
			result = _timelineContainer.getPreviewSubtitle();
		}
		
		return result;
	}
	
	protected int timelineBaseTemplateGetDate()
	{
		return _timelineContainer.getTimelineDateShow();
	}
	
	protected String timelineBaseTemplateGetText()
	{
		return _timelineContainer.getTimelineText();
	}
	
	/**
	 * Returns null unless the icon resource points to an existing file. The bitmap is scaled to
	 * the icon view's size, so this needs loadView to have created _imageViewIcon.
	 */
	protected Bitmap timelineBaseTemplateGetIcon()
	{
		Bitmap result = null;
		ContentResource contentResource = _timelineContainer.getTimelineResourceIcon();
		
		if (contentResource != null && contentResource.getValue() != null)
		{
			File resourceFile = new File (contentResource.getValue());
			if (resourceFile.exists())
			{
				result = Styles.getBitmapFromFile (contentResource.getValue(), Rect.fromLayoutParams (_imageViewIcon.getLayoutParams()).size);
			}
		}
		
		return result;
	}
	
	protected Size timelineBaseTemplateGetImageSize()
	{
		// A non-null size is what makes loadView create the image view and spinner; null leaves
		// out the whole image section.
		if (_timelineContainer.getTimelineResourceImage() != null)
		{
			return new Size (_timelineContainer.getTimelineResourceImage().getPixelWidth(), _timelineContainer.getTimelineResourceImage().getPixelHeight());
		}
		
		return null;
	}
	
	/**
	 * Like the icon lookup, but scaled to the image view's size; it returns null until the file
	 * exists, which keeps the loading spinner going.
	 */
	protected Bitmap timelineBaseTemplateGetImage()
	{
		Bitmap result = null;
		ContentResource contentResource = _timelineContainer.getTimelineResourceImage();
		
		if (contentResource != null && contentResource.getValue() != null)
		{
			File resourceFile = new File (contentResource.getValue());
			if (resourceFile.exists())
			{
				result = Styles.getBitmapFromFile (resourceFile, Rect.fromLayoutParams (_imageViewResource.getLayoutParams()).size);
			}
		}
		
		return result;
	}
	
	@Override
	public void propertyChange (PropertyChangeEvent event)
	{
		super.propertyChange (event);
		
		// Only isLoading changes from this entry's own container refresh the photo and spinner.
		if (event.getSource() == _timelineContainer && event.getPropertyName().equals ("isLoading"))
		{
			showPhoto();
		}
	}
}

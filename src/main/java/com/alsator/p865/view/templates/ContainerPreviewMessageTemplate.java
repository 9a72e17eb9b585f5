/*
 * Builds and refreshes the preview card for a chat-style message: an optional scaled image with a
 * loading spinner, optional HTML text, a relative date label, and optional "confirm contact" and
 * "vCard" buttons. loadView stacks these views top to bottom with a running vertical offset, then
 * sizes the content view and the whole template from that offset. updateState rewrites the date
 * text and the confirm button's visibility from the message container, and it runs after load,
 * show and a confirm click. show decodes the image from a local file, and hide clears it again.
 * Every method reads the container that initialize casts and stores, so initialize must run first.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.model.Model;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerMessage;
import com.alsator.p865.view.controls.CustomActivityIndicatorView;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

import jalredor.valueObjects.FTResponseResource;

import java.io.File;
import java.util.Date;
import java.util.Locale;

/**
 * Message Container Preview Template Controller
 */
@SuppressWarnings("unused")
public class ContainerPreviewMessageTemplate extends ContainerPreviewBaseTemplate {
    /**
     * Set by initialize and read by every other method; this is the same container the base class
     * receives.
     */
    private ContainerMessage _messageContainer;

	// Views
	private ImageView _imageViewResource;
	/**
	 * Created only together with _imageViewResource, so showPhoto can use it whenever the image
	 * view exists.
	 */
	private CustomActivityIndicatorView _imageViewResourceLoadingIndicator;
	/**
	 * Stays null when the message has no positive visible-from time, and updateState then skips
	 * the date.
	 */
	private TextView _labelDate;
    /**
     * Created only if the confirm command can execute at layout time; updateState later toggles
     * its visibility.
     */
    private CustomView _buttonContactConfirm;
    private CustomView _buttonContactVCard;

	// Constructor
	public ContainerPreviewMessageTemplate(ContainerBase containerBase, Context context) {
		super(containerBase, context);
	}

	// MARK: State
	@Override
    protected void initialize(Object container) {
		super.initialize(container);

        // Throws ClassCastException if the container is not a ContainerMessage.
        _messageContainer = (ContainerMessage)container;
	}

	@Override
	protected void updateState() {
		super.updateState();
		
		if (_labelDate != null) {
			// Both values are whole seconds since the epoch, so the difference is an age in
			// seconds.
			int date = _messageContainer.getMessage().getVisibleFrom();
			int currentTimestamp = (int)(new Date().getTime() / 1000L);
			int differenceTimestamp = currentTimestamp - date;
			
			String betweenString;

			// Example: an age of 90 s gives the "now" text, 600 s gives 10 minutes, 7200 s gives 2
			// hours, and 90000 s falls through to a full date. A future timestamp gives a negative
			// age and also shows "now".
			if (differenceTimestamp < 5 * 60) {
				// Less than 5 minutes
                betweenString = getContext().getResources().getString(R.string.TimelineDateNow);

			} else if (differenceTimestamp < 60 * 60) {
				// Less than an hour
                betweenString = String.format(Locale.getDefault(), getContext().getResources().getString(R.string.TimelineDateMinutes), differenceTimestamp / 60);
				
			} else if (differenceTimestamp < 24 * 60 * 60) {
				// Less than a day
                int hours = differenceTimestamp / 60 / 60;

				// Pluralization of hours
				if (hours == 1) {
                    // The single-hour string is used as is, with no number formatted into it.
                    betweenString = getContext().getResources().getString(R.string.TimelineDateHoursOne);
				} else {
                    betweenString = String.format(Locale.getDefault(), getContext().getResources().getString(R.string.TimelineDateHours), hours);
				}
			} else {
				// Otherwise date and time
				betweenString = DateUtils.formatDateTime(getContext(), date * 1000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
			}

			_labelDate.setText(betweenString);
		}

        if (_buttonContactConfirm != null) {
            // Re-evaluated on every refresh, so after the confirm command runs and stops being
            // executable, the button is hidden.
            _buttonContactConfirm.setVisibility(_messageContainer.getCommandContactConfirm() != null && _messageContainer.getCommandContactConfirm().canExecute(null) ? VISIBLE : GONE);
        }
	}

    @Override
    protected void buttonClicked(View button) {
        super.buttonClicked(button);

        // Buttons are matched by reference; each stays null when its command was not executable
        // during loadView.
        if (button == _buttonContactConfirm) {
            if (_messageContainer.getCommandContactConfirm() != null && _messageContainer.getCommandContactConfirm().canExecute(null)) {
                _messageContainer.getCommandContactConfirm().execute(null);
            }

            // Refreshes right after execution so the confirm button reflects the command's new
            // canExecute result.
            updateState();
        } else if (button == _buttonContactVCard) {
            if (_messageContainer.getCommandContactVCard() != null && _messageContainer.getCommandContactVCard().canExecute(null)) {
                _messageContainer.getCommandContactVCard().execute(null);
            }
        }
    }
	
	// MARK: Update
	protected void showPhoto() {
		if (_imageViewResource != null) {
			// Caching logic
			Bitmap bm = null;
			// The resource hash is used directly as a local file path; a missing file leaves bm
			// null.
			FTResponseResource resource = _messageContainer.getMessage().getResource();

			if (resource != null && resource.getHash() != null) {
				File file = new File(resource.getHash());

				if (file.exists()) {
					// The bitmap is decoded at the size the image view was laid out with in
					// loadView.
					Rect imageFrame = Rect.fromLayoutParams(_imageViewResource.getLayoutParams());
					bm = Styles.getBitmapFromFile(file, imageFrame.size);
				}
			}

			if (bm != null) {
				_imageViewResource.setImageBitmap(bm);
			} else {
				// Setting transparent clears any earlier bitmap when the file is not available
				// yet.
				_imageViewResource.setImageResource(android.R.color.transparent);
			}

			// The spinner runs only while no bitmap is shown and the container reports it is still
			// loading.
			_imageViewResourceLoadingIndicator.setIsAnimating(bm == null && _messageContainer.getIsLoading());
		}
	}

	// MARK: State
	@Override
	public void load() {
		super.load();

		updateState();
	}

	@Override
	public void show() {
		super.show();
		
		// The photo is redrawn first, then the date and button state are brought up to date.
		showPhoto();
		updateState();
	}

	@Override
	public void hide() {
		super.hide();
		
		if (_imageViewResource != null) {
			// Releases the displayed bitmap while hidden; the next show decodes it again from the
			// file.
			_imageViewResource.setImageResource(android.R.color.transparent);
		}
	}

	@Override
	protected void loadView() {
		super.loadView();

		setFrame(new Rect(0, 0, getBounds().width() - Styles.marginDefault() * 4, getFrame().height()));
		_viewContent.setFrame(getBounds());
		
		// Setup
		int contentVerticalOffset = 0;
		int verticalPadding = Styles.marginDefault();

		// Image Container View
		if (_messageContainer.getMessage().getResource() != null && _messageContainer.getMessage().getResource().getPixelHeight() > 0) {
			// Setup
			FTResponseResource resource = _messageContainer.getMessage().getResource();
			int imageWidth = _viewContent.getBounds().width();
			// Example: a 600 px wide content area and a 1200×800 resource give scale 0.5 and an
			// image 400 px high.
			float scale = ((float)imageWidth / resource.getPixelWidth());
			int imageHeight = (int)(scale * resource.getPixelHeight());

			// Image View
			_imageViewResource = new ImageView(getContext());
			_viewContent.addView(_imageViewResource);

			Rect imageRect = new Rect(0, contentVerticalOffset, imageWidth, imageHeight);
			_imageViewResource.setLayoutParams(imageRect.toLayoutParams());

			// Activity Indicator View
			_imageViewResourceLoadingIndicator = new CustomActivityIndicatorView(getContext());
			_viewContent.addView(_imageViewResourceLoadingIndicator);

			_imageViewResourceLoadingIndicator.setStyle(CustomActivityIndicatorView.StyleSmallDark);
			_imageViewResourceLoadingIndicator.setCenter(new Point(imageRect.origin.x + imageRect.size.width / 2, imageRect.origin.y + imageRect.size.height / 2));

			// Update offset
			contentVerticalOffset = imageRect.bottom();
		}

		// Description Label View
		if (_messageContainer.getMessage().getText() != null && _messageContainer.getMessage().getText().length() > 0) {
            TextView labelText = baseTemplateCreateLabelHTML(_viewContent, _messageContainer.getMessage().getText());

            Rect labelTextFrame = Rect.fromLayoutParams(labelText.getLayoutParams());
            // The label keeps the frame the helper gave it and is moved down to one padding below
            // the previous view.
            labelTextFrame.origin.y = contentVerticalOffset + verticalPadding;
            labelText.setLayoutParams(labelTextFrame.toLayoutParams());

			contentVerticalOffset = labelTextFrame.bottom();
		}

        // Date View
		if (_messageContainer.getMessage().getVisibleFrom() > 0) {
			// Label View
			_labelDate = new TextView(getContext());
			_viewContent.addView(_labelDate);

			_labelDate.setSingleLine();
			_labelDate.setTextColor(Styles.colorTextAlternative1());
			_labelDate.setTypeface(Styles.fontDefault());
			_labelDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
			_labelDate.setGravity(Gravity.RIGHT);
			// The label's height comes from measuring this text on a single line; updateState then
			// writes the relative time.
			_labelDate.setText("MEASURE");

			// The height starts at 0 and is filled in from the measurement on the next line.
			Rect labelRect = new Rect(Styles.marginDefault(), contentVerticalOffset, _viewContent.getBounds().width() - Styles.marginDefault() * 2, 0);
            labelRect.size.height = customViewMeasureViewWithMaxWidth(_labelDate, labelRect.width()).height;
			_labelDate.setLayoutParams(labelRect.toLayoutParams());
			
			contentVerticalOffset = labelRect.bottom();
		}

        // Confirm Button View
        if (_messageContainer.getCommandContactConfirm() != null && _messageContainer.getCommandContactConfirm().canExecute(null)) {
            // Update offset
            contentVerticalOffset += verticalPadding;

            _buttonContactConfirm = baseViewCreateButtonWithText(R.string.UserContactConfirm);
            _viewContent.addView(_buttonContactConfirm);

            // Only origin and width change; the button keeps the height it was created with.
            _buttonContactConfirm.setFrame(new Rect(Styles.marginDefault(), contentVerticalOffset, _viewContent.getBounds().width() - (Styles.marginDefault() * 2), _buttonContactConfirm.getFrame().height()));
            contentVerticalOffset = _buttonContactConfirm.getFrame().bottom();
        }

        // Save Button View
        if (_messageContainer.getCommandContactVCard() != null && _messageContainer.getCommandContactVCard().canExecute(null)) {
            // Update offset
            contentVerticalOffset += verticalPadding;

            _buttonContactVCard = baseViewCreateButtonWithText(R.string.UserContactVCard);
            _viewContent.addView(_buttonContactVCard);

            _buttonContactVCard.setFrame(new Rect(Styles.marginDefault(), contentVerticalOffset, _viewContent.getBounds().width() - (Styles.marginDefault() * 2), _buttonContactVCard.getFrame().height()));
            contentVerticalOffset = _buttonContactVCard.getFrame().bottom();
        }

		// Update offset
		contentVerticalOffset += verticalPadding;
		
		// Update Content View sizes
		Rect contentFrame = _viewContent.getFrame();
		// The content height is the stacked offset plus the final bottom padding.
		contentFrame.size.height = contentVerticalOffset;
		_viewContent.setFrame(contentFrame);

        // Update Social Bar View Size
		if (_barSocial != null && _barSocial.getVisibility() == VISIBLE) {
			// The social bar lies outside the content view, so its height is added only to the
			// template's height.
			contentVerticalOffset += _barSocial.getFrame().size.height;
		}

		// Update Full Template sizes
		Rect templateFrame = getFrame();
        templateFrame.origin.x = (_messageContainer.getMessage().getUserId() != Model.getInstance().getUser().getUserId() ? 0 : Styles.marginDefault() * 4);
		templateFrame.size.height = contentVerticalOffset;
		setFrame(templateFrame);
	}
}

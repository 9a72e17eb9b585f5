/*
 * Builds the preview card for a rating prompt: a title, a one-pixel-high separator line and a
 * centered pair of like and dislike image buttons. loadView stacks these views with a running y
 * offset and then sizes the content view and the template. A click on either button sends true or
 * false to the container's rate command. The preview cannot be selected and has no colored bar.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerRating;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.styles.Styles;

/**
 * Rating Container Preview Template Controller
 */
@SuppressWarnings("unused")
public class ContainerPreviewRatingTemplate extends ContainerPreviewBaseTemplate {
    private ContainerRating _ratingContainer;

    // Views
    private CustomView _buttonLike;
    private CustomView _buttonDislike;

	// Constructor
	public ContainerPreviewRatingTemplate(ContainerBase containerBase, Context context) {
		super(containerBase, context);
	}

	// MARK: State
	@Override
    protected void initialize(Object container) {
		super.initialize(container);

        // Throws ClassCastException if the container is not a ContainerRating.
        _ratingContainer = (ContainerRating)container;
	}

	// MARK: Update
    @Override
    protected void buttonClicked(View button) {
        super.buttonClicked(button);

        if (button == _buttonLike) {
            // Like passes true and dislike passes false to the same rate command; here, unlike the
            // message template, canExecute is not checked first.
            _ratingContainer.getCommandRate().execute(true);
        } else if (button == _buttonDislike) {
            _ratingContainer.getCommandRate().execute(false);
        }
    }

	@Override
	protected void loadView() {
		super.loadView();
        
		// The content is inset by one margin on the left and is two margins narrower; its height
		// stays 0 until the end of loadView.
		_viewContent.setFrame(new Rect(Styles.marginDefault(), 0, getBounds().width() - Styles.marginDefault() * 2, 0));
		
		int frameYOffset = 0;

        // Title Label View
        TextView labelTitle = new TextView(getContext());
        _viewContent.addView(labelTitle);

        labelTitle.setTypeface(Styles.fontMedium());
        labelTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, Styles.fontSizeDefault());
        labelTitle.setTextColor(Styles.color2());
        labelTitle.setText(_ratingContainer.getTitleRating());

        // The title is measured at the content width, so longer titles wrap and push the separator
        // down.
        Rect labelTitleFrame = new Rect(new Point(0, 0), customViewMeasureViewWithMaxWidth(labelTitle, _viewContent.getBounds().width()));
        labelTitle.setLayoutParams(labelTitleFrame.toLayoutParams());
        frameYOffset = labelTitleFrame.bottom();

        // Line separator View
        CustomView lineSeparatorView = new CustomView(getContext());
        _viewContent.addView(lineSeparatorView);

        // The separator spans the full content width and is 1 dp high, converted to pixels.
        Rect lineSeparatorViewFrame = new Rect(0, frameYOffset, _viewContent.getBounds().width(), Styles.ConvertDPToPX(1));
        lineSeparatorView.setFrame(lineSeparatorViewFrame);
        lineSeparatorView.setBackgroundColor(Styles.color2());
        frameYOffset = lineSeparatorView.getFrame().bottom();

		// Like Button View
        _buttonLike = baseViewCreateButtonWithImage(R.drawable.button_like);
		_viewContent.addView(_buttonLike);
		
		// Dislike Button View
        _buttonDislike = baseViewCreateButtonWithImage(R.drawable.button_dislike);
        _viewContent.addView(_buttonDislike);

        // Position Like and Dislike buttons centered and with reserved spacing between them
        int spacing = Styles.marginDefault() * 3;
        // The total row width is both button widths plus the gap between them.
        int width = _buttonLike.getFrame().width() + spacing + _buttonDislike.getFrame().width();
        // Example: a 300 px content width, 40 px buttons and a 24 px gap give a 104 px row and a
        // 98 px left margin. A row wider than the content makes this negative.
        int margin = (_viewContent.getBounds().width() - width) / 2;

        _buttonLike.setFrame(_buttonLike.getBounds().offset(margin, frameYOffset + Styles.marginDefault()));
        // The dislike button starts one gap (three margins, the same as spacing) after the like
        // button's right edge and is top-aligned with it.
        _buttonDislike.setFrame(_buttonDislike.getBounds().offset(_buttonLike.getFrame().right() + Styles.marginDefault() * 3, _buttonLike.getFrame().top()));
		frameYOffset = _buttonDislike.getFrame().bottom();

		// Update Content View sizes
		Rect contentFrame = _viewContent.getFrame();
		contentFrame.size.height = frameYOffset;
		_viewContent.setFrame(contentFrame);

		// Update Full Template sizes; the social bar height is not included for ratings
		Rect templateFrame = getFrame();
        // The template height ends at the bottom of the content view, including its y origin.
        templateFrame.size.height = _viewContent.getFrame().bottom();
		setFrame(templateFrame);
	}


    @Override
    protected boolean previewBaseTemplateCanSelect() {
        // Returning false makes the rating preview non-selectable.
        return false;
    }

    @Override
    protected boolean previewBaseTemplateHasColoredBar() {
        return false;
    }
}

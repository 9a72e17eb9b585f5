/*
 * Builds a share screen: an image preview at the top, then a vertical stack of buttons with one
 * per share command that exists and can execute, in the order Facebook, Twitter, Post, Save. Each
 * click runs the matching command. Post receives the image file, while the other commands get
 * null. load decodes the image to the preview's size, and unload replaces it with a transparent
 * resource.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerMomentsShare;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomView.Rect;
import com.alsator.p865.view.styles.Styles;

public class ContainerMomentsShareTemplate extends ContainerBaseTemplate
{
	private ContainerMomentsShare _shareContainer;
	private ImageView _viewImage;
	/**
	 * Each button stays null when its command is missing or cannot execute, so buttonClicked
	 * simply never matches it.
	 */
	private CustomButton _buttonSave;
	private CustomButton _buttonPost;
	private CustomButton _buttonTwitter;
	private CustomButton _buttonFacebook;

	public ContainerMomentsShareTemplate(ContainerBase container, Context context)
	{
		super(container, context);
	}

	@Override
	protected void initialize(Object object)
	{
		super.initialize(object);

		_shareContainer = (ContainerMomentsShare)object;
	}

	@Override
	protected void buttonClicked(View sender)
	{
		super.buttonClicked(sender);
	    if (sender == _buttonSave)
	        _shareContainer.getCommandSave().execute(null);
	    else if (sender == _buttonPost)
	        _shareContainer.getCommandPost().execute(_shareContainer.getImage());
	    else if (sender == _buttonTwitter)
	        _shareContainer.getCommandTwitter().execute(null);
	    else if (sender == _buttonFacebook)
	        _shareContainer.getCommandFacebook().execute(null);
	}

	@Override
	public void load()
	{
		super.load();
		// The bitmap is decoded at the image view's layout size, which loadView fixes at a 250dp
		// square.
		_viewImage.setImageBitmap(Styles.getBitmapFromFile(_shareContainer.getImage(), Rect.fromLayoutParams(_viewImage.getLayoutParams()).size));
	};

	@Override
	public void unload()
	{
	    super.unload();
	    // Replacing the bitmap with a transparent resource lets the decoded image go until the
	    // next load.
	    _viewImage.setImageResource(android.R.color.transparent);
	};

	@Override
	protected void loadView()
	{
	    super.loadView();

	    int imageSize = Styles.ConvertDPToPX(250.0f);
	    _viewImage = new ImageView(getContext());
	    _viewContent.addView(_viewImage);
	    // The square is centred horizontally, with its top two default margins from the top of the
	    // content.
	    Rect frame = new Rect((_viewContent.getBounds().width() - imageSize) / 2, Styles.marginDefault() * 2, imageSize, imageSize);
	    _viewImage.setLayoutParams(frame.toLayoutParams());
	    _viewImage.setScaleType(ScaleType.CENTER_INSIDE);

	    // y is the top of the next button. Each added button moves it to that button's bottom plus
	    // one margin; with the image bottom at 266, a margin of 8 and 44-high buttons, the first
	    // button sits at 282 and the second at 334.
	    int y = frame.bottom() + Styles.marginDefault() * 2;
	    if (_shareContainer.getCommandFacebook() != null && _shareContainer.getCommandFacebook().canExecute(null))
	    {
	        _buttonFacebook = baseViewCreateButtonWithText(R.string.MomentsShareFacebook);
	        _viewContent.addView(_buttonFacebook);
	        _buttonFacebook.setFrame(_buttonFacebook.getFrame().offset(0, y));
	        y = _buttonFacebook.getFrame().bottom() + Styles.marginDefault();
	    }
	    if (_shareContainer.getCommandTwitter() != null && _shareContainer.getCommandTwitter().canExecute(null))
	    {
	        _buttonTwitter = baseViewCreateButtonWithText(R.string.MomentsShareTwitter);
	        _viewContent.addView(_buttonTwitter);
	        _buttonTwitter.setFrame(_buttonTwitter.getFrame().offset(0, y));
	        y = _buttonTwitter.getFrame().bottom() + Styles.marginDefault();
	    }
	    if (_shareContainer.getCommandPost() != null && _shareContainer.getCommandPost().canExecute(null))
	    {
	        _buttonPost = baseViewCreateButtonWithText(R.string.MomentsSharePost);
	        _viewContent.addView(_buttonPost);
	        _buttonPost.setFrame(_buttonPost.getFrame().offset(0, y));
	        y = _buttonPost.getFrame().bottom() + Styles.marginDefault();
	    }
	    if (_shareContainer.getCommandSave() != null && _shareContainer.getCommandSave().canExecute(null))
	    {
	        _buttonSave = baseViewCreateButtonWithText(R.string.MomentsShareSave);
	    	_viewContent.addView(_buttonSave);
	        _buttonSave.setFrame(_buttonSave.getFrame().offset(0, y));
	        y = _buttonSave.getFrame().bottom() + Styles.marginDefault();
	    }
	    // Content height ends at the last y, trailing margin included; with no buttons it is the
	    // image bottom plus two margins.
	    _viewContent.getFrame().size.height = y;

	    Styles.marginDefault();
	}

	@Override
	protected void baseTemplateSetNavigationTitle()
	{
	    _barNavigationLabelTitle.setText(R.string.MomentsShareNavigationTitle);
	}

}

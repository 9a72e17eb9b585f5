/*
 * Builds a messages screen: a list of child templates in a scroll view, with a bottom bar holding
 * a photo button, a multi-line text field and a post button. Changes to the container's text,
 * image and loading state arrive through propertyChange and are copied into those controls by
 * updateState and updateImage. Typing goes the other way through afterTextChanged into the
 * container. The photo button opens a capture-or-gallery picker whose saved choice is passed to
 * the inherited resource flow. When sorted ascending, each layout pins the list to its bottom, and
 * the bar moves up and down with the keyboard.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.DialogBase;
import com.alsator.p865.valueObjects.ContainerMessages;
import com.alsator.p865.valueObjects.DialogPickerList;
import com.alsator.p865.valueObjects.DialogPickerListItem;
import com.alsator.p865.view.controls.CustomActivityIndicatorView;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.controls.CustomTextField;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.CustomView.Point;
import com.alsator.p865.view.controls.CustomView.Rect;
import com.alsator.p865.view.controls.CustomView.Size;
import com.alsator.p865.view.selectors.ContainerTimelineTemplateSelector;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.ArrayList;

public class ContainerMessagesTemplate extends ContainerFolderTemplate
{
	/**
	 * The object given to initialize, cast once; every state read and write in this template goes
	 * through it.
	 */
	private ContainerMessages _messagesContainer;

	/**
	 * Holds the three input controls and sits directly above the tab bar, or at the bottom of the
	 * view when there is no tab bar.
	 */
	private CustomView _barFunctions;
	
	private CustomButton _buttonResource;
	protected CustomButton _buttonPost;
	protected CustomTextField _textViewMessage;
	
	public ContainerMessagesTemplate(ContainerBase container, Context context)
	{
		super(container, context);
	}
	
	@Override
	protected void initialize(Object object)
	{
		super.initialize(object);

		_messagesContainer = (ContainerMessages)object;		
	}
	
	@Override
	protected void updateState()
	{
		super.updateState();
		
		if (_textViewMessage != null)
		{
			// Empty strings are turned into null so that "" and null count as equal. The field is
			// rewritten only when the texts really differ, so the text the user typed, which
			// reached the container through afterTextChanged, is not set back onto itself.
			String text1 = _textViewMessage.getText().toString();
			String text2 = _messagesContainer.getText();
			if (text1 != null && text1.equals(""))
				text1 = null;
			if (text2 != null && text2.equals(""))
				text2 = null;
			if (!TextUtils.equals(text2, text1))
				_textViewMessage.setText(text2);
		}

		if (_buttonPost != null)
		{
			// Posting is allowed only when the submit command accepts a null argument, and the
			// button shows a busy indicator while the container is loading.
			_buttonPost.setEnabled(_messagesContainer.getCommandSubmit().canExecute(null));
			_buttonPost.setIsBusy(_messagesContainer.getIsLoading());
		}
		if (_buttonResource != null)
		{
			// The photo button is disabled and busy for the whole time the container is loading.
			_buttonResource.setEnabled(!_messagesContainer.getIsLoading());
			_buttonResource.setIsBusy(_messagesContainer.getIsLoading());
		}
	}
	
	/**
	 * Decodes the container's chosen file at the button's size. It falls back to the default photo
	 * drawable when there is no file, the file does not exist, or decoding returned null.
	 */
	private void updateImage()
	{
		if (_buttonResource == null)
			return;

		Bitmap image = null;
		if (_messagesContainer.getImage() != null && _messagesContainer.getImage().exists())
			image = Styles.getBitmapFromFile(_messagesContainer.getImage(), _buttonResource.getBounds().size);
		if (image == null)
			image = ((BitmapDrawable)getContext().getResources().getDrawable(R.drawable.button_photo)).getBitmap();
		_buttonResource.setBackgroundImage(image);
	}
	
	@Override
	protected void buttonClicked(View sender)
	{
		// While loading, every click is dropped, including the handling done by the superclass.
		if (_messagesContainer.getIsLoading())
			return;
		
		super.buttonClicked(sender);
		
		if (sender == _buttonPost)
		{
			_messagesContainer.getCommandSubmit().execute(null);
		}
		else if (sender == _buttonResource)
		{
			// Each item's value is an action constant; propertyChange later casts it back to
			// Integer and hands it to baseResourcesTemplateSelectResourceWithAction.
			ArrayList<DialogPickerListItem> actions = new ArrayList<DialogPickerListItem>();
			actions.add(new DialogPickerListItem(getContext().getResources().getString(R.string.MessagesPhotoCapture), Integer.valueOf(ResourceActionValueCapture)));
			actions.add(new DialogPickerListItem(getContext().getResources().getString(R.string.MessagesPhotoGallery), Integer.valueOf(ResourceActionValueGallery)));

			DialogPickerList dialog = new DialogPickerList(actions, null);
			// If the dialog command refuses, nothing is shown and no listener is attached.
			if (!_messagesContainer.getCommandDialog().canExecute(dialog))
				return;
			// With this template as listener, the dialog's "state" changes reach propertyChange,
			// which runs the chosen action and closes the dialog.
			dialog.setListener(this);
			dialog.setContext(sender);
			_messagesContainer.getCommandDialog().execute(dialog);
		}
	}

	@Override
	public void load()
	{
		super.load();
		// Controls are refreshed right after load, so they show the container's current text,
		// image and loading state before any change event arrives.
		if (_messagesContainer.getCommandSubmit() != null)
			_messagesContainer.getCommandSubmit().setListener(this);
		updateState();
		updateImage();
	};
	
    @Override
	public void show()
    {
    	super.show();
    	// The keyboard is raised automatically only when the conversation has no children yet.
    	if (_textViewMessage != null && _messagesContainer.getChildren().size() == 0)
			baseTemplateKeyboardShow(_textViewMessage);
	};
    
    @Override
	public void unload()
    {
    	super.unload();
    	_messagesContainer.getCommandSubmit().setListener(null);
	}

	@Override
	protected void loadView()
	{
		// super.loadView runs first because the bar layout below reads _barTab and resizes
		// _viewScroll, which the superclass sets up.
		super.loadView();
		setBackgroundColor(Styles.colorGray());		
		messagesTemplateLoadBarFunctions();
	}
	
	protected void messagesTemplateLoadBarFunctions()
	{
		_barFunctions = new CustomView(getContext());
		addView(_barFunctions);
		// The bar is one and a half default heights, for example 44 becomes 66.
		int height = (int)((float)Styles.heightDefault1() * 1.5);
		// The bar's bottom edge meets the tab bar's top, or the view's bottom when there is no tab
		// bar.
		_barFunctions.setFrame(new Rect(0, (_barTab != null ? _barTab.getFrame().top() : getBounds().size.height) - height, getBounds().size.width, height));
		_barFunctions.setBackgroundColor(Styles.colorBackgroundDefault());
		
		CustomView viewSeparator = new CustomView(getContext());
		_barFunctions.addView(viewSeparator);
		viewSeparator.setLayoutParams(new Rect(0, 0, _barFunctions.getBounds().size.width, Styles.marginSeparator()).toLayoutParams());
		viewSeparator.setBackgroundColor(Styles.colorSeparator());
		
		_buttonResource = baseViewCreateButtonWithImage(R.drawable.button_photo);
		_barFunctions.addView(_buttonResource);
		_buttonResource.getBusyIndicator().setStyle(CustomActivityIndicatorView.StyleSmallDark);
		// The photo button is centred vertically, with its left edge one default margin from the
		// bar's left side.
		_buttonResource.setCenter(new Point(_buttonResource.getFrame().width() / 2 + Styles.marginDefault(), _barFunctions.getBounds().height() / 2));

		_buttonPost = baseViewCreateButtonWithText(messagesTemplateButtonPostTitle());
		_barFunctions.addView(_buttonPost);
		_buttonPost.getBusyIndicator().setStyle(CustomActivityIndicatorView.StyleSmallDark);
		_buttonPost.setBackgroundColor(Color.TRANSPARENT);
		_buttonPost.getTextLabel().setTextColor(Styles.colorTextDefault());
		_buttonPost.getTextLabel().setTypeface(Styles.fontMedium());
		_buttonPost.sizeToFit();
		// After sizeToFit, the negative inset enlarges the frame by the default margin. The button
		// is then right-aligned one margin from the bar's edge.
		_buttonPost.setFrame(_buttonPost.getBounds().inset(new Size(-Styles.marginDefault(), -Styles.marginDefault())));
		_buttonPost.setCenter(new Point(_barFunctions.getBounds().width() - _buttonPost.getFrame().width() / 2 - Styles.marginDefault(), _barFunctions.getFrame().height() / 2));
		
		_textViewMessage = baseTemplateCreateTextField();
		_barFunctions.addView(_textViewMessage);
		_textViewMessage.setSingleLine(false);
		// The field fills the gap between the two buttons with a margin on each side and above and
		// below. For example, with the photo button's right edge at 60, the post button's left
		// edge at 260 and a margin of 8, the field starts at x=68 and is 184 wide.
		_textViewMessage.setLayoutParams(new Rect(
			_buttonResource.getFrame().right() + Styles.marginDefault(),
			Styles.marginDefault(),
			_buttonPost.getFrame().left() - _buttonResource.getFrame().right() - Styles.marginDefault() * 2,
			_barFunctions.getBounds().height() - Styles.marginDefault() * 2).toLayoutParams());
		_textViewMessage.setHint(R.string.MessagesYourMessage);
		_textViewMessage.setGravity(Gravity.TOP);
		_textViewMessage.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		
		// scroll view should not overlap tabbar or input area
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)_viewScroll.getLayoutParams();
		// The scroll view already ends at the tab bar's top, so the shrink is the space from the
		// bar's top to the bottom of the view, less the tab bar height if one exists.
		params.height -= getBounds().size.height - _barFunctions.getFrame().top() - (_barTab != null ? _barTab.getBounds().height() : 0);		
		_viewScroll.setLayoutParams(params);
	}

	/**
	 * Subclasses can override this to change the post button's label.
	 */
	protected int messagesTemplateButtonPostTitle()
	{
		return R.string.MessagesPost;
	}
	
	@Override
	protected void folderTemplateUpdateLayout()
	{
		super.folderTemplateUpdateLayout();
		// Only ascending lists, where the newest message is last, are pinned to the bottom.
		if (!messagesTemplateIsSortedASC())
			return;
		
		// layout the subviews without any call backs for proper scrolling
		_viewScroll.setListener(null);
		// we set height to a very large value to prevent affecting scrolling
		Rect frame = _viewContent.getFrame();
		frame.size.height = Integer.MAX_VALUE;
		_viewContent.setFrame(frame);
		
		// Kept so the posted runnables can call back into this template and re-register it as the
		// scroll listener.
		final ContainerMessagesTemplate view = this;
		// Posting defers the scroll until after the current layout pass. The nested post lays out
		// the children once more and restores the listener only after that, so the forced
		// scrolling raises no scroll callbacks here.
		_viewScroll.post(new Runnable()
		{
			@Override
			public void run()
			{
				// move to the bottom
				_viewScroll.setScrollY(Integer.MAX_VALUE);
				// Layout subviews again for operations next layout
				view.folderTemplateUpdateChildrenViews();
				// make sure we are at the bottom
				_viewScroll.setScrollY(_viewContent.getFrame().bottom());
				// reset scroll view listener
				_viewScroll.post(new Runnable()
				{
					@Override
					final public void run()
					{
						// one last time layout updating children views to ensure they are positioned correctly
						view.folderTemplateUpdateChildrenViews();
						_viewScroll.setListener(view);
					}
				});
			}
		});
	}

	/**
	 * Always true here; a subclass returning false skips the bottom-pinning in
	 * folderTemplateUpdateLayout.
	 */
	protected boolean messagesTemplateIsSortedASC()
	{
		return true;
	}

	@Override
	protected Object folderTemplateViewForChild(Object content)
	{	
		// Each child gets the template that the timeline selector picks for its container.
		return ContainerTimelineTemplateSelector.selectTemplateForContainer((ContainerBase)content, getContext());
	}
	
	@Override
	protected int folderTemplateMarginAfterChild(Object content)
	{
		// Every child except the last gets the default margin after it; the last child, or any
		// child when the list is empty, uses the superclass margin.
		return _children.size() > 0 && content != _children.get(_children.size() - 1) ? Styles.marginDefault() : super.folderTemplateMarginAfterChild(content);
	}

	@Override
	protected void baseResourcesTemplateDidSelectResource(File file)
	{
		// Clearing first means the second call always goes from null to the new file, even if the
		// same file is chosen again.
		_messagesContainer.setImage(null);
		_messagesContainer.setImage(file);
	}

	@Override
	protected void baseTemplateSetNavigationTitle()
	{
		_barNavigationLabelTitle.setText(R.string.MessagesNavigationTitle);		
	}

	@Override
	public boolean baseViewHandlesKeyboard()
	{
		return true;
	}
	
	@Override
	public void baseViewKeyboardDidShowWithHeight(int height)
	{
		super.baseViewKeyboardDidShowWithHeight(height);
		if (_barFunctions != null)
		{
			Rect frame = _barFunctions.getFrame();
			// The keyboard covers the tab bar's space, so the bar rises by the keyboard height
			// minus the tab bar height; a 300 keyboard with a 50 tab bar raises it by 250. Hiding
			// reverses this, so show and hide must report the same height.
			frame.origin.y -= height - (_barTab != null ? _barTab.getBounds().height() : 0);
			_barFunctions.setFrame(frame);
		}
	}
	
	@Override
	public void baseViewKeyboardDidHideWithHeight(int height)
	{
		super.baseViewKeyboardDidHideWithHeight(height);
		if (_barFunctions != null)
		{
			Rect frame = _barFunctions.getFrame();
			frame.origin.y += height - (_barTab != null ? _barTab.getBounds().height() : 0);
			_barFunctions.setFrame(frame);
		}
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		super.propertyChange(event);
		// Text, image and loading changes on the container are mapped to refreshes; the image also
		// needs its bitmap reloaded.
		if (event.getSource() == _messagesContainer)
		{
			if (event.getPropertyName().equals("text"))
			{
				updateState();
			}
			else if (event.getPropertyName().equals("image"))
			{
				updateState();
				updateImage();
			}
			else if (event.getPropertyName().equals("isLoading"))
			{
				updateState();
			}
		}
		else if (event.getSource() instanceof DialogPickerList && event.getPropertyName().equals("state"))
		{
			DialogPickerList dialog = (DialogPickerList)event.getSource();
			// A saved choice runs the selected action. Saved and cancelled both close the dialog,
			// and any other state leaves it open.
			if (dialog.getState() == DialogBase.StateSaved)
				baseResourcesTemplateSelectResourceWithAction((Integer)dialog.getSelectedItem().getValue());
			if (dialog.getState() == DialogBase.StateSaved || dialog.getState() == DialogBase.StateCancelled)
				dialog.getCommandClose().execute(null);
		}
	}
	
	@Override
	public void afterTextChanged (Editable s)
	{
		super.afterTextChanged(s);
		
		// Only edits in the message field are copied to the container; edits in other text fields
		// are ignored.
		if (_textFieldCurrent == _textViewMessage)
			_messagesContainer.setText(s.toString());
	}

}

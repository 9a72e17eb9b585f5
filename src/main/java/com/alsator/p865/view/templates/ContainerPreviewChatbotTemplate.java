/*
 * Previews a chatbot container as a user header. loadView builds a ContainerUser from the
 * chatbot's title, company, job and icon resource, and shows it in a UserHeaderView that replaces
 * the base content view. The template takes its height from the header's frame. Selecting the
 * header is forwarded as a tap on the template, which runs the base class's select handling. load
 * and unload show and hide the header.
 */
package com.alsator.p865.view.templates;

import android.content.Context;

import com.velsania.ContentResource;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerChatbot;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.UserHeaderView;

public class ContainerPreviewChatbotTemplate extends ContainerPreviewBaseTemplate implements UserHeaderView.IUserHeaderViewListener {

	// ==================================================
	// Private Fields (ContainerPreviewChatbotTemplate)
	// ==================================================

	private ContainerChatbot _chatbotContainer;
	/**
	 * Created in loadView; load and unload dereference it, so they rely on loadView having run.
	 */
	private UserHeaderView _viewUserHeader;

	// =========================================================
	// Constructor & Initializer (ContainerPreviewChatbotTemplate)
	// =========================================================

    public ContainerPreviewChatbotTemplate(ContainerBase containerBase, Context context) {
        super(containerBase, context);
    }

    // =============================================
    // Protected Methods (ContainerPreviewChatbotTemplate)
    // =============================================

    @Override
	protected void initialize(Object object) {
		super.initialize(object);
		
		// The cast fails with a ClassCastException if the object is not a ContainerChatbot.
		_chatbotContainer = (ContainerChatbot)object;		
	}

    // =============================================
	// Super Implementation (ContainerPreviewChatbotTemplate)
	// =============================================

    @Override
	public void load() {
		super.load();
		
		_viewUserHeader.show();
	}

	@Override
	public void unload() {
		super.unload();
		
		_viewUserHeader.hide();
	}
	
	@Override
	protected void loadView() {
		super.loadView();
		
		// The header is the only content, so the base content view is removed and the scroll and
		// content references are cleared.
		_viewContent.removeFromSuperview();
		_viewScroll = null;
		_viewContent = null;
		
		ContainerUser containerUser = new ContainerUser();
		containerUser.setTitle(_chatbotContainer.getTitle());
		// Metadata keys: 6 = company, 8 = job
		containerUser.setValueForMetadata(_chatbotContainer.getCompany(), 6);
		containerUser.setValueForMetadata(_chatbotContainer.getJob(), 8);
		// The photo is the property named "IconFileHash", cast to ContentResource.
		containerUser.setPhoto((ContentResource)_chatbotContainer.getPropertyWithName("IconFileHash"));
		
		_viewUserHeader = new UserHeaderView(containerUser, getContext());
		addView(_viewUserHeader);
		
		// The header gets the full width and zero height; the template height below is read from
		// the header's frame after the show and hide calls that follow.
		_viewUserHeader.setFrame(new CustomView.Rect(0, 0, getBounds().width(), 0));
		
		_viewUserHeader.setListener(this);
		
		_viewUserHeader.show();
		_viewUserHeader.hide();
		
		CustomView.Rect frame = getFrame();
		frame.size.height = _viewUserHeader.getFrame().bottom();

		setFrame(frame);
	}
	
	@Override
	public void userHeaderViewSelected(UserHeaderView userHeaderView) {
		// Routed through buttonClicked with this template as the button, so the base class runs
		// the container's select command as if the preview had been tapped.
		buttonClicked(this);
	}
	
	@Override
	protected boolean previewBaseTemplateHasColoredBar() {
		// No colored bar is drawn above the header.
		return false;
	}
	
}

/*
 * Shows a chat's messages with a header for the chat's user above the scroll view, and shortens
 * the scroll area to make room for it. The header is created in loadView, shown on load and hidden
 * on unload, so loadView must run before either. Child containers get a preview template from the
 * selector.
 */
package com.alsator.p865.view.templates;

import android.content.Context;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerChat;
import com.alsator.p865.view.controls.CustomView;
import com.alsator.p865.view.controls.UserHeaderView;
import com.alsator.p865.view.selectors.ContainerPreviewTemplateSelector;
import com.alsator.p865.view.styles.Styles;

/**
 * Chat Container Template is used to display chat.
 */

public class ContainerChatTemplate extends ContainerMessagesTemplate {

    // region Properties

    private UserHeaderView _headerUser;
    private ContainerChat _chatContainer;

    // endregion

    // region Setup

    public ContainerChatTemplate(ContainerBase containerBase, Context context) {
        super(containerBase, context);
    }

    protected void initialize(Object object) {
        super.initialize(object);

        // Throws ClassCastException unless the object is a ContainerChat.
        _chatContainer = (ContainerChat) object;
    }

    // endregion

    // region Load / View

    public void load() {
        super.load();

        _headerUser.show();
    }

    public void unload() {
        super.unload();

        _headerUser.hide();
    }

    protected void loadView() {
        super.loadView();

        CustomView.Rect frame = CustomView.Rect.fromLayoutParams(_viewScroll.getLayoutParams());
        _headerUser = new UserHeaderView(_chatContainer.getUserChat(), getContext());
        addView(_headerUser);
        // The header starts with zero height at the top of the scroll view.
        _headerUser.setFrame(new CustomView.Rect(0, frame.top(), getBounds().width(), 0));
        frame.origin.y = _headerUser.getFrame().bottom();
        frame.origin.y += Styles.marginDefault();
        // Shrinks the height by the downward shift. With top 100, height 500, header bottom 100
        // and margin 16, the result is y 116 and height 484.
        frame.size.height -= frame.origin.y - CustomView.Rect.fromLayoutParams(_viewScroll.getLayoutParams()).top();
        _viewScroll.setLayoutParams(frame.toLayoutParams());
    }

    // endregion

    // region Container's child

    protected int folderTemplateMarginBeforeChild(Object object) {
        // Every child gets the same default spacing, whatever its type.
        return Styles.marginDefault();
    }

    protected Object folderTemplateViewForChild(Object object) {
        if (object instanceof ContainerBase)
            return ContainerPreviewTemplateSelector.selectTemplateForContainer((ContainerBase) object, getContext());

        return super.folderTemplateViewForChild(object);
    }

    // endregion
}

/*
 * Notifications screen built on the messages template: it sets its own navigation title, handles
 * no keyboard, adds no bar functions, and reports its sort as not ascending.
 */
package com.alsator.p865.view.templates;

import android.content.Context;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;

public class ContainerNotificationsTemplate extends ContainerMessagesTemplate {
    public ContainerNotificationsTemplate(ContainerBase container, Context context) {
        super(container, context);
    }

    @Override
    protected void baseTemplateSetNavigationTitle() {
        _barNavigationLabelTitle.setText(R.string.NotificationsNavigationTitle);
    }

    @Override
    public boolean baseViewHandlesKeyboard() { return false; }

    protected void messagesTemplateLoadBarFunctions() {}
    protected boolean messagesTemplateIsSortedASC() { return false; }
}

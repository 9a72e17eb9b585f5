/*
 * Reuses the messages screen for comments, changing only the input hint and the navigation title
 * to comment strings; all other behaviour is inherited from ContainerMessagesTemplate.
 */
package com.alsator.p865.view.templates;

import android.content.Context;

import com.alsator.p865.R;
import com.alsator.p865.valueObjects.ContainerBase;

public class ContainerCommentsTemplate extends ContainerMessagesTemplate
{
    //constructors

    public ContainerCommentsTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    //methods / overrides

    @Override
    protected void loadView()
    {
        super.loadView();

        _textViewMessage.setHint(R.string.CommentsYourComment);
    }

    //methods / template

    @Override
    protected void baseTemplateSetNavigationTitle()
    {
        _barNavigationLabelTitle.setText(R.string.CommentsNavigationTitle);
    }
}

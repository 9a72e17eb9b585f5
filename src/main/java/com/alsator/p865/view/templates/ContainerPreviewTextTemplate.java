/*
 * Lays out a preview that shows a text container's text as one HTML label, then sizes the content
 * view and the template to fit it. The label is built in loadView on top of the base view. When
 * the text is null or empty, the content height drops to zero, so the preview keeps only the
 * height given by the content view's top offset.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.widget.TextView;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerText;
import com.alsator.p865.view.styles.Styles;

public class ContainerPreviewTextTemplate extends ContainerPreviewBaseTemplate
{
    public ContainerText _textContainer;

    public ContainerPreviewTextTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void initialize(Object container)
    {
        super.initialize(container);
        _textContainer = (ContainerText)container;
    }

    protected boolean previewBaseTemplateHasColoredBar()
    {
        return false;
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        Rect frame = _viewContent.getFrame();
        // Height starts at zero so that empty text leaves the content view collapsed.
        frame.size.height = 0;

        if(_textContainer.getText() != null && _textContainer.getText().length() > 0)
        {
            TextView label = baseTemplateCreateLabelHTML(_viewContent, _textContainer.getText(), Styles.marginDefault() * 2);
            // The label is shifted down by one default margin, and its bottom plus one more margin
            // gives the content height; e.g. margin 8 and a 40-pixel label starting at 0 give 8 +
            // 40 + 8 = 56.
            Rect labelFrame = Rect.fromLayoutParams(label.getLayoutParams()).offset(0, Styles.marginDefault());
            label.setLayoutParams(labelFrame.toLayoutParams());
            frame.size.height = labelFrame.bottom();
            frame.size.height += Styles.marginDefault();
        }

        _viewContent.setFrame(frame);

        // The template's own height follows the content view's bottom, so it must be set after the
        // content frame.
        frame = getFrame();
        frame.size.height = _viewContent.getFrame().bottom();
        setFrame(frame);
    }
}

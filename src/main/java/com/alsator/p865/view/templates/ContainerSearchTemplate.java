/*
 * A folder template for search results that adds a search field to the navigation bar and writes
 * typed text into the container's search term. When it is shown with no results yet, it opens the
 * keyboard on the search field. Message results get timeline templates, and other children fall
 * back to the folder's own choice. Each change of the term scrolls the results back to the top.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.text.Editable;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerMessage;
import com.alsator.p865.valueObjects.ContainerSearch;
import com.alsator.p865.view.selectors.ContainerTimelineTemplateSelector;

import java.beans.PropertyChangeEvent;

public class ContainerSearchTemplate extends ContainerFolderTemplate
{
    private ContainerSearch _searchContainer;

    public ContainerSearchTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void initialize(Object container)
    {
        super.initialize(container);
        _searchContainer = (ContainerSearch)container;
    }

    protected boolean baseTemplateLoadsBarNavigationSearch()
    {
        return true;
    }

    @Override
    public boolean baseViewHandlesKeyboard()
    {
        return true;
    }

    @Override
    public void show()
    {
        super.show();

        // Only an empty result list opens the keyboard, so returning to existing results leaves it
        // closed.
        if(_searchContainer.getChildren().size() == 0)
        {
            baseTemplateKeyboardShow(_barNavigationTextFieldSearch);
        }
    }

    @Override
    protected Object folderTemplateViewForChild(Object child)
    {
        if(child instanceof ContainerMessage)
        {
            return ContainerTimelineTemplateSelector.selectTemplateForContainer(((ContainerBase)child), getContext());
        }

        return super.folderTemplateViewForChild(child);
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        super.afterTextChanged(s);

        // Only edits in the search field update the term; edits in other text fields handled by
        // the base are ignored here.
        if(_textFieldCurrent == _barNavigationTextFieldSearch)
        {
            _searchContainer.setTerm(s.toString());
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        super.propertyChange(event);

        if(event.getSource() == _searchContainer)
        {
            if(event.getPropertyName().equals("term") == true)
            {
                _viewScroll.setScrollY(0);
            }
        }
    }
}

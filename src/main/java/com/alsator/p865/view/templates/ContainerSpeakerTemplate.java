/*
 * A user template for speakers that inserts the speaker's sessions into the row list right after
 * the first row, or after the chat button when that button is listed. Each session row is followed
 * by one default margin, while other rows keep the user template's margins.
 */
package com.alsator.p865.view.templates;

import android.content.Context;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.valueObjects.ContainerSpeaker;
import com.alsator.p865.view.styles.Styles;

import java.util.ArrayList;

public class ContainerSpeakerTemplate extends ContainerUserTemplate
{
    private ContainerSpeaker _speakerContainer;

    public ContainerSpeakerTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void initialize(Object container)
    {
        super.initialize(container);
        _speakerContainer = (ContainerSpeaker)container;
    }

    @Override
    protected ArrayList<Object> folderTemplateGetSortedChilren()
    {
        // Without sessions the inherited list is returned unchanged.
        if(_speakerContainer.getSessions() == null || _speakerContainer.getSessions().size() == 0)
        {
            return super.folderTemplateGetSortedChilren();
        }

        ArrayList<Object> sortedChildren = super.folderTemplateGetSortedChilren();
        int indexInserted = 1;

        if(_buttonChat != null && sortedChildren.contains(_buttonChat) == true)
        {
            indexInserted = 2;
        }

        for(ContainerSession session : _speakerContainer.getSessions())
        {
            // Sessions keep their own order; e.g. with the chat button listed they take indices 2,
            // 3 and so on, pushing later rows down.
            sortedChildren.add(indexInserted, session);
            indexInserted++;
        }

        return sortedChildren;
    }

    @Override
    protected int folderTemplateMarginAfterChild(Object child)
    {
        if(child instanceof ContainerSession)
        {
            return Styles.marginDefault();
        }

        return super.folderTemplateMarginAfterChild(child);
    }
}

/*
 * Shows a session as a folder whose rows are, in order, a preview of the session, one agenda
 * button, the folder's own children and then the session's speakers. Which agenda button appears
 * depends on which command can execute, with add checked first. The template listens to both
 * commands between load and unload and rebuilds the layout when their executability changes. Both
 * buttons show a busy state while the session's "isLoading" property is true, and clicking one
 * executes its command.
 */
package com.alsator.p865.view.templates;

import android.content.Context;
import android.view.View;

import com.alsator.p865.R;
import com.alsator.p865.commands.ICommand;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerSession;
import com.alsator.p865.valueObjects.ContainerSpeaker;
import com.alsator.p865.view.controls.CustomButton;
import com.alsator.p865.view.selectors.ContainerPreviewTemplateSelector;
import com.alsator.p865.view.styles.Styles;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;

public class ContainerSessionTemplate extends ContainerFolderTemplate
{
    private ContainerSession _sessionContainer;
    private ContainerPreviewBaseTemplate _templateSessionPreview;
    private CustomButton _buttonAgendaAdd;
    private CustomButton _buttonAgendaRemove;

    public ContainerSessionTemplate(ContainerBase container, Context context)
    {
        super(container, context);
    }

    @Override
    protected void initialize(Object container)
    {
        super.initialize(container);
        _sessionContainer = (ContainerSession)container;
    }

    @Override
    protected void updateState()
    {
        super.updateState();

        // Both buttons are updated whichever one is listed, so the other is already in the right
        // state when it is swapped in.
        _buttonAgendaAdd.setIsBusy(_sessionContainer.getIsLoading());
        _buttonAgendaRemove.setIsBusy(_sessionContainer.getIsLoading());
    }

    @Override
    protected void buttonClicked(View button)
    {
        super.buttonClicked(button);

        if(button == _buttonAgendaAdd)
        {
            // Commands are executed with a null parameter.
            _sessionContainer.getCommandAgendaAdd().execute(null);
        }
        else if(button == _buttonAgendaRemove)
        {
            _sessionContainer.getCommandAgendaRemove().execute(null);
        }
    }

    @Override
    public void load()
    {
        super.load();

        // Registering as listener lets commandCanExecuteChanged swap the buttons; unload clears
        // both listeners again.
        _sessionContainer.getCommandAgendaAdd().setListener(this);
        _sessionContainer.getCommandAgendaRemove().setListener(this);
    }

    @Override
    public void unload()
    {
        super.unload();

        _sessionContainer.getCommandAgendaAdd().setListener(null);
        _sessionContainer.getCommandAgendaRemove().setListener(null);
    }

    @Override
    protected void loadView()
    {
        super.loadView();

        // The preview and both buttons are created once here, then only inserted into the row list
        // as needed.
        _templateSessionPreview = ContainerPreviewTemplateSelector.selectTemplateForContainer(_sessionContainer, getContext());
        _buttonAgendaAdd = baseViewCreateButtonWithText(R.string.SessionAgendaAdd);
        _buttonAgendaRemove = baseViewCreateButtonWithText(R.string.SessionAgendaRemove);
    }

    @Override
    protected ArrayList<Object> folderTemplateGetSortedChilren()
    {
        ArrayList<Object> sortedChildren = super.folderTemplateGetSortedChilren();

        // The preview is row 0 and the agenda button row 1. If neither command can execute, no
        // button is listed and the folder's children follow the preview directly.
        sortedChildren.add(0, _templateSessionPreview);
        if(_sessionContainer.getCommandAgendaAdd().canExecute(null) == true)
        {
            sortedChildren.add(1, _buttonAgendaAdd);
        }
        else if(_sessionContainer.getCommandAgendaRemove().canExecute(null) == true)
        {
            sortedChildren.add(1, _buttonAgendaRemove);
        }

        // Speakers go after the folder's own children; a null list adds none.
        if(_sessionContainer.getSpeakers() != null)
        {
            for(ContainerSpeaker speaker : _sessionContainer.getSpeakers())
            {
                sortedChildren.add(speaker);
            }
        }

        return sortedChildren;
    }

    protected boolean baseTemplateLoadsBarSocial()
    {
        return true;
    }

    @Override
    protected int folderTemplateMarginAfterChild(Object child)
    {
        // Every row, including the preview and the button, gets one default margin after it.
        return Styles.marginDefault();
    }

    @Override
    public void commandCanExecuteChanged(ICommand command)
    {
        super.commandCanExecuteChanged(command);

        if(command == _sessionContainer.getCommandAgendaAdd() || command == _sessionContainer.getCommandAgendaRemove())
        {
            folderTemplateUpdateLayout();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        super.propertyChange(event);

        if(event.getSource() == _sessionContainer)
        {
            if(event.getPropertyName().equals("isLoading") == true)
            {
                updateState();
            }
        }
    }
}

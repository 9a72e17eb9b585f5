/*
 * Manages the single dialog held in the model. Every loaded container gets a command that opens a
 * dialog, and every dialog gets a command that closes it; both commands only change the model's
 * dialog property. The handler listens for that property and moves container setup from the old
 * dialog to the new one, so opening and closing both pass through propertyChange.
 */
package com.alsator.p865.controller;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.alsator.p865.MainActivity;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.DialogBase;

import java.beans.PropertyChangeEvent;

public class DialogHandler extends BaseHandler
{
    public DialogHandler()
    {
        // Subscribes to the model first so later dialog swaps are caught, then sets up whatever
        // dialog the model already holds.
        _model.addPropertyChangeListener(this);

        initializeContainerAll(_model.getDialog());
    }

    @Override
    public void dispose()
    {
        _model.removePropertyChangeListener(this);

        super.dispose();
    }

    private void loadDialog(DialogBase dialog)
    {
        if (dialog == null)
            return;

        // The close command is bound to the dialog itself, which is how relayCommandCanExecute
        // checks that it belongs to the dialog now shown.
        dialog.setCommandClose(new RelayCommand(dialog, this));

        InputMethodManager inputMethodManager =(InputMethodManager)getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = MainActivity.getSharedActivity().getCurrentFocus();

        // Hides the on-screen keyboard of the focused view when a dialog loads; with no focused
        // view, nothing is hidden.
        if (view != null)
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void unloadDialog(DialogBase dialog)
    {
        if (dialog != null)
            commandDispose(dialog.getCommandClose());
    }

    @Override
    protected void loadContainer(ContainerBase container)
    {
        super.loadContainer(container);

        // Every container, dialogs included, gets a command that can open a dialog.
        container.setCommandDialog(new RelayCommand(container, this));

        if (container instanceof DialogBase)
            loadDialog((DialogBase)container);
    }

    @Override
    protected void unloadContainer(ContainerBase container)
    {
        super.unloadContainer(container);

        if (container.getCommandDialog() != null)
            container.getCommandDialog().dispose();

        if (container instanceof DialogBase)
            unloadDialog((DialogBase)container);
    }

    @Override
    public boolean relayCommandCanExecute(RelayCommand command, Object parameter)
    {
        if (command.getObject() instanceof ContainerBase)
        {
            ContainerBase container = (ContainerBase)command.getObject();

            if (command == container.getCommandDialog())
            {
                // Opening needs no dialog already showing and a DialogBase parameter, so a second
                // open while one dialog is up is refused.
                if (_model.getDialog() == null && parameter instanceof DialogBase)
                    return true;
            }

            if (command.getObject() instanceof DialogBase)
            {
                DialogBase dialog = (DialogBase)command.getObject();

                if (command == dialog.getCommandClose())
                {
                    // Close is allowed only for the dialog that the model currently holds.
                    if (_model.getDialog() == dialog)
                        return true;
                }
            }
        }

        // This does not defer to the base class, so any other command reports false here.
        return false;
    }

    @Override
    public void relayCommandExecute(RelayCommand command, Object parameter)
    {
        if (command.getObject() instanceof ContainerBase)
        {
            ContainerBase container = (ContainerBase)command.getObject();

            // The parameter is cast without a check here; its type is tested in
            // relayCommandCanExecute.
            if (command == container.getCommandDialog())
                _model.setDialog((DialogBase)parameter);

            if (command.getObject() instanceof DialogBase)
            {
                DialogBase dialog = (DialogBase)command.getObject();

                // Setting the dialog to null fires the same property change, which disposes the
                // closed dialog's containers.
                if (command == dialog.getCommandClose())
                    _model.setDialog(null);
            }
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        if (_model == null)
            return;

        if (event.getPropertyName().equals("dialog"))
        {
            // The previous dialog's containers are disposed before the new one's are initialized;
            // on close the new value is null, and on the first open the old value is null.
            disposeContainerAll((ContainerBase)event.getOldValue());
            initializeContainerAll((ContainerBase)event.getNewValue());
        }
    }
}

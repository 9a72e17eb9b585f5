/*
 * Default command that does nothing and never reports itself executable. Subclasses override
 * execute and canExecute, and call trigerCanExecuteChanged so the single registered listener can
 * query canExecute again.
 */
package com.alsator.p865.commands;

import android.content.Context;

import com.alsator.p865.MainActivity;
import com.alsator.p865.model.Model;

public class BaseCommand implements ICommand
{
    protected Model _model = Model.getInstance();
    private ICommand.ICommandListener _listener;

    @Override
    public void dispose()
    {
        _model = null;
        _listener = null;
    }

    @Override
    public void execute(Object parameter)
    {

    }

    @Override
    public Boolean canExecute(Object parameter)
    {
        return false;
    }

    /**
     * Does nothing when no listener has been set, or after dispose has cleared it.
     */
    protected void trigerCanExecuteChanged()
    {
        if(_listener != null)
        {
            _listener.commandCanExecuteChanged(this);
        }
    }

    @Override
    public void setListener(ICommand.ICommandListener aListener)
    {
        _listener = aListener;
    }

    protected Context getContext()
    {
        return MainActivity.getSharedActivity();
    }
}

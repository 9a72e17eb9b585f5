/*
 * Command whose execute and canExecute are forwarded to an IRelayCommandListener, which receives
 * the command itself and the parameter. One listener can therefore serve many commands and tell
 * them apart by identity or by the object each one carries.
 */
package com.alsator.p865.commands;

public class RelayCommand extends BaseCommand
{
    private IRelayCommandListener _relayListener;
    /**
     * Object the command is bound to; handlers read it back through getObject, for example the
     * container whose action command this is.
     */
    private Object _object;

    public RelayCommand(Object aObject, IRelayCommandListener aRelayListener)
    {
        super();

        _object = aObject;
        _relayListener = aRelayListener;
    }

    @Override
    public void dispose()
    {
        _relayListener = null;

        super.dispose();
    }

    @Override
    public void execute(Object parameter)
    {
        super.execute(parameter);

        if(_relayListener != null)
        {
            _relayListener.relayCommandExecute(this, parameter);
        }
    }

    @Override
    public Boolean canExecute(Object parameter)
    {
        // Without a listener, including after dispose, the command reports false.
        if(_relayListener != null)
        {
            return _relayListener.relayCommandCanExecute(this, parameter);
        }
        return false;
    }

    /**
     * Overridden only to make the protected trigger public, so holders of the command can prompt
     * listeners to query canExecute again.
     */
    @Override
    public void trigerCanExecuteChanged()
    {
        super.trigerCanExecuteChanged();
    }

    public IRelayCommandListener getRelayListener()
    {
        return _relayListener;
    }

    public void setRelayCommandListener(IRelayCommandListener aRelayListener)
    {
        _relayListener = aRelayListener;
    }

    public Object getObject()
    {
        return _object;
    }

    public void setObject(Object aObject)
    {
        _object = aObject;
    }

    public interface IRelayCommandListener
    {
        void relayCommandExecute(RelayCommand aRelayCommand, Object aObject);
        boolean relayCommandCanExecute(RelayCommand aRelayCommand, Object aObject);
    }
}

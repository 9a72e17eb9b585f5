/*
 * Contract for commands: run with a parameter, report whether they can run, and notify one
 * listener when that may change.
 */
package com.alsator.p865.commands;

public interface ICommand
{
    void dispose();

    void execute(Object parameter);
    Boolean canExecute(Object parameter);

    void setListener(ICommand.ICommandListener aListener);

    public interface ICommandListener
    {
        void commandCanExecuteChanged(ICommand aCommand);
    }
}

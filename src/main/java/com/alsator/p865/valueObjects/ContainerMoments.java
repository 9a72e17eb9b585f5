/*
 * Adds one settable command to ContainerBase, stored without any change notification.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

public class ContainerMoments extends ContainerBase
{
    // Private

    private ICommand _commandCaptured;

    // Accessors

    public ICommand getCommandCaptured()
    {
        return _commandCaptured;
    }

    public void setCommandCaptured(ICommand commandCaptured)
    {
        _commandCaptured = commandCaptured;
    }
}

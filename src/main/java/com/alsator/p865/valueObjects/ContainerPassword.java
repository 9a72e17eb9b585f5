/*
 * Holds a mail address and the reset command. Both are plain fields set from outside, with no
 * change notification.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

public class ContainerPassword extends ContainerBase
{
    // Private

    private ICommand _commandReset;
    private String _mail;

    // Accessors

    public ICommand getCommandReset()
    {
        return _commandReset;
    }

    public void setCommandReset(ICommand command)
    {
        _commandReset = command;
    }

    public String getMail()
    {
        return _mail;
    }

    public void setMail(String mail)
    {
        _mail = mail;
    }
}

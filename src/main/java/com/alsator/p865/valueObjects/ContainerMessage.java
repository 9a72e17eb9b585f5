/*
 * A timeline entry that carries one message response plus the commands for confirming a contact
 * and for its vCard. Every member is a plain stored reference with no change notification.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

public class ContainerMessage extends ContainerTimelineBase
{
    // Private

    private ICommand _commandContactConfirm;
    private ICommand _commandContactVCard;
    /**
     * Set from outside; this class never builds or inspects the response.
     */
    private RequestMessage.ResponseMessage _message;

    // Accessors

    public RequestMessage.ResponseMessage getMessage()
    {
        return _message;
    }

    public void setMessage(RequestMessage.ResponseMessage message)
    {
        _message = message;
    }

    public ICommand getCommandContactConfirm()
    {
        return _commandContactConfirm;
    }

    public void setCommandContactConfirm(ICommand commandContactConfirm)
    {
        _commandContactConfirm = commandContactConfirm;
    }

    public ICommand getCommandContactVCard()
    {
        return _commandContactVCard;
    }

    public void setCommandContactVCard(ICommand commandContactVCard)
    {
        _commandContactVCard = commandContactVCard;
    }
}

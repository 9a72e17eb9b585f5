/*
 * Timeline container adding a next command slot, stored and returned as given without
 * notification.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

public class ContainerHelp extends ContainerTimelineBase {

    private ICommand _commandNext;
    public ICommand getCommandNext() { return _commandNext; }
    public void setCommandNext(ICommand value) { _commandNext = value; }

}

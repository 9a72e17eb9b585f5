/*
 * Language container adding a search command slot, stored and returned as given without
 * notification.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

public class ContainerContent extends ContainerLanguage
{

    private ICommand _commandSearch;
    public ICommand getCommandSearch() { return _commandSearch; }
    public void setCommandSearch(ICommand value) {
        _commandSearch = value;
    }

}

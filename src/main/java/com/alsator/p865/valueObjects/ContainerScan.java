/*
 * Adds one settable command to ContainerBase, stored without change notification.
 * ContainerSellerScan builds on this class.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

public class ContainerScan extends ContainerBase
{
    // Private

    private ICommand _commandScanned;

    // Accessors

    public ICommand getCommandScanned()
    {
        return _commandScanned;
    }

    public void setCommandScanned(ICommand commandScanned)
    {
        _commandScanned = commandScanned;
    }
}

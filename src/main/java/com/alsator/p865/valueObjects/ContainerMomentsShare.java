/*
 * Holds an image file together with three commands for save, Twitter and Facebook. All four are
 * plain fields, so setting any of them never calls notify.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

import java.io.File;

public class ContainerMomentsShare extends ContainerBase
{
    // Private

    private ICommand _commandSave;
    private ICommand _commandTwitter;
    private ICommand _commandFacebook;
    /**
     * The file is stored as given; nothing here checks that it exists.
     */
    private File _image;

    // Accessors

    public ICommand getCommandSave()
    {
        return _commandSave;
    }

    public void setCommandSave(ICommand commandSave)
    {
        _commandSave = commandSave;
    }

    public ICommand getCommandTwitter()
    {
        return _commandTwitter;
    }

    public void setCommandTwitter(ICommand commandTwitter)
    {
        _commandTwitter = commandTwitter;
    }

    public ICommand getCommandFacebook()
    {
        return _commandFacebook;
    }

    public void setCommandFacebook(ICommand commandFacebook)
    {
        _commandFacebook = commandFacebook;
    }

    public File getImage()
    {
        return _image;
    }

    public void setImage(File image)
    {
        _image = image;
    }
}

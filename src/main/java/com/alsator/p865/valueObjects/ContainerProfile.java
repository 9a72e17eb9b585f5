/*
 * User data plus what a profile screen edits: a photo file and commands to save, import or remove
 * the photo, to log out and to show privacy. Only the photo reports changes, through notify with
 * PropertyPhotoImage; the command fields are plain. ContainerLogin extends this class and
 * overrides the privacy accessors with a field of its own.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

import java.io.File;

public class ContainerProfile extends ContainerUser
{
    // Constants

    public static final String PropertyPhotoImage = "PhotoImage";

    // Private

    private File _photoImage;
    private ICommand _commandSave;
    private ICommand _commandPhotoImport;
    private ICommand _commandPhotoRemove;
    private ICommand _commandLogout;
    private ICommand _commandPrivacy;

    // Accessors

    public ICommand getCommandPrivacy()
    {
        return _commandPrivacy;
    }

    public void setCommandPrivacy(ICommand command)
    {
        _commandPrivacy = command;
    }

    public ICommand getCommandSave()
    {
        return _commandSave;
    }

    public void setCommandSave(ICommand commandSave)
    {
        _commandSave = commandSave;
    }

    public ICommand getCommandPhotoImport()
    {
        return _commandPhotoImport;
    }

    public void setCommandPhotoImport(ICommand commandPhotoImport)
    {
        _commandPhotoImport = commandPhotoImport;
    }

    public ICommand getCommandPhotoRemove()
    {
        return _commandPhotoRemove;
    }

    public void setCommandPhotoRemove(ICommand commandPhotoRemove)
    {
        _commandPhotoRemove = commandPhotoRemove;
    }

    public ICommand getCommandLogout()
    {
        return _commandLogout;
    }

    public void setCommandLogout(ICommand commandLogout)
    {
        _commandLogout = commandLogout;
    }

    public File getPhotoImage()
    {
        return _photoImage;
    }

    public void setPhotoImage(File photoImage)
    {
        // Passing the same File object again sends no notification. Replacing a photo with null
        // does notify.
        if (photoImage != _photoImage)
        {
            _photoImage = photoImage;

            notify(PropertyPhotoImage);
        }
    }
}

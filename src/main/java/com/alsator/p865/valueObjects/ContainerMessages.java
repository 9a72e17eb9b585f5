/*
 * A folder that also holds a draft to submit: text, an optional image file, a target identifier
 * and the submit command. Text and image changes are reported through notify, while the target and
 * the command are plain fields.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

import java.io.File;

public class ContainerMessages extends ContainerFolder
{
    // Constants

    public static final String PropertyText = "text";
    public static final String PropertyImage = "image";

    // Private

    private ICommand _commandSubmit;
    private String _targetIdentifier;
    private String _text;
    private File _image;

    // Accessors

    public String getText()
    {
        return _text;
    }

    public void setText(String text)
    {
        String oldText = _text;
        if (text != oldText)
        {
            _text = text;

            // Text changes pass both the old and the new value to notify, whereas setImage passes
            // only the property name.
            notify(PropertyText, oldText, _text);
        }
    }

    public File getImage()
    {
        return _image;
    }

    public void setImage(File image)
    {
        if (image != _image)
        {
            _image = image;

            notify(PropertyImage);
        }
    }

    public ICommand getCommandSubmit()
    {
        return _commandSubmit;
    }

    public void setCommandSubmit(ICommand commandSubmit)
    {
        _commandSubmit = commandSubmit;
    }

    public String getTargetIdentifier()
    {
        return _targetIdentifier;
    }

    public void setTargetIdentifier(String targetIdentifier)
    {
        _targetIdentifier = targetIdentifier;
    }
}

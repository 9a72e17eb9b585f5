/*
 * Handles the photo flow. A capture command on a moments container takes the captured image file
 * and opens a share container for it on top of the stack. A save command on the share container
 * copies the image into the public Pictures directory, asks the media scanner to index it and
 * shows a toast.
 */
package com.alsator.p865.controller;

import android.media.MediaScannerConnection;
import android.os.Environment;
import android.widget.Toast;

import com.alsator.p865.R;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerMoments;
import com.alsator.p865.valueObjects.ContainerMomentsShare;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MomentsHandler extends BaseHandler {

    //MARK: protected BaseHandler functions override
    protected void loadContainer(ContainerBase container) {
        super.loadContainer(container);

        // Each container type gets only its own command; it is disposed again in unloadContainer.
        if (container instanceof ContainerMoments) {
            ((ContainerMoments) container).setCommandCaptured(new RelayCommand(container, this));
        }
        else if (container instanceof ContainerMomentsShare) {
            ((ContainerMomentsShare) container).setCommandSave(new RelayCommand(container, this));
        }
    }

    /**
     * Disposes the command that loadContainer created for the matching container type.
     */
    protected void unloadContainer(ContainerBase container) {
        if (container instanceof ContainerMoments) {
            ContainerMoments moments = (ContainerMoments) container;
            commandDispose(moments.getCommandCaptured());
        }
        else if (container instanceof ContainerMomentsShare) {
            ContainerMomentsShare momentsShare = (ContainerMomentsShare) container;
            commandDispose(momentsShare.getCommandSave());
        }
    }

    //MARK: BaseHandler functions override
    public boolean relayCommandCanExecute(RelayCommand command, Object parameter) {
        // Capture can run only when a File is passed, and save only when the share container holds
        // an image. Any other command is decided by the base class.
        if (command.getObject() instanceof ContainerMoments) {
            ContainerMoments container = (ContainerMoments) command.getObject();
            if (command == container.getCommandCaptured()) {
                return parameter instanceof File;
            }
        }
        else if (command.getObject() instanceof ContainerMomentsShare) {
            ContainerMomentsShare container = (ContainerMomentsShare) command.getObject();
            if (command == container.getCommandSave()) {
                return container.getImage() != null;
            }
        }

        return super.relayCommandCanExecute(command, parameter);
    }

    public void relayCommandExecute(RelayCommand command, Object parameter) {
        super.relayCommandExecute(command, parameter);

        if (command.getObject() instanceof ContainerMoments) {
            ContainerMoments container = (ContainerMoments) command.getObject();
            if (command == container.getCommandCaptured()) {
                // The share container is initialized by all handlers before it is pushed, so it is
                // fully set up when it opens.
                ContainerMomentsShare share = new ContainerMomentsShare();
                share.setImage((File) parameter);
                BaseHandler.initializeContainerAll(share);

                this._model.getOpenedContainers().push(share);
            }
        }
        else if (command.getObject() instanceof ContainerMomentsShare) {
            ContainerMomentsShare container = (ContainerMomentsShare) command.getObject();
            if (command == container.getCommandSave()) {
                // File name is the application name plus a timestamp down to the second in the
                // default locale, followed by .jpg.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), this.getContext().getResources().getString(R.string.main_application_name) + "_" + dateFormat.format(new Date()) + ".jpg");

                MediaScannerConnection.scanFile(this.getContext(), new String[] { file.getAbsolutePath() }, new String[] { "image/*" }, null);

                Globals.copy(container.getImage(), file);

                Toast.makeText(this.getContext(), R.string.PhotoSavedToGalleryText, Toast.LENGTH_LONG).show();
            }
        }
    }
}

/*
 * Gives every loaded container a permission command and passes runtime permission results back to
 * containers. Executing the command with a permission name reports an already granted permission
 * to that container at once, or otherwise asks the user. The answer arrives in
 * baseHandlerPermissionResult and is passed to every visible container, not only the one that
 * asked; each container receives the permission name with the result.
 */
package com.alsator.p865.controller;

import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.valueObjects.ContainerBase;

import java.util.ArrayList;

public class PermissionsHandler extends BaseHandler {

	// methods - protected

	@Override
	protected void loadContainer(ContainerBase container) {
		super.loadContainer(container);

		container.setCommandPermission(new RelayCommand(container, this));
	}

	@Override
	protected void unloadContainer(ContainerBase container) {
		super.unloadContainer(container);

		commandDispose(container.getCommandPermission());
		// Clearing the reference leaves the unloaded container holding no command bound to this
		// handler.
		container.setCommandPermission(null);
	}

	@Override
	protected void baseHandlerPermissionResult(String permission, boolean isGranted) {
		super.baseHandlerPermissionResult(permission, isGranted);

		// A null list means there is no visible container to notify.
		ArrayList<ContainerBase> containers = getVisibleContainersOfClass(ContainerBase.class);

		if(containers != null) {
			for(ContainerBase container : containers) {
				// notify container
				container.permissionSet(permission, isGranted);
			}
		}
	}

	// methods - interface BaseHandler.RelayCommandInterface

	@Override
	public boolean relayCommandCanExecute(RelayCommand command, Object parameter) {
		if(command.getObject() instanceof ContainerBase &&
				command == ((ContainerBase)command.getObject()).getCommandPermission())
			return parameter instanceof String;	// (permission)

		return super.relayCommandCanExecute(command, parameter);
	}

	@Override
	public void relayCommandExecute(RelayCommand command, Object parameter) {
		super.relayCommandExecute(command, parameter);

		if(command.getObject() instanceof ContainerBase) {
			ContainerBase container = (ContainerBase)command.getObject();

			if(command == container.getCommandPermission()) {
				String permission = (String)parameter;

				// An already granted permission is reported straight to the asking container with
				// no prompt.
				if(baseHandlerPermissionIsGranted(permission))
					// notify container
					container.permissionSet(permission, true);
				else
					// request authorization for permission
					baseHandlerPermissionRequest(permission);
			}
		}
	}
}

/*
 * Gives each container a scan command that starts the ZXing capture activity once camera
 * permission is granted, and then acts on the scanned text. The container that started the scan is
 * kept in a field through both the permission request and the activity round trip. A result for a
 * seller scan container opens the seller's server URL with the code as a query parameter. Any
 * other result is reported as action 1012, then opened as a URL through the top opened container,
 * or matched against container identifiers across the whole tree.
 */
package com.alsator.p865.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.velsania.ContentHandler;
import com.alsator.p865.MainActivity;
import com.alsator.p865.R;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerScan;
import com.alsator.p865.valueObjects.ContainerSellerScan;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.valueObjects.RequestAction;
import com.google.zxing.client.android.CaptureActivity;

import java.net.MalformedURLException;
import java.net.URL;

public class ScanHandler extends BaseHandler implements MainActivity.MainActivityResultListener {

	/**
	 * Last scan container given to selectContainer; after a permission prompt a CAMERA grant
	 * restarts the scan with it, and onActivityResult reads it to pick the seller path. Nothing
	 * here clears it.
	 */
	private ContainerScan _containerTriggeredScan;

	public ScanHandler() {

	}

	// methods - protected

	@Override
	protected void loadContainer(ContainerBase container) {
		super.loadContainer(container);

		container.setCommandScan(new RelayCommand(container, this));
	}

	@Override
	protected void unloadContainer(ContainerBase container) {
		super.unloadContainer(container);

		commandDispose(container.getCommandScan());
	}

	@Override
	protected void baseHandlerPermissionResult(String permission, boolean isGranted) {
		super.baseHandlerPermissionResult(permission, isGranted);

		// Only a granted CAMERA permission resumes the scan; a denial does nothing further.
		if(android.Manifest.permission.CAMERA.equals(permission) && isGranted) {
			if(_containerTriggeredScan != null)
				selectContainer(_containerTriggeredScan);
		}
	}

	// methods - interface BaseHandler.HandlerOpenViewInterface

	@Override
	public boolean selectContainer(ContainerBase container) {
		if(container instanceof ContainerScan) {
			_containerTriggeredScan = (ContainerScan)container;

			// Without permission the method still returns true, and the scan starts later from
			// baseHandlerPermissionResult.
			if(!baseHandlerPermissionIsGranted(android.Manifest.permission.CAMERA))
				// request camera permission
				baseHandlerPermissionRequest(android.Manifest.permission.CAMERA);
			else {
				// This handler must be the result listener before the activity starts, or
				// onActivityResult would not get the scan.
				MainActivity.getSharedActivity().setActivityResultListener(this);

				Intent intent = new Intent(MainActivity.getSharedActivity().getApplicationContext(), CaptureActivity.class);
				intent.setAction("com.google.zxing.client.android.SCAN");

				// do not save scans in history
				intent.putExtra("SAVE_HISTORY", false);
				// Request code 0 is the value onActivityResult checks.
				MainActivity.getSharedActivity().startActivityForResult(intent, 0);
			}

			return true;
		}

		return super.selectContainer(container);
	}

	// methods - interface BaseHandler.RelayCommandInterface

	@Override
	public boolean relayCommandCanExecute(RelayCommand command, Object parameter) {
		if(command == ((ContainerBase)command.getObject()).getCommandScan()) {
			// The scan command is disabled when the project does not support QR codes.
			if(!_model.getProject().getSupportsQRCode())
				return false;

			return true;
		}

		return super.relayCommandCanExecute(command, parameter);
	}

	@Override
	public void relayCommandExecute(RelayCommand command, Object parameter) {
		super.relayCommandExecute(command, parameter);

		if(command == ((ContainerBase)command.getObject()).getCommandScan()) {
			// Each run creates a plain ContainerScan, so scans started this way never take the
			// seller path.
			ContainerScan containerScan = new ContainerScan();
			selectContainer(containerScan);
		}
	}

	// methods - interface MainActivityResultListener

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results with another request code, or a cancelled scan, are ignored.
		if(requestCode == 0 && resultCode == Activity.RESULT_OK) {

			final String codeName = intent.getStringExtra("SCAN_RESULT");

			if(codeName == null)
				return;

			// check for web service lookup
			if(_containerTriggeredScan != null && _containerTriggeredScan instanceof ContainerSellerScan) {
				ContainerSellerScan containerSellerScan = (ContainerSellerScan)_containerTriggeredScan;

				// A seller scan without a server URL drops the result and is not reported as
				// action 1012.
				if(containerSellerScan.getUrlServer() == null)
					return;

				ContainerWebsite containerWebsite = new ContainerWebsite();
				// Uri.encode escapes the code, so "A B&C" is appended as scan=A%20B%26C.
				containerWebsite.setPath(containerSellerScan.getUrlServer() + "?scan=" + Uri.encode(codeName));
				containerWebsite.setIsPersonalized(true);

				initializeContainerAll(containerWebsite);

				// The page is opened only if the user's select command accepts it.
				if(_model.getUser().getCommandSelect().canExecute(containerWebsite))
					_model.getUser().getCommandSelect().execute(containerWebsite);

				return;
			}

			// report scan action
			_model.getUser().getCommandAction().execute(new RequestAction(Integer.valueOf(1012), codeName, null));

			// a plain code was scanned
			URL url = null;

			if(codeName.startsWith("http") || codeName.startsWith("www")) {
				// try to build url
				try {
					url = new URL(codeName.startsWith("www") ? "http://" + codeName : codeName);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}

			// The top of the opened stack is taken before delegating, since delegation may push a
			// new container.
			ContainerBase containerOpened = _model.getOpenedContainers().peek();

			if(url != null) {
				// explicit: URL is scanned
				if (url != null) {
					if(containerOpened != null && containerOpened.getCommandSelect() != null && containerOpened.getCommandSelect().canExecute(url)) {
						// delegate to calling view controller
						containerOpened.getCommandSelect().execute(url);

						// Peeked again so the title goes on the container the select command just
						// opened.
						containerOpened = _model.getOpenedContainers().peek();

						// set title for opened tab container, if website
						if(containerOpened instanceof ContainerWebsite)
							containerOpened.setTitle(getContext().getString(R.string.TabBarMenuScan));
					}
				}

				return;
			}

			// The first element is the bottom of the opened stack and serves as the root of the
			// identifier search.
			ContainerBase containerAll = _model.getOpenedContainers().firstElement();

			// find containers with scan identifier as ID
			for(ContainerBase child : ContentHandler.getAllContainerFromParent(containerAll, ContainerBase.class)) {

				// Only containers whose identifier equals the scanned text exactly are used; if
				// several match, each is passed to the select command.
				if (child.getIdentifier() == null || !child.getIdentifier().equals(codeName))
					continue;

				// call currently visible as code found
				if (containerOpened != null && containerOpened.getCommandSelect().canExecute(child))
					containerOpened.getCommandSelect().execute(child);
			}
		}
	}
}

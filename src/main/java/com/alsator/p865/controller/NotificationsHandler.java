/*
 * Registers the device for Google Cloud Messaging once the user has consented in a push wizard
 * container, then queues the returned token as a push request on the model. Consent is stored
 * under a settings key. Registration is tried at construction, after the wizard's next command and
 * on every change of the user's isAuthenticated property, but it goes ahead only once that key has
 * a saved value. RegisterTask fetches the token off the main thread and adds a RequestPush to the
 * model's requests. When that request later appears among the completed requests, it is removed.
 */
package com.alsator.p865.controller;

import android.os.AsyncTask;

import com.alsator.p865.MainActivity;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerWizardPush;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.RequestPush;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.beans.PropertyChangeEvent;
import java.io.IOException;

public class NotificationsHandler extends UserBaseHandler {

	/**
	 * Consent is saved as "1" under this key; registerForRemoteNotifications checks only that some
	 * value is present.
	 */
	private final String SettingsKeyHasAllowed = "9b1f849f-3f72-41a2-abfe-dbb1f266b8c8";

	public NotificationsHandler() {

		// register for notifications, if already allowed
		registerForRemoteNotifications();

		// Listening to the user lets registration be retried after authentication changes; dispose
		// must remove both listeners again.
		_model.getUser().addPropertyChangeListener(this);
		_model.getCompletedRequests().addListener(this);
	}

	@Override
	public void dispose() {
		_model.getUser().removePropertyChangeListener(this);
		_model.getCompletedRequests().removeListener(this);

		// The listeners are removed before the base dispose; propertyChange and onPostExecute test
		// for a null model to detect a disposed handler.
		super.dispose();
	}

	// methods - private

	private void registerForRemoteNotifications() {
		// check if already has been asked
		if(baseHandlerSettingsLoad(SettingsKeyHasAllowed) == null)
			return;

		// A new task is created per call because an AsyncTask instance can run only once, so each
		// trigger starts its own registration.
		RegisterTask registerTask = new RegisterTask();
		registerTask.execute();
	}

	// methods - protected

	@Override
	protected void loadContainer(ContainerBase container) {
		super.loadContainer(container);

		if(container instanceof ContainerWizardPush) {
			ContainerWizardPush containerWizard = (ContainerWizardPush)container;

			// The command is bound to the wizard container so the relay methods can recognise it
			// by identity.
			containerWizard.setCommandNext(new RelayCommand(container, this));
		}
	}

	@Override
	protected void unloadContainer(ContainerBase container) {
		super.unloadContainer(container);

		if(container instanceof ContainerWizardPush) {
			ContainerWizardPush containerWizard = (ContainerWizardPush)container;

			commandDispose(containerWizard.getCommandNext());
		}
	}

	// methods - interface BaseHandler.RelayCommandInterface

	@Override
	public boolean relayCommandCanExecute(RelayCommand command, Object parameter) {
		// The push wizard's next command is always executable; any other command is decided by the
		// base handler.
		if(command.getObject() instanceof ContainerWizardPush &&
				command == ((ContainerWizardPush)command.getObject()).getCommandNext())
			return true;

		return super.relayCommandCanExecute(command, parameter);
	}

	@Override
	public void relayCommandExecute(RelayCommand command, Object parameter) {
		super.relayCommandExecute(command, parameter);

		if(command.getObject() instanceof ContainerWizardPush) {
			ContainerWizardPush containerWizard = (ContainerWizardPush)command.getObject();

			if(command == containerWizard.getCommandNext()) {
				// remember consent and register for notifications
				baseHandlerSettingsSave(SettingsKeyHasAllowed, "1");
				// Consent must be saved first, because registerForRemoteNotifications returns
				// early while the key has no value.
				registerForRemoteNotifications();

				// After consenting, the wizard moves on by running its own skip command with a
				// null parameter.
				containerWizard.getCommandSkip().execute(null);
			}
		}
	}

	// methods - interface ObservableCollection.ObservableCollectionInterface

	@Override
	public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object object) {
		super.observableCollectionDidAddObject(collection, object);

		// A RequestPush reaching the completed-requests collection is taken out, so finished token
		// uploads do not pile up there.
		if(collection == _model.getCompletedRequests()) {
			if(object instanceof RequestPush)
				// remove, push token have been attempted
				collection.remove(object);
		}
	}

	// methods - interface PropertyChangeListener

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		super.propertyChange(event);

		// check if disposed
		if(_model == null)
			return;

		// Both true and false changes of isAuthenticated trigger a registration attempt.
		if(event.getSource() == _model.getUser() && event.getPropertyName().equals("isAuthenticated"))
			// register for notifications
			registerForRemoteNotifications();
	}

	// classes

	public class RegisterTask extends AsyncTask<Void, Void, String> {

		// methods - protected

		@Override
		protected String doInBackground(Void... params) {
			try {
				// Runs on the background thread. An IOException from the blocking register call
				// becomes a null token, which onPostExecute ignores.
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(MainActivity.getSharedActivity());
				return gcm.register(Globals.GoogleCloudMessagingSenderId());
			}
			catch (IOException e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(String token) {
			// check if disposed
			if(_model == null)
				return;

			// A null or empty token sends nothing.
			if(token == null || token.length() <= 0)
				return;

			// send push token
			RequestPush action = new RequestPush();
			action.setToken(token);
			// Once the request completes, observableCollectionDidAddObject removes it from the
			// completed requests.
			_model.getRequests().add(action);
		}

		public void execute() {
			// Starts the task with three null varargs; doInBackground ignores its parameters.
			super.execute(null, null, null);
		}
	}
}

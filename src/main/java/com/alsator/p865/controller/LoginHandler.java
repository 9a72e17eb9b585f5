/*
 * Drives the account and onboarding flow. A numbered user state moves through privacy, storage
 * permission, login, project choice, synchronization, push, bluetooth and profile steps until it
 * reaches completed, and handleUserState selects the container for whichever state is current. The
 * handler observes the shared model's user, its opened-container stack, its completed-request list
 * and, while a synchronization screen is loaded, the request queue. Commands on containers queue
 * requests, and observableCollectionDidAddObject consumes their completed forms to update the
 * local database, the model and the flow. A profile save runs as a small state machine (photo
 * upload, then metadata, then completed or failed) that completion handlers resume step by step.
 * Containers are wired in loadContainer and released in unloadContainer, where this handler swaps
 * in its own RelayCommands and disposes them again.
 */
package com.alsator.p865.controller;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.albeno.LinkedInAccessListener;
import com.albeno.LinkedInApplication;
import com.albeno.LinkedInAuthorizationListener;
import com.albeno.LinkedInHttpClient;
import com.albeno.LinkedInProfile;
import com.albeno.LinkedInProfileListener;
import com.velsania.ContentContainer;
import com.velsania.ContentResource;
import com.alsator.p865.MainActivity;
import com.alsator.p865.R;
import com.alsator.p865.commands.ICommand;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.globals.Questions;
import com.alsator.p865.valueObjects.ContainerAgreement;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerDashboard;
import com.alsator.p865.valueObjects.ContainerHelp;
import com.alsator.p865.valueObjects.ContainerLogin;
import com.alsator.p865.valueObjects.ContainerMessages;
import com.alsator.p865.valueObjects.ContainerPassword;
import com.alsator.p865.valueObjects.ContainerProfile;
import com.alsator.p865.valueObjects.ContainerProject;
import com.alsator.p865.valueObjects.ContainerSynchronization;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.valueObjects.ContainerUsers;
import com.alsator.p865.valueObjects.ContainerWebsite;
import com.alsator.p865.valueObjects.ContainerWizardBase;
import com.alsator.p865.valueObjects.ContainerWizardBluetooth;
import com.alsator.p865.valueObjects.ContainerWizardPrivacy;
import com.alsator.p865.valueObjects.ContainerWizardProjects;
import com.alsator.p865.valueObjects.ContainerWizardPush;
import com.alsator.p865.valueObjects.ContainerWizardStorage;
import com.alsator.p865.valueObjects.ContainerWizardStorageDenied;
import com.alsator.p865.valueObjects.ContainerWizardTerms;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.ObservableStack;
import com.alsator.p865.valueObjects.RequestBase;
import com.alsator.p865.valueObjects.RequestLogin;
import com.alsator.p865.valueObjects.RequestPassword;
import com.alsator.p865.valueObjects.RequestResource;
import com.alsator.p865.valueObjects.RequestResourceUpload;
import com.alsator.p865.valueObjects.RequestUser;
import com.alsator.p865.valueObjects.RequestUserUpdate;
import com.alsator.webclient.IWebClientListener;
import com.alsator.webclient.WebClient;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import jalredor.valueObjects.FTResponseResource;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

/**
 * Inherits _model, _database, command disposal, permission and settings helpers and the user
 * load/save helpers, all used throughout. Its listener callbacks are invoked by the model's
 * observable objects and by dialog buttons, so most work here is reactive rather than called
 * directly.
 */
public class LoginHandler extends ResourceBaseHandler {

    /**
     * Name of the SharedPreferences file that holds the first-start flag. handleNextUserState
     * reads it, and confirming the privacy step writes it.
     */
    private final String SharedPreferencesKey = "LoginHandlerSharedPreferencesKey";
    /**
     * Key of the boolean first-start flag within that file. An absent key reads as true, so a
     * fresh install begins with the privacy step.
     */
    private final String UserDefaultsKeyIsFirstStart = "b0c32fe0-b40d-4dc9-9dc0-219ea4c5ac45";
    /**
     * Settings key for the time of the last user update from the server. The value is whole
     * seconds since the epoch stored as a string; loadMetadataOnline parses it for its 10-second
     * throttle.
     */
    private final String SettingsKeyLastTimestamp = "LoginHandlerLastProfileUpdate";
    /**
     * Query parameter names that loadWebsite appends to personalized website paths, one carrying
     * the user identifier and the next the project identifier.
     */
    private final String PersonalizedWebsiteKeyUser = "u";
    private final String PersonalizedWebsiteKeyProject = "p";

    /**
     * The user and project are loaded, and an interrupted state is reset and saved, before any
     * listener is attached. Those writes therefore never reach this handler's own callbacks.
     */
    public LoginHandler() {

        // Load active user from database

        loadActiveUser();

        // Restart the flow when the user was left in the privacy, login or password step

        int state = _model.getUser().getState();
        // Privacy, login and password are the steps a restart can interrupt. Resetting them to
        // unknown and saving makes the next handleNextUserState choose privacy or login again from
        // the first-start flag.
        if (state == ContainerLogin.StatePrivacy || state == ContainerLogin.StateLogin || state == ContainerLogin.StatePassword) {
            _model.getUser().setState(ContainerLogin.StateUnknown);
            userBaseHandlerSaveUser(_model.getUser());
        }

        // Download photo when needed

        downloadPhoto();

        // Start listening to changes in the model

        _model.getUser().addPropertyChangeListener(this);
        // The request queue is not observed here. Only loadSynchronization attaches to it, so
        // queued requests are counted only while a synchronization screen exists.
        _model.getOpenedContainers().addListener(this);
        _model.getCompletedRequests().addListener(this);
    }

    /**
     * Detaches the three listeners added in the constructor, then calls the base dispose.
     */
    public void dispose() {

        // Stop listening to changes in the model

        _model.getUser().removePropertyChangeListener(this);
        _model.getOpenedContainers().removeListener(this);
        _model.getCompletedRequests().removeListener(this);

        super.dispose();
    }

    // Helper methods

    private void loadActiveUser() {

        // Load identifier of active user (if any)

        ArrayList<ContentValues> users = _database.select("Users", "isActive=1", new String[] { "identifier" });
        // Only the first Users row with isActive set is used. With no such row the identifier
        // becomes null, which the check below treats as having no active user.
        _model.getUser().setIdentifier(users.size() > 0 ? users.get(0).getAsString("identifier") : null);

        // Load the other data of the active user

        userBaseHandlerLoadUser(_model.getUser());

        // When no active user, use an anonymous user

        if (_model.getUser().getIdentifier() == null) {
            // An anonymous user gets user id 0, the value unloadProfile uses to skip cleanup, and
            // a fresh GUID. The identifier is therefore never null after this method, for example
            // when loadWebsite appends it.
            _model.getUser().setUserId(0);
            _model.getUser().setIdentifier(createGUID());
        }

        // Load the active project

        loadActiveProject();
    }

    /**
     * Fills the shared project container from the first Projects row with isActive set. With no
     * active row updateProject clears every field, leaving the project id and identifier null.
     */
    private void loadActiveProject() {

        // Load the project container that is active

        ArrayList<ContentValues> projects = _database.select("Projects", "isActive=1");
        updateProject(_model.getProject(), projects.size() > 0 ? projects.get(0) : null);
    }

    /**
     * Clears the authenticating and loading flags so that login commands are not left disabled. It
     * then resets the local database and runs the active-user lookup again, so a user with no
     * active row falls back to the anonymous identity. Every container above the content container
     * is popped, and the flow restarts from the current state.
     */
    private void logoutActiveUser() {

        // No longer authenticating or loading

        _model.getUser().setIsAuthenticating(false);
        _model.getUser().setIsLoading(false);

        // Remove all stored data

        _database.reset();

        // Reload the active user

        loadActiveUser();

        // Pop all containers but our content container because we don't want the user to access the restricted containers anymore

        _model.getOpenedContainers().popTo(_model.getContainerContent());

        // Restart the user flow

        handleNextUserState();
    }

    /**
     * Queues a login request built from the login name and password typed into the shared user
     * container. The result arrives as a completed RequestLogin in
     * observableCollectionDidAddObject, which clears the authenticating flag again.
     */
    private void loginActiveUser() {

        // Don't allow authentication of user when already busy

        if (_model.getUser().getIsAuthenticating()) {
            // The authenticating flag stops a second login from being queued while one is pending.
            // relayCommandCanExecute also disables the login command while the flag is set.
            return;
        }

        // Inform user that authenticating with server

        _model.getUser().setIsAuthenticating(true);

        String deviceName = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (!model.startsWith(deviceName)) {
            deviceName += " " + model;
        }

        // Authenticate with server

        RequestLogin auth = new RequestLogin();
        auth.setIdentifier(_model.getUser().getLoginName());
        auth.setPassword(_model.getUser().getLoginPassword());
        _model.getRequests().add(auth);
    }

    /**
     * Fetches the profile photo into the local path stored as the photo's value. It does so only
     * when the user is authenticated, no download is running, a photo is set, and that file does
     * not exist yet.
     */
    private void downloadPhoto() {

        // We need to be authenticated

        if (!_model.getUser().getIsAuthenticated()) {
            return;
        }

        // We might already be busy

        if (_isDownloadingPhoto) {
            return;
        }

        // There needs to be a photo

        if (_model.getUser().getPhoto() == null || _model.getUser().getPhoto().getValue() == null) {
            return;
        }

        // When file already exists there is no need to download it

        File path = new File(_model.getUser().getPhoto().getValue());
        // An existing file means the photo is already on disk. Calls such as the one after every
        // user update then do nothing.
        if (path.exists()) {
            return;
        }

        // Download resource from server

        _isDownloadingPhoto = true;
        RequestResource request = new RequestResource();
        // The server resource is addressed as hash plus extension; for example, hash abc and
        // extension jpg give abc.jpg. The file is written to the local path taken from the photo
        // value.
        request.setHashWithExtension(_model.getUser().getPhoto().getHash() + "." + _model.getUser().getPhoto().getExtension());
        request.setDownloadPath(path);
        // Registering as listener marks the request as this handler's own. The completion branch
        // ignores any RequestResource that does not have this handler attached.
        request.addPropertyChangeListener(this);
        _model.getRequests().add(request);
    }
    /**
     * True from queuing a photo download until its RequestResource completion is handled, success
     * or failure.
     */
    private boolean _isDownloadingPhoto;

    /**
     * Requests fresh user data from the server at most once per 10 seconds. profile is the
     * container to mark as loading, or null on resume, in which case the owner check is skipped.
     */
    private void loadMetadataOnline(ContainerProfile profile) {

        // Load metadata from online service (when required)

        // Only for the container of the current user profile

        if (profile != null) {
            // Profiles belonging to other users are never refreshed here; only the active user's
            // own profile is refreshed.
            if (profile.getUserId() != _model.getUser().getUserId()) {
                return;
            }
        }

        // We must be authenticated

        if (!_model.getUser().getIsAuthenticated()) {
            return;
        }

        // We may not already be busy

        if (_model.getUser().getIsLoading()) {
            return;
        }

        // Don't reload within 10 seconds of the last update

        String timestamp = baseHandlerSettingsLoad(SettingsKeyLastTimestamp);
        // The stored value is whole seconds, as written by the completion handler. An absent value
        // counts as 0, so the first call always passes the throttle.
        int timestampInt = timestamp == null ? 0 : Integer.valueOf(timestamp);
        long current = new Date().getTime() / 1000;
        // Example: a last update saved at 1000 with now at 1007 gives 7 < 10, so no request is
        // sent. At 1010 the difference is 10 and a request is queued.
        if ((current - timestampInt) < 10) {
            return;
        }

        // The loading flag is cleared when the RequestUser completes. Until then, the isLoading
        // check above also blocks an overlapping reload.
        _model.getUser().setIsLoading(true);
        if (profile != null) {
            profile.setIsLoading(_model.getUser().getIsLoading());
        }

        RequestUser request = new RequestUser();
        // The profile is attached only as context. The completion handler clears loading on every
        // visible profile of the active user, not just this one.
        request.setContext(profile);
        _model.getRequests().add(request);
    }

    /**
     * Advances the user state by one step, saves it and shows the screen for the new state. The
     * order is unknown → privacy on first start, otherwise login; then privacy → storage → login →
     * projects → sync → push → bluetooth → profile → completed. Password returns to login.
     */
    private void handleNextUserState() {

        // Go to next state
        // States: 0 initialize, 7 privacy, 8 storage, 10 login, 15 password, 20 projects,
        // 30 synchronization, 40 push, 50 bluetooth, 60 profile, 70 completed

        int state = _model.getUser().getState();
        switch (state) {

            case ContainerLogin.StateUnknown:
                // getBoolean defaults to true, so every restart begins with privacy until the
                // privacy step is confirmed. After that, restarts begin with login.
                if (getContext().getSharedPreferences(SharedPreferencesKey, 0).getBoolean(UserDefaultsKeyIsFirstStart, true)) {
                    _model.getUser().setState(ContainerLogin.StatePrivacy);
                }
                else {
                    _model.getUser().setState(ContainerLogin.StateLogin);
                }
                break;

            case ContainerLogin.StatePrivacy:
                _model.getUser().setState(ContainerLogin.StateStorage);
                break;

            case ContainerLogin.StateStorage:
                _model.getUser().setState(ContainerLogin.StateLogin);
                break;

            case ContainerLogin.StateLogin:
                _model.getUser().setState(ContainerLogin.StateProjects);
                break;

            case ContainerLogin.StatePassword:
                _model.getUser().setState(ContainerLogin.StateLogin);
                break;

            case ContainerLogin.StateProjects:
                _model.getUser().setState(ContainerLogin.StateSync);
                break;

            case ContainerLogin.StateSync:
                _model.getUser().setState(ContainerLogin.StatePush);
                break;

            case ContainerLogin.StatePush:
                _model.getUser().setState(ContainerLogin.StateBluetooth);
                break;

            case ContainerLogin.StateBluetooth:
                _model.getUser().setState(ContainerLogin.StateProfile);
                break;

            // Profile, completed and any state not listed land here, so calling this again once
            // completed keeps the state at completed. The stack is then cut back to its bottom
            // container, closing every wizard screen.
            default:

                // The flow is completed

                _model.getUser().setState(ContainerLogin.StateCompleted);
                userBaseHandlerSaveUser(_model.getUser());

                // Pop all containers but the first one

                _model.getOpenedContainers().popTo(_model.getOpenedContainers().get(0));

                break;
        }

        // Save new user state

        userBaseHandlerSaveUser(_model.getUser());

        // Update the container according to the new user state

        handleUserState();
    }

    /**
     * Makes the top of the opened-container stack match the user state by selecting that state's
     * container through the user's select command. Nothing is selected when the right container is
     * already on top. The storage permission is enforced before any of this.
     */
    private void handleUserState() {

        // Update container based on user state
        // Only update state of container when not already on same state

        // Stop handling state of container when storage permission not yet given

        if (!baseHandlerPermissionIsGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Without storage permission, any state numbered above storage is blocked by the
            // storage-denied screen. For example, after the system prompt is declined the flow
            // still moves to login, and this branch shows the denied screen instead.
            if (_model.getUser().getState() > ContainerLogin.StateStorage) {
                if (!(_model.getOpenedContainers().peek() instanceof ContainerWizardStorageDenied)) {
                    _model.getUser().getCommandSelect().execute(ContainerWizardStorageDenied.class);
                }
                // Returning here keeps the flow parked until permission exists.
                // applicationDidResume calls this method again, so coming back from system
                // settings with the permission granted removes the denied screen below.
                return;
            }
        }
        else {

            // Make sure the required directories are created

            if (!_model.getProject().getDirectoryProject().exists()) {
                // The project and file directories are created only after the permission check has
                // passed, and only when they do not exist yet.
                _model.getProject().getDirectoryProject().mkdirs();
            }

            if (!Globals.directoryFiles().exists()) {
                Globals.directoryFiles().mkdirs();
            }

            // Make sure the storage denied window is no longer shown when storage permission was granted

            if (_model.getOpenedContainers().peek() instanceof ContainerWizardStorageDenied) {
                // Removes a denied screen left on top from an earlier pass, now that permission is
                // granted.
                _model.getOpenedContainers().pop();
            }
        }

        // When the flow is completed stop automatic navigation of application

        if (_model.getUser().getState() == ContainerLogin.StateCompleted) {
            // Once the flow is completed, only the permission handling above still runs;
            // navigation is left to the user.
            return;
        }

        // Map state of user to a container flow

        switch (_model.getUser().getState()) {

            // Unknown has no screen of its own. handleNextUserState chooses privacy or login and
            // calls back into this method, so the recursion ends after one step.
            case ContainerLogin.StateUnknown:
                handleNextUserState();
                break;

            // Every case checks the top container before selecting, so repeated calls, such as
            // those on resume, do not push a second copy of the same screen.
            case ContainerLogin.StatePrivacy:
                if (!(_model.getOpenedContainers().peek() instanceof ContainerWizardPrivacy)) {
                    _model.getUser().getCommandSelect().execute(ContainerWizardPrivacy.class);
                }
                break;

            case ContainerLogin.StateStorage:
                if (!(_model.getOpenedContainers().peek() instanceof ContainerWizardStorage)) {
                    _model.getUser().getCommandSelect().execute(ContainerWizardStorage.class);
                }
                break;

            case ContainerLogin.StateBluetooth:
                // Bluetooth, push and profile compare the exact class, so a subclass on top does
                // not count as already shown. The other cases accept subclasses through
                // instanceof.
                if (_model.getOpenedContainers().peek().getClass() != ContainerWizardBluetooth.class) {
                    _model.getUser().getCommandSelect().execute(ContainerWizardBluetooth.class);
                }
                break;

            case ContainerLogin.StatePush:
                if (_model.getOpenedContainers().peek().getClass() != ContainerWizardPush.class) {
                    _model.getUser().getCommandSelect().execute(ContainerWizardPush.class);
                }
                break;

            case ContainerLogin.StateLogin:
                // The login screen is the shared user container itself, so identity with
                // _model.getUser() decides whether it is already on top.
                if (_model.getOpenedContainers().peek() != _model.getUser()) {
                    _model.getUser().getCommandSelect().execute(_model.getUser());
                }
                break;

            case ContainerLogin.StateSync:
                if (!(_model.getOpenedContainers().peek() instanceof ContainerSynchronization)) {
                    _model.getUser().getCommandSelect().execute(ContainerSynchronization.class);
                }
                break;

            case ContainerLogin.StateProjects:
                if (!(_model.getOpenedContainers().peek() instanceof ContainerWizardProjects)) {
                    _model.getUser().getCommandSelect().execute(ContainerWizardProjects.class);
                }
                break;

            case ContainerLogin.StatePassword:
                if (!(_model.getOpenedContainers().peek() instanceof ContainerPassword)) {
                    _model.getUser().getCommandSelect().execute(ContainerPassword.class);
                }
                break;

            case ContainerLogin.StateProfile:
                if (_model.getOpenedContainers().peek().getClass() != ContainerProfile.class) {
                    _model.getUser().getCommandSelect().execute(ContainerProfile.class);
                }
                break;
        }
    }

    /**
     * Runs one step of a profile save. The resource step uploads a picked photo and stops until
     * that upload completes; with no picked photo it falls through to the metadata step in the
     * same call. The metadata step sends the user update. Completed and failed end the save, and
     * completion handlers call back in with the next state.
     */
    private void handleProfileUpdateWithState(ContainerProfile profile, int state) {

        // Make sure we have all the image data uploaded

        if (state == ProfileUpdateStateUploadResource) {

            // Mark we are busy and upload resource

            if (profile.getPhotoImage() != null) {

                saveImage(profile.getPhotoImage());

                // Upload image as resource

                _model.getUser().setIsLoading(true);
                profile.setIsLoading(true);

                // The upload carries the profile as context and this handler as listener. Its
                // completion re-enters this method with the metadata state, or with failed.
                RequestResourceUpload request = new RequestResourceUpload();
                request.setUploadPath(profile.getPhotoImage());
                request.addPropertyChangeListener(this);
                request.setContext(profile);
                _model.getRequests().add(request);
            }
            else {

                // Go immediately to next state

                state = ProfileUpdateStateUploadMetadata;
            }
        }

        // Make sure all our metadata is in sync with the server

        if (state == ProfileUpdateStateUploadMetadata) {

            // Mark we are busy and update metadata

            _model.getUser().setIsLoading(true);
            profile.setIsLoading(true);

            // ResponseUser, ResponseMetadata and ResponseQuestion are inner classes of
            // RequestUser, so a throwaway RequestUser instance is needed to create them. Only the
            // RequestUserUpdate is queued.
            RequestUser requestUser = new RequestUser();
            RequestUserUpdate requestUserUpdate = new RequestUserUpdate();
            requestUserUpdate.setUser(requestUser.new ResponseUser());
            // The update carries the confirmed flag, one value for each metadata entry loaded into
            // the profile, one answer per question, and the photo converted to the server's
            // resource form.
            requestUserUpdate.getUser().setIsConfirmed(profile.getIsConfirmed());
            ArrayList<RequestUser.ResponseMetadata> requestMetadatas = new ArrayList<>();
            requestUserUpdate.getUser().setMetadatas(requestMetadatas);
            for (ContainerUser.Metadata metadata : profile.getMetadatas()) {
                RequestUser.ResponseMetadata requestMetadata = requestUser.new ResponseMetadata();
                requestMetadatas.add(requestMetadata);
                requestMetadata.setId(metadata.getId());
                requestMetadata.setValue(profile.getValueForMetadata(metadata.getId()));
            }
            ArrayList<RequestUser.ResponseQuestion> requestQuestions = new ArrayList<>();
            requestUserUpdate.getUser().setQuestions(requestQuestions);
            // Every question is listed, including hidden ones, whose answers
            // updateQuestionsForUser has already set to null.
            for (ContainerUser.QuestionBase question : profile.getQuestions()) {
                RequestUser.ResponseQuestion requestQuestion = requestUser.new ResponseQuestion();
                requestQuestions.add(requestQuestion);
                requestQuestion.setIdentifier(question.getIdentifier());
                requestQuestion.setAnswer(profile.getAnswerForQuestion(question.getIdentifier()));
            }
            requestUserUpdate.getUser().setPhoto(resourceContentToJalreDor(profile.getPhoto()));

            // Send request to update user

            requestUserUpdate.setContext(profile);
            // Completion arrives as a RequestUserUpdate in the completed list and re-enters this
            // method with completed or failed.
            _model.getRequests().add(requestUserUpdate);
        }

        // Profile is updated

        if (state == ProfileUpdateStateUploadCompleted) {

            // No longer busy

            _model.getUser().setIsLoading(false);
            profile.setIsLoading(false);

            // Continue the flow when it is not completed yet

            if (_model.getUser().getState() != ContainerLogin.StateCompleted) {
                // During the wizard, a successful save is the profile step, so advancing here
                // moves the state from profile to completed.
                handleNextUserState();
            }

            // Otherwise pop the profile container

            else {
                // Once the flow is completed, a successful save closes the profile screen, but
                // only if a profile is on top of the stack.
                if (_model.getOpenedContainers().peek() instanceof ContainerProfile) {
                    _model.getOpenedContainers().pop();
                }
            }
        }

        // Profile could not be updated

        if (state == ProfileUpdateStateUploadFailed) {

            // Inform user about failure

            Toast.makeText(getContext(), R.string.GeneralCouldNotCompleteAction, Toast.LENGTH_LONG).show();

            // No longer busy

            _model.getUser().setIsLoading(false);
            profile.setIsLoading(false);
        }
    }
    /**
     * Step values for handleProfileUpdateWithState. They are only compared with one another.
     */
    private final int ProfileUpdateStateUploadResource = 0;
    private final int ProfileUpdateStateUploadMetadata = 1;
    private final int ProfileUpdateStateUploadCompleted = 2;
    private final int ProfileUpdateStateUploadFailed = 3;

    /**
     * Imports a profile picture through the LinkedIn client. The authorization code, access token
     * and profile are requested in turn, each inside the previous step's success callback. The
     * picture is downloaded into a new GUID-named jpg under Globals.directoryFiles() and becomes
     * the profile's photo image, which the save command uploads later. Cancel and every failure
     * callback are empty, so nothing is shown to the user.
     */
    private void handleLinkedInPhotoRequestWithProfile(final ContainerProfile profile) {

        // Import the profile picture from LinkedIn

        String protectedResourcesUrl = "https://linkedin/oauth";
        String clientId = Globals.linkedInClientId();
        String clientSecret = Globals.linkedInClientSecret();
        final String[] scopes = new String[] {"r_liteprofile","r_emailaddress"};

        final LinkedInApplication application = new LinkedInApplication(
                protectedResourcesUrl, clientId, clientSecret, scopes);

        final LinkedInHttpClient helper = new LinkedInHttpClient(application, MainActivity.getSharedActivity());

        //getting authorization
        helper.getAuthorizationCode(new LinkedInAuthorizationListener() {
            @Override
            public void onSuccess(String code) {

                //getting accessToken
                helper.getAccessToken(code, new LinkedInAccessListener() {
                    @Override
                    public void onSuccess(String accessToken) {

                        //getting profile
                        helper.getProfile(accessToken, new LinkedInProfileListener() {
                            @Override
                            public void onSuccess(LinkedInProfile linkedInProfile) {

                                String url = linkedInProfile.getPictureUrl();

                                // A LinkedIn profile without a picture ends the import with no
                                // change.
                                if (url == null) {
                                    return;
                                }

                                // Download the picture and use it as photo of the profile

                                WebClient client = new WebClient(linkedInProfile.getPictureUrl(), WebClient.Modes.Download, new IWebClientListener() {
                                    @Override
                                    public void onWebClientStarted(WebClient client) {
                                    }

                                    @Override
                                    public void onWebClientCompleted(WebClient client, String result) {
                                        // Only an HTTP 200 response replaces the photo image; any
                                        // other code leaves the profile as it was.
                                        if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                            profile.setPhotoImage(client.getFile());
                                        }
                                    }

                                    @Override
                                    public void onWebClientProgressChanged(WebClient client, Integer progressInPercentage) {
                                    }

                                });
                                // The target file is set after the client is built and before
                                // execute, so the download lands there. A random name keeps each
                                // import in its own file.
                                File file = new File(Globals.directoryFiles(), createGUID() + ".jpg");
                                client.setFile(file);
                                client.execute();

                            }

                            @Override
                            public void onFailure(String error) {
                            }
                        });


                    }

                    @Override
                    public void onFailure(String error) {
                    }

                });


            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onFailure(String error) {
            }
        });
    }

    /**
     * Installs this handler's RelayCommands on the login container. Back and home are replaced
     * only while the flow is not completed, so afterwards the container keeps its existing
     * navigation commands. The property listener lets propertyChange re-evaluate the login command
     * as the fields change.
     */
    private void loadLogin(ContainerLogin login) {

        // Update container commands

        if (_model.getUser().getState() != ContainerLogin.StateCompleted) {
            // The old command is disposed before its replacement is set, so the previous instance
            // is released rather than left alongside the new one.
            commandDispose(login.getCommandBack());
            login.setCommandBack(new RelayCommand(login, this));

            commandDispose(login.getCommandHome());
            login.setCommandHome(new RelayCommand(login, this));
        }

        login.setCommandLogin(new RelayCommand(login, this));
        login.setCommandPassword(new RelayCommand(login, this));
        login.setCommandPrivacy(new RelayCommand(login, this));
        login.setCommandTerms(new RelayCommand(login, this));

        // Update container when authentication status changes

        login.addPropertyChangeListener(this);
    }

    /**
     * Releases the four commands and the listener set in loadLogin; back and home are not disposed
     * here. The active user is then reloaded from the database when the login screen closes.
     */
    private void unloadLogin(ContainerLogin login) {

        // Destroy commands

        commandDispose(login.getCommandLogin());
        commandDispose(login.getCommandPassword());
        commandDispose(login.getCommandPrivacy());
        commandDispose(login.getCommandTerms());

        // Stop updating container when authentication status changes

        login.removePropertyChangeListener(this);

        // Reload the active user

        loadActiveUser();
    }

    /**
     * Writes one project row. isActive is false for projects from a fresh login and, on a user
     * update, true only for the project that was active before.
     */
    private void saveProject(RequestUser.ResponseProject project, boolean isActive) {

        // Save the project in the database

        ContentValues item = new ContentValues();
        item.put("id", project.getProjectId());
        item.put("identifier", project.getIdentifier());
        item.put("name", project.getName());
        item.put("isActive", isActive);
        // startsOn and endsOn are stored as received. updateProject reads them back as seconds
        // since the epoch.
        item.put("startsOn", project.getStartsOn());
        item.put("endsOn", project.getEndsOn());
        item.put("color1", project.getColor1());
        item.put("color2", project.getColor2());
        item.put("location", project.getLocation());
        item.put("supportsGamification", project.getSupportsGamification());
        item.put("supportsQRCode", project.getSupportsQRCode());

        _database.save("Projects", item);
    }

    /**
     * Every field is cleared first, so a null item never leaves values from the project shown
     * before.
     */
    private void updateProject(ContainerProject container, ContentValues item) {

        // Reset all container values

        container.setProjectId(null);
        container.setIdentifier(null);
        container.setName(null);
        container.setLocation(null);
        container.setStartsOn(null);
        container.setEndsOn(null);
        container.setColor1(null);
        container.setColor2(null);
        container.setSupportsGamification(false);
        container.setSupportsQRCode(false);

        // When we have data of this container to show

        if (item != null) {

            container.setProjectId(item.getAsInteger("id"));
            container.setIdentifier(item.getAsString("identifier"));
            container.setName(item.getAsString("name"));
            container.setColor1(item.getAsString("color1"));
            container.setColor2(item.getAsString("color2"));
            container.setLocation(item.getAsString("location"));

            Integer startsOn = item.getAsInteger("startsOn");
            if (startsOn != null && startsOn != 0) {
                // The cast to long happens before multiplying, so values above about 2.1 million
                // seconds do not overflow int. For example, 1500000 seconds becomes 1500000000
                // milliseconds. A 0 or missing value leaves the date null.
                container.setStartsOn(new java.util.Date((long) startsOn * 1000));
            }
            Integer endsOn = item.getAsInteger("endsOn");
            if (endsOn != null && endsOn != 0) {
                container.setEndsOn(new java.util.Date((long) endsOn * 1000));
            }

            container.setSupportsGamification(item.getAsBoolean("supportsGamification"));
            container.setSupportsQRCode(item.getAsBoolean("supportsQRCode"));
        }
    }

    private void unloadProjects(ContainerWizardProjects container) {

    }

    /**
     * Lists every stored project as a child of the wizard. With exactly one project it is selected
     * at once through selectContainer, which marks it active and advances the flow, so the list is
     * never shown.
     */
    private void loadProjects(ContainerWizardProjects container) {

        // Take over navigation commands

        commandDispose(container.getCommandHome());
        container.setCommandHome(new RelayCommand(container, this));

        commandDispose(container.getCommandBack());
        container.setCommandBack(new RelayCommand(container, this));

        // Load projects from database

        ArrayList<ContentContainer> objects = new ArrayList<ContentContainer>();
        ArrayList<ContentValues> items = _database.select("Projects");
        for (ContentValues item : items) {
            ContainerProject project = new ContainerProject();
            objects.add(project);
            updateProject(project, item);
            BaseHandler.initializeContainerAll(project);
        }

        // When there is only one project, immediately select that one

        if (objects.size() == 1) {
            selectContainer((ContainerBase) objects.get(0));
        }

        // Show available projects

        else {
            container.setChildren(objects);
        }
    }

    /**
     * Prepares a profile container for the active user. It copies the stored user fields, loads
     * metadata and questions, and installs commands. When loadMetadata is set and the flow is
     * completed, it also asks the server for fresh data.
     */
    private void loadProfile(ContainerProfile container, boolean loadMetadata) {

        // Update container fields

        container.setUserId(_model.getUser().getUserId());
        // loadUser below passes false, so metadata and questions are filled only when this
        // container is already on top of the stack.
        userBaseHandlerLoadUser(container);

        // Update metadata list

        loadUser(container, false);

        // Take over navigation commands while the flow is not completed

        if (_model.getUser().getState() != ContainerLogin.StateCompleted) {
            commandDispose(container.getCommandBack());
            container.setCommandBack(new RelayCommand(container, this));

            commandDispose(container.getCommandHome());
            container.setCommandHome(new RelayCommand(container, this));
        }

        // Logout exists only after the flow is completed, the same condition
        // relayCommandCanExecute checks.
        if (_model.getUser().getState() == ContainerLogin.StateCompleted) {
            container.setCommandLogout(new RelayCommand(container, this));
        }

        container.setCommandPrivacy(new RelayCommand(container, this));
        container.setCommandSave(new RelayCommand(container, this));
        container.setCommandPhotoImport(new RelayCommand(container, this));
        container.setCommandPhotoRemove(new RelayCommand(container, this));

        // Mirrors a user load that is already running, such as a pending user update.
        container.setIsLoading(_model.getUser().getIsLoading());

        // Update profile with current user information from server

        if (loadMetadata && _model.getUser().getState() == ContainerLogin.StateCompleted) {
            // During the wizard no server reload happens here, because the synchronization step
            // already fetched the user data.
            loadMetadataOnline(container);
        }

        // Update container when data changes

        container.addPropertyChangeListener(this);
    }

    /**
     * Releases only the active user's real profile. Containers of other users and of the anonymous
     * user (id 0) return early and keep their listener and commands. Loading the stored user at
     * the end discards edits that were not saved.
     */
    private void unloadProfile(ContainerProfile container) {

        // Is this really the active user?

        if (container.getUserId() != _model.getUser().getUserId()) {
            return;
        }

        // Ignore anonymous users

        if (container.getUserId() == 0) {
            return;
        }

        // Stop updating container when data changes

        container.removePropertyChangeListener(this);

        // Stop listening to commands

        if (_model.getUser().getState() != ContainerLogin.StateCompleted) {
            commandDispose(container.getCommandBack());
            commandDispose(container.getCommandHome());
        }

        commandDispose(container.getCommandLogout());
        commandDispose(container.getCommandPrivacy());
        commandDispose(container.getCommandSave());
        commandDispose(container.getCommandPhotoImport());
        commandDispose(container.getCommandPhotoRemove());

        // Revert unsaved changes

        userBaseHandlerLoadUser(container);
    }

    /**
     * Builds the question list once from the Questions table, then recomputes which questions are
     * visible and clears the answers of hidden ones. A condition is a set of parts joined by AND,
     * each of the form identifier = value, value. A part holds when an earlier question with that
     * identifier has an answer, split on ###, equal to one of the listed values, and every part
     * must hold.
     */
    private void updateQuestionsForUser(ContainerUser container) {

        // When container has no questions yet, load them

        boolean isUpdated = false;

        // Questions are read only when the container has none. A list already loaded keeps its
        // objects and their visibility flags.
        if (container.getQuestions() == null) {

            ArrayList<ContainerUser.QuestionBase> questions = new ArrayList<>();
            container.setQuestions(questions);

            ArrayList<ContentValues> items = _database.select("Questions");
            for (ContentValues item : items) {
                String identifier = item.getAsString("identifier");
                int typeId = item.getAsInteger("typeId");
                ContainerUser.QuestionBase question = null;
                switch (typeId) {
                    // Type ids are 1 for select, with its answers taken from QuestionsAnswers; 2
                    // for date or date-time; 3 for single- or multi-line input with a keyboard
                    // type; and 4 for plain text. Any other type id produces no question and is
                    // skipped.
                    case 1:
                        question = container.new QuestionSelect();
                        ContainerUser.QuestionSelect qs = (ContainerUser.QuestionSelect) question;
                        int selectTypeId = item.getAsInteger("selectTypeId");
                        qs.setType(selectTypeId == ContainerUser.QuestionBase.TypeIdSelectionMulti ? Questions.selectTypes.Multi : Questions.selectTypes.Single);
                        ArrayList<ContainerUser.QuestionAnswer> answers = new ArrayList<>();
                        qs.setAnswers(answers);
                        // Single quotes in the identifier are doubled so it stays a single SQL
                        // string literal; for example, Q'1 becomes 'Q''1'.
                        ArrayList<ContentValues> answersItems = _database.select("QuestionsAnswers", "identifierQuestion='" + (identifier != null ? identifier.replace("'", "''") : null) + "'");
                        for (ContentValues answerItem : answersItems) {
                            ContainerUser.QuestionAnswer qa = container.new QuestionAnswer();
                            answers.add(qa);
                            qa.setIdentifier(answerItem.getAsString("identifier"));
                            qa.setText(answerItem.getAsString("text"));
                        }
                        break;
                    case 2:
                        question = container.new QuestionDateTime();
                        ContainerUser.QuestionDateTime qdt = (ContainerUser.QuestionDateTime) question;
                        int dateTypeId = item.getAsInteger("dateTypeId");
                        // Only date type 2 means date and time; any other value gives date only.
                        // Input type 2 and keyboard types 2, 3 and 4 work the same way, with any
                        // other value mapping to single-line input or the default keyboard.
                        qdt.setType(dateTypeId == 2 ? Questions.dateTimeTypes.DateTime : Questions.dateTimeTypes.Date);
                        break;
                    case 3:
                        question = container.new QuestionInput();
                        ContainerUser.QuestionInput qi = (ContainerUser.QuestionInput) question;
                        int inputTypeId = item.getAsInteger("inputTypeId");
                        qi.setType(inputTypeId == 2 ? Questions.inputTypes.Multi : Questions.inputTypes.Single);
                        int keyboardTypeId = item.getAsInteger("keyboardTypeId");
                        switch (keyboardTypeId) {
                            case 2:
                                qi.setKeyboardType(Questions.keyboardTypes.Numbers);
                                break;
                            case 3:
                                qi.setKeyboardType(Questions.keyboardTypes.Mail);
                                break;
                            case 4:
                                qi.setKeyboardType(Questions.keyboardTypes.Phone);
                                break;
                            default:
                                qi.setKeyboardType(Questions.keyboardTypes.Default);
                                break;
                        }
                        break;
                    case 4:
                        question = container.new QuestionText();
                        break;
                }
                // Common fields are set, and the question added, only for recognised types, so the
                // list never holds null entries.
                if (question != null) {

                    // Set common fields

                    questions.add(question);
                    question.setIdentifier(identifier);
                    question.setText(item.getAsString("text"));
                    question.setCondition(item.getAsString("condition"));
                }
            }
        }

        // Hide or show these questions

        for (int i = 0; i < container.getQuestions().size(); i++) {

            ContainerUser.QuestionBase question = container.getQuestions().get(i);

            boolean isValid = true;
            // A question without a condition stays valid and is therefore shown.
            if (question.getCondition() != null && question.getCondition().length() > 0) {

                // TextUtils.split treats its separator as a regular expression. AND is matched
                // literally here, and the spaces around it are removed by the trims below.
                String[] subs = TextUtils.split(question.getCondition(), "AND");
                for (String sub : subs) {

                    // Parse parts

                    String[] items = TextUtils.split(sub, "=");
                    // Example: the part Q1 = yes, maybe gives identifier Q1 and the answers yes
                    // and maybe.
                    String identifier = items[0].trim();
                    String[] answers = TextUtils.split(items[1], ",");
                    for (int j = 0; j < answers.length; j++) {
                        String answer = answers[j];
                        answer = answer.trim();
                        answers[j] = answer;
                    }

                    // Conditions on "BU" are checked against the listed values

                    if (identifier.equals("BU")) {
                        boolean isFound = false;
                        for (String answer : answers) {
                            if (answer.equals(null)) {
                                isFound = true;
                                break;
                            }
                        }
                        if (!isFound) {
                            isValid = false;
                            break;
                        }
                        else {
                            isValid = true;
                            continue;
                        }
                    }

                    // Now scan for a previous question whose answer matches this condition

                    isValid = false;
                    // Only questions before position i are searched, so a condition can only refer
                    // to an earlier question. For example, if Q1's stored answer is maybe###no,
                    // the pieces maybe and no are compared with the listed values, and maybe
                    // matches.
                    for (int j = 0; j < i; j++) {
                        ContainerUser.QuestionBase question2 = container.getQuestions().get(j);
                        if (identifier.equals(question2.getIdentifier())) {
                            String answersForUser = container.getAnswerForQuestion(question2.getIdentifier());
                            if (answersForUser != null) {
                                String[] items2 = TextUtils.split(answersForUser, "###");
                                for (String item : items2) {
                                    for (String answer : answers) {
                                        if (answer.equals(item)) {
                                            isValid = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (isValid) {
                                break;
                            }
                        }
                    }
                    // One failing part hides the question, and the remaining parts are not
                    // checked.
                    if (!isValid) {
                        break;
                    }
                }
            }

            // This question should be hidden, so clear its answer

            if (!isValid) {
                // The handler is detached while the answer is cleared, so the change does not
                // reach this handler's propertyChange, which reruns this method when a profile's
                // answers change.
                if (container.getAnswerForQuestion(question.getIdentifier()) != null) {
                    container.removePropertyChangeListener(this);
                    container.setAnswerForQuestion(null, question.getIdentifier());
                    container.addPropertyChangeListener(this);
                }
            }

            // Update visibility of question

            if (question.getIsVisible() != isValid) {
                // isUpdated records whether any visibility changed, so the list is republished
                // once at the end rather than once per question.
                question.setIsVisible(isValid);
                isUpdated = true;
            }
        }

        // Update visible questions

        if (isUpdated) {
            // A new list holding the same question objects is set, so the setter receives a
            // different list than the one it already holds.
            container.setQuestions(new ArrayList<ContainerUser.QuestionBase>(container.getQuestions()));
        }
    }

    /**
     * Reloads the metadata definitions and the questions into a user container. Without
     * forceLoading it acts only on the container at the top of the stack and returns for any
     * other.
     */
    private void loadUser(ContainerUser container, boolean forceLoading) {

        // Make sure we don't update a wrong container

        if (!forceLoading && _model.getOpenedContainers().peek() != container) {
            return;
        }

        // Update metadata

        ArrayList<ContainerUser.Metadata> metadatas = new ArrayList<ContainerUser.Metadata>();
        ArrayList<ContentValues> items = _database.select("Metadatas");
        for (ContentValues item : items) {
            ContainerUser.Metadata metadata = container.new Metadata();
            metadatas.add(metadata);
            metadata.setId(item.getAsInteger("id"));
            metadata.setName(item.getAsString("name"));
        }
        // The metadata list is rebuilt from the table on every call. The questions, by contrast,
        // are kept once loaded.
        container.setMetadatas(metadatas);

        // Update questions

        updateQuestionsForUser(container);
    }

    /**
     * Appends the user and project identifiers as query parameters to a personalized website path,
     * replacing any that an earlier load added. An empty or missing identifier is sent as 0.
     */
    private void loadWebsite(ContainerWebsite container) {

        // We only need to modify container for personalized websites

        if (!container.getIsPersonalized()) {
            return;
        }

        // Update path with current user and project identifiers

        String path = container.getPath();

        if (path == null) {
            return;
        }

        // First remove old settings

        int index = path.indexOf(PersonalizedWebsiteKeyUser + "=");
        if (index >= 0) {
            // index - 1 also drops the separator before u=. For example, page?u=abc&p=def becomes
            // page, and the steps below then produce page?u=<user>&p=<project>.
            path = path.substring(0, index - 1);
        }

        // Add user id

        String param = String.format("%s%s=%s", path.contains("?") ? "&" : "?", PersonalizedWebsiteKeyUser, _model.getUser().getIdentifier() != null && _model.getUser().getIdentifier().length() > 0 ? _model.getUser().getIdentifier() : "0");
        // The user parameter starts with ? when the path has no query yet and with & otherwise.
        // The project parameter always follows with &.
        path += param;

        // Add project id

        param = String.format("&%s=%s", PersonalizedWebsiteKeyProject, _model.getProject().getIdentifier() != null && _model.getProject().getIdentifier().length() > 0 ? _model.getProject().getIdentifier() : "0");
        path += param;

        // Update new path into UI

        container.setPath(path);
    }

    private void unloadWebsite(ContainerWebsite container) {

    }

    /**
     * During the wizard, help screens get this handler's back, home and next commands.
     * relayCommandCanExecute reports back and home as disabled, so next, which advances the flow,
     * is the only way on.
     */
    private void loadHelp(ContainerHelp container) {

        // Take over navigation commands while the flow is not completed

        if (_model.getUser().getState() != ContainerLogin.StateCompleted) {
            commandDispose(container.getCommandBack());
            container.setCommandBack(new RelayCommand(container, this));

            commandDispose(container.getCommandHome());
            container.setCommandHome(new RelayCommand(container, this));

            container.setCommandNext(new RelayCommand(container, this));
        }
    }

    /**
     * Disposes what loadHelp installed, using the same completed-state condition.
     */
    private void unloadHelp(ContainerHelp container) {
        if (_model.getUser().getState() != ContainerLogin.StateCompleted) {
            commandDispose(container.getCommandBack());
            commandDispose(container.getCommandHome());
            commandDispose(container.getCommandNext());
        }
    }

    /**
     * Starts the synchronization step by queuing a user request and tracking progress as items
     * done out of items total. The total starts at the current queue size and grows with every
     * request added while the screen is loaded.
     */
    private void loadSynchronization(ContainerSynchronization container) {

        // Take over navigation commands

        commandDispose(container.getCommandBack());
        container.setCommandBack(new RelayCommand(container, this));

        commandDispose(container.getCommandHome());
        container.setCommandHome(new RelayCommand(container, this));

        // Load the user data from the server

        _model.getRequests().add(new RequestUser());

        // Keep track of the synchronization progress

        _synchronizationActive = container;
        // The queue listener is attached only after counting, so the RequestUser just added is
        // counted once here and not again by observableCollectionDidAddObject.
        _synchronizationActive.setCountItemsTotal(_model.getRequests().size());
        _synchronizationActive.setCountItemsDone(0);

        // Keep track of when all the synchronization is done

        _model.getRequests().addListener(this);
    }

    /**
     * Stops counting. Clearing _synchronizationActive also makes a pending completion timer do
     * nothing when it fires.
     */
    private void unloadSynchronization(ContainerSynchronization container) {
        commandDispose(container.getCommandBack());
        commandDispose(container.getCommandHome());

        // Stop tracking the synchronization

        _model.getRequests().removeListener(this);
        _synchronizationActive = null;
    }
    /**
     * The synchronization screen being tracked. It is null when none is loaded or when its
     * completion has already advanced the flow.
     */
    private ContainerSynchronization _synchronizationActive;
    /**
     * Delayed check that runs 3 seconds after the request queue empties. It is replaced on each
     * emptying, so only the newest check can act.
     */
    private Handler _synchronizationCompleteTimer;

    /**
     * Sets the agreement checkbox from user metadata: value 1 means agreed, and anything else,
     * including no value, means not agreed. The handler is detached during the write so
     * propertyChange does not send this value to the server as a new agreement. It is re-attached
     * only if it was attached before.
     */
    private void updateAgreement(ContainerAgreement container) {
        if (container.getMetadataId() == null) {
            // Agreements without a metadata id have no stored value to reflect.
            return;
        }
        boolean isListener = container.isListener(this);
        container.removePropertyChangeListener(this);
        container.setHasAgreed("1".equals(_model.getUser().getValueForMetadata(container.getMetadataId())));
        if (isListener)  {
            container.addPropertyChangeListener(this);
        }
    }

    /**
     * Wires this handler into each container the base class loads. Every container gets a profile
     * command, wizard screens other than terms get back and skip, and then the first matching type
     * branch does its own setup.
     */
    protected void loadContainer(ContainerBase container) {
        super.loadContainer(container);

        // Every container gets a profile command

        container.setCommandProfile(new RelayCommand(container, this));

        // Take over back and skip commands of the wizard screens

        if (container instanceof ContainerWizardBase && !(container instanceof ContainerWizardTerms)) {
            // Terms screens, which the login screen pushes directly, are left out of this block
            // and keep the back and skip they already have.
            commandDispose(container.getCommandBack());
            container.setCommandBack(new RelayCommand(container, this));

            ((ContainerWizardBase)container).setCommandSkip(new RelayCommand(container, this));
        }

        // This chain is separate from the wizard block above, so a wizard screen gets both the
        // shared back and skip and its own next command.
        if (container instanceof ContainerWizardPrivacy) {
            ((ContainerWizardBase)container).setCommandNext(new RelayCommand(container, this));
        }
        else if (container instanceof ContainerWizardStorage) {
            ((ContainerWizardStorage)container).setCommandNext(new RelayCommand(container, this));
        }
        else if (container instanceof ContainerWizardStorageDenied) {
            ContainerWizardStorageDenied cast = (ContainerWizardStorageDenied) container;
            cast.setCommandNext(new RelayCommand(container, this));
            // The denied screen has no skip. The one installed above is disposed and removed,
            // leaving only next, which opens the app settings.
            commandDispose(cast.getCommandSkip());
            cast.setCommandSkip(null);
        }

        // Take over the commands of all authentication related containers

        else if (container instanceof ContainerPassword) {
            commandDispose(container.getCommandBack());
            ((ContainerPassword)container).setCommandBack(new RelayCommand(container, this));
            ((ContainerPassword)container).setCommandReset(new RelayCommand(container, this));

        }
        else if (container instanceof ContainerLogin) {
            loadLogin((ContainerLogin)container);
        }
        else if (container instanceof ContainerWizardProjects) {
            loadProjects((ContainerWizardProjects)container);
        }
        else if (container instanceof ContainerProfile) {
            // Profile is tested before the plain user branch because a profile is also a user
            // container. Profiles therefore get the full loadProfile setup, which includes
            // loadUser.
            loadProfile((ContainerProfile)container, true);
        }
        else if (container instanceof ContainerUser) {
            loadUser((ContainerUser)container, false);
        }
        else if (container instanceof ContainerHelp) {
            loadHelp((ContainerHelp)container);
        }
        else if (container instanceof ContainerSynchronization) {
            loadSynchronization((ContainerSynchronization)container);
        }
        else if (container instanceof ContainerWebsite) {
            loadWebsite((ContainerWebsite)container);
        }
        else if (container instanceof ContainerDashboard) {
            // The QR command is replaced on each load; the image itself is built only when the
            // command runs.
            commandDispose(((ContainerDashboard)container).getCommandQRCode());
            ((ContainerDashboard)container).setCommandQRCode(new RelayCommand(container, this));
        }
        else if (container instanceof ContainerAgreement) {
            updateAgreement((ContainerAgreement)container);
            // The agreement is synced from metadata before the listener is attached, so loading it
            // does not send an update.
            container.addPropertyChangeListener(this);
        }
    }

    /**
     * Undoes loadContainer, with the same branch order, by disposing the commands this handler
     * created and detaching its listeners.
     */
    protected void unloadContainer(ContainerBase container) {
        super.unloadContainer(container);

        // Remove the profile command

        commandDispose(container.getCommandProfile());

        // Release back and skip commands of the wizard screens

        if (container instanceof ContainerWizardBase && !(container instanceof ContainerWizardTerms)) {
            commandDispose(container.getCommandBack());
            commandDispose(((ContainerWizardBase)container).getCommandSkip());
        }

        if (container instanceof ContainerWizardPrivacy) {
            commandDispose(((ContainerWizardBase)container).getCommandNext());
        }
        else if (container instanceof ContainerWizardStorage) {
            ((ContainerWizardStorage)container).setCommandNext(new RelayCommand(container, this));
        }
        else if (container instanceof ContainerWizardStorageDenied) {
            ContainerWizardStorageDenied cast = (ContainerWizardStorageDenied) container;
            commandDispose(cast.getCommandNext());
            cast.setCommandNext(null);
        }
        else if (container instanceof ContainerPassword) {
            commandDispose(((ContainerPassword)container).getCommandBack());
            commandDispose(((ContainerPassword)container).getCommandReset());
        }
        else if (container instanceof ContainerLogin) {
            unloadLogin((ContainerLogin)container);
        }
        else if (container instanceof ContainerWizardProjects) {
            unloadProjects((ContainerWizardProjects)container);
        }
        else if (container instanceof ContainerProfile) {
            unloadProfile((ContainerProfile)container);
        }
        else if (container instanceof ContainerHelp) {
            unloadHelp((ContainerHelp)container);
        }
        else if (container instanceof ContainerSynchronization) {
            unloadSynchronization((ContainerSynchronization)container);
        }
        else if (container instanceof ContainerWebsite) {
            unloadWebsite((ContainerWebsite)container);
        }
        else if (container instanceof ContainerDashboard) {
            // The QR image is dropped along with the command, so a reopened dashboard shows no
            // code until the command runs again.
            commandDispose(((ContainerDashboard)container).getCommandQRCode());

            // Set image of QR code to null

            ((ContainerDashboard)container).setImageQRCode(null);
        }
        else if (container instanceof ContainerAgreement) {
            container.removePropertyChangeListener(this);
        }
    }

    // Container handling methods

    public boolean canSelectContainer(ContainerBase container) {

        // Project containers are always selectable; every other type is left to the base class.
        if (container instanceof ContainerProject) {
            return true;
        }

        return super.canSelectContainer(container);
    }

    /**
     * Selecting a project sets its row active and reloads the shared project from it. It then
     * marks the user authenticated and advances the flow from the projects step.
     */
    public boolean selectContainer(ContainerBase container) {

        // Store project when one is selected and mark it as the active project

        if (container instanceof ContainerProject) {
            ContainerProject containerCast = (ContainerProject)container;
            // The row is looked up by id. When none exists the call still returns true, but
            // nothing is changed.
            ArrayList<ContentValues> items = _database.select("Projects", "id=" + containerCast.getProjectId());
            if (items.size() > 0) {
                ContentValues item = items.get(0);
                item.put("isActive", true);
                _database.save("Projects", item, "id=" + containerCast.getProjectId());
                loadActiveProject();

                // This is the only place the handler sets the user authenticated: after a project
                // is chosen, not when the login succeeds.
                _model.getUser().setIsAuthenticated(true);
                handleNextUserState();
            }
            return true;
        }

        return super.selectContainer(container);
    }

    // Permission handling methods

    protected void baseHandlerPermissionResult(String permission, boolean granted) {
        // The flow advances after the storage prompt whether or not permission was granted.
        // handleUserState then shows the denied screen if it was refused.
        super.baseHandlerPermissionResult(permission, granted);

        // Continue the flow after the storage permission request

        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            if (_model.getUser().getState() == ContainerLogin.StateStorage) {
                handleNextUserState();
            }
        }
    }

    // Application overload methods

    @Override
    public void applicationDidResume() {
        // On each resume, user data is refreshed, subject to the 10-second throttle, and the
        // screen for the current state is applied again, which also re-checks the storage
        // permission.
        super.applicationDidResume();

        loadMetadataOnline(null);
        handleUserState();
    }

    // Command methods

    public boolean relayCommandCanExecute(RelayCommand command, Object parameter) {

        // The profile command is available except on the dashboard

        ContainerBase container = (ContainerBase)command.getObject();
        // Profile is enabled everywhere except while the dashboard is on top, since executing it
        // opens the dashboard.
        ICommand profile = container.getCommandProfile();
        if (command == profile) {
            if (_model.getOpenedContainers().peek().getClass() != ContainerDashboard.class) {
                return true;
            }
            return false;
        }

        // But we need to hide and disable certain commands on certain containers

        if (container instanceof ContainerWizardBase && command == ((ContainerWizardBase)container).getCommandSkip()) {
            return true;
        }
        // Skip and each wizard's next command are always enabled. The privacy and storage skips
        // only show a dialog when executed.
        if (container instanceof ContainerWizardPrivacy) {
            if (command == ((ContainerWizardBase)command.getObject()).getCommandNext()) {
                return true;
            }
        }
        else if (container instanceof ContainerWizardStorage) {
            if (command == ((ContainerWizardStorage)container).getCommandNext()) {
                return true;
            }
        }
        else if (container instanceof ContainerWizardStorageDenied) {
            if (command == ((ContainerWizardStorageDenied)container).getCommandNext()) {
                return true;
            }
        }
        else if (command.getObject() instanceof ContainerPassword) {
            ContainerPassword container2 = (ContainerPassword)command.getObject();
            if (command == container2.getCommandReset()) {
                // Reset is disabled while loading and needs a non-empty mail address.
                if (container2.getIsLoading()) {
                    return false;
                }
                return container2.getMail() != null && container2.getMail().length() != 0;
            }
            else if (command == container2.getCommandBack()) {
                return true;
            }
        }
        else if (command.getObject() instanceof ContainerLogin) {
            ContainerLogin container2 = (ContainerLogin)command.getObject();
            if (command == container2.getCommandLogin()) {
                // Login, password, privacy and terms commands work only on the shared user
                // container and are blocked while a login is pending. Login itself also needs a
                // non-empty name and password.
                if (container2 != _model.getUser()) {
                    return false;
                }
                if (container2.getIsAuthenticating()) {
                    return false;
                }
                return container2.getLoginPassword() != null && container2.getLoginPassword().length() != 0 && container2.getLoginName() != null && container2.getLoginName().length() != 0;
            }
            else if (command == container2.getCommandPassword()) {
                if (container2 != _model.getUser()) {
                    return false;
                }
                return !container2.getIsAuthenticating();
            }
            else if (command == container2.getCommandPrivacy() || command == container2.getCommandTerms()) {
                if (container2 != _model.getUser()) {
                    return false;
                }
                return !container2.getIsAuthenticating();
            }
        }
        else if (command.getObject() instanceof ContainerProfile) {
            ContainerProfile container2 = (ContainerProfile)command.getObject();
            if (command == container2.getCommandPrivacy()) {
                return true;
            }
            if (command == container2.getCommandSave()) {
                return true;
            }
            // Logout is enabled only after the flow is completed, the same condition under which
            // loadProfile creates it.
            if (command == container2.getCommandLogout()) {
                if (_model.getUser().getState() == ContainerLogin.StateCompleted) {
                    return true;
                }
                return false;
            }
            if (command == container2.getCommandPhotoImport()) {
                return true;
            }
            if (command == container2.getCommandPhotoRemove()) {
                // Removing the photo needs either a picked image or a stored photo.
                if (container2.getPhotoImage() != null || container2.getPhoto() != null) {
                    return true;
                }
                return false;
            }
        }
        else if (command.getObject() instanceof ContainerHelp) {
            ContainerHelp container2 = (ContainerHelp)command.getObject();
            // Help back and home are always disabled, which keeps the user in the wizard flow.
            if (command == container2.getCommandBack() || command == container2.getCommandHome()) {
                return false;
            }
            if (command == container2.getCommandNext()) {
                return true;
            }
        }
        else if (command.getObject() instanceof ContainerDashboard) {
            ContainerDashboard container2 = (ContainerDashboard)command.getObject();
            if (command == container2.getCommandQRCode()) {
                // QR code can only be shown when metadata has been set and the project supports it
                if (!_model.getProject().getSupportsQRCode()) {
                    return false;
                }
                String qrcode = _model.getUser().getValueForMetadata(16);
                if (qrcode == null || qrcode.length() <= 0) {
                    return false;
                }
                return true;
            }
        }

        return super.relayCommandCanExecute(command, parameter);
    }

    public void relayCommandExecute(RelayCommand command, Object parameter) {
        // The base class runs first. After it, the profile check, the skip check and then the type
        // chain each act independently whenever they match the command.
        super.relayCommandExecute(command, parameter);

        // Profile command goes home and shows the dashboard

        ContainerBase container = (ContainerBase)command.getObject();
        if (command == container.getCommandProfile()) {
            // Profile first runs the container's home command and then opens the dashboard on top
            // of the result.
            container.getCommandHome().execute(null);
            showContainerWithClass(ContainerDashboard.class);
        }

        // Skip a screen

        if (command.getObject() instanceof ContainerWizardBase) {
            if (command == ((ContainerWizardBase)command.getObject()).getCommandSkip()) {
                // Skipping privacy or storage only shows an explanatory dialog and leaves the
                // state unchanged. Skipping any other wizard screen advances the state.
                if (command.getObject() instanceof ContainerWizardPrivacy) {
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.WizardPrivacyDisagreeDialogTitle)
                            .setMessage(R.string.WizardPrivacyDisagreeDialogText)
                            .setPositiveButton(R.string.DialogDismiss, null)
                            .show();
                }
                else if (command.getObject() instanceof ContainerWizardStorage) {
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.WizardStorageDisagreeDialogTitle)
                            .setMessage(R.string.WizardStorageDisagreeDialogText)
                            .setPositiveButton(R.string.DialogDismiss, null)
                            .show();
                }
                else {
                    handleNextUserState();
                }
            }
        }

        // Update user states when navigating through the flow

        boolean isPrivacy = container instanceof ContainerWizardPrivacy;
        if (isPrivacy) {
            if (command == ((ContainerWizardBase)command.getObject()).getCommandNext()) {
                // When privacy is reopened from the profile or after completion, next only closes
                // the screen and leaves the state alone.
                if (_model.getUser().getState() == ContainerLogin.StateProfile || _model.getUser().getState() == ContainerLogin.StateCompleted) {
                    _model.getOpenedContainers().pop();
                    return;
                }
                if (isPrivacy) {
                    SharedPreferences sharedPreferences = this.getContext().getSharedPreferences(SharedPreferencesKey, Context.MODE_PRIVATE);
                    // commit writes synchronously, so the first-start flag is stored before the
                    // flow moves on. From then on, restarts begin at login.
                    sharedPreferences.edit().putBoolean(UserDefaultsKeyIsFirstStart, false).commit();
                }
                handleNextUserState();
            }
        }
        else if (container instanceof ContainerWizardStorage) {
            if (command == ((ContainerWizardStorage)container).getCommandNext()) {

                // Trigger the permission request with the system

                if (!baseHandlerPermissionIsGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // The prompt's result arrives in baseHandlerPermissionResult, which advances
                    // the flow. When permission is already granted, the flow advances here
                    // directly.
                    baseHandlerPermissionRequest(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                // Permission already granted, continue the flow

                else {
                    handleNextUserState();
                }
            }
        }
        else if (container instanceof ContainerWizardStorageDenied) {
            if (command == ((ContainerWizardStorageDenied)container).getCommandNext()) {

                // Let the user update application settings

                Intent intent = new Intent();
                // Opens the system details page for this package so storage can be granted there.
                // Coming back resumes the app, and applicationDidResume re-checks the permission.
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
                intent.setData(uri);
                getContext().startActivity(intent);
            }
        }

        // Update user when command to reset password or back is clicked

        else if (command.getObject() instanceof ContainerPassword) {
            ContainerPassword container2 = (ContainerPassword) command.getObject();
            if (command == container2.getCommandReset()) {
                RequestPassword request = new RequestPassword();
                request.setMail(container2.getMail());
                // The reset request is queued and the dialog shown without waiting for the
                // server's answer; back then returns to the login screen.
                _model.getRequests().add(request);

                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.PasswordResetDialogText)
                        .setPositiveButton(R.string.DialogDismiss, null)
                        .show();

                container2.getCommandBack().execute(null);
            }
            else if (command == container2.getCommandBack()) {

                // Return to the login state

                _model.getUser().setState(ContainerLogin.StateLogin);
                userBaseHandlerSaveUser(_model.getUser());

                // Go back to login screen

                if (_model.getOpenedContainers().peek() instanceof ContainerPassword) {
                    // Only a password screen on top is popped. handleUserState then brings the
                    // login container forward if it is not already on top.
                    _model.getOpenedContainers().pop();
                }

                // Activate the screen through user state

                handleUserState();
            }
        }
        else if (command.getObject() instanceof ContainerLogin) {
            ContainerLogin container2 = (ContainerLogin) command.getObject();
            if (command == container2.getCommandLogin()) {
                loginActiveUser();
            }
            else if (command == container2.getCommandPassword()) {
                // Forgot password switches to the password state, and handleUserState opens the
                // password screen.
                _model.getUser().setState(ContainerLogin.StatePassword);
                userBaseHandlerSaveUser(_model.getUser());
                handleUserState();
            }
            else if (command == container2.getCommandPrivacy()) {

                // Pop all containers but the first one

                while (_model.getOpenedContainers().size() > 1) {
                    _model.getOpenedContainers().pop();
                }

                // The privacy link restarts the wizard at privacy. Everything above the bottom
                // container has already been closed, so the privacy screen is the only wizard on
                // the stack.
                _model.getUser().setState(ContainerLogin.StatePrivacy);
                userBaseHandlerSaveUser(_model.getUser());
                handleUserState();
            }
            else if (command == container2.getCommandTerms()) {
                // Terms is pushed directly, without changing the user state, so it is shown over
                // the login screen.
                _model.getOpenedContainers().push(BaseHandler.initializeContainerAll(new ContainerWizardTerms()));
            }
        }

        // Update user when command for logout or profile edits is clicked

        else if (command.getObject() instanceof ContainerProfile) {
            ContainerProfile container2 = (ContainerProfile) command.getObject();
            if (command == container2.getCommandPrivacy()) {
                // A fresh privacy container is selected. Its next command pops it again because
                // the state is then profile or completed.
                _model.getUser().getCommandSelect().execute(new ContainerWizardPrivacy());
            }
            else if (command == container2.getCommandSave()) {
                // Saving starts at the resource step, which uploads a picked photo first or goes
                // straight to metadata.
                handleProfileUpdateWithState(container2, ProfileUpdateStateUploadResource);
            }
            else if (command == container2.getCommandLogout()) {
                // The tag tells onClick which dialog a button belongs to. This handler is the
                // click listener for both buttons.
                _alertViewCurrent = AlertViewTagLogout;
                new AlertDialog.Builder(getContext())
                        .setMessage(getContext().getResources().getString(R.string.ProfileLogoutConfirmText))
                        .setPositiveButton(getContext().getResources().getString(R.string.Logout), this)
                        .setNegativeButton(getContext().getResources().getString(R.string.Cancel), this)
                        .show();

            }
            else if (command == container2.getCommandPhotoImport()) {
                handleLinkedInPhotoRequestWithProfile(container2);
                // Import returns at once. The picked photo arrives asynchronously and is uploaded
                // on the next save.
                return;
            }
            else if (command == container2.getCommandPhotoRemove()) {
                // Both the picked image and the stored photo are cleared, so the removal takes
                // effect on the next save.
                container2.setPhotoImage(null);
                container2.setPhoto(null);
            }
        }

        // Update user when command for loading next help is clicked

        else if (command.getObject() instanceof ContainerHelp) {
            ContainerHelp container2 = (ContainerHelp) command.getObject();
            if (command != container2.getCommandNext()) {
                // Only next advances; other help commands do nothing here.
                return;
            }
            handleNextUserState();
        }

        // Handle dashboard commands

        else if (command.getObject() instanceof ContainerDashboard) {

            // Handle QR Code
            ContainerDashboard container2 = (ContainerDashboard) container;
            if (command != container2.getCommandQRCode()) {
                return;
            }
            // The encoded text is the trimmed value of metadata 16, and a missing or blank value
            // produces no image. With a single value, the join adds no separator.
            String qrcode = _model.getUser().getValueForMetadata(16);
            ArrayList<String> values = new ArrayList<>();
            values.add(qrcode);
            for (int i = values.size() - 1; i >= 0; i--) {
                String value = values.get(i);
                if (value != null) {
                    value = value.trim();
                }
                if (value == null || value.length() == 0) {
                    values.remove(i);
                }
                else {
                    values.set(i, value);
                }
            }
            if (values.size() == 0) {
                return;
            }

            String text = TextUtils.join(";", values);

            // Convert text to bitmap

            Bitmap bitmap = null;
            int size = 0;
            // The size comes from the command parameter when it is an Integer; otherwise 0 is
            // passed to the encoder.
            if (parameter instanceof Integer) {
                size = (Integer) parameter;
            }
            BitMatrix bitMatrix;
            try {
                // If encoding throws, the method returns and the previous image is kept.
                bitMatrix = new MultiFormatWriter().encode(text, BarcodeFormat.QR_CODE, size, size, null);
            } catch (Exception e) {
                return;
            }
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // Pixels are stored row by row, with (x, y) at y * width + x; for example, x 2, y 1 in
            // a 5-wide matrix lands at index 7. Set modules become black and the rest white.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            // ARGB_8888 matches the int colour values written above.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            // Set bitmap in container

            container2.setImageQRCode(bitmap);
        }
    }

    // Observer events methods

    public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object object) {
        // Handles additions to both observed collections. For the request queue, additions are
        // counted while synchronization is active. For the completed list, each request type is
        // removed and turned into model and database updates.
        super.observableCollectionDidAddObject(collection, object);

        // Count number of requests
        // We want to know when they are all done

        if (collection == _model.getRequests()) {
            // Each request queued during synchronization raises the total, so the progress counts
            // include requests started by earlier completions.
            if (_synchronizationActive != null) {
                _synchronizationActive.setCountItemsTotal(_synchronizationActive.getCountItemsTotal() + 1);
            }
        }

        // Interact with application when service returns requests

        else if (collection == _model.getCompletedRequests()) {

            // We need to handle the authentication with the server

            if (object instanceof RequestLogin) {

                // Cleanup request objects when completed

                collection.remove(object);
                RequestLogin request = (RequestLogin)object;

                // No longer modifying container

                ContainerProfile container = (ContainerProfile)request.getContext();
                // loginActiveUser sets no context, so for its requests this stays null.
                if (container != null) {
                    container.setIsLoading(false);
                }

                // We are no longer authenticating

                _model.getUser().setIsLoading(false);
                _model.getUser().setIsAuthenticating(false);

                // Check the response of the server

                if (request.getResponse() != null) {
                    // Any user response clears the local database before its status is checked, so
                    // a rejected login also removes the stored data.
                    if (request.getResponse() instanceof RequestUser.ResponseUser) {

                        // Remove stored data

                        _database.reset();

                        // Login successful

                        RequestUser.ResponseUser response = (RequestUser.ResponseUser) request.getResponse();
                        if (response.getStatusCode().intValue() == 0) {
                            // A successful login needs status 0 and at least one project. The
                            // projects are saved inactive, and the state moves from login to
                            // projects, where one is chosen.
                            if (response.getProjects() != null && response.getProjects().size() > 0) {
                                _model.getUser().removePropertyChangeListener(this);
                                _model.getUser().setUserId(response.getUserId());
                                _model.getUser().setIdentifier(response.getIdentifier());
                                for (RequestUser.ResponseProject project : response.getProjects()) {
                                    saveProject(project, false);
                                }
                                handleNextUserState();
                                return;
                            }
                        }
                    }
                    // Reached for a response of another type, a non-zero status or an empty
                    // project list.
                    Toast.makeText(getContext(), R.string.LoginDataWrongText, Toast.LENGTH_LONG).show();
                }
                else {
                    // A null response is treated as the server being unreachable.
                    Toast.makeText(getContext(), R.string.GeneralServerNotAvailable, Toast.LENGTH_LONG).show();
                }
            }

            // We need to update the application state with information returned from the server

            else if (object instanceof RequestUser || object instanceof RequestUserUpdate) {

                // Cleanup request objects when completed

                collection.remove(object);

                // Remember the time of this update

                baseHandlerSettingsSave(SettingsKeyLastTimestamp, String.valueOf((int) (new Date().getTime() / 1000)));

                // List containers in use for active user and update their "loading" value at once

                ArrayList<ContainerProfile> profiles = getVisibleContainersOfClass(ContainerProfile.class);
                // The timestamp saved above, in whole seconds, is what the 10-second throttle in
                // loadMetadataOnline reads. Loading is cleared for the user and for each visible
                // profile of that user, whether or not the request succeeded.
                _model.getUser().setIsLoading(false);
                for (ContainerProfile profile : profiles) {
                    if (profile.getUserId() == _model.getUser().getUserId()) {
                        profile.setIsLoading(false);
                    }
                }

                // Did user receive success response?

                RequestBase request = (RequestBase) object;
                // Only a ResponseUser counts as success. Anything else ends a profile update as
                // failed, while a failed plain RequestUser is just dropped.
                if (request.getResponse() instanceof RequestUser.ResponseUser) {
                    RequestUser.ResponseUser response = (RequestUser.ResponseUser) request.getResponse();

                    // Since the user is no longer valid, do a logout

                    if (response.getStatusCode().intValue() == RequestUser.ResponseUser.StatusCodeIsNullified || response.getStatusCode().intValue() == RequestUser.ResponseUser.StatusCodeNoProjectsAvailable) {
                        // A nullified user, or one with no projects available, is logged out
                        // instead of updated.
                        logoutActiveUser();
                        return;
                    }

                    // Update metadata fields

                    _database.remove("Metadatas");
                    // The metadata, question and answer tables are replaced wholesale by the
                    // server's lists, so definitions the server no longer sends disappear.
                    for (RequestUser.ResponseMetadata metadata : response.getMetadatas()) {
                        ContentValues item = new ContentValues();
                        item.put("id", metadata.getId());
                        item.put("name", metadata.getName());
                        _database.save("Metadatas", item);
                    }

                    // Update questions and answers

                    _database.remove("Questions");
                    _database.remove("QuestionsAnswers");
                    for (RequestUser.ResponseQuestion question : response.getQuestions()) {
                        ContentValues item = new ContentValues();
                        item.put("identifier", question.getIdentifier());
                        item.put("text", question.getText());
                        item.put("typeId", question.getTypeId());
                        item.put("condition", question.getCondition());
                        // Type-specific ids are stored only when positive, leaving the column
                        // empty for question types that do not use it.
                        if (question.getSelectTypeId() != null && question.getSelectTypeId() > 0) {
                            item.put("selectTypeId", question.getSelectTypeId());
                        }
                        if (question.getDateTypeId() != null && question.getDateTypeId() > 0) {
                            item.put("dateTypeId", question.getDateTypeId());
                        }
                        if (question.getKeyboardTypeId() != null && question.getKeyboardTypeId() > 0) {
                            item.put("keyboardTypeId", question.getKeyboardTypeId());
                        }
                        if (question.getInputTypeId() != null && question.getInputTypeId() > 0) {
                            item.put("inputTypeId", question.getInputTypeId());
                        }
                        _database.save("Questions", item);
                        if (question.getAnswers() != null) {
                            for (RequestUser.ResponseQuestionAnswer answer : question.getAnswers()) {
                                item = new ContentValues();
                                item.put("identifier", answer.getIdentifier());
                                item.put("text", answer.getText());
                                // Answers are linked to their question by identifier, the key
                                // updateQuestionsForUser queries with.
                                item.put("identifierQuestion", question.getIdentifier());
                                _database.save("QuestionsAnswers", item);
                            }
                        }
                    }

                    // Store the user data

                    userBaseHandlerCopyUser(response, _model.getUser());
                    userBaseHandlerSaveUser(_model.getUser());

                    // Update all projects

                    _database.remove("Projects");
                    for (RequestUser.ResponseProject project : response.getProjects()) {
                        // Objects.equals compares the Integer ids by value and accepts a null
                        // current id. The previously active project therefore stays active after
                        // the table is rebuilt, and with no active project none is marked.
                        saveProject(project, Objects.equals(project.getProjectId(), _model.getProject().getProjectId()));
                    }

                    // Update active project

                    loadActiveProject();

                    // Download new profile photo if necessary

                    downloadPhoto();

                    // Update container fields of current user

                    for (ContainerProfile profile : profiles) {
                        userBaseHandlerLoadUser(profile);
                    }

                    // Update agreements

                    ArrayList<ContainerAgreement> agreements = getVisibleContainersOfClass(ContainerAgreement.class);
                    for (ContainerAgreement agreement : agreements) {
                        updateAgreement(agreement);
                    }

                    // Complete profile update

                    if (request instanceof RequestUserUpdate) {
                        // Only a RequestUserUpdate carries the profile context that the save state
                        // machine needs; a plain RequestUser only refreshes data.
                        handleProfileUpdateWithState((ContainerProfile)request.getContext(), ProfileUpdateStateUploadCompleted);
                    }
                }
                else {
                    if (request instanceof RequestUserUpdate) {
                        handleProfileUpdateWithState((ContainerProfile) request.getContext(), ProfileUpdateStateUploadFailed);
                    }
                }
            }

            // After resource upload continue with the profile update

            else if (object instanceof RequestResourceUpload) {

                RequestResourceUpload request = (RequestResourceUpload) object;

                // We only care for our own requests

                if (!request.isListener(this)) {
                    // Uploads this handler is not registered on are left in the completed list
                    // untouched.
                    return;
                }

                // Cleanup request

                collection.remove(request);

                if (request.getResponse() instanceof FTResponseResource) {
                    if (request.getContext() instanceof ContainerProfile) {
                        // The server's resource is converted into local content whose value is the
                        // path where the photo should be kept.
                        ContentResource photo = resourceJalreDorToContent((FTResponseResource) request.getResponse());

                        // Rename uploaded photo to the path of the resource

                        File path = new File(photo.getValue());
                        if (path.exists()) {
                            path.delete();
                        }
                        // The uploaded file is moved to that path after any old file there is
                        // deleted. downloadPhoto skips existing files, so this photo is not
                        // downloaded again.
                        request.getUploadPath().renameTo(path);

                        // Update profile so that new filename is used

                        _model.getUser().setPhoto(photo);

                        ArrayList<ContainerProfile> profiles = getVisibleContainersOfClass(ContainerProfile.class);
                        for (ContainerProfile profile : profiles) {
                            if (profile.getUserId() == request.getUserId()) {
                                profile.setPhoto(_model.getUser().getPhoto());
                            }
                        }

                        // Now that the resource has been uploaded we can update the profile

                        handleProfileUpdateWithState((ContainerProfile) request.getContext(), ProfileUpdateStateUploadMetadata);
                    }
                }
                else {

                    // Inform user about failed photo update

                    handleProfileUpdateWithState((ContainerProfile) request.getContext(), ProfileUpdateStateUploadFailed);
                }
            }

            // After resource download we need to update the UI

            else if (object instanceof RequestResource) {

                RequestResource request = (RequestResource)object;

                // We only care for our own requests

                if (!request.isListener(this)) {
                    return;
                }

                // Cleanup request

                collection.remove(object);

                // Update UI when resource download was successful

                if (request.getUserId() != null && request.getResponse() != null && request.getResponse().getStatusCode().intValue() == 0) {

                    // Update all visible containers with this user id

                    ArrayList<ContainerProfile> profiles = getVisibleContainersOfClass(ContainerProfile.class);
                    // Profiles showing this user get a Photo change notice once the file is on
                    // disk.
                    for (ContainerProfile profile : profiles) {
                        if (profile.getUserId() == request.getUserId()) {
                            profile.notify("Photo");
                        }
                    }
                }
                // The flag is cleared on success and on failure alike, so a later downloadPhoto
                // call can start again.
                _isDownloadingPhoto = false;
                return;
            }
        }
    }

    /**
     * Each removal from the queue counts as one item done. When the queue is empty, a 3-second
     * timer is started, or restarted. If the queue is still empty and synchronization is still
     * tracked when it fires, the flow advances from the sync step. A request added in the meantime
     * keeps the queue non-empty, so that timer does nothing, and the next emptying starts a new
     * one.
     */
    public void observableCollectionDidRemoveObject(ObservableCollection<Object> collection, Object object) {
        super.observableCollectionDidRemoveObject(collection, object);

        // Update our UI to track progress

        if (collection == _model.getRequests()) {
            if (_synchronizationActive != null) {
                _synchronizationActive.setCountItemsDone(_synchronizationActive.getCountItemsDone() + 1);
                if (_model.getRequests().size() == 0) {
                    if (_synchronizationCompleteTimer != null) {
                        // An earlier pending timer is cancelled so that only the newest one can
                        // advance the flow.
                        _synchronizationCompleteTimer.removeCallbacksAndMessages(null);
                    }

                    // Continue the flow when no new requests were added within 3 seconds

                    _synchronizationCompleteTimer = new Handler();
                    _synchronizationCompleteTimer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _synchronizationCompleteTimer.removeCallbacksAndMessages(null);
                            _synchronizationCompleteTimer = null;
                            if (_synchronizationActive != null) {
                                if (_model.getRequests().size() == 0) {
                                    // The tracked screen is cleared before advancing, so the flow
                                    // moves on at most once per synchronization.
                                    _synchronizationActive = null;
                                    handleNextUserState();
                                }
                            }
                        }
                    }, 3000);
                }
            }
        }
    }

    /**
     * Guards restricted screens as they are pushed. For an unauthenticated user, a pushed
     * dashboard, users or messages screen is removed and the login screen shown instead. An
     * authenticated but unconfirmed user is kept out of users and messages, with a message.
     */
    public void stackDidPushObject(ObservableStack<ContainerBase> stack, ContainerBase object) {
        super.stackDidPushObject(stack, object);

        // If user is not authenticated, move the user to the login screen when it tries to open restricted screens

        if (!_model.getUser().getIsAuthenticated()) {
            if (object instanceof ContainerDashboard || object instanceof ContainerUsers || object instanceof ContainerMessages) {

                // Remove these containers again from the navigation stack

                _model.getOpenedContainers().pop();

                // Show the login screen

                _model.getUser().getCommandSelect().execute(_model.getUser());
            }
        }
        else if (!_model.getUser().getIsConfirmed()) {
            if (object instanceof ContainerUsers || object instanceof ContainerMessages) {

                // Remove containers from authenticated area

                _model.getOpenedContainers().pop();

                // Inform the user that the login is not approved

                Toast.makeText(getContext(), R.string.LoginNotApproved, Toast.LENGTH_LONG).show();
            }
        }
    }

    // If model has changed we need to refresh the container

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // After the base class runs, login edits re-evaluate the login command and profile answer
        // changes recompute question visibility. An agreement change is saved locally and sent to
        // the server.
        super.propertyChange(event);

        // Our model is released

        if (_model == null) {
            return;
        }

        // Update the login command when login credentials change

        if (event.getSource() instanceof ContainerLogin) {
            ContainerLogin container = (ContainerLogin)event.getSource();
            // Signals that the login command's availability may have changed, so
            // relayCommandCanExecute, which needs a name and a password, is evaluated again.
            if (container.getCommandLogin() != null) {
                ((RelayCommand)container.getCommandLogin()).trigerCanExecuteChanged();
            }
        }

        // Update user when changes are made to the profile screen

        else if (event.getSource() instanceof ContainerProfile) {
            ContainerProfile container = (ContainerProfile)event.getSource();
            if (event.getPropertyName().equals("answers")) {
                updateQuestionsForUser(container);
            }
            if (container.getCommandSave() != null) {
                ((RelayCommand)container.getCommandSave()).trigerCanExecuteChanged();
            }
        }

        else if (event.getSource() instanceof ContainerAgreement) {
            if (event.getPropertyName().equals("hasAgreed")) {
                ContainerAgreement container = (ContainerAgreement) event.getSource();
                if (container.getMetadataId() == null) {
                    return;
                }
                // The agreement is stored as metadata value 1 or 0 and saved locally before the
                // server update.
                _model.getUser().setValueForMetadata(container.getHasAgreed() ? "1" : "0", container.getMetadataId());
                userBaseHandlerSaveUser(_model.getUser());

                // Generate a profile for sending the update

                ContainerProfile profile = new ContainerProfile();
                loadProfile(profile, false);
                profile.removePropertyChangeListener(this);
                loadUser(profile, true);

                // Starting at the resource step goes straight to metadata, since this new profile
                // has no picked image.
                handleProfileUpdateWithState(profile, ProfileUpdateStateUploadResource);
            }
        }
    }

    // Handle dialogs

    public void onClick(DialogInterface dialog, int which) {
        // Only the logout confirmation is handled here, and only its positive button logs out.
        if (_alertViewCurrent == AlertViewTagLogout) {
            if (which != AlertDialog.BUTTON_POSITIVE) {
                return;
            }
            logoutActiveUser();
        }
        _alertViewCurrent = 0;
    }
    /**
     * Tag value for the logout dialog. _alertViewCurrent holds 0 when no dialog of this handler is
     * pending.
     */
    private final int AlertViewTagLogout = 2;
    private int _alertViewCurrent = 0;
}

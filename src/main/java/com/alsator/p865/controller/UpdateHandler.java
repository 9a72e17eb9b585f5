/*
 * Runs a content update in two stages: an authenticated user triggers a project-package request
 * when the app resumes or the isAuthenticated property changes, and its result decides whether to
 * download the package file or go straight to the project's missing resources. Completed requests
 * come back through the completed-requests collection listener, which removes the requests this
 * handler recognizes and moves the update to its next step. The _isUpdateInProgress flag is set
 * when the first request is queued and cleared on failure or once no missing resources remain, so
 * no second update starts while one is running.
 */
package com.alsator.p865.controller;

import com.velsania.ContentResource;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.RequestProjectPackage;
import com.alsator.p865.valueObjects.RequestResource;

import java.beans.PropertyChangeEvent;
import java.io.File;

public class UpdateHandler extends BaseHandler {

    /**
     * True from the first queued package request until the update fails or every missing resource
     * has arrived.
     */
    private boolean _isUpdateInProgress;

    public UpdateHandler() {
        super();

        // Registered here and removed in dispose; the completed-requests listener receives every
        // finished request.
        _model.getUser().addPropertyChangeListener(this);
        _model.getCompletedRequests().addListener(this);
    }

    @Override
    public void dispose() {
        _model.getUser().removePropertyChangeListener(this);
        _model.getCompletedRequests().removeListener(this);

        super.dispose();
    }

    private void downloadContent() {
        if (_model.getUser().getIsAuthenticated() == false) {
            return;
        }

        if (_isUpdateInProgress == true) {
            return;
        }

        _isUpdateInProgress = true;
        // This first request is a non-file request, so its completion is handled by the metadata
        // branch below.
        _model.getRequests().add(new RequestProjectPackage());
    }

    private void downloadMissingResources() {
        if (_isUpdateInProgress == false) {
            return;
        }

        // With nothing missing the update ends here, and the loop below adds no requests.
        if (_model.getProject().getMissingResources().size() == 0) {
            _isUpdateInProgress = false;
        }

        // The raw-type double cast lets the collection be iterated as ContentResource.
        for (ContentResource resource : (ObservableCollection<ContentResource>)(ObservableCollection)_model.getProject().getMissingResources()) {
            RequestResource request = new RequestResource();
            request.setContext(resource);
            // For example, hash ab12 and extension png give ab12.png.
            request.setHashWithExtension(resource.getHash() + "." + resource.getExtension());
            request.setDownloadPath(new File(resource.getValue()));
            // Registering as listener marks the request as owned by this handler; the completion
            // check relies on it.
            request.addPropertyChangeListener(this);

            _model.getRequests().add(request);
        }
    }

    @Override
    public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object object) {
        if (collection == _model.getCompletedRequests()) {
            if (object instanceof RequestProjectPackage) {
                collection.remove(object);

                RequestProjectPackage request = (RequestProjectPackage)object;
                request.removePropertyChangeListener(this);

                if (request.getIsFileRequest() == false) {
                    if (request.getResponse() instanceof RequestProjectPackage.ResponseProjectPackage) {
                        RequestProjectPackage.ResponseProjectPackage result = (RequestProjectPackage.ResponseProjectPackage)request.getResponse();

                        // A differing server timestamp means the package changed, so a file
                        // download is queued; an equal timestamp skips straight to missing
                        // resources.
                        if (_model.getProject().getTimestamp().intValue() != result.getTimestamp()) {
                            RequestProjectPackage fileRequest = new RequestProjectPackage();
                            fileRequest.setDownloadPath(_model.getProject().getFilePathPackage());
                            fileRequest.setIsFileRequest(true);
                            // The server timestamp travels on the file request and is stored only
                            // after that download succeeds.
                            fileRequest.setPropertyInt("timestamp", result.getTimestamp());
                            fileRequest.addPropertyChangeListener("progress", this);

                            _model.getRequests().add(fileRequest);
                        }
                        else {
                            downloadMissingResources();
                        }
                    }
                    else {
                        // A missing or unexpected response ends the update without further
                        // requests.
                        _isUpdateInProgress = false;
                    }
                }
                else {
                    // Only status code 0 counts as success; a missing response also ends the
                    // update.
                    if (request.getResponse() == null || request.getResponse().getStatusCode().intValue() != 0) {
                        _isUpdateInProgress = false;
                    }
                    else {
                        if (_model.getProject().getFilePathPackage().exists() == true) {
                            // The package is unpacked only when the file exists, but the timestamp
                            // below is stored in either case.
                            baseHandlerzZipUncompress(_model.getProject().getFilePathPackage(), false);
                        }

                        _model.getProject().setTimestamp(request.getPropertyInt("timestamp"));

                        downloadMissingResources();
                    }
                }
            }
            else if (object instanceof RequestResource) {
                RequestResource request = (RequestResource)object;
                if (request.isListener(this) == false) {
                    // Resource requests not registered with this handler stay in the collection
                    // for other listeners.
                    return;
                }

                collection.remove(object);
                request.removePropertyChangeListener(this);

                // A failed resource stays missing and ends the update, so a later update retries it.
                if (request.getResponse() == null || request.getResponse().getStatusCode().intValue() != 0) {
                    _isUpdateInProgress = false;
                    return;
                }

                // Otherwise the flag is cleared once the last missing resource has completed.
                _model.getProject().getMissingResources().remove(request.getContext());

                if (_model.getProject().getMissingResources().size() == 0) {
                    _isUpdateInProgress = false;
                }
            }
        }
    }

    @Override
    public void applicationDidResume() {
        super.applicationDidResume();

        downloadContent();
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        super.propertyChange(event);

        // Events arriving without a model are ignored.
        if (_model == null) {
            return;
        }

        if (event.getSource() == _model.getUser()) {
            if (event.getPropertyName().equals("isAuthenticated") == true) {
                downloadContent();
            }
        }
    }
}

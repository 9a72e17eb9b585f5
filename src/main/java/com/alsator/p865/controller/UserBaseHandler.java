/*
 * Moves user data between ContainerUser objects and the local tables Users, UsersMetadata and
 * UsersAnswers, and copies server user responses into containers. Loading looks up one Users row
 * by id, or by identifier when the id is 0, adds first and last name as metadata ids 1 and 2,
 * reads answers and photo, and fills login fields for ContainerLogin; when no row is found the
 * container's fields are reset instead. Saving writes the Users row, replaces that user's metadata
 * and answer rows, and then reloads the container so it mirrors what was stored. Copying from a
 * response only sets fields and does not touch the database.
 */
package com.alsator.p865.controller;

import android.content.ContentValues;

import com.velsania.ContentResource;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.valueObjects.ContainerLogin;
import com.alsator.p865.valueObjects.ContainerUser;
import com.alsator.p865.valueObjects.RequestUser;
import com.alsator.p865.view.styles.Styles;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;

public abstract class UserBaseHandler extends BaseHandler {

    protected void userBaseHandlerLoadUser(ContainerUser container) {
        boolean hasChanged = false;

        // The loop runs at most once; each break either leaves hasChanged false, which triggers
        // the reset below, or follows a complete load.
        while (true) {
            // Without an id or an identifier there is nothing to look up, so the container is
            // reset.
            if (container.getUserId() == 0 && container.getIdentifier() == null) {
                break;
            }

            // Single quotes are doubled so the identifier stays inside the SQL literal
            String condition = (container.getUserId() > 0) ? ("id=" + container.getUserId()) : ("identifier='" + String.valueOf(container.getIdentifier()).replace("'", "''") + "'");

            ArrayList<ContentValues> result = _database.select("Users", condition);
            if (result.size() == 0) {
                break;
            }

            // Only the first matching row is used.
            ContentValues row = result.get(0);

            container.setUserId(row.getAsInteger("id"));
            container.setIdentifier(row.getAsString("identifier"));
            container.setRoleId(row.getAsInteger("roleId"));
            // The isVisible column holds the confirmed flag.
            container.setIsConfirmed(row.getAsBoolean("isVisible"));

            // Names are kept in the Users row rather than in UsersMetadata, so they are appended
            // here as metadata ids 1 and 2 and applied with the other metadata.
            ArrayList<ContentValues> resultMetadata = _database.select("UsersMetadata", "userId=" + container.getUserId(), new String[] { "metadataId", "value" });
            if (row.getAsString("firstName") != null) {
                ContentValues valuesTemplate = new ContentValues();
                valuesTemplate.put("metadataId", 1);
                valuesTemplate.put("value", row.getAsString("firstName"));
                resultMetadata.add(valuesTemplate);
            }
            if (row.getAsString("lastName") != null) {
                ContentValues valuesTemplate = new ContentValues();
                valuesTemplate.put("metadataId", 2);
                valuesTemplate.put("value", row.getAsString("lastName"));
                resultMetadata.add(valuesTemplate);
            }
            for (ContentValues meta : resultMetadata) {
                container.setValueForMetadata(meta.getAsString("value"), meta.getAsInteger("metadataId"));
            }

            // Answers are cleared first and then replaced with a new map built from the table.
            container.setAnswersUser(null);

            ArrayList<ContentValues> resultAnswers = _database.select("UsersAnswers", "userId=" + container.getUserId());
            HashMap<String, String> answersUser = new HashMap<>();
            for (ContentValues answer : resultAnswers) {
                String value = answer.getAsString("value");
                // Rows with a null value are left out of the map.
                if (value == null) {
                    continue;
                }

                answersUser.put(answer.getAsString("identifierQuestion"), value);
            }
            container.setAnswersUser(answersUser);

            if (row.getAsString("resourceHash") != null) {
                ContentResource resource = new ContentResource();
                // A stored value such as abc.jpg splits into hash abc and extension jpg; the local
                // file path uses the hash without the extension.
                resource.setHash(FilenameUtils.removeExtension(row.getAsString("resourceHash")));
                resource.setExtension(FilenameUtils.getExtension(row.getAsString("resourceHash")));
                resource.setValue(new File(Globals.directoryFiles(), resource.getHash()).getAbsolutePath());
                resource.setPixelWidth(row.getAsInteger("resourceWidth"));
                resource.setPixelHeight(row.getAsInteger("resourceHeight"));

                container.setPhoto(resource);
            }

            if (container instanceof ContainerLogin) {
                ContainerLogin subclass = (ContainerLogin)container;
                subclass.setState(row.getAsInteger("state"));
                subclass.setLoginName(row.getAsString("loginName"));
                subclass.setIsAuthenticated(row.getAsBoolean("isAuthenticated"));
            }

            // The title is the first and last name joined by a space.
            container.setTitle(Styles.stringJoin(" ", container.getValueForMetadata(1), container.getValueForMetadata(2)));

            hasChanged = true;

            break;
        }

        // Reached when no row was found; user details and, for login containers, the login state
        // are cleared.
        if (hasChanged == false) {
            container.setRoleId(0);
            container.setMetadatas(null);
            container.setMetadatasUser(null);
            container.setPhoto(null);
            container.setTitle(null);
            container.setPreviewSubtitle(null);

            if (container instanceof ContainerLogin) {
                ContainerLogin subclass = (ContainerLogin)container;
                subclass.setState(ContainerLogin.StateUnknown);
                subclass.setLoginName(null);
                subclass.setLoginPassword(null);
                subclass.setIsAuthenticated(false);
            }
        }
    }

    protected void userBaseHandlerSaveUser(ContainerUser container) {
        // A container without an id is saved only when it is the model's current user.
        if (container.getUserId() == 0 && container != _model.getUser()) {
            return;
        }

        ContentValues values = new ContentValues();
        // Every optional column starts as null so values missing from the container are cleared in
        // the stored row; state 0 and isAuthenticated false are the defaults for non-login
        // containers.
        values.putNull("identifier");
        values.putNull("loginName");
        values.putNull("resourceHash");
        values.putNull("resourceWidth");
        values.putNull("resourceHeight");
        values.putNull("firstName");
        values.putNull("lastName");

        values.put("state", 0);
        values.put("isAuthenticated", false);

        values.put("id", container.getUserId());

        if (container.getIdentifier() != null)             values.put("identifier", container.getIdentifier());
        values.put("roleId", container.getRoleId());
        values.put("isVisible", container.getIsConfirmed());

        // Only the row of the model's current user is marked active.
        if (container.getUserId() == _model.getUser().getUserId()) {
            values.put("isActive", true);
        }
        else {
            values.put("isActive", false);
        }

        if (container.getPhoto() != null) {
            // Stored as hash.extension, which the load path splits back into its parts.
            values.put("resourceHash", container.getPhoto().getHash() + "." + container.getPhoto().getExtension());
            values.put("resourceWidth", container.getPhoto().getPixelWidth());
            values.put("resourceHeight", container.getPhoto().getPixelHeight());
        }

        String firstName = container.getValueForMetadata(1);
        if (firstName != null) {
            values.put("firstName", firstName);
        }

        String lastName = container.getValueForMetadata(2);
        if (lastName != null) {
            values.put("lastName", lastName);
        }

        if (container instanceof ContainerLogin) {
            ContainerLogin subclass = (ContainerLogin)container;
            values.put("state", subclass.getState());
            values.put("isAuthenticated", subclass.getIsAuthenticated());
            if (subclass.getLoginName() != null) {
                values.put("loginName", subclass.getLoginName());
            }
        }

        // The Users row is written with the condition id equal to the container's user id.
        _database.save("Users", values, "id=" + container.getUserId());

        // Metadata rows are deleted and rewritten, so any key with an empty value ends up removed
        // from the table.
        _database.remove("UsersMetadata", "userId=" + container.getUserId());

        if (container.getMetadatasUser() != null) {
            for (Integer key : container.getMetadatasUser().keySet()) {
                String value = container.getValueForMetadata(key);
                if (value == null || value.length() == 0) {
                    continue;
                }

                // First and last name are stored in the Users table
                switch (key) {
                    case 1:
                    case 2:
                        // Ids 1 and 2 were already written as the firstName and lastName columns.
                        continue;
                }

                values = new ContentValues();
                values.put("userId", container.getUserId());
                values.put("metadataId", key);
                values.put("value", value);

                _database.save("UsersMetadata", values);
            }
        }

        // Answers are replaced the same way: all rows for the user are removed, then non-empty
        // answers are reinserted.
        _database.remove("UsersAnswers", "userId=" + container.getUserId());

        if (container.getAnswersUser() != null) {
            for (String key : container.getAnswersUser().keySet()) {
                String value = container.getAnswerForQuestion(key);
                if (value == null || value.length() == 0) {
                    continue;
                }

                values = new ContentValues();
                values.put("userId", container.getUserId());
                values.put("identifierQuestion", key);
                values.put("value", value);

                _database.save("UsersAnswers", values);
            }
        }

        // Reloading makes the container reflect the stored row, including the rebuilt title and
        // the photo's local path.
        userBaseHandlerLoadUser(container);
    }

    protected void userBaseHandlerCopyUser(RequestUser.ResponseUser response, ContainerUser container) {
        container.setUserId(response.getUserId());
        container.setIdentifier(response.getIdentifier());
        container.setRoleId(response.getRoleId());
        container.setIsConfirmed(response.getIsConfirmed());
        // The response photo is converted by resourceJalreDorToContent before being set.
        container.setPhoto(resourceJalreDorToContent(response.getPhoto()));

        if (response.getMetadatas() != null) {
            for (RequestUser.ResponseMetadata metadata : response.getMetadatas()) {
                // Metadata values from the response are set one by one; entries not in the
                // response are not cleared here.
                container.setValueForMetadata(metadata.getValue(), metadata.getId());
            }
        }

        if (response.getQuestions() != null) {
            for (RequestUser.ResponseQuestion question : response.getQuestions()) {
                container.setAnswerForQuestion(question.getAnswer(), question.getIdentifier());
            }
        }
    }
}

/*
 * Handles like and dislike answers on rating containers. Each answer is stored in a local Ratings
 * table keyed by identifier and reported to the server through the user's action command with
 * action code 3000. A like is saved and sent at once; a dislike opens a DialogRating whose cancel
 * or save command stores the dislike and sends the reason. After each save, containerUpdate
 * rewrites the rating's parent folder; it also runs on every loaded container, so an opened folder
 * shows earlier answers when it loads.
 */
package com.alsator.p865.controller;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.velsania.ContentContainer;
import com.alsator.p865.commands.RelayCommand;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerFolder;
import com.alsator.p865.valueObjects.ContainerRating;
import com.alsator.p865.valueObjects.ContainerRecommendations;
import com.alsator.p865.valueObjects.DialogRating;
import com.alsator.p865.valueObjects.RequestAction;

import java.util.ArrayList;
import java.util.List;

public class RatingHandler extends BaseHandler {

	private static String identifierWhere(Object identifier) {
		// Builds the WHERE clause for the identifier column: the value goes through String.valueOf
		// and is quoted by sqlEscapeString, so identifier 42 gives identifier='42'.
		return "identifier=" + DatabaseUtils.sqlEscapeString(String.valueOf(identifier));
	}

	/**
	 * Rewrites an opened folder's children from stored ratings. A disliked rating is hidden on the
	 * first pass and left alone later; a liked rating with recommendations is swapped for a new
	 * recommendations container holding them; a liked one without is hidden. Folders not on the
	 * opened stack are left unchanged.
	 */
	private void containerUpdate(ContainerBase container) {
		if(container == null)
			return;

		if(!(container instanceof ContainerFolder))
			return;

		if(!_model.getOpenedContainers().contains(container))
			return;

		ContainerFolder containerFolder = (ContainerFolder)container;

		if(containerFolder.getChildren() == null || containerFolder.getChildren().size() == 0)
			return;

		// The copy is made only when a slot changes, so an untouched folder keeps its original
		// list object.
		ArrayList<ContentContainer> childrenContainer = null;

		// update contained / sub folders
		for(int index = 0; index < containerFolder.getChildren().size(); index++) {

			ContainerBase containerChild = (ContainerBase)containerFolder.getChildren().get(index);
			ContainerBase containerChildNew = containerChild;

			// ratings
			if(containerChild instanceof ContainerRating) {
				ContainerRating containerRating = (ContainerRating)containerChild;

				// check in database
				List values = _database.select("Ratings", identifierWhere(containerRating.getIdentifier()), new String[]{"isLiked"});
				// A rating with no stored row keeps its current state.
				if(values == null || values.size() == 0)
					continue;

				boolean isLiked = ((ContentValues)values.get(0)).getAsBoolean("isLiked").booleanValue();

				// On the first pass a disliked rating is hidden and its slot still counts as
				// changed; on later passes containerChildNew is null and the slot is skipped.
				if(!isLiked) {
					// show once as "When is ...?"
					if(!containerRating.getIsHidden())
						containerRating.setIsHidden(true);
					else
						// already hidden, leave reference unchanged
						containerChildNew = null;
				}
				else if(containerRating.getRecommendations() != null && containerRating.getRecommendations().size() > 0) {
					ContainerRecommendations containerRecommendations = new ContainerRecommendations();
					containerRecommendations.setIdentifier(createGUID());
					containerRecommendations.setTitle(containerRating.getTitleRecommencations());

					// move children from rating to separate recommendations
					for(ContentContainer child : containerRating.getRecommendations())
						containerRecommendations.getChildren().add(child);

					// initialize recommendations container
					BaseHandler.initializeContainerAll(containerRecommendations);
					// The recommendations container takes the rating's place at the same index in
					// the copied list.
					containerChildNew = containerRecommendations;
				}
				else
					containerRating.setIsHidden(true);

				if(containerChildNew != null) {
					if(childrenContainer == null)
						childrenContainer = new ArrayList<ContentContainer>(containerFolder.getChildren());

					// replace reference
					childrenContainer.set(index, containerChildNew);
				}
			}
		}

		if(childrenContainer != null) {
			// When the copy equals the current list, children are set to null first, so the
			// folder's children value changes twice even though the elements are the same.
			if(childrenContainer.equals(containerFolder.getChildren()))
				containerFolder.setChildren(null);

			containerFolder.setChildren(childrenContainer);
		}
	}

	// methods - protected

	@Override
	protected void loadContainer(ContainerBase container) {
		super.loadContainer(container);

		// Runs for every loaded container; containerUpdate returns at once unless it is an opened
		// folder with children.
		containerUpdate(container);

		if(container instanceof ContainerRating) {
			ContainerRating containerRating = (ContainerRating)container;

			containerRating.setCommandRate(new RelayCommand(container, this));
		}
		else if(container instanceof DialogRating) {
			DialogRating dialogRating = (DialogRating)container;

			dialogRating.setCommandCancel(new RelayCommand(container, this));
			dialogRating.setCommandSave(new RelayCommand(container, this));
		}
	}

	@Override
	protected void unloadContainer(ContainerBase container) {
		super.unloadContainer(container);

		if(container instanceof ContainerRating) {
			ContainerRating containerRating = (ContainerRating)container;

			commandDispose(containerRating.getCommandRate());
		}
		else if(container instanceof DialogRating) {
			DialogRating dialogRating = (DialogRating)container;

			commandDispose(dialogRating.getCommandCancel());
			commandDispose(dialogRating.getCommandSave());
		}
	}

	// methods - interface BaseHandler.RelayCommandInterface

	@Override
	public boolean relayCommandCanExecute(RelayCommand command, Object parameter) {
		if(command.getObject() instanceof ContainerRating) {
			if (command == ((ContainerRating)command.getObject()).getCommandRate()) {
				// The rate command needs a Boolean isLiked parameter, which guards the later
				// (Boolean) cast.
				if(!(parameter instanceof Boolean))	// (isLiked)
					return false;

				return true;
			}
		}
		else if(command.getObject() instanceof DialogRating) {
			DialogRating dialogRating = (DialogRating)command.getObject();

			if(command == dialogRating.getCommandCancel() || command == dialogRating.getCommandSave())
				return true;
		}

		return super.relayCommandCanExecute(command, parameter);
	}

	@Override
	public void relayCommandExecute(RelayCommand command, Object parameter) {
		super.relayCommandExecute(command, parameter);

		if(command.getObject() instanceof ContainerRating) {
			ContainerRating containerRating = (ContainerRating)command.getObject();

			if(command == containerRating.getCommandRate()) {
				// True is a like and is recorded now; false defers recording until the reason
				// dialog is closed.
				if ((Boolean)parameter) {
					// send rating to server
					_model.getUser().getCommandAction().execute(new RequestAction(3000, containerRating.getIdentifier(), "1"));

					// save rating to database
					ContentValues values = new ContentValues();
					values.put("identifier", containerRating.getIdentifier());
					values.put("isLiked", true);

					// The row is located by the same identifier clause that containerUpdate
					// queries.
					_database.save("Ratings", values, identifierWhere(containerRating.getIdentifier()));

					// update containers
					containerUpdate((ContainerBase)containerRating.getParent());
				} else {
					// ask for reason

					// present asking dialog
					DialogRating dialogRating = new DialogRating();
					dialogRating.setRating(containerRating);
					initializeContainerAll(dialogRating);
					// The dialog is shown through the model; nothing is saved or sent until its
					// cancel or save command runs.
					_model.setDialog(dialogRating);
				}
			}
		}
		else if(command.getObject() instanceof DialogRating) {
			DialogRating dialogRating = (DialogRating)command.getObject();

			if(command == dialogRating.getCommandCancel() || command == dialogRating.getCommandSave()) {
				// The dialog is cleared only while it is still the current one, so a newer dialog
				// stays open.
				if(_model.getDialog() == dialogRating)
					_model.setDialog(null);

				// save rating to database
				ContentValues values = new ContentValues();
				values.put("identifier", dialogRating.getRating().getIdentifier());
				values.put("isLiked", false);
				// Cancel and save both store a dislike; they differ only in the value sent to the
				// server.
				_database.save("Ratings", values, identifierWhere(dialogRating.getRating().getIdentifier()));

				// update containers
				containerUpdate((ContainerBase)dialogRating.getRating().getParent());

				// send rating to server
				ArrayList<String> parameters = new ArrayList<String>();
				// The server value is joined with commas: "0,cancelled" or
				// "0,saved,<why>,<interested>". For example a reason of "price" with interested
				// true gives "0,saved,price,1". A comma inside the reason is sent as a space so
				// the fields that follow keep their place.
				parameters.add("0");

				// send parameters
				if(command == dialogRating.getCommandCancel()) {
					// cancelled
					parameters.add("cancelled");
				}
				else {
					// save
					parameters.add("saved");

					// parameters: why
					parameters.add(dialogRating.getWhy() != null ? dialogRating.getWhy().replace(',', ' ') : "");

					// paraneters: interested
					parameters.add(dialogRating.getInterested() == null ? "" : dialogRating.getInterested() ? "1" : "0");
				}

				// Uses the same action code 3000 as a like, which sends "1" while a dislike's
				// value starts with "0".
				_model.getUser().getCommandAction().execute(new RequestAction(3000, dialogRating.getRating().getIdentifier(), TextUtils.join(",", parameters)));
			}
		}
	}
}

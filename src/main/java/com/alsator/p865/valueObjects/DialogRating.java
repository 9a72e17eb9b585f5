/*
 * Rating dialog holding a ContainerRating, a free-text reason, an interest answer, and save and
 * cancel commands. All setters store their value without notifying.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

public class DialogRating extends DialogBase {
	/* Rating Container */
	private ContainerRating _rating;
	private String _why;
	/**
	 * A boxed Boolean, so it stays null until setInterested is called, which is distinct from true
	 * or false.
	 */
	private Boolean _isInterested;

	/* Commands */
	private ICommand _commandSave;
	private ICommand _commandCancel;

	/**
	 * GETTER / SETTER
	 */
	public ICommand getCommandCancel() {
		return _commandCancel;
	}

	public void setCommandCancel(ICommand value) {
		_commandCancel = value;
	}

	public ICommand getCommandSave() {
		return _commandSave;
	}

	public void setCommandSave(ICommand value) {
		_commandSave = value;
	}

	public ContainerRating getRating() {
		return _rating;
	}

	public void setRating(ContainerRating value) {
		_rating = value;
	}


	public String getWhy() {
		return _why;
	}

	public void setWhy(String value) {
		_why = value;
	}


	public Boolean getInterested() {
		return _isInterested;
	}

	public void setInterested(Boolean value) {
		_isInterested = value;
	}
}

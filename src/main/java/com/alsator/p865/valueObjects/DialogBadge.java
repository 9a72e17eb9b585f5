/*
 * Badge dialog that holds one GameResult and one command. Both setters store their value without
 * notifying.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

public class DialogBadge extends DialogBase {
	private GameResult _result;
	private ICommand _commandArchievements;

	/**
	 * GETTER / SETTER
	 */
	public ICommand getCommandArchievements() {
		return _commandArchievements;
	}

	public void setCommandArchievements(ICommand value) {
		_commandArchievements = value;
	}

	public GameResult getResult() {
		return _result;
	}

	public void setResult(GameResult value) {
		_result = value;
	}
}

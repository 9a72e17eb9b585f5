/*
 * Abstract base for wizard steps, holding the commands for the next and skip actions. Both setters
 * only store the command and notify nothing.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

public abstract class ContainerWizardBase extends ContainerBase {
	private ICommand _commandNext;
	private ICommand _ommandSkip;

	/**
	 * GETTER / SETTER
	 */
	public ICommand getCommandNext() {
		return _commandNext;
	}

	public void setCommandNext(ICommand value) {
		_commandNext = value;
	}

	public ICommand getCommandSkip() {
		return _ommandSkip;
	}

	public void setCommandSkip(ICommand value) {
		_ommandSkip = value;
	}


}

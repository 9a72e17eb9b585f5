/*
 * Base for dialogs, adding a state, an auto-hide duration, a close command, a context object and
 * one optional PropertyChangeListener. Each three-argument notify call runs the inherited
 * notification first. It is then forwarded to that listener as a PropertyChangeEvent carrying the
 * old and new values. Only one listener is held, so setListener replaces any earlier one.
 */
package com.alsator.p865.valueObjects;

import com.alsator.p865.commands.ICommand;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class DialogBase extends ContainerBase {

	/**
	 * The listener is called after the inherited notification; with a null listener, only the
	 * inherited notification runs.
	 */
	@Override
	protected void notify(final String propertyName, Object oldValue, Object newValue) {
		super.notify(propertyName, oldValue, newValue);
		if (_listener != null)
			_listener.propertyChange(new PropertyChangeEvent(this, propertyName, oldValue, newValue));
	}

	private PropertyChangeListener _listener;
	public static final String PropertyState = "state";
	public static final int StateVisible = 1;
	public static final int StateAutoHide = 2;
	public static final int StateSaved = 3;
	public static final int StateDeleted = 4;
	public static final int StateCancelled = 5;

	private ICommand _commandClose;
	/**
	 * New dialogs start in StateVisible; the auto-hide duration below starts at 0.
	 */
	private int _state = DialogBase.StateVisible;
	private int _autoHideDuration = 0;
	private Object _context;

	/**
	 * GETTER / SETTER
	 */
	public ICommand getCommandClose() {
		return _commandClose;
	}

	public void setCommandClose(ICommand _commandClose) {
		this._commandClose = _commandClose;
	}

	public PropertyChangeListener getListener() {
		return _listener;
	}

	public void setListener(PropertyChangeListener _listener) {
		this._listener = _listener;
	}

	public int getAutoHideDuration() {
		return _autoHideDuration;
	}

	public void setAutoHideDuration(int value) {
		_autoHideDuration = value;
	}

	/**
	 * STATE PROPERTY
	 */
	public int getState() {
		return _state;
	}

	/**
	 * Notifies only when the value differs. It uses the one-argument notify, not the
	 * three-argument override above.
	 */
	public void setState(int value) {
		if (value != _state) {
			_state = value;
			notify(DialogBase.PropertyState);
		}
	}

	/**
	 * CONTEXT
	 */
	public Object getContext() {
		return _context;
	}

	public void setContext(Object _context) {
		this._context = _context;
	}
}

/*
 * Routes property change events through a PropertyChangeSupport. notify builds an event and hands
 * it to propertyChange, which fires it to listeners registered for all properties or for that
 * name. Since the class itself is a PropertyChangeListener, an instance added as a listener to
 * another observable re-fires that observable's events to its own listeners with the source
 * unchanged. isListener checks registration by identity.
 */
package jalredor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public abstract class FTObservable implements PropertyChangeListener {
	
	private PropertyChangeSupport _propertyChangeSupport;
	
	public FTObservable() {
		_propertyChangeSupport = new PropertyChangeSupport(this);
	}

	protected void notify(String propertyName) {
		// Old and new values are both null, so PropertyChangeSupport always fires this event.
		notify(propertyName, null, null);
	}

	protected void notify(String propertyName, Object oldValue, Object newValue) {
		propertyChange(new PropertyChangeEvent(this, propertyName, oldValue,
				newValue));
	}

	public void addPropertyChangeListener(PropertyChangeListener newListener) {
		_propertyChangeSupport.addPropertyChangeListener(newListener);
	}

	public void addPropertyChangeListener(String propertyName,
			PropertyChangeListener newListener) {
		_propertyChangeSupport.addPropertyChangeListener(propertyName,
				newListener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		_propertyChangeSupport.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(String propertyName,
			PropertyChangeListener listener) {
		_propertyChangeSupport.removePropertyChangeListener(propertyName,
				listener);
	}

	/**
	 * firePropertyChange skips an event whose old and new values are equal and non-null.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		_propertyChangeSupport.firePropertyChange(evt);
	}

	public boolean isListener(PropertyChangeListener listener) {
		// The unnamed list also holds name-specific listeners wrapped in
		// PropertyChangeListenerProxy, so a listener added only for one name won't match by
		// identity here.
		PropertyChangeListener[] listeners = _propertyChangeSupport
				.getPropertyChangeListeners();
		if (listeners != null) {
			for (PropertyChangeListener tempListener : listeners) {
				if (tempListener == listener)
					return true;
			}
		}
		return false;
	}

	public boolean isListener(String propertyName,
			PropertyChangeListener listener) {
		PropertyChangeListener[] listeners = _propertyChangeSupport
				.getPropertyChangeListeners(propertyName);
		if (listeners != null) {
			for (PropertyChangeListener tempListener : listeners) {
				if (tempListener == listener)
					return true;
			}
		}
		return false;
	}
}

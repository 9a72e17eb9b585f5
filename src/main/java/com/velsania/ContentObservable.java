package com.velsania;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base for change notifications through PropertyChangeSupport. It is also a listener, so
 * registering it on another observable forwards that object's events, with their original source,
 * to this object's listeners.
 */
public abstract class ContentObservable implements PropertyChangeListener
{
    private PropertyChangeSupport _propertyChangeSupport = new PropertyChangeSupport(this);


    public void notify(String propertyName) {
        notify(propertyName, null, null);
    }


    protected void notify(String propertyName, Object oldValue, Object newValue) {
        // Goes through propertyChange so that own changes and forwarded ones take one path.
        // PropertyChangeSupport skips events whose old and new values are equal and non-null; the
        // one-argument notify passes nulls, so it always fires.
        propertyChange(new PropertyChangeEvent(this, propertyName, oldValue, newValue));
    }


    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        _propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
    {
        _propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        _propertyChangeSupport.removePropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
    {
        _propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /**
     *
     * This method gets called when a bound property is changed.
     * @param event A PropertyChangeEvent object describing the event source
     *          and the property that has changed.
     *
     */
    @Override
    public void propertyChange(PropertyChangeEvent event){
        _propertyChangeSupport.firePropertyChange(event);
    }

    /**
     *
     * Checks whether the given listener is registered
     * @param l the listener to look for
     * @return true is the listener is already registered
     */
    public boolean isListener(PropertyChangeListener l){
        boolean bIsListener = false;

        // Listeners added for one property name come back wrapped in PropertyChangeListenerProxy,
        // so they never match here.
        PropertyChangeListener[] listener = _propertyChangeSupport.getPropertyChangeListeners();

        if(listener != null)
        {

            for(PropertyChangeListener listen : listener)
            {
                // Identity comparison: an equal but distinct listener object does not count.
                if (listen == l)
                {
                    bIsListener = true;
                    break;

                }
            }
        }
        return bIsListener;
    }

}

/*
 * Holds the app's shared session and UI state in a lazily created singleton: request collections,
 * the logged-in user, the current project, a stack of opened containers, a content container, an
 * optional chatbot container and the current dialog. Changes are broadcast through a
 * PropertyChangeSupport; notify builds an event and routes it through propertyChange, which is
 * also what runs when the Model is registered as a listener on another object, so such events are
 * re-fired to the Model's own listeners. Of the setters here, only setDialog raises an event.
 */
package com.alsator.p865.model;

import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ContainerChatbot;
import com.alsator.p865.valueObjects.ContainerContent;
import com.alsator.p865.valueObjects.ContainerLogin;
import com.alsator.p865.valueObjects.ContainerProject;
import com.alsator.p865.valueObjects.DialogBase;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.ObservableStack;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class Model implements PropertyChangeListener 
{
	//-------------------------------------------------------
	// 
	// Constants
	// 
	//-------------------------------------------------------
	
	public static final String PropertyContainerChatbot = "containerChatbot";
	public static final String PropertyDialog = "dialog";
	
	//-------------------------------------------------------
	// 
	// Members
	// 
	//-------------------------------------------------------
	
	private PropertyChangeSupport _propertyChangeSupport = new PropertyChangeSupport(this);
	
	/**
	 * These collections and containers are created with the Model and have no setters, so callers
	 * can keep the references their getters return.
	 */
	private ObservableCollection<Object> _requests = new ObservableCollection<Object>();
	private ObservableCollection<Object> _completedRequests = new ObservableCollection<Object>();
	private ContainerLogin _user = new ContainerLogin();
	private ContainerProject _project = new ContainerProject();
	private ObservableStack<ContainerBase> _openedContainers = new ObservableStack<ContainerBase>();
	private ContainerContent _containerContent = new ContainerContent();
	
	/**
	 * Null until setContainerChatbot is called.
	 */
	private ContainerChatbot _containerChatbot;
	
	/**
	 * Null until setDialog gives it a value.
	 */
	private DialogBase _dialog;

	//-------------------------------------------------------
	// 
	// Singleton
	// 
	//-------------------------------------------------------
	
	private static Model _instance;
	
	private Model () 
	{
		
	}
	
	/**
	 * The identity check keeps an old instance from clearing a newer singleton; afterwards
	 * getInstance builds a fresh Model, while this instance's listener methods and notify throw
	 * NullPointerException because the support object is gone.
	 */
	public void dispose ()
	{
		if (_instance == this)
		{
			_instance = null;
		}
		
		_propertyChangeSupport = null;
	}
	
	/**
	 * Synchronized so concurrent first calls all receive the same object.
	 */
	public static synchronized Model getInstance ()
	{
		if (_instance == null)
		{
			_instance = new Model();
		}
		
		return _instance;
	}
	
	//-------------------------------------------------------
	// 
	// Events
	// 
	//-------------------------------------------------------
	
	protected void notify (String name, Object oldValue, Object newValue)
	{
		// The Model itself is the event source.
		PropertyChangeEvent event = new PropertyChangeEvent(this, name, oldValue, newValue);
		
		// Going through propertyChange gives local changes and forwarded events one firing path.
		propertyChange(event);
	}
	
	public void addPropertyChangeListener (PropertyChangeListener listener)
	{
		_propertyChangeSupport.addPropertyChangeListener(listener);
	}
	
	public void addPropertyChangeListener (String name, PropertyChangeListener listener)
	{
		// Named listeners only hear events whose property name matches, for example
		// PropertyDialog.
		_propertyChangeSupport.addPropertyChangeListener(name, listener);
	}
	
	public void removePropertyChangeListener (PropertyChangeListener listener)
	{
		_propertyChangeSupport.removePropertyChangeListener(listener);
	}
	
	public void removePropertyChangeListener (String name, PropertyChangeListener listener)
	{
		_propertyChangeSupport.removePropertyChangeListener(name, listener);
	}
	
	@Override
	public void propertyChange (PropertyChangeEvent event) 
	{
		// PropertyChangeSupport skips firing when old and new values are equal and non-null, and
		// calls listeners on the current thread.
		_propertyChangeSupport.firePropertyChange(event);
	}

	//-------------------------------------------------------
	// 
	// Properties
	// 
	//-------------------------------------------------------

	public ObservableCollection<Object> getRequests ()
	{
		return _requests;
	}
	
	public ObservableCollection<Object> getCompletedRequests ()
	{
		return _completedRequests;
	}
	
	public ContainerLogin getUser ()
	{
		return _user;
	}
	
	public ContainerProject getProject ()
	{
		return _project;
	}
	
	public ObservableStack<ContainerBase> getOpenedContainers ()
	{
		return _openedContainers;
	}
	
	public ContainerContent getContainerContent ()
	{
		return _containerContent;
	}
	
	public ContainerChatbot getContainerChatbot ()
	{
		return _containerChatbot;
	}
	public void setContainerChatbot (ContainerChatbot value)
	{
		_containerChatbot = value;
	}

	
	public DialogBase getDialog ()
	{
		return _dialog;
	}
	public void setDialog (DialogBase value)
	{
		DialogBase oldValue = _dialog;
		
		// References are compared, so setting the same dialog again, or null over null, fires
		// nothing; replacing dialog A with B fires one event with old value A and new value B.
		if (value != oldValue)
		{
			_dialog = value;
			notify(PropertyDialog, oldValue, _dialog);
		}
	}

}

/*
 * ArrayList that reports additions, removals, clears and whole replacements to its registered
 * listeners after each change. Each listener is registered once and called in registration order.
 * Only the overridden methods notify; inherited mutators such as set(index, value) or
 * remove(index) change the list silently. The overrides and replace call the ArrayList base
 * directly, so each operation yields one callback per listener.
 */
package com.alsator.p865.valueObjects;

import java.util.ArrayList;
import java.util.Collection;

public class ObservableCollection<E> extends ArrayList<E> {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean add(E object) {
		boolean check = super.add(object);
		// Listeners run only when the base add reports success, which ArrayList always does.
		if (check) {
			for (IObservableCollectionListener<E> listener : _listeners)
				listener.observableCollectionDidAddObject(this, object);
		}
		return check;
	}

	@Override
	public void add(int index, E object) {
		super.add(index, object);
		// Listeners receive the inserted object but not the index where it went.
		for (IObservableCollectionListener<E> listener : _listeners)
			listener.observableCollectionDidAddObject(this, object);
	}

	@Override
	public boolean addAll(Collection<? extends E> objects) {
		boolean check = super.addAll(objects);
		// Listeners are notified whatever check is, including when an empty collection was added.
		for (IObservableCollectionListener<E> listener : _listeners)
			listener.observableCollectionDidAddObjects(this, objects);
		return check;
	}

	@Override
	public boolean remove(Object object) {
		// Removes the first equal element. Only a successful removal notifies, and listeners get
		// the argument rather than the instance that was stored.
		boolean check = super.remove(object);
		if (check) {
			for (IObservableCollectionListener<E> listener : _listeners)
				listener.observableCollectionDidRemoveObject(this, (E) object);
		}
		return check;
	}

	@Override
	public void clear() {
		// An already empty list sends no clear notification.
		if (this.size() == 0)
			return;
		super.clear();
		for (IObservableCollectionListener<E> listener : _listeners)
			listener.observableCollectionDidClear(this);
	}

/**
	* Replace entire collection with specified objects
	*/
	public void replace(Collection<? extends E> objects) {
		// The old contents are copied before the base clear so listeners can still get them. The
		// new contents are passed as this list itself, not as a copy. Example: [a, b] replaced by
		// [c] gives old [a, b] and now [c], in one replace callback with no clear or add
		// callbacks.
		ArrayList<E> objects_old = new ArrayList<E>(this);
		super.clear();
		super.addAll(objects);
		for (IObservableCollectionListener<E> listener : _listeners)
			listener.observableCollectionDidReplaceObjects(this, objects_old, this);
	}

	private ArrayList<IObservableCollectionListener<E>> _listeners = new ArrayList<IObservableCollectionListener<E>>();

	public void addListener(IObservableCollectionListener<E> listener) {
		// A listener equal to one already registered is ignored, so it is called once per change.
		if (!_listeners.contains(listener))
			_listeners.add(listener);
	}

	public void removeListener(IObservableCollectionListener<E> listener) {
		if (_listeners.contains(listener))
			_listeners.remove(listener);
	}

	/**
	 * INTERFACE: IObservableCollectionListener
	 */
	public interface IObservableCollectionListener<E> {
		void observableCollectionDidClear(ObservableCollection<E> sender);
		void observableCollectionDidAddObject(ObservableCollection<E> sender, E object);
		void observableCollectionDidAddObjects(ObservableCollection<E> sender, Collection<? extends E> objects);
		void observableCollectionDidRemoveObject(ObservableCollection<E> sender, E object);
		void observableCollectionDidReplaceObjects(ObservableCollection<E> sender, Collection<? extends E> objects_old, Collection<? extends E> objects_now);
	}
}

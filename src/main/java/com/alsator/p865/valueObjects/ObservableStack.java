/*
 * Stack that refuses duplicate elements and reports pushes, pops, pop-to operations and clears to
 * its registered listeners. peek and pop return null on an empty stack instead of throwing. Each
 * notification loop walks a snapshot of the listener list and skips any listener removed
 * meanwhile, so callbacks may add or remove listeners.
 */
package com.alsator.p865.valueObjects;

import java.util.ArrayList;
import java.util.Stack;

public class ObservableStack<E> extends Stack<E> {
	private static final long serialVersionUID = 1L;

	@Override
	public E peek() {
		// A stored null element on top is therefore indistinguishable from an empty stack.
		if (this.size() == 0)
			return null;
		return super.peek();
	}

	@Override
	public E push(E object) {
		// The check uses equals via contains. A rejected push returns null and calls no listener.
		if (this.contains(object))
			return null;		// not possible to push an object 2 times
		E result = super.push(object);
		for (IObservableStackListener<E> listener : new ArrayList<IObservableStackListener<E>>(_listeners)) {
			// The contains check skips a listener that an earlier callback in this same loop
			// removed.
			if (_listeners.contains(listener))
				listener.stackDidPushObject(this, object);
		}
		return result;
	}

	@Override
	public E pop() {
		if (this.size() == 0)
			return null;
		E object = super.pop();
		for (IObservableStackListener<E> listener : new ArrayList<IObservableStackListener<E>>(_listeners)) {
			if (_listeners.contains(listener))
				listener.stackDidPopObject(this, object);
		}
		return object;
	}

	/**
	 * Pops until the element on top equals object, leaving that element on the stack. Example:
	 * with A, B, C pushed in that order, popTo(A) removes C then B, reports them as [C, B] and
	 * leaves A on top. Listeners get one stackDidPopToObject call and no per-element pop calls.
	 * They are called even when object is already on top and the list is empty; an absent object
	 * returns with no call.
	 */
	public void popTo(E object) {
		if (this.contains(object) == false)
			return;
		ArrayList<E> oberservPoppedObjects = new ArrayList<E>();
		// Compares with equals, as the contains check above does.
		while (object == null ? this.peek() != null : !object.equals(this.peek())) {
			oberservPoppedObjects.add(this.peek());
			super.pop();            // bypasses the notifying pop()
		}

		for (IObservableStackListener<E> listener : new ArrayList<IObservableStackListener<E>>(_listeners)) {
			if (_listeners.contains(listener))
				listener.stackDidPopToObject(this, object, oberservPoppedObjects);
		}
	}

	@Override
	public void clear() {
		// An already empty stack sends no clear notification.
		if (this.size() == 0)
			return;
		super.clear();
		for (IObservableStackListener<E> listener : new ArrayList<IObservableStackListener<E>>(_listeners)) {
			if (_listeners.contains(listener))
				listener.stackDidClear(this);
		}
	}

	private ArrayList<IObservableStackListener<E>> _listeners = new ArrayList<IObservableStackListener<E>>();

	public void addListener(IObservableStackListener<E> listener) {
		if (!_listeners.contains(listener))
			_listeners.add(listener);
	}

	public void removeListener(IObservableStackListener<E> listener) {
		if (_listeners.contains(listener))
			_listeners.remove(listener);
	}

	/**
	 * INTERFACE: IObservableStackListener
	 */
	public interface IObservableStackListener<E> {
		void stackDidPushObject(ObservableStack<E> sender, E object);

		void stackDidPopObject(ObservableStack<E> sender, E object);

		void stackDidPopToObject(ObservableStack<E> sender, E toObject, ArrayList<E> poppedObjects);

		void stackDidClear(ObservableStack<E> sender);
	}
}

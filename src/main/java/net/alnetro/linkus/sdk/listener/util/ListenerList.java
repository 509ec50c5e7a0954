/*
 * Vector of listeners whose add returns false and stores nothing for null or an already contained,
 * equal object.
 */
package net.alnetro.linkus.sdk.listener.util;

import java.util.Vector;

public class ListenerList<E> extends Vector<E> {
	private static final long serialVersionUID = 9220479138680964636L;

	@Override
	public synchronized boolean add(E object) {
		if (object == null || contains(object))
			return false;
		return super.add(object);
	}
}

/*
 * Delivers each published event to the subscribed listeners in subscription order; getStream hands
 * out this same object typed as EventStream, which offers only subscribe and unsubscribe.
 */
package com.cylara.mobiaudit.util.event;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Publishes events to the listeners of its stream.
 */
public class EventSource<T> implements EventStream<T> {

	/**
	 * Publishing walks a snapshot, so listeners may subscribe or unsubscribe during delivery; the
	 * change applies from the next event, and addIfAbsent ignores repeats.
	 */
	private final CopyOnWriteArrayList<Listener<T>> listeners = new CopyOnWriteArrayList<Listener<T>>();

	public void publish(T event) {
		for (Listener<T> listener : listeners) {
			listener.onEvent(event);
		}
	}

	public EventStream<T> getStream() {
		return this;
	}

	@Override
	public void subscribe(Listener<T> listener) {
		listeners.addIfAbsent(listener);
	}

	@Override
	public void unsubscribe(Listener<T> listener) {
		listeners.remove(listener);
	}
}

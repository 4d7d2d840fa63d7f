package com.cylara.mobiaudit.util.event;

/**
 * The side of an event source that listeners subscribe to.
 */
public interface EventStream<T> {

	interface Listener<T> {
		void onEvent(T event);
	}

	void subscribe(Listener<T> listener);

	void unsubscribe(Listener<T> listener);
}

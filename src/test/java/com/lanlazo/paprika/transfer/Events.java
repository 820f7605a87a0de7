package com.lanlazo.paprika.transfer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Collects a task's (state, detailedState, value) events; run() starts it as an app does. */
final class Events implements BaseTask.OnTaskListener {
	/**
	 * states and values stay index-aligned: entry i of each belongs to the same event.
	 */
	final List<int[]> states = new ArrayList<>();
	final List<Object> values = new ArrayList<>();

	@Override
	public void onNotify(int state, int detailedState, Object value) {
		states.add(new int[] { state, detailedState });
		values.add(value);
	}

	static Events run(BaseTask task) {
		Events events = start(task);
		events.finish(task);
		return events;
	}

	static Events start(BaseTask task) {
		Events events = new Events();
		task.setOnTaskListener(events);
		task.start();
		return events;
	}

	/** Waits for the task and delivers its events. */
	Events finish(BaseTask task) {
		task.await();
		// Idling the main looper runs whatever was posted to it, so queued notifications arrive
		// before the caller inspects them.
		shadowOf(Looper.getMainLooper()).idle();
		return this;
	}

	/** Delivers events while the task runs, until one with this state and value arrives (20 s at most). */
	boolean await(int state, int detailedState, java.util.function.Predicate<Object> value) throws InterruptedException {
		// 400 rounds of 50 ms give the 20 s limit.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (find(state, detailedState, value) != NONE) return true;
			Thread.sleep(50);
		}
		return false;
	}

	boolean has(int state, int detailedState) {
		return value(state, detailedState) != NONE;
	}

	/**
	 * A unique sentinel, so an event whose value is null can be told apart from no match.
	 */
	static final Object NONE = new Object();

	/** The value of the first event with this state and detailed state, or NONE. */
	Object value(int state, int detailedState) {
		return find(state, detailedState, v -> true);
	}

	private Object find(int state, int detailedState, java.util.function.Predicate<Object> value) {
		for (int i = 0; i < states.size(); i++) {
			if (states.get(i)[0] == state && states.get(i)[1] == detailedState && value.test(values.get(i))) return values.get(i);
		}
		return NONE;
	}

	/** The detailed state of the last event. */
	int last() {
		// Throws if no event has arrived yet.
		return states.get(states.size() - 1)[1];
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		for (int[] s : states) b.append(s[0]).append('/').append(s[1]).append(' ');
		return b.toString();
	}
}

/*
 * Runs a network task on its own worker thread and posts state changes and analytics events to the
 * main thread. start() builds an EventHandler on the main looper, attaches an ApiClient and starts
 * a thread that runs run(). progress() sends the state, detailed state and values to the
 * OnTaskListener through that handler, and ERROR states also go to the analytics callbacks.
 * Cancelling sets a shared flag that runWithRetry and waitSeconds check, and disconnects the
 * session on a separate thread. The API key and the analytics callbacks are static and shared by
 * all tasks.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.CallSuper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import com.lanlazo.paprika.transfer.request.ApiClient;

public abstract class BaseTask implements Runnable {
	public static class State {
		public static final int UNKNOWN = 0;
		public static final int FINISHED = 1;
		public static final int ERROR = 2;
	}
	public static class DetailedState {
		public static final int UNKNOWN = 0;
		public static final int FINISHED_SUCCESS = 257;
		public static final int FINISHED_CANCEL = 258;
		public static final int FINISHED_ERROR = 259;

		public static final int ERROR_WRONG_API_KEY = 513;
		public static final int ERROR_SERVER_WRONG_PROTOCOL = 514;
		public static final int ERROR_SERVER_NETWORK = 515;
	}

	public static class CommonOption {
		public static final int API_SERVER = 1;
	}
	public static class Value {
	}

	/**
	 * Carries a DetailedState code that AuthBaseTask.run reports as the ERROR state; runWithRetry
	 * rethrows it at once without retrying.
	 */
	protected final class TaskException extends Exception {
		int errorCode;

		TaskException(int errorCode) {
			this.errorCode = errorCode;
		}

		TaskException(int errorCode, String msg) {
			super(msg);
			this.errorCode = errorCode;
		}
	}

	/**
	 * Must be set before start(); if it is null, start() reports ERROR_WRONG_API_KEY and starts no
	 * thread.
	 */
	protected static String apiKey;
	private static OnAnalyticsCallback analyticsCallback;
	private static OnFLAnalyticsCallback flAnalyticsCallback;

	public static void setApiKey(String key) {
		apiKey = key;
	}

	public static void setOnAnalyticsCallback(OnAnalyticsCallback callback) {
		analyticsCallback = callback;
	}

	public static void setOnFLAnalyticsCallback(OnFLAnalyticsCallback callback) {
		flAnalyticsCallback = callback;
	}

	protected Context context;
	protected URL apiUrl;
	private Object lastProgressValue;
	private int lastProgressState;
	/**
	 * The detailed state of the latest ERROR progress, or 0 before any.
	 */
	private int lastErrorDetailedState = 0;

	protected Handler eventHandler;
	protected OnTaskListener taskListener;
	protected Thread workerThread;

	protected AtomicBoolean isCancelled = new AtomicBoolean();

	protected long startTime;
	protected ApiClient session;

	protected abstract String getAnalyticsCategory();

	@CallSuper
	public String getErrorName(int errorCode) {
		String code = null;
		switch(errorCode) {
		case DetailedState.ERROR_SERVER_WRONG_PROTOCOL: code = "PROTOCOL_ERROR"; break;
		case DetailedState.UNKNOWN: code = "RETRY_EXCEEDED"; break;
		}

		return code;
	}

	protected void reportTaskError(int state, int detailedState) {
		// Only ERROR states are reported, to both callbacks, with the lowercased name from
		// stateToString.
		if(state == State.ERROR) {
			final String category = getAnalyticsCategory();

			sendAnalyticsEvent(category, "task_error", stateToString(detailedState).toLowerCase());

			Map<String,String> event = new HashMap<>();
			event.put("error", stateToString(detailedState).toLowerCase());

			sendFlurryEvent(category, event);
		}
	}

	protected void attachSession(ApiClient session) {
		// start() sets startTime just before calling this, so a new session gets the current start
		// time.
		this.session = session;
		this.session.key = apiKey;
		this.session.taskTime = startTime;
	}

	public void setApiServer(String apiServer) {
		// A malformed URL is only printed, and apiUrl keeps its previous value, which is the
		// constructor's default if nothing else was set.
		try {
			this.apiUrl = new URL(apiServer);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	protected final void sendAnalyticsEvent(String category, String action, String label) {
		sendAnalyticsEvent(category, action, label, 0);
	}

	protected final void sendAnalyticsEvent(String category, String action, String label, long value) {
		// The long parameter is boxed as a Long, which EventHandler casts objs[3] back to.
		eventHandler.obtainMessage(EventHandler.MESSAGE_ANALYTICS, new Object[] { category, action, label, value }).sendToTarget();

	}

	protected final void sendFlurryEvent(String category, Map<String, String> event) {
		eventHandler.obtainMessage(EventHandler.MESSAGE_FL_ANALYTICS, new Object[] { category, event }).sendToTarget();
	}

	/**
	 * Calls the block up to three times, waiting 3 seconds between tries; TaskException is never
	 * retried. For example, two IOExceptions and then a success move count from 1 to 3 and return
	 * on the third call, while a third failure is rethrown. If cancel() is set between tries, the
	 * loop ends and the method returns normally.
	 */
	protected final void runWithRetry(Callable<Void> block) throws Exception {
		final int retryCount = 3;
		int count = 1;

		while(!isCancelled.get()) {
			try {
				block.call();
				return;
			} catch (final TaskException e) {
				throw e;
			} catch (final Exception e) {
				if(count >= retryCount || isCancelled.get()) {
					throw e;
				} else {
					waitSeconds(3);
				}
				++count;
			}
		}
	}

	protected final Context getContext() {
		return context;
	}

	public Object getValue(int what) {
		return null;
	}

	public boolean requiresLogin() {
		return false;
	}

	public void setOption(int what, Object value) {
		if(what == CommonOption.API_SERVER) {
			setApiServer((String)value);
		}
	}

	public static interface IOption {
		String getApiServer();
	}

	public void setOptionValues(IOption options) {
		if(options.getApiServer() != null) {
			setApiServer(options.getApiServer());
		}
	}

	public interface OnAnalyticsCallback {
		void onEvent(String category, String action, String label, long value);
	}

	public interface OnFLAnalyticsCallback {
		void onEvent(String category, Map<String,String> event);
	}

	/**
	 * Runs on the looper it is given, which is the main looper from start(). It keeps the listener
	 * and analytics callback captured at start(), but reads the second analytics callback from the
	 * static field when each message is delivered.
	 */
	static final class EventHandler extends Handler {
		static final int MESSAGE_NOTIFY = 1;
		static final int MESSAGE_ANALYTICS = 2;
		static final int MESSAGE_FL_ANALYTICS = 3;

		private BaseTask.OnTaskListener taskListener;
		private BaseTask.OnAnalyticsCallback analyticsCallback;

		EventHandler(Looper looper, BaseTask.OnTaskListener taskListener, BaseTask.OnAnalyticsCallback analyticsCallback) {
			super(looper);

			this.taskListener = taskListener;
			this.analyticsCallback = analyticsCallback;
		}

		@Override
		public final void handleMessage(Message msg) {
			switch(msg.what) {
			case MESSAGE_NOTIFY: {
				if(taskListener != null) {
					Object[] objs = (Object[])msg.obj;
					// A message with too few elements is ignored.
					if(objs.length >= 3) {
						final int state = (Integer)objs[0];
						final int detailedState = (Integer)objs[1];
						final Object values = objs[2];

						taskListener.onNotify(state, detailedState, values);
					}
				}
			} break;
			case MESSAGE_ANALYTICS: {
				if(analyticsCallback != null) {
					Object[] objs = (Object[])msg.obj;
					if(objs.length >= 4) {
						final String category = (String)objs[0];
						final String action = (String)objs[1];
						final String label = (String)objs[2];
						final long value = (Long)objs[3];
						analyticsCallback.onEvent(category, action, label, value);
					}
				}
			} break;
			case MESSAGE_FL_ANALYTICS: {
				if(flAnalyticsCallback != null) {
					Object[] objs = (Object[])msg.obj;
					if(objs.length >= 2) {
						final String category = (String)objs[0];
						@SuppressWarnings("unchecked")
						final Map<String, String> event = (Map<String,String>)objs[1];
						flAnalyticsCallback.onEvent(category, event);
					}
				}
			} break;
			}
		}
	}

	public interface OnTaskListener {
		void onNotify(int state, int detailedState, Object values);
	}

	/**
	 * Sets the default API server; setOption or setOptionValues can replace it before start().
	 */
	public BaseTask(Context context) {
		this.context = context;
		setApiServer("https://api.transfer.example/api/v1/");
	}

	/**
	 * Blocks until the worker thread ends and then clears it, which lets start() run again. An
	 * interrupt is printed and the thread is cleared anyway.
	 */
	public void await() {

		if(workerThread == null) return;

		try {
			workerThread.join();
		} catch(InterruptedException e) {
			e.printStackTrace();
		}

		workerThread = null;
	}

	/**
	 * Sleeps one second at a time so that cancel() cuts a wait short within about a second;
	 * interrupts are printed and the loop goes on.
	 */
	protected final void waitSeconds(int second) {
		for(int i = 0; i < second; ++i) {
			if(isCancelled.get()) break;
			try {
				Thread.sleep(1000);
			} catch(InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void cancel() {
		isCancelled.set(true);
		if(session != null) {
			// Disconnecting on a new thread keeps the caller, such as the main thread, from
			// blocking while the connection closes.
			new Thread(new Runnable() {
				@Override
				public final void run() {
					session.disconnect();
				}
			}).start();
		}
	}

	protected final boolean hasPendingMessages() {
		return eventHandler.hasMessages(EventHandler.MESSAGE_NOTIFY);
	}

	protected void progress(int state, int detailedState) {
		progress(state, detailedState, null);
	}

	/**
	 * Safe to call from the worker thread because delivery happens on the handler's looper. It
	 * needs eventHandler, which start() creates before any progress call.
	 */
	protected void progress(int state, int detailedState, Object values) {

		if(!(detailedState == lastProgressState && values == lastProgressValue)) {
			lastProgressState = detailedState;
			lastProgressValue = values;
		}

		if(state == State.ERROR) {
			lastErrorDetailedState = detailedState;
		}

		eventHandler.obtainMessage(EventHandler.MESSAGE_NOTIFY, new Object[] { state, detailedState, values }).sendToTarget();
		reportTaskError(state, detailedState);
	}

	public int getLastErrorDetailedState() {
		return lastErrorDetailedState;
	}

	public void start() {
		final Looper looper = Looper.getMainLooper();

		// A task whose worker thread is still set, because it was started and never awaited,
		// reports FINISHED_ERROR and does not start again.
		if(workerThread != null) {
			progress(State.FINISHED, DetailedState.FINISHED_ERROR);
			return;
		}

		// Created before the missing-key error below, because progress posts to it.
		eventHandler = new EventHandler(looper, taskListener, analyticsCallback);
		isCancelled.set(false);

		final boolean hasApiKey = (apiKey != null);
		if (hasApiKey) {
			startTime = System.currentTimeMillis();

			// A session attached earlier is reused.
			if(session == null) {
				attachSession(new ApiClient());
			}

			workerThread = new Thread(this);
			workerThread.start();
		} else {
			progress(State.ERROR, BaseTask.DetailedState.ERROR_WRONG_API_KEY);
			progress(State.FINISHED, DetailedState.FINISHED_ERROR);
		}
	}

	/**
	 * Does nothing here; AuthBaseTask overrides this and the getter to hold its token value.
	 */
	public void setAuthTokenValue(AuthTokenValue authTokenValue) {
	}

	public AuthTokenValue getAuthTokenValue() {
		return null;
	}

	public void setOnTaskListener(OnTaskListener taskListener) {
		this.taskListener = taskListener;
	}

	@CallSuper
	public String stateToString(int state) {
		String str = null;
		switch(state) {
		case State.UNKNOWN: str = "UNKNOWN"; break;
		case State.FINISHED: str = "FINISHED"; break;
		case State.ERROR: str = "ERROR"; break;
		case DetailedState.FINISHED_SUCCESS: str = "FINISHED_SUCCESS"; break;
		case DetailedState.FINISHED_CANCEL: str = "FINISHED_CANCEL"; break;
		case DetailedState.FINISHED_ERROR: str = "FINISHED_ERROR"; break;
		case DetailedState.ERROR_WRONG_API_KEY: str = "ERROR_WRONG_API_KEY"; break;
		case DetailedState.ERROR_SERVER_WRONG_PROTOCOL: str = "ERROR_SERVER_WRONG_PROTOCOL"; break;
		case DetailedState.ERROR_SERVER_NETWORK: str = "ERROR_SERVER_NETWORK"; break;
		}

		return str;
	}
}

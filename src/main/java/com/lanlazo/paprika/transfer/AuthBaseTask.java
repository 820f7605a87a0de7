/*
 * Adds device and user login on top of the base task before a subclass's request runs. run()
 * checks the login requirement, then runAuthenticated() runs a loop inside runWithRetry:
 * ensureLoggedIn() gets a token (device/create, auth/device, then auth/user when a user id is
 * stored, then device/update), and doRequest() makes the subclass call. Every instance starts with
 * one AuthTokenValue shared across the process, and its lock lets only one login sequence run at a
 * time. The HTTP status left on the session decides whether a failure clears credentials, retries,
 * or becomes a TaskException code.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import com.lanlazo.paprika.transfer.local.DeviceInfo;
import com.lanlazo.paprika.transfer.request.ApiClient;

public abstract class AuthBaseTask extends BaseTask {
	public static class DetailedState extends BaseTask.DetailedState {
		public final static int ERROR_REQUIRED_LOGIN = 517;
		public final static int ERROR_SERVER_AUTHENTICATAION = 518;
		public final static int PREPARING_UPDATED_DEVICE_ID = 2561;
		public final static int PREPARING_UPDATED_AUTH_TOKEN = 2562;
	}
	public static class State extends BaseTask.State {
		public final static int PREPARING = 10;
	}
	/**
	 * Keys for setOption(); their values are cast to String there.
	 */
	public static class Option extends CommonOption {
		public static final int PUSH_ID = 17;
		public static final int ONESIGNAL_ID = 18;
		public static final int PROFILE_NAME = 19;
	}
	
	/**
	 * Created by the first constructor and handed to each later instance, so tasks share token and
	 * credentials unless setAuthTokenValue replaces the value for one task.
	 */
	private static AuthTokenValue sharedTokenValue;
	
	/**
	 * Set by updateDevice() for subclasses to read.
	 */
	protected JSONObject deviceUpdateResponse;
	protected AuthTokenValue authTokenValue;

	private String pushId;
	private String oneSignalId;
	private String profileName;

	AuthBaseTask(Context context) {
		super(context);

		// Locking keeps two tasks built on different threads from each creating their own shared
		// value.
		synchronized(AuthTokenValue.class) {
			if(sharedTokenValue == null) {
				sharedTokenValue = new PreferenceAuthToken(context);
			}
		}
		authTokenValue = sharedTokenValue;
	}

	/**
	 * Stores the device id and password returned by device/create; a field missing from the
	 * response becomes null through optString, and the device then still counts as unregistered.
	 */
	private void registerDevice() throws IOException, JSONException {
		DeviceInfo deviceInfo = DeviceInfo.getInstance(getContext());
		JSONObject param = new JSONObject();
		param.put("profile_name", profileName);
		param.put("push_id", pushId);
		param.put("onesignal_id", oneSignalId);

		JSONObject response = session.requestObjectWithExtras(new URL(apiUrl, "device/create"), param, deviceInfo);

		String deviceId = response.optString("device_id", null);
		String pass = response.optString("password", null);

		authTokenValue.setDeviceCredentials(deviceId, pass);
		progress(State.PREPARING, DetailedState.PREPARING_UPDATED_DEVICE_ID, deviceId);
	}

	/**
	 * Trades the Android ID for an access token; a response without access_token leaves the token
	 * unchanged. A 401 clears the device credentials and token instead of failing, so
	 * ensureLoggedIn can fall back to registering again. Any other I/O error propagates.
	 */
	private void authenticateDevice() throws IOException, JSONException {
		try {
			JSONObject param = new JSONObject();
			param.put("device_uid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

			JSONObject response = session.requestObjectWithExtras(new URL(apiUrl, "auth/device"), param);

			if(response.has("access_token")) {
				final String token = response.getString("access_token");
				authTokenValue.token = token;
				progress(State.PREPARING, DetailedState.PREPARING_UPDATED_AUTH_TOKEN, token);
			}
		} catch (IOException e) {
			if (session.responseCode == 401) {
				authTokenValue.setDeviceCredentials(null, null);
				authTokenValue.token = null;
			} else {
				throw e;
			}
		}
	}

	/**
	 * A failure with status 401 returns without error; the token is cleared only when the request
	 * succeeds.
	 */
	protected final void logout() throws IOException, JSONException {
		try {
			session.requestObjectWithExtras(new URL(apiUrl, "auth/logout"), null);
			authTokenValue.token = null;
		} catch(IOException e) {
			if(session.responseCode != 401) {
				throw e;
			}
		}
	}

	@Override
	protected final void attachSession(ApiClient session) {
		super.attachSession(session);
		session.setAuthToken(authTokenValue);
	}

	/**
	 * Sends the same fields as registerDevice; ensureLoggedIn calls it at the end of each fresh
	 * login.
	 */
	protected final void updateDevice() throws IOException, JSONException {
		DeviceInfo deviceInfo = DeviceInfo.getInstance(getContext());

		JSONObject param = new JSONObject();
		param.put("profile_name", profileName);
		param.put("push_id", pushId);
		param.put("onesignal_id", oneSignalId);
		deviceUpdateResponse = session.requestObjectWithExtras(new URL(apiUrl, "device/update"), param, deviceInfo);
	}

	protected abstract void doRequest() throws TaskException, IOException, JSONException;

	/**
	 * The status of the last response on the session, read in catch blocks right after a failed
	 * request.
	 */
	protected int getHttpStatus() {
		return session.responseCode;
	}

	/**
	 * Does nothing while a token is held. With no device id it registers and then authenticates.
	 * With a stored device id it authenticates first and registers only if that yields no token,
	 * for example after a 401 cleared the credentials. Then a stored user id upgrades the login to
	 * a user token.
	 */
	protected void ensureLoggedIn() throws IOException, JSONException {
		boolean locked = false;

		try {
			// Waits up to 30 seconds for another task's login. On timeout or interrupt, locked
			// stays false and the sequence runs anyway; finally unlocks only when the lock was
			// taken.
			locked = authTokenValue.lock.tryLock(30, TimeUnit.SECONDS);
		} catch(InterruptedException e) {
			e.printStackTrace();
		}

		try {
			// Checked after waiting for the lock, so a task queued behind another's login reuses
			// the token that login produced.
			if(authTokenValue.getToken() == null) {
				if(authTokenValue.getDeviceId() == null) {
					registerDevice();
					authenticateDevice();
				} else {
					authenticateDevice();
					if(authTokenValue.getToken() == null) {
						registerDevice();
						authenticateDevice();
					}
				}

				if (authTokenValue.getUserId() != null) {
					try {
						try {
							JSONObject param = new JSONObject();
							param.put("user_id", authTokenValue.getUserId());
							param.put("password", authTokenValue.password);

							JSONObject response = session.requestObjectWithExtras(new URL(apiUrl, "auth/user"), param);

							if(response.has("access_token")) {
								final String token = response.getString("access_token");
								authTokenValue.token = token;
								progress(State.PREPARING, DetailedState.PREPARING_UPDATED_AUTH_TOKEN, token);
							}
						} catch(IOException e) {
							// The stored user credentials were rejected, so they are cleared. The
							// outer catch takes the TaskException and the login carries on with
							// the device token.
							if(session.responseCode == 401) {
								authTokenValue.setUserCredentials(null, null);
								throw new TaskException(DetailedState.ERROR_SERVER_AUTHENTICATAION, e.getMessage());
							} else {
								throw e;
							}
						}
					} catch(TaskException e) {
					}
				}
				// Runs after every fresh login, even when the user step was skipped or rejected.
				updateDevice();
			}
		} finally {
			if(locked) {
				authTokenValue.lock.unlock();
			}
		}
	}

	/**
	 * JSON errors become a protocol error. I/O errors are classed by the last status: 401 as
	 * server authentication, 403 as wrong API key, anything else as a network error.
	 * TaskExceptions pass through unchanged, and any other exception becomes UNKNOWN.
	 */
	protected void runAuthenticated() throws TaskException {
		try {
			runWithRetry(new Callable<Void>() {
				@Override
				public Void call() throws TaskException, IOException, JSONException {
					// Reset on each runWithRetry attempt, because each call of the callable starts
					// from zero.
					long lastAuthTime = 0;

					while(!isCancelled.get()) {
						ensureLoggedIn();

						// Checked again after login because a 401 from auth/user clears the user
						// id.
						if(requiresLogin() && TextUtils.isEmpty(authTokenValue.getUserId())) {
							throw new TaskException(DetailedState.ERROR_REQUIRED_LOGIN);
						}

						try {
							doRequest();
							break;
						} catch (IOException e) {
							// on 401 drop the token and retry, at most once every five minutes
							if(getHttpStatus() == 401 && System.currentTimeMillis() - lastAuthTime > 1000 * 60 * 5) {
								// Clearing the token makes the next ensureLoggedIn log in from
								// scratch. Starting from lastAuthTime 0, the first 401 passes the
								// 300000 ms check; a second 401 within five minutes in the same
								// call is rethrown.
								authTokenValue.token = null;
								lastAuthTime = System.currentTimeMillis();
							} else {
								throw e;
							}
						}
					}

					return null;
				}
			});
		} catch(JSONException e) {
			throw new TaskException(BaseTask.DetailedState.ERROR_SERVER_WRONG_PROTOCOL, e.getMessage());
		} catch(IOException e) {
			// Reached once runWithRetry stops retrying, after the third failed attempt or on
			// cancel.
			switch(getHttpStatus()) {
				case 401: throw new TaskException(DetailedState.ERROR_SERVER_AUTHENTICATAION, e.getMessage());
				case 403: throw new TaskException(BaseTask.DetailedState.ERROR_WRONG_API_KEY, e.getMessage());
				default: throw new TaskException(BaseTask.DetailedState.ERROR_SERVER_NETWORK, e.getMessage());
			}
		} catch(TaskException e) {
			throw e;
		} catch(Exception e) {
			e.printStackTrace();
			throw new TaskException(BaseTask.DetailedState.UNKNOWN, e.getMessage());
		}
	}

	@Override
	public AuthTokenValue getAuthTokenValue() {
		return authTokenValue;
	}

	@Override
	public void run() {
		// Stops before any network access when the task needs a user and none is stored.
		if(requiresLogin() && TextUtils.isEmpty(authTokenValue.getUserId())) {
			progress(State.ERROR, DetailedState.ERROR_REQUIRED_LOGIN);
			progress(State.FINISHED, DetailedState.FINISHED_ERROR);
			return;
		}

		try {
			runAuthenticated();
			// runWithRetry() and the request loop return normally once cancel() is called.
			progress(State.FINISHED, isCancelled.get() ? DetailedState.FINISHED_CANCEL : DetailedState.FINISHED_SUCCESS);
		} catch (BaseTask.TaskException e) {
			// Errors that come after cancel() are reported as a cancel, not as an error.
			if(isCancelled.get()) {
				progress(State.FINISHED, DetailedState.FINISHED_CANCEL);
			} else {
				progress(State.ERROR, e.errorCode);
				progress(State.FINISHED, DetailedState.FINISHED_ERROR);
			}
		}
	}

	@Override
	public void setAuthTokenValue(AuthTokenValue authTokenValue) {
		this.authTokenValue = authTokenValue;
	}

	@Override
	public void setOption(int what, Object value) {
		// The base class handles API_SERVER first; a value that is not a String makes the cast
		// throw ClassCastException.
		super.setOption(what, value);

		switch(what) {
		case Option.PUSH_ID: pushId = (String)value; break;
		case Option.ONESIGNAL_ID: oneSignalId = (String)value; break;
		case Option.PROFILE_NAME: profileName = (String)value; break;
		}
	}

	public static interface IOption extends BaseTask.IOption {
		String getPushId();
		String getOneSignalId();
		String getProfileName();
	}

	@Override
	public void setOptionValues(BaseTask.IOption options) {
		super.setOptionValues(options);

		// Only options that implement this IOption carry these fields; here a null getter result
		// overwrites an earlier value.
		if(options instanceof AuthBaseTask.IOption) {
			AuthBaseTask.IOption authOptions = (AuthBaseTask.IOption)options;

			profileName = authOptions.getProfileName();
			pushId = authOptions.getPushId();
			oneSignalId = authOptions.getOneSignalId();
		}
	}

	@Override
	public String stateToString(int state) {
		String str = null;
		switch(state) {
		case State.PREPARING: str = "PREPARING"; break;
		case DetailedState.ERROR_REQUIRED_LOGIN: str = "ERROR_REQUIRED_LOGIN"; break;
		case DetailedState.ERROR_SERVER_AUTHENTICATAION: str = "ERROR_SERVER_AUTHENTICATAION"; break;
		case DetailedState.PREPARING_UPDATED_DEVICE_ID: str = "PREPARING_UPDATED_DEVICE_ID"; break;
		case DetailedState.PREPARING_UPDATED_AUTH_TOKEN: str = "PREPARING_UPDATED_AUTH_TOKEN"; break;
		}

		if(str == null) str = super.stateToString(state);

		return str;
	}
}

package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;

import lombok.SneakyThrows;

public class LogoutUserTask extends AuthBaseTask {

	/**
	 * Clears the stored credentials only after the server call succeeds.
	 */
	public LogoutUserTask(Context context) {
		super(context);
	}

	@Override
	protected final void doRequest() {
	}

	@Override
	@SneakyThrows
	protected final void runAuthenticated() {

		try {
			logout();
		} catch (JSONException e) {
			// A JSON failure maps to ERROR_SERVER_WRONG_PROTOCOL and an I/O failure to
			// ERROR_SERVER_NETWORK; in both cases the credentials are left as they were.
			throw new TaskException(DetailedState.ERROR_SERVER_WRONG_PROTOCOL, e.getMessage());
		} catch (IOException e) {
			throw new TaskException(DetailedState.ERROR_SERVER_NETWORK, e.getMessage());
		}

		this.authTokenValue.setUserCredentials(null, null);
		super.runAuthenticated();
	}

	@Override
	protected String getAnalyticsCategory() {
		return "task_logout_user";
	}

}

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
			// A JSON failure maps to 514 and an I/O failure to 515; in both cases the credentials
			// are left as they were.
			throw new TaskException(514, e.getMessage());
		} catch (IOException e) {
			throw new TaskException(515, e.getMessage());
		}

		this.authTokenValue.setUserCredentials(null, null);
		super.runAuthenticated();
	}

	@Override
	protected String getAnalyticsCategory() {
		return "task_logout_user";
	}

}

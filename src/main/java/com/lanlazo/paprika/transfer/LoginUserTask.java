/*
 * Logs a user in by writing the given credentials into the shared auth token and relying on
 * AuthBaseTask's authenticated run; doRequest is empty, so nothing is requested beyond
 * authentication itself.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import lombok.SneakyThrows;

public class LoginUserTask extends AuthBaseTask {
	
	public static class DetailedState extends AuthBaseTask.DetailedState {
		public static final int ERROR_USER_AUTHENTICATAION = 522;
	}
	
	public LoginUserTask(Context context, String userId, String userPw) {
		super(context);
		// A differing user id or password clears the cached token so it is not reused with the new
		// credentials.
		if (!userId.equals(authTokenValue.getUserId()) || !userPw.equals(authTokenValue.password)) {
			this.authTokenValue.token = null;
			this.authTokenValue.setUserCredentials(userId, userPw);
		}
	}
	
	@Override
	protected final void doRequest() {
	}
	
	@Override
	@SneakyThrows
	protected final void runAuthenticated() {
		super.runAuthenticated();
		
		// A null user id after the base run counts as failed login; @SneakyThrows lets the checked
		// TaskException leave undeclared.
		if (authTokenValue.getUserId() == null) {
			throw new TaskException(DetailedState.ERROR_USER_AUTHENTICATAION, null);
		}
	}
	
	@Override
	protected String getAnalyticsCategory() {
		return "task_login_user";
	}
	
	@Override
	public String stateToString(int state) {
		switch (state) {
			case DetailedState.ERROR_USER_AUTHENTICATAION: {
				return "ERROR_USER_AUTHENTICATAION";
			}
			default: {
				return super.stateToString(state);
			}
		}
	}
	
}

/*
 * Registers an account by posting the user id, password and name to user/register. doRequest then
 * turns a known error string in the response into a specific DetailedState code. Any other error
 * string, or none, lets doRequest return normally, so success is the absence of those four errors.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 
 * User registration task
 * 
 */
public class RegisterUserTask extends AuthBaseTask {
	
	/**
	 * Codes 522 to 525 overlap the values other tasks use, so read them only together with this
	 * task class.
	 */
	public static class DetailedState extends AuthBaseTask.DetailedState {
		public static final int ERROR_EXIST_USER_ID = 522;
		public static final int ERROR_EXIST_USER_EMAIL = 523;
		public static final int ERROR_INVALID_USER_ID = 524;
		public static final int ERROR_INVALID_USER_PASSWORD = 525;
	}
	
	private String userId;
	private String password;
	private String userName;
	
	public RegisterUserTask(Context context, String userId, String password, String userName) {
		super(context);
		this.userId = userId;
		this.password = password;
		this.userName = userName;
	}
	
	@Override
	protected final void doRequest() throws TaskException, IOException, JSONException {
		JSONObject params = new JSONObject();
		// org.json's put with a null value removes the key, so null arguments are left out of the
		// request body.
		params.put("user_id", this.userId);
		params.put("password", this.password);
		params.put("user_name", this.userName);
		
		JSONObject result = this.session.requestObjectWithExtras(new URL(apiUrl, "user/register"), params);
		// Null when the response has no error field.
		String error = result.optString("error", null);
		
		// Calling equals on the literal keeps a null error from throwing.
		if ("exist_user_id".equals(error)) {
			throw new TaskException(DetailedState.ERROR_EXIST_USER_ID);
		} else if ("exist_email".equals(error)) {
			throw new TaskException(DetailedState.ERROR_EXIST_USER_EMAIL);
		} else if ("invalid_user_id".equals(error)) {
			throw new TaskException(DetailedState.ERROR_INVALID_USER_ID);
		} else if ("invalid_password".equals(error)) {
			throw new TaskException(DetailedState.ERROR_INVALID_USER_PASSWORD);
		}
	}
	
	/* override */
	
	@Override
	protected String getAnalyticsCategory() {
		return "task_register_user";
	}
	
	@Override
	public String stateToString(int state) {
		switch(state) {
		// Names this task's four codes and passes any other code to the base class.
		case DetailedState.ERROR_EXIST_USER_ID:			return "ERROR_EXIST_USER_ID";
		case DetailedState.ERROR_EXIST_USER_EMAIL:		return "ERROR_EXIST_USER_EMAIL";
		case DetailedState.ERROR_INVALID_USER_ID:		return "ERROR_INVALID_USER_ID";
		case DetailedState.ERROR_INVALID_USER_PASSWORD:	return "ERROR_INVALID_USER_PASSWORD";
		default:										return super.stateToString(state);
		}
	}
}

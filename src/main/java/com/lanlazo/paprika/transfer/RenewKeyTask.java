/*
 * Renews a key through key/renew/<id> and records the new key, the server's update time and an
 * expiry expressed in device-clock seconds. On an IOException, the session's response code selects
 * the error: 404, 403 and 400 map to specific codes, and anything else is rethrown. A response
 * without a key also fails with ERROR_NO_EXIST_KEY. The three results are read back through
 * getValue.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 
 * Renew key task
 * 
 */
public class RenewKeyTask extends AuthBaseTask {
	
	public static class DetailedState extends AuthBaseTask.DetailedState {
		public static final int ERROR_NO_EXIST_KEY = 522;
		public static final int ERROR_INVALID_PERMISSION = 523;
		public static final int ERROR_INVALID_TYPE = 524;
	}
	
	public static class Value extends BaseTask.Value {
		public static final int RENEWED_KEYS = 256;
		public static final int RENEWED_TIMEOUT = 257;
		public static final int UPDATED_TIME = 258;
	}
	
	private String keyId;
	private String key;
	private long renewedTimeout;
	private long updatedTime;
	
	public RenewKeyTask(Context context, String keyId) {
		super(context);
		this.keyId = keyId;
		// Stays 0 until a renewal response carries a key.
		this.renewedTimeout = 0;
	}

	@Override
	protected final void doRequest() throws TaskException, IOException, JSONException {
		try {
			URL url = new URL(apiUrl, "key/renew/" + URLEncoder.encode(this.keyId, "UTF-8"));
			JSONObject jsonobject = this.session.requestObjectWithExtras(url, null);
			
			String newKey = jsonobject.optString("key", null);
			
			if (newKey != null) {
				this.key = newKey;
				// optLong gives 0 when updated_time is absent.
				this.updatedTime = jsonobject.optLong("updated_time");
				// Moves the server's remaining lifetime onto the device clock; with expires_time
				// 1000, updated_time 400 and a local time of 10000 s, the result is 600 + 10000 =
				// 10600.
				this.renewedTimeout = (jsonobject.optLong("expires_time") - this.updatedTime) + (System.currentTimeMillis() / 1000);
			}
		} catch (IOException e) {
			// Read after the failure, so it reflects the response that made the request throw.
			int responseCode = this.session.responseCode;
			
			if (responseCode == 404) {
				throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY, e.getMessage());
			} else if (responseCode == 403) {
				throw new TaskException(DetailedState.ERROR_INVALID_PERMISSION, e.getMessage());
			} else if (responseCode == 400) {
				throw new TaskException(DetailedState.ERROR_INVALID_TYPE, e.getMessage());
			} else {
				throw e;
			}
		}
		
		// key is set only from a response field, so null here means the response had no key.
		if (this.key == null) {
			throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
		}
	}
	
	/* override */
	
	@Override
	protected String getAnalyticsCategory() {
		return "task_renew_key";
	}
	
	@Override
	public String stateToString(int state) {
		switch(state) {
		case DetailedState.ERROR_NO_EXIST_KEY:			return "ERROR_NO_EXIST_KEY";
		case DetailedState.ERROR_INVALID_PERMISSION:	return "ERROR_INVALID_PERMISSION";
		case DetailedState.ERROR_INVALID_TYPE:			return "ERROR_INVALID_TYPE";
		default:										return super.stateToString(state);
		}
	}
	
	@Override
	public Object getValue(int id) {
		switch(id) {
		case Value.RENEWED_KEYS:		return key;
		// The long fields come back boxed as Long objects.
		case Value.RENEWED_TIMEOUT:		return renewedTimeout;
		case Value.UPDATED_TIME:		return updatedTime;
		default:						return super.getValue(id);
		}
	}
}

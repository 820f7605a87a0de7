/*
 * Sends a key to another device by requesting key/push/<encoded key>/<deviceId> with an optional
 * comment and Base64 thumbnail. The server confirms delivery by returning "received_device_id"; a
 * missing confirmation or a 404 becomes ERROR_SEND_KEY_FAILED, while other I/O and JSON errors
 * propagate.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PushKeyTask extends AuthBaseTask {

	public class Value extends BaseTask.Value {
		public static final int IS_ACCEPT = 0x100;
	}

	public enum KeyResponse {
		ACCEPT, REJECT, NO_RESPONSE;
	}

	public static class DetailedState extends AuthBaseTask.DetailedState {
		public static final int ERROR_SEND_KEY_FAILED = 522;
	}

	/**
	 * Three states read by getValue: null is NO_RESPONSE, true ACCEPT, false REJECT.
	 */
	private Boolean accepted;
	private String key;
	private String deviceId;
	private String comment;
	private String thumbnail;

	public PushKeyTask(Context context, String key, String deviceId, String comment, byte[] thumbnail) {
		super(context);
		this.key = key;
		this.deviceId = deviceId;
		this.comment = comment;
		if (thumbnail != null) {
			// NO_WRAP keeps the Base64 on one line; a null thumbnail leaves the field null, and
			// org.json's put with a null value leaves "thumbnail" out of the body, as it does for
			// a null comment.
			this.thumbnail = Base64.encodeToString(thumbnail, Base64.NO_WRAP);
		}
	}

	@Override
	protected final void doRequest() throws TaskException, IOException, JSONException {
		try {
			JSONObject body = new JSONObject();

			body.put("comment", comment);
			body.put("thumbnail", thumbnail);

			// The key is URL-encoded because it becomes a path segment, while deviceId is inserted
			// unchanged.
			String keyEncoded = URLEncoder.encode(key, "UTF-8");

			// Key "a/b" and device "d1" give "key/push/a%2Fb/d1", resolved against apiUrl.
			String path = "key/push/" + keyEncoded + "/" + deviceId;
			URL url = new URL(apiUrl, path);

			JSONObject res = session.requestObjectWithExtras(url, body);

			String received = res.optString("received_device_id", null);
			if (received == null) {
				throw new TaskException(DetailedState.ERROR_SEND_KEY_FAILED);
			}

		} catch (IOException e) {
			// 404 Not found
			if (session.responseCode == 404) {
				// Only a 404 is turned into a send failure; every other I/O error is rethrown
				// unchanged below.
				throw new TaskException(DetailedState.ERROR_SEND_KEY_FAILED);
			}
			throw e;
		}
	}

	@Override
	protected String getAnalyticsCategory() {
		return "task_push_key";
	}

	@Override
	public Object getValue(int key) {
		switch (key) {
			case Value.IS_ACCEPT:
				return accepted == null ? KeyResponse.NO_RESPONSE : accepted ? KeyResponse.ACCEPT : KeyResponse.REJECT;
			default:
				return super.getValue(key);
		}

	}

	@Override
	public String stateToString(int state) {
		switch (state) {
			case DetailedState.ERROR_SEND_KEY_FAILED:
				return "ERROR_SEND_KEY_FAILED";
			default:
				return super.stateToString(state);
		}
	}
}

/*
 * Deletes one or more keys through the logged-in flow and exposes the keys the server confirmed as
 * DETECTED_KEYS. A single key goes in the key/delete URL path; several are posted as a JSON array,
 * and each result entry with code 200 counts as deleted. A 404, or a single-key response without a
 * key field, becomes ERROR_NO_EXIST_KEY.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteKeyTask extends AuthBaseTask {
	public static class Value extends BaseTask.Value {
		public static final int DETECTED_KEYS = 256;
	}
	public static class DetailedState extends AuthBaseTask.DetailedState {
		public final static int ERROR_NO_EXIST_KEY = 522;
	}

	private String[] keys;
	private String[] detectedKeys;

	public DeleteKeyTask(Context context, String key) {
		super(context);
		keys = new String[1];
		keys[0] = key;
	}

	public DeleteKeyTask(Context context, String[] keys) {
		super(context);
		this.keys = keys;
	}

	@Override
	protected final void doRequest() throws TaskException, IOException, JSONException {
		try {
			if(keys.length == 1) {
				// UTF-8 URL encoding keeps characters such as spaces or '/' inside one path
				// segment.
				URL url = new URL(apiUrl, "key/delete/" + URLEncoder.encode(keys[0], "UTF-8"));

				JSONObject response = session.requestObjectWithExtras(url, null);
				String key = response.optString("key", null);
				if(key != null) {
					detectedKeys = new String[] { key };
				}
			} else {
				URL url = new URL(apiUrl, "key/delete");

				JSONObject param = new JSONObject();
				final JSONArray array = new JSONArray();
				for(String key : keys) {
					array.put(key);
				}
				param.put("keys", array);
				JSONArray response = session.requestArray(url, param);

				List<String> deletedKeys = new ArrayList<>();
				final int length = response.length();
				for(int i = 0; i < length; ++i) {
					JSONObject entry = response.optJSONObject(i);

					final String keyId = entry.optString("key", null);
					final int keyCode = entry.optInt("code", 0);

					// Entries with any other code, or with none (which gives 0), are left out; for
					// example, codes 200, 404 and 200 give two deleted keys.
					if(keyCode == 200) {
						deletedKeys.add(keyId);
					}
				}

				// Set even when empty, so the null check below can only fail on the single-key
				// path.
				this.detectedKeys = deletedKeys.toArray(new String[deletedKeys.size()]);
			}
		} catch(IOException e) {
			if(session.responseCode == 404) {
				throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY, e.getMessage());
			} else {
				throw e;
			}
		}

		if(detectedKeys == null) {
			throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
		}
	}

	@Override
	protected String getAnalyticsCategory() {
		return "task_delete_key";
	}

	@Override
	public Object getValue(int what) {
		switch(what) {
		case Value.DETECTED_KEYS: return detectedKeys;
		}
		return super.getValue(what);
	}

	@Override
	public String stateToString(int state) {
		String str = null;
		switch(state) {
		case DetailedState.ERROR_NO_EXIST_KEY: str = "ERROR_NO_EXIST_KEY"; break;
		}

		if(str == null) str = super.stateToString(state);

		return str;
	}
}

/*
 * Fetches the list from user/upload/list and converts each entry into an UploadedKey together with
 * its files. doRequest parses the outer key array. parseUploadedFiles parses each key's file
 * array. Both return null rather than an empty array when their field is missing or JSON null. The
 * resulting UploadedKey[] is read through getValue(Value.KEY_INFO).
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 
 * Query uploaded keys task
 * 
 */
public class QueryUploadKeyTask extends AuthBaseTask {
	
	private UploadedKey[] uploadedKeys;
	
	public QueryUploadKeyTask(Context context) {
		super(context);
	}

	@Override
	protected final void doRequest() throws IOException, JSONException {
		URL url = new URL(apiUrl, "user/upload/list");
		JSONObject contentsObject = session.requestObjectWithExtras(url, null);
		// Cleared after a successful request, so a response without a key list leaves null instead
		// of a previous run's array.
		uploadedKeys = null;
		
		// isNull is true both for a missing field and for a JSON null, and both skip parsing.
		if (contentsObject.isNull("key") == false) {
			JSONArray jsonarray = contentsObject.getJSONArray("key");
			uploadedKeys = new UploadedKey[jsonarray.length()];
			
			for (int i = 0; i < jsonarray.length(); ++i) {
				// The cast throws ClassCastException if an array element is not a JSON object.
				JSONObject object = (JSONObject) jsonarray.get(i);
				// optLong with no fallback gives 0 for a missing or non-numeric time.
				uploadedKeys[i] = new UploadedKey(object.optString("key", null), object.optString("device_id", null),
						object.optLong("created_time"), object.optLong("expires_time"),
							parseUploadedFiles(object));
			}
		}
		
	}
	
	/* private method */
	
	private static UploadedKey.UploadedFile[] parseUploadedFiles(JSONObject keyInfo) throws JSONException {
		// Returns null for no file field and an empty array for an empty one, so users of files
		// must handle both.
		if (keyInfo.isNull("file") == false) {
			JSONArray jsonarray = keyInfo.getJSONArray("file");
			UploadedKey.UploadedFile[] uploadedFiles = new UploadedKey.UploadedFile[jsonarray.length()];
			
			for (int i = 0; i < jsonarray.length(); ++i) {
				JSONObject object = (JSONObject) jsonarray.get(i);
				uploadedFiles[i] = new UploadedKey.UploadedFile(object.optString("name", null), object.optLong("size"),
					object.optLong("time"), object.optString("thumbnail_url", null));
			}
			
			return uploadedFiles;
		}
		
		return null;
	}
	
	/* nested class */
	
	public static final class UploadedKey {
		public final String key;
		public final String deviceId;
		public final long createdTime;
		public final long expiresTime;
		
		/**
		 * May be null; see parseUploadedFiles.
		 */
		public final UploadedFile[] files;
				
		public static final class UploadedFile {
			public final String name;
			public final long size;
			public final long time;
			public final String thumbnailUrl;
			
			public UploadedFile(String name, long size, long time, String thumbnailUrl) {
				this.name = name;
				this.size = size;
				this.time = time;
				this.thumbnailUrl = thumbnailUrl;
			}
		}
		
		public UploadedKey(String key, String deviceId, long createdTime, long expiresTime, UploadedFile[] files) {
			this.key = key;
			this.deviceId = deviceId;
			this.createdTime = createdTime;
			this.expiresTime = expiresTime;
			this.files = files;
		}
	}

	
	/* override */
	
	@Override
	protected String getAnalyticsCategory() {
		return "task_query_uploaded_key";
	}
	
	@Override
	public Object getValue(int id) {
		switch(id) {
		// The KEY_INFO slot holds an UploadedKey[] here, not a single key info as in the other
		// query tasks.
		case Value.KEY_INFO:		return uploadedKeys;
		default:					return super.getValue(id);
		}
	}
	
	/* static class */
	
	public static class Value extends BaseTask.Value {
		public static final int KEY_INFO = 256;
	}
}

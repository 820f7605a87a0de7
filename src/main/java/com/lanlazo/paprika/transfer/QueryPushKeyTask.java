/*
 * Fetches the details of a push key from the API and stores them in a KeyInfo, with an optional
 * thumbnail. doRequest requests key/push/query/<key> and maps a 404 to ERROR_NO_EXIST_KEY. It
 * builds KeyInfo only when the response has a key field. The thumbnail comes from inline Base64
 * data when present, and otherwise from a download of thumbnail_url. A failed download leaves the
 * thumbnail null without failing the task. If no KeyInfo is set when parsing ends, the task fails
 * with ERROR_NO_EXIST_KEY, and callers read the result through getValue(Value.KEY_INFO).
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import com.lanlazo.paprika.transfer.storage.ImageDownloader;

/**
 * 
 * 
 * Query push key task
 *
 */
public class QueryPushKeyTask extends AuthBaseTask {
	
	/**
	 * A non-static inner class, so each instance holds a reference to the task that created it;
	 * its times are ints, unlike the longs used by QueryKeyInfoTask.
	 */
	public class KeyInfo {
		private String key;
		private int expiresTime;
		private int fileNumber;
		private long fileSize;
		private String comment;
		private byte[] thumbnail;
		private int sentTime;
		private String deviceId;
		private String deviceName;
		private String profileName;
		private String osType;
		
		public KeyInfo(String key, int expiresTime, int fileNumber, long fileSize, String comment, byte[] thumbnail, int sentTime, String deviceId, String deviceName, String profileName, String osType) {
			// Delegates to set so the constructor and later updates assign the same eleven fields
			// in one place.
			this.set(key, expiresTime, fileNumber, fileSize, comment, thumbnail, sentTime, deviceId, deviceName, profileName, osType);
		}
		public String getComment() {
			return comment;
		}
		public String getDeviceId() {
			return deviceId;
		}
		public String getDeviceName() {
			return deviceName;
		}
		public int getExpiresTime() {
			return expiresTime;
		}
		public int getFileNumber() {
			return fileNumber;
		}
		public long getFileSize() {
			return fileSize;
		}
		public String getKey() {
			return key;
		}
		public String getOSType() {
			return osType;
		}
		public String getProfileName() {
			return profileName;
		}
		public int getSentTime() {
			return sentTime;
		}
		public byte[] getThumbnail() {
			// Returns the array itself, so a caller's writes show up in this KeyInfo; it is null
			// when neither thumbnail source produced data.
			return thumbnail;
		}
		/**
		 * Overwrites every field at once; there is no way to update a single field.
		 */
		public void set(String key, int expiresTime, int fileNumber, long fileSize, String comment, byte[] thumbnail, int sentTime, String deviceId, String deviceName, String profileName, String osType) {
			this.key = key;
			this.expiresTime = expiresTime;
			this.fileNumber = fileNumber;
			this.fileSize = fileSize;
			this.comment = comment;
			this.thumbnail = thumbnail;
			this.sentTime = sentTime;
			this.deviceId = deviceId;
			this.deviceName = deviceName;
			this.profileName = profileName;
			this.osType = osType;
		}
	}
	
	public static class DetailedState extends AuthBaseTask.DetailedState {
		/**
		 * Shares the value 522 with the other tasks' codes, so a code is only meaningful together
		 * with the task class that reported it.
		 */
		public static final int ERROR_NO_EXIST_KEY = 522;
	}
	
	public static class Value extends BaseTask.Value {
		public static final int KEY_INFO = 256;
	}
	
	private String pushKey;
	private KeyInfo keyInfo;
	
	public QueryPushKeyTask(Context context, String pushKey) {
		super(context);
		this.pushKey = pushKey;
	}

	@Override
	protected final void doRequest() throws TaskException, IOException, JSONException {
		JSONObject result;
		
		try {
			// The key is form-encoded, so a space in it is sent as '+'.
			URL url = new URL(apiUrl, "key/push/query/" + URLEncoder.encode(this.pushKey, "UTF-8"));
			
			result = this.session.requestObjectWithExtras(url, null);
		} catch (IOException e) {
			if (this.session.responseCode == 404) {
				// Keeps the IOException's message on the not-found error.
				throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY, e.getMessage());
			} else {
				throw e;
			}
		}
		
		// has() is also true when the key field holds JSON null, so such a response still builds a
		// KeyInfo.
		if (result.has("key") == true) {
			String thumbnailString = result.optString("thumbnail", null);
			String thumbnailUrlString = result.optString("thumbnail_url", null);
			byte[] thumbnail = null;
			
			// Inline data wins: when both fields are present, no download is made.
			if (thumbnailString != null) {
				// Base64.decode throws IllegalArgumentException on malformed input, and that
				// exception is not caught here.
				thumbnail = Base64.decode(thumbnailString, Base64.NO_WRAP);
			} else if (thumbnailUrlString != null) {
				try {
					// Only an IOException from the download is absorbed; the key info is still
					// built, just without a picture.
					thumbnail = ImageDownloader.getBytes(new URL(thumbnailUrlString));
				} catch (IOException e) {
					// download failed; the key info is kept without a thumbnail
				}
			}
			
			// Missing numeric fields become 0 and missing text fields become null.
			this.keyInfo = new KeyInfo(result.optString("key", null), result.optInt("expires_time", 0),
					result.optInt("file_number", 0), result.optLong("file_size", 0), result.optString("comment", null),
							thumbnail, result.optInt("sent_time", 0), result.optString("device_id", null),
								result.optString("device_name", null), result.optString("profile_name", null),
									result.optString("os_type", null));
		}
		// Covers a response that arrived without a key field.
		if (this.keyInfo == null) {
			throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
		}
	}
	
	/* override */

	@Override
	protected String getAnalyticsCategory() {
		return "task_query_push_key";
	}
	
	@Override
	public String stateToString(int state) {
		switch(state) {
		case DetailedState.ERROR_NO_EXIST_KEY:			return "ERROR_NO_EXIST_KEY";
		default:										return super.stateToString(state);
		}
	}
	
	@Override
	public Object getValue(int id) {
		switch(id) {
		case Value.KEY_INFO:			return this.keyInfo;
		default:						return super.getValue(id);
		}
	}
}

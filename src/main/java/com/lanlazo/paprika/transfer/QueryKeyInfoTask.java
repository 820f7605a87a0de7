/*
 * Looks up a relay key through the API, then opens a query session on the server that the API
 * names, and collects the key's files into a KeyInfoResult. doRequest reads the key and server
 * fields from the lookup response. It drives a new TransferSession through requestState("query")
 * and then reads the file entries by index. An absent key field, a query that reports no files, or
 * an IOException while the API session's last response code is 404 all end as ERROR_NO_EXIST_KEY.
 * Other IO failures propagate, and callers read the result through getValue(Value.KEY_INFO).
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import com.lanlazo.paprika.transfer.request.TransferSession;

/**
 * 
 * 
 * Query key information task
 * 
 */
public class QueryKeyInfoTask extends AuthBaseTask {	
	
	public static class DetailedState extends AuthBaseTask.DetailedState {
		/**
		 * Raised at each of the three not-found points in doRequest, so callers cannot tell which
		 * step failed.
		 */
		public static final int ERROR_NO_EXIST_KEY = 522;
	}
	
	public static class Value extends BaseTask.Value {
		public static final int KEY_INFO = 256;
	}
	
	private String queryKey;
	private KeyInfoResult keyInfo;
    private TransferSession relayQuery;
	
	public QueryKeyInfoTask(Context context, String queryKey) {
		super(context);
		this.queryKey = queryKey;
	}

	@Override
	protected final void doRequest() throws TaskException, IOException, JSONException {
		JSONObject result;
		
		try {
			// URLEncoder uses form encoding, which turns a space into '+'; replacing that with %20
			// keeps it a space in a path segment, so "a b" is sent as "a%20b".
			URL url = new URL(apiUrl, "key/relay/query/" + URLEncoder.encode(queryKey, "UTF-8").replace("+", "%20"));
			
			result = this.session.requestObjectWithExtras(url, null);
			// optString with a null fallback returns null when the field is absent, so a response
			// without a key stops here before any relay session is opened.
			if (result.optString("key", null) == null) {
				throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
			}
			// Passed on unchecked; it may be null when the response has no server field.
			String serverUrl = result.optString("server", null);

            // A fresh session is built on every run from the same queryKey the lookup used.
            this.relayQuery = new TransferSession(this.context, this.queryKey, true);
            // Copies the device id and password into a new token so the relay session carries the
            // same device credentials as this task.
            this.relayQuery.setAuthToken(new AuthTokenValue(this.authTokenValue.getDeviceId(), this.authTokenValue.getDevicePassword()));
            this.relayQuery.setServerUrl(serverUrl);
            // The file count and entries below are read only after this query call has returned.
            this.relayQuery.requestState("query");
            int fileCount = this.relayQuery.fileCount();
            // A key that resolves but lists zero files is reported the same way as a key that does
            // not exist.
            if (fileCount == 0) {
                throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
            } else {
                KeyInfoResult.FileEntry[] entries = new KeyInfoResult.FileEntry[fileCount];
                TransferSession.RemoteFile file;

                for (int i = 0; i < fileCount; ++i) {
                    file = this.relayQuery.getFile(i);
                    // Only the name, size and time of each remote file are kept.
                    entries[i] = new KeyInfoResult.FileEntry(file.name, file.size, file.time);
                }

                // The key text comes from the API lookup, not from the relay session; expires_time
                // falls back to 0 when absent.
                this.keyInfo = new KeyInfoResult(result.optString("key", null), result.optLong("expires_time", 0), entries);
            }
		} catch (IOException e) {
		    // This checks the API session's code even when the IOException came from the relay
		    // session, so a relay failure after a 404 lookup state also maps to not-found.
		    if (this.session.responseCode == 404)
            {
                throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
            } else
            {
                throw e;
            }
		}
	}
	
	/* nested class */
	
	public static final class KeyInfoResult {
		private String key;
		private long expiresTime;
		private FileEntry[] files;
		
		private KeyInfoResult(String key, long expiresTime, FileEntry[] files) {
			this.key = key;
			this.expiresTime = expiresTime;
			this.files = files;
		}
		
		public static final class FileEntry {
			private String name;
			private long size;
			private long time;
			
			private FileEntry(String name, long size, long time) {
				this.name = name;
				this.size = size;
				this.time = time;
			}
		}
	}
	
	/* override */
	
	@Override
	protected String getAnalyticsCategory() {
		return "task_query_keyinfo";
	}
	
	@Override
	public String stateToString(int state) {
		switch(state) {
		// Translates this task's own code to its name and leaves every other code to the base
		// class.
		case DetailedState.ERROR_NO_EXIST_KEY:			return "ERROR_NO_EXIST_KEY";
		default:										return super.stateToString(state);
		}
	}
	
	@Override
	public Object getValue(int id) {
		switch(id) {
		// Stays null until a run of doRequest completes without throwing.
		case Value.KEY_INFO:			return keyInfo;
		default:						return super.getValue(id);
		}
	}
}

/*
 * Listens for server push notifications and turns them into progress callbacks. doRequest fetches
 * pending notifications once, then, when subscribing, long-polls "sub" until cancelled and hands
 * each response to handleNotification. handleNotification reports device registration changes
 * straight from a sub response; otherwise it fetches the pending list from "get" and reports
 * upload, download, received-key and peer-completion items. pushClient is shared by the poll loop,
 * getHttpStatus and cancel, which disconnects it from another thread to break a blocking poll.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lanlazo.paprika.transfer.request.ApiClient;

public class PushListenerTask extends AuthBaseTask {
	public static class State extends AuthBaseTask.State {
		public static final int NOTIFICATION = 0x6e;
	}
	
	public static class DetailedState extends AuthBaseTask.DetailedState {
		public static final int NOTIFICATION_RECEIVE_KEY = 0x6e01;
		public static final int NOTIFICATION_REQUEST_UPLOAD = 0x6e02;
		public static final int NOTIFICATION_REQUESTD_DOWNLOAD = 0x6e03;
		public static final int NOTIFICATION_RECEIVE_KEY_REALTIME = 0x6e04;
		public static final int NOTIFICATION_PEER_RECEIVE_COMPLETEED = 0x6e05;
		public static final int NOTIFICATION_MYDEVICE_STATE_CHANGED = 0x6e06;
	}
		
	/**
	 * Payload of NOTIFICATION_MYDEVICE_STATE_CHANGED.
	 */
	public static class MyDeviceInfo {
		private String id;
		private boolean registered;
		
		public String getId() {
			return id;
		}

		public boolean isRegistered() {
			return registered;
		}
	}
	
	/**
	 * Payload of NOTIFICATION_PEER_RECEIVE_COMPLETEED.
	 */
	public static class ReceivedPeerInfo {
		private String key;
		private String deviceId;

		public String getDeviceId() {
			return deviceId;
		}

		public String getKey() {
			return key;
		}
	}
	
	public interface IOption extends AuthBaseTask.IOption {
		String getPushServer();
	}
	
	public static class Option extends BaseTask.CommonOption {
		public static final int PUSH_SERVER = 0x101;
	}
	
	/**
	 * Base for "get" and "sub"; because it ends in "/", URL resolution appends "get" after "v1/"
	 * instead of replacing "v1".
	 */
	private String pushServerUrl = "https://push.filetransfer.example/push/v1/";
	/**
	 * Separate from session; its responseCode drives the retry logic and getHttpStatus.
	 */
	private ApiClient pushClient = new ApiClient();
	/**
	 * When false, doRequest makes the single initial fetch and returns.
	 */
	private boolean subscribe;
				
	public PushListenerTask(Context context) {
		this(context, true);
	}
	
	public PushListenerTask(Context context, boolean subscribe) {
		super(context);
		this.subscribe = subscribe;
	}
	
	/**
	 * A null response, as on the first call, skips the action check and goes straight to fetching;
	 * register and unregister actions return without fetching the list.
	 */
	private void handleNotification(JSONObject response) throws MalformedURLException, JSONException {
		String action = null;
		
		if (response != null) {
			action = response.optString("action", null);
		}

		if (action != null) {
			if ("register_mydevice".equals(action)) {
				MyDeviceInfo info = new MyDeviceInfo();
				info.id = response.optString("device_id", null);
				info.registered = true;
				this.progress(State.NOTIFICATION, DetailedState.NOTIFICATION_MYDEVICE_STATE_CHANGED, info);
				return;
			} else  if ("unregister_mydevice".equals(action)) {
				MyDeviceInfo info = new MyDeviceInfo();
				info.id = response.optString("device_id", null);
				info.registered = false;
				this.progress(State.NOTIFICATION, DetailedState.NOTIFICATION_MYDEVICE_STATE_CHANGED, info); 
				return;
			}
		}
		
		pushClient.setAuthToken(authTokenValue);
		
		JSONArray array = null;
		
		URL getUrl = new URL(new URL(pushServerUrl), "get");
		
		// A failed "get" is swallowed, so an I/O error, null array or empty array all end the call
		// silently.
		try {
			array = pushClient.requestArray(getUrl, null);
		} catch (IOException e) {
		}

		if (array == null) {
			return;
		}

		int size = array.length();
		
		if (size == 0) {
			return;
		}
		
		for (int a = 0; a < size; a++) {			
			// Any array element that is not an object makes item null, and the next line then
			// throws.
			JSONObject item = array.optJSONObject(a);
			
			int notiId = 0;
						
			// key can be null when an item has no "key".
			String key = item.optString("key", null);
			String act = item.optString("action", null);
			
			if ("upload".equals(act)) {
				notiId = DetailedState.NOTIFICATION_REQUEST_UPLOAD;
			} else if ("download".equals(act)) {
				notiId = DetailedState.NOTIFICATION_REQUESTD_DOWNLOAD;
			} else if ("peer_recv_completed".equals(act)) {
				notiId = DetailedState.NOTIFICATION_PEER_RECEIVE_COMPLETEED;
				ReceivedPeerInfo info = new ReceivedPeerInfo();
				info.key = key;
				info.deviceId = item.optString("peer_device_id", null);
				this.progress(State.NOTIFICATION, notiId, info);
				continue;
			} else if ("recv_key".equals(act)) {
				notiId = DetailedState.NOTIFICATION_RECEIVE_KEY;
				// A received key matching the key of the triggering sub response is marked
				// realtime; the initial fetch passes null, so there it stays
				// NOTIFICATION_RECEIVE_KEY.
				if (response != null 
						&& key.equals(response.optString("key", null))) {
					notiId = DetailedState.NOTIFICATION_RECEIVE_KEY_REALTIME;
				} 
			} else {
				// Unknown actions produce no callback.
				continue;
			}
			// Upload, download and received-key items carry the key string as payload.
			this.progress(State.NOTIFICATION, notiId, key);
		}
	}
		
	@Override
	protected final void doRequest() throws IOException, JSONException {
						
		handleNotification(null); 
		
		if (subscribe) {
			
			Random random = new Random();
			int retry = 0;
					
			while (!isCancelled.get()) {
				
				pushClient.setAuthToken(authTokenValue);
				// nextInt(30) is 0 to 29, so the read timeout is 60 to 89 seconds, staggering
				// polls.
				pushClient.readTimeoutSec = 60 + random.nextInt(30);
					
				boolean reset = false;
				long start = System.currentTimeMillis();
				
				URL subUrl = new URL(new URL(pushServerUrl), "sub");
				
				try {
					JSONObject response = pushClient.requestObjectWithExtras(subUrl, null);
					handleNotification(response);
					retry = 0;
				} catch (IOException e) {
					retry++;

					// A code of 0 means no HTTP status was received, such as a timeout or a
					// disconnect.
					int rCode = pushClient.responseCode;
					
					if (rCode == 401) {
						throw e;
					}
					
					// A cancel disconnects the client, and the resulting code-0 failure ends the
					// loop.
					if (rCode == 0 && isCancelled.get()) {
						throw e;
					}

					// a request that ran 10 seconds or longer without a response is resubscribed at once
					if (rCode != 0 || System.currentTimeMillis() - start < 10000) {
						// Consecutive quick failures count up: the first three wait and retry, and
						// the fourth, with retry at 4, rethrows and ends the task.
						if (retry > 3) {
							throw e;
						}

						// retry
						reset = true;
					} else {
						// A slow poll is not a quick failure, so the count starts again.
						retry = 0;
					}
				} finally {
					// The connection is closed after every poll, successful or not.
					pushClient.disconnect();
				}
				
				if (reset) {
					// Waits 5 to 14 seconds before the next attempt.
					waitSeconds(5 + random.nextInt(10));
				}
			}
		}
	}
	
	@Override
	public void cancel() {
		super.cancel();

		// The disconnect runs on its own thread so cancel returns without waiting for it.
		new Thread(new Runnable() {
			@Override
			public final void run() {
				if (pushClient != null) {
					pushClient.disconnect();
				}
			}
		}).start();
	}

	@Override
	protected final int getHttpStatus() {
		return pushClient.responseCode;
	}
	
	@Override
	protected String getAnalyticsCategory() {
		return "task_push_listener";
	}
	
	@Override
	public void setOptionValues(BaseTask.IOption o) {
		super.setOptionValues(o);
		if (o instanceof IOption) {
			// The replacement URL needs a trailing "/" for "get" and "sub" to resolve under it.
			pushServerUrl = ((IOption) o).getPushServer();
		}
	}
	
	@Override
	public void setOption(int key, Object value) {
		super.setOption(key, value);
		switch (key) {
			case Option.PUSH_SERVER:
				pushServerUrl = (String)value;
				break;
		}
	}
	
	@Override
	public String stateToString(int state) {
		switch (state) {
			case DetailedState.NOTIFICATION_RECEIVE_KEY_REALTIME: return "NOTIFICATION_RECEIVE_KEY_REALTIME";
			case DetailedState.NOTIFICATION_RECEIVE_KEY:          return "NOTIFICATION_RECEIVE_KEY";
			case DetailedState.NOTIFICATION_REQUEST_UPLOAD:		  return "NOTIFICATION_REQUEST_UPLOAD";
			case DetailedState.NOTIFICATION_REQUESTD_DOWNLOAD:	  return "NOTIFICATION_REQUESTD_DOWNLOAD";
			case DetailedState.NOTIFICATION_PEER_RECEIVE_COMPLETEED:	  return "NOTIFICATION_PEER_RECEIVE_COMPLETEED";
			case DetailedState.NOTIFICATION_MYDEVICE_STATE_CHANGED:	return "NOTIFICATION_MYDEVICE_STATE_CHANGED";
			case State.NOTIFICATION:                              return "NOTIFICATION";
			default: return super.stateToString(state);
		}
	}
}

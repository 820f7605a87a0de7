/*
 * Publishes this device as nearby by sending its last known location and active network info to
 * "device/nearby/publish", and exposes the timeout the server returns through getValue(TIMEOUT).
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import com.lanlazo.paprika.transfer.local.LocalDeviceStore;
import com.lanlazo.paprika.transfer.local.LocalInfo;

public class PublishNearbyTask extends AuthBaseTask {
		
	public static class Value extends BaseTask.Value {
		public static final int TIMEOUT = 0x102;
	}
	
	/**
	 * Kept at 600 when the server returns no response.
	 */
	private long timeout = 600;
	
	public PublishNearbyTask(Context context) {
		super(context);
	}

	@Override
	protected final void doRequest() throws IOException, JSONException {
		LocalDeviceStore store = LocalDeviceStore.fromLastKnownLocation(getContext());
		LocalInfo info = LocalInfo.fromActiveNetwork(getContext());
		
		URL url = new URL(apiUrl, "device/nearby/publish");
		
		JSONObject response = session.requestObjectWithExtras(url, null, store, info);

		if (response != null) {
			// A missing or non-numeric "timeout" also yields 600; the int is widened to long and
			// getValue returns it boxed as a Long.
			timeout = response.optInt("timeout", 600);
		}
	}
	
	@Override
	protected String getAnalyticsCategory() {
		return "task_publish_nearby";
	}
	
	@Override
	public Object getValue(int key) {
		switch (key) {
			case Value.TIMEOUT:
				return timeout;
			default:
				return super.getValue(key);
		}
	}
}

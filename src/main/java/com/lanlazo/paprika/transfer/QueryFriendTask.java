/*
 * Searches for friend devices by device IDs and phone numbers, sending both to "friend/search" and
 * exposing the returned DeviceInfo array through getValue(DEVICE_LIST). Phone numbers leave the
 * device only as MD5 hex digests.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lanlazo.paprika.transfer.storage.HashUtil;

public class QueryFriendTask extends AuthBaseTask {
	
	public class Value extends BaseTask.Value {
		public static final int DEVICE_LIST = 0x100;
	}
	
	private String[] deviceIds;
	private String[] phoneNumbers;
	private DeviceInfo[] devices;
	/**
	 * Passed to every DeviceInfo built from the response.
	 */
	private boolean fullInfo;
	
	public QueryFriendTask(Context context, String[] deviceIds, String[] phoneNumbers, boolean fullInfo) {
		super(context);
		this.deviceIds = deviceIds;
		this.phoneNumbers = phoneNumbers;
		this.fullInfo = fullInfo;
	}
	
	@Override
	protected final void doRequest() throws IOException, JSONException {
		JSONObject body = new JSONObject();
		
		// A null or empty array leaves its key out, so with neither given the body is an empty
		// object.
		if (deviceIds != null && deviceIds.length > 0) {
			JSONArray devices = new JSONArray();
			for (String id : deviceIds) {
				devices.put(id);
			}
			
			body.put("device", devices);
		}
		if (phoneNumbers != null && phoneNumbers.length > 0) {
			JSONArray phones = new JSONArray();
			for (String pn : phoneNumbers) {
				phones.put(HashUtil.md5Hex(pn));
			}
			body.put("phone", phones);
		}
		
		URL url = new URL(apiUrl, "friend/search");
		JSONObject response = session.requestObjectWithExtras(url, body);
		
		
		// A missing or JSON-null "device" leaves devices as it was, null for a new task.
		if (!response.isNull("device")) {
			JSONArray devices = response.getJSONArray("device");
			
			this.devices = new DeviceInfo[devices.length()];
			
			for (int a=0; a<devices.length(); a++) {
				// Each element must be a JSON object, or the cast throws ClassCastException.
				JSONObject deviceResponse = (JSONObject)devices.get(a);
				
				this.devices[a] = new DeviceInfo(deviceResponse, fullInfo);
			}
		}
	}
	
	@Override
	protected String getAnalyticsCategory() {
		return "task_query_friend";
	}
	
	@Override
	public Object getValue(int key) {
		switch (key) {
			case Value.DEVICE_LIST:
				return devices;
			default:
				return super.getValue(key);
		}
	}
}

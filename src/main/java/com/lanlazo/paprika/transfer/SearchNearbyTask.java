/*
 * Asks the API for nearby devices and fills an array of DeviceInfo. doRequest gathers a
 * location-based device store and network info from the context. It adds any preferred device ids
 * to the body and passes all of these to requestObjectWithExtras. Each entry of the device array
 * is parsed with the withDetails flag, and callers read the array through
 * getValue(Value.DETECTED_DEVICES).
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lanlazo.paprika.transfer.local.LocalDeviceStore;
import com.lanlazo.paprika.transfer.local.LocalInfo;

/**
 * 
 * 
 * Search nearby device task
 *
 */
public class SearchNearbyTask extends AuthBaseTask {
	
	public static class Value extends BaseTask.Value {
		public static final int DETECTED_DEVICES = 256;
	}
	
	private String[] preferIds;
	private boolean withDetails;
	private DeviceInfo[] devices;
	
	public SearchNearbyTask(Context context, String[] preferIds, boolean withDetails) {
		super(context);
		this.preferIds = preferIds;
		this.withDetails = withDetails;
	}
	
	@Override
	protected final void doRequest() throws IOException, JSONException {
		// Both objects are built before the request and passed alongside the JSON body.
		LocalDeviceStore store = LocalDeviceStore.fromLastKnownLocation(getContext());
		LocalInfo localinfo = LocalInfo.fromActiveNetwork(getContext());
		JSONObject params = new JSONObject();
		
		// prefer_ids is left out entirely when the array is null or empty.
		if (preferIds != null && preferIds.length > 0) {
			JSONArray preferIdsArray = new JSONArray();
			for (String preferId : preferIds) {
				preferIdsArray.put(preferId);
			}
			params.put("prefer_ids", preferIdsArray);
		}

		JSONObject resultObject = this.session.requestObjectWithExtras(new URL(apiUrl, "device/nearby/search"), params, store, localinfo);
		
		// An absent or JSON-null device field leaves devices unset, so getValue can return null.
		if (resultObject.isNull("device") != true)
		{
			JSONArray jsonarray = resultObject.getJSONArray("device");
			this.devices = new DeviceInfo[jsonarray.length()];
			for (int i = 0; i < jsonarray.length(); ++i) {
				JSONObject object = (JSONObject) jsonarray.get(i);
				// withDetails is forwarded to every DeviceInfo; its effect is decided by that
				// constructor.
				this.devices[i] = new DeviceInfo(object, this.withDetails);
			}
		}
	}

	@Override
	protected String getAnalyticsCategory() {
		return "task_search_nearby";
	}
	
	@Override
	public Object getValue(int id) {
		switch(id) {
		case Value.DETECTED_DEVICES:		return this.devices;
		default:							return super.getValue(id);		
		}
	}
}

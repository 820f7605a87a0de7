/*
 * Sends an accept or ignore reply for a push key to key/push/reply/<id>. The response is
 * discarded, so the task succeeds whenever the request does not throw.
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
 * Reply push key task
 * 
 */
public class ReplyPushKeyTask extends AuthBaseTask {
		
	private String keyId;
	private boolean accept;
	
	public ReplyPushKeyTask(Context context, String keyId, boolean accept) {
		super(context);
		this.keyId = keyId;
		this.accept = accept;
	}

	@Override
	protected final void doRequest() throws IOException, JSONException {
		JSONObject params = new JSONObject();
		// false is sent as "ignore", not as a rejection value.
		params.put("status", accept ? "accept" : "ignore");
		
		URL url = new URL(apiUrl, "key/push/reply/" + URLEncoder.encode(keyId, "UTF-8"));
		session.requestObjectWithExtras(url, params);
	}
	
	@Override
	protected String getAnalyticsCategory() {
		return "task_reply_push_key";
	}
	
}

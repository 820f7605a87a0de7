/*
 * Sends a new password and user name to user/update, then stores the new password with the current
 * user id so later auth/user logins send it. The response body is not checked; only an exception
 * from the session stops the update before the credentials change.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeUserTask extends AuthBaseTask {
    private String password;
    private String userName;

    public ChangeUserTask(Context context, String password, String userName) {
        super(context);
        this.password = password;
        this.userName = userName;
    }

    @Override
    protected final void doRequest() throws IOException, JSONException {
        JSONObject param = new JSONObject();
        param.put("password", password);
        param.put("user_name", userName);

        session.requestObjectWithExtras(new URL(apiUrl, "user/update"), param);
        authTokenValue.setUserCredentials(authTokenValue.getUserId(), password);
    }

    @Override
    protected String getAnalyticsCategory() {
        return "task_change_user";
    }
}

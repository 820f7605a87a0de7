/*
 * Sends a new password to user/update through AuthBaseTask's logged-in flow. An error field of
 * invalid_password becomes ERROR_INVALID_USER_PASSWORD; any other error value, or none, counts as
 * success. On success the stored user id is kept with the new password, so later auth/user logins
 * send it.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;

import java.io.IOException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordTask extends AuthBaseTask {
    public static class DetailedState extends AuthBaseTask.DetailedState {
        public final static int ERROR_INVALID_USER_PASSWORD = 522;
    }

    private String password;

    public ChangePasswordTask(Context context, String password) {
        super(context);
        this.password = password;
    }

    @Override
    protected final void doRequest() throws TaskException, IOException, JSONException {
        JSONObject param = new JSONObject();
        param.put("password", password);

        JSONObject response = session.requestObjectWithExtras(new URL(apiUrl, "user/update"), param);
        String error = response.optString("error", null);

        if("invalid_password".equals(error)) {
            throw new TaskException(DetailedState.ERROR_INVALID_USER_PASSWORD);
        }
        authTokenValue.setUserCredentials(authTokenValue.getUserId(), password);
    }

    @Override
    protected String getAnalyticsCategory() {
        return "task_change_password";
    }

    @Override
    public String stateToString(int state) {
        String str = null;
        switch(state) {
            case DetailedState.ERROR_INVALID_USER_PASSWORD: str = "ERROR_INVALID_USER_PASSWORD"; break;
        }

        if(str == null) str = super.stateToString(state);

        return str;
    }
}

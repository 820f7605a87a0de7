/*
 * Downloads files shared through a link-sharing partner service. doTransfer loads cached
 * credentials from the "link_sharing" preferences, looks up an authorization key for the transfer
 * key when none is cached, registers with the partner when no share server is known, and sets
 * server to the share server's download path. The session's updateState then queries that path for
 * the file list, obtaining a new access token and retrying once when the server answers 400.
 * register and refreshAccessToken write the tokens they receive back to preferences, so later
 * tasks reuse them.
 */
package com.lanlazo.paprika.transfer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.lanlazo.paprika.transfer.local.ApiParam;
import com.lanlazo.paprika.transfer.protocol.ParallelTransfer;
import com.lanlazo.paprika.transfer.request.TransferSession;
import com.lanlazo.paprika.transfer.storage.HashUtil;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadLinkSharingTask extends DownloadTask {
    /**
     * Partner authorization key sent as the Authorization header on every partner call. It is read
     * from preferences or fetched through the key search.
     */
    private String authKey;

    private String shareServer;
    private String refreshToken;
    private String accessToken;
    /**
     * Partner-issued user id. When it or refreshToken is null, refreshAccessToken falls back to a
     * full register.
     */
    private String samsungUid;

    /**
     * Returns null when the advertising ID lookup throws or yields no info, and the error is only
     * printed.
     */
    private static String getAdvertisingId(Context context) {
        AdvertisingIdClient.Info info = null;
        try {
            info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (info != null) {
            return info.getId();
        }
        return null;
    }

    /**
     * commit writes synchronously, so the stored key is persisted before the caller continues.
     */
    static void saveAuthKey(Context context, String authKey, String peerDeviceId) {
        SharedPreferences.Editor editor = context.getSharedPreferences("link_sharing", Context.MODE_PRIVATE).edit();
        editor.putString("auth_key", authKey);
        editor.putString("device_id", peerDeviceId);
        editor.commit();
    }

    private void refreshAccessToken() throws IOException, JSONException {
        // Without a user id and refresh token there is nothing to refresh, so a new registration
        // replaces all tokens.
        if (samsungUid == null || refreshToken == null) {
            register();
            return;
        }
        final String PARTNER_API_ACCESS_AUTHORIZATION = "/authorization";
        // Clearing headers first drops any Access-Token left from an earlier query, so only the
        // refresh headers are sent.
        session.headers.clear();
        session.setHeader("Authorization", authKey);
        session.setHeader("Uid", samsungUid);
        session.setHeader("Refresh-Token", refreshToken);
        try {
            URL url = new URL(new URL(shareServer), PARTNER_API_ACCESS_AUTHORIZATION);
            JSONObject json = new JSONObject();
            final String JSON_KEY_ACCESS_TOKEN = "access_token";
            JSONObject resp = session.requestObjectWithExtras(url, json);
            accessToken = resp.optString(JSON_KEY_ACCESS_TOKEN, null);
            SharedPreferences.Editor editor = context.getSharedPreferences("link_sharing", Context.MODE_PRIVATE).edit();
            editor.putString("access_token", accessToken);
            editor.commit();
        } catch (IOException e) {
            // On a 400, the user id and refresh token are dropped so the next refreshAccessToken
            // call registers afresh. Any other failure propagates.
            if (session.responseCode == 400) {
                samsungUid = null;
                refreshToken = null;
            } else {
                throw e;
            }
        }
    }

    private String clearAccessToken() {
        // Returns null after clearing, so the next updateState pass requests a token before
        // querying.
        return accessToken = null;
    }

    private void register() throws IOException, JSONException {
        final String PARTNER_API_URL = "https://partner.samsungcloud.com/register";
        final String JSON_KEY_EXT_USER_INFO = "ext_user_info";
                final String JSON_KEY_EXT_UID = "ext_uid";
                final String JSON_KEY_EXT_DID = "ext_did";
                final String JSON_KEY_EXT_DVC_TYPE = "ext_dvc_type";
                final String JSON_KEY_EXT_OS_TYPE = "ext_os_type";
            final String JSON_KEY_PACKAGE = "pkg";
                final String JSON_KEY_PV = "pv";
                final String JSON_KEY_VC = "vc";
            final String JSON_KEY_SAMSUNG_UID = "uid";
            final String JSON_KEY_ACCESS_TOKEN = "access_token";
            final String JSON_KEY_REFRESH_TOKEN = "refresh_token";
            final String JSON_KEY_URLS = "urls";
                final String JSON_KEY_SCHEME = "scheme";
                final String JSON_KEY_ADDRESS = "address";
                final String JSON_KEY_PORT = "port";

        // Only the authorization key is sent, because registration is what issues the user id and
        // tokens.
        session.headers.clear();
        session.setHeader("Authorization", authKey);
        JSONObject json = new JSONObject();

        JSONObject userInfo = new JSONObject();
        // The external user id is the MD5 hex of the advertising ID, and the device id comes from
        // authTokenValue.
        userInfo.put(JSON_KEY_EXT_UID, HashUtil.md5Hex(getAdvertisingId(context)));
        userInfo.put(JSON_KEY_EXT_DID, authTokenValue.getDeviceId());
        userInfo.put(JSON_KEY_EXT_DVC_TYPE, 1);
        userInfo.put(JSON_KEY_EXT_OS_TYPE, 1);
        json.put(JSON_KEY_EXT_USER_INFO, userInfo);

        JSONObject pkg = new JSONObject();
        final String PARTNER_PACKAGE_VERSION = "0.0.1";
        final String PARTNER_VERSION_CODE = "001";
        pkg.put(JSON_KEY_PV, PARTNER_PACKAGE_VERSION);
        pkg.put(JSON_KEY_VC, PARTNER_VERSION_CODE);
        json.put(JSON_KEY_PACKAGE, pkg);

        JSONObject resp = session.requestObjectWithExtras(new URL(PARTNER_API_URL), json);
        samsungUid = resp.optString(JSON_KEY_SAMSUNG_UID, null);
        refreshToken = resp.optString(JSON_KEY_REFRESH_TOKEN, null);
        accessToken = resp.optString(JSON_KEY_ACCESS_TOKEN, null);
        JSONArray urls = resp.optJSONArray(JSON_KEY_URLS);
        if (urls != null && urls.length() > 0) {
            JSONObject url = urls.getJSONObject(0);
            final String PARTNER_DEFAULT_URL = "partner.samsungcloud.com";
            final int PARTNER_DEFAULT_PORT = 443;
            shareServer = url.optString(JSON_KEY_SCHEME, "https") + "://" + url.optString(JSON_KEY_ADDRESS, PARTNER_DEFAULT_URL) + ":" + Integer.toString(url.optInt(JSON_KEY_PORT, PARTNER_DEFAULT_PORT));
        }

        // All four values are written back so the next task starts from them.
        SharedPreferences.Editor editor = context.getSharedPreferences("link_sharing", Context.MODE_PRIVATE).edit();
        editor.putString("samsung_uid", samsungUid);
        editor.putString("refresh_token", refreshToken);
        editor.putString("access_token", accessToken);
        editor.putString("share_server", shareServer);
        editor.commit();
    }

    public DownloadLinkSharingTask(Context context, String key) {
        super(context, key);
        resumeIncomplete = false;
    }

    public DownloadLinkSharingTask(Context context, String key, Uri localPath) {
        super(context, key, localPath);
        resumeIncomplete = false;
    }

    @Override
    protected final TransferSession createSession(String key) {
        // Builds the session with this task's key, and its updateState performs the file-list
        // query.
        return new LinkSharingTaskState(context, key);
    }

    final class LinkSharingTaskState extends TransferSession {
        public LinkSharingTaskState(Context context, String key) {
            super(context, key);
        }

        @Override
        public final void updateState(String state, String message, ApiParam param) throws IOException, JSONException {
            // A null state is treated as "transfer". Only "transfer" and "query" run the query;
            // other states are stored and left alone.
            if (state == null) state = "transfer";
            this.state = state;
            if (!state.equals("transfer") && !state.equals("query")) return;
            // Runs at most two passes. A 400 on the first pass clears the access token so the
            // second pass refreshes it before querying again; a 400 on the second pass ends the
            // loop with files left as they were and no exception.
            for (int i = 0; i < 2; ++i) {
                if (samsungUid == null || accessToken == null) {
                    refreshAccessToken();
                }
                headers.clear();
                setHeader("Authorization", authKey);
                setHeader("Uid", samsungUid);
                setHeader("Access-Token", accessToken);
                try {
                    // Upper-casing uses the English locale so the request path does not depend on
                    // the device language, where Turkish would map "i" to a dotted capital. The key
                    // is encoded as one path segment, with spaces as "%20".
                    URL url = new URL(new URL(server), URLEncoder.encode(DownloadLinkSharingTask.this.key.toUpperCase(Locale.ENGLISH), "UTF-8").replace("+", "%20"));
                    JSONObject respJson = requestObject(url, null);
                    // files and the controller are set only when "contents" is non-null. An
                    // empty array still gives a controller with zero files. A missing size becomes
                    // -1.
                    files = null;
                    if (!respJson.isNull("contents")) {
                        JSONArray filesJson = respJson.getJSONArray("contents");
                        files = new RemoteFile[filesJson.length()];
                        for (int n = 0; n < filesJson.length(); ++n) {
                            JSONObject obj = (JSONObject) filesJson.get(n);
                            files[n] = new RemoteFile(obj.getString("name"),
                                    obj.getString("original"),
                                    obj.optLong("size", -1), -1, 0);
                        }
                        controller = new ParallelTransfer(DownloadLinkSharingTask.this.context);
                    }
                    // A matching rcode overrides the state to "wrong_key" even when a file list
                    // was parsed.
                    final String JSON_KEY_RESULT_CODE = "rcode";
                    final String RCODE_WRONG_AUTH_KEY = "4000201016";
                    if (RCODE_WRONG_AUTH_KEY.equals(respJson.optString(JSON_KEY_RESULT_CODE, null))) {
                        this.state = "wrong_key";
                    }
                    return;
                } catch (IOException e) {
                    clearAccessToken();
                    if (responseCode != 400) throw e;
                }
            }
        }
    }

    @Override
    protected final void doTransfer() {
        try {
            SharedPreferences preferences = context.getSharedPreferences("link_sharing", Context.MODE_PRIVATE);
            // Every cached credential is reloaded on each run, so values written by an earlier
            // task or by saveAuthKey are picked up.
            authKey = preferences.getString("auth_key", null);
            peerDeviceId = preferences.getString("device_id", null);
            shareServer = preferences.getString("share_server", null);
            refreshToken = preferences.getString("refresh_token", null);
            accessToken = preferences.getString("access_token", null);
            samsungUid = preferences.getString("samsung_uid", null);
            if (authKey == null) {
                try {
                    final String ESAPI_SEARCH = "key/search/";
                    // Spaces in the key encode as %20 rather than +, keeping it one path segment.
                    // This lookup goes to apiUrl, not the share server.
                    URL url = new URL(apiUrl, ESAPI_SEARCH + URLEncoder.encode(key, "UTF-8").replace("+", "%20"));
                    final String IS_LINK_SHARING = "is_link_sharing";
                    JSONObject resp = session.requestObjectWithExtras(url, null);
                    // A key that exists but is not a link-sharing key is reported the same way as
                    // a missing key.
                    if (resp.optBoolean(IS_LINK_SHARING, false)) {
                        final String AUTH_KEY = "authz_key";
                        final String DEVICE_ID = "device_id";
                        authKey = resp.optString(AUTH_KEY, null);
                        peerDeviceId = resp.optString(DEVICE_ID, null);
                        saveAuthKey(context, authKey, peerDeviceId);
                    } else {
                        throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
                    }
                } catch (IOException e) {
                    // A 404 from the lookup becomes ERROR_NO_EXIST_KEY, and other failures
                    // propagate unchanged.
                    if (session.responseCode == 404) {
                        throw new TaskException(DetailedState.ERROR_NO_EXIST_KEY);
                    } else {
                        throw e;
                    }
                }
            }
            if (shareServer == null) {
                register();
            }
            // updateState builds its query URL from this value.
            server = shareServer + "/download/";
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected String getAnalyticsCategory() {
        return "download_linksharing";
    }

    @Override
    public void setOptionValues(BaseTask.IOption o) {
        super.setOptionValues(o);
        // Keeps resuming off after the parent applies options.
        resumeIncomplete = false;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

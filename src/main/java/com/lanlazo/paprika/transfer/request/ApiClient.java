/*
 * Sends one JSON request at a time over HttpURLConnection and returns the response body as text,
 * which requestObject and requestArray turn into JSON values. sendRequest stores the open
 * connection and a closed flag on the instance. disconnect, which may be called from another
 * thread, sets the flag and drops the connection, and sendRequest checks the flag after connecting
 * and after reading the status so it can abort. Authentication, the key header, extra headers and
 * taskTime all come from fields set before the call.
 */
package com.lanlazo.paprika.transfer.request;

import android.text.TextUtils;
import android.util.Base64;

import com.lanlazo.paprika.transfer.AuthTokenValue;
import com.lanlazo.paprika.transfer.local.ApiParam;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    public boolean useGet = false;
    protected AuthTokenValue authToken;
    public String key;

    /**
     * Reset to 0 at the start of each request, so it stays 0 if the call fails before a status is
     * read.
     */
    public int responseCode;
    public int readTimeoutSec;
    public long taskTime;
    
    private HttpURLConnection connection;
    /**
     * Starts true and is cleared by sendRequest; disconnect sets it to true again.
     */
    private AtomicBoolean closed = new AtomicBoolean(true);
    public final Map<String, String> headers = new HashMap<>();

    private String requestJson(URL u, JSONObject params) throws IOException, JSONException {
        if (params == null) {
            params = new JSONObject();
        }

        // task_time is added only when nonzero, so 0 means leave it out.
        if (taskTime != 0) {
            params.put("task_time", taskTime);
        }
        String paramJson = params.toString();

        String response = sendRequest(u, paramJson);
        response = response.trim();

        return response;
    }

    public String sendRequest(URL url, String json) throws IOException {
        responseCode = 0;
        
        closed.set(false);
        
        connection = (HttpURLConnection)url.openConnection();
        connection.setConnectTimeout(10 * 1000);
        if (readTimeoutSec > 0)
            connection.setReadTimeout(readTimeoutSec * 1000);
        connection.setDoInput(true);
        connection.setRequestProperty("User-Agent", "paprika/1.0");
        connection.setRequestProperty("Paprika-Key", key);
        connection.setRequestProperty("Content-Type", "application/json");

        // A bearer token wins; Basic credentials are sent only when the token is empty and both
        // device id and password are present. Example: id a and password b give a:b, sent as Basic
        // YTpi.
        if(authToken != null) {
            if (!TextUtils.isEmpty(authToken.getToken())) {
                connection.setRequestProperty("Authorization", "Bearer " + authToken.getToken());
            } else if (!TextUtils.isEmpty(authToken.getDeviceId()) && !TextUtils.isEmpty(authToken.getDevicePassword())) {
                String idWithPassword = authToken.getDeviceId() + ":" + authToken.getDevicePassword();
                // getBytes uses the platform default charset; NO_WRAP keeps the value on one line
                // as a header needs.
                String base64IdAndPassword = Base64.encodeToString(idWithPassword.getBytes(), Base64.NO_WRAP);
                connection.setRequestProperty("Authorization", "Basic " + base64IdAndPassword);
            }
        }

        // Applied after the built-in headers, so an entry with the same name replaces them.
        for (Map.Entry<String, String> e : this.headers.entrySet()) {
            connection.setRequestProperty(e.getKey(), e.getValue());            
        }

        // With useGet the method stays at the GET default and no body is written, even when json
        // is given.
        if (!useGet) {
            connection.setRequestMethod("POST");
            if (json != null) {
                connection.setDoOutput(true);
            }
        }
        
        // connect start
        closed.set(false);
        // A disconnect from another thread that arrives while connect blocks is caught by the
        // closed check right after it.
        connection.connect();
        // connect end
        
        if (closed.get()) {
            disconnect();
            throw new IOException("received close event.");
        }
        
        // getDoOutput is true only for a POST with non-null json.
        if (connection.getDoOutput()) {
            OutputStream os = connection.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os);
            osw.write(json);
            osw.close();
        }
        
        // Blocks until the status line arrives; the closed check after it catches a disconnect
        // during this wait.
        responseCode = connection.getResponseCode();
        
        if (closed.get()) {
            disconnect();
            throw new IOException("received close event.");
        }
        
        Writer writer = new StringWriter();
        Reader reader = null;

        char[] buffer = new char[8192];
        int n;
        try {
            // For error statuses getInputStream throws IOException, so responseCode is then the
            // only record of the status.
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (NullPointerException | IllegalStateException e) {
            // runtime failures while reading the response are reported as IOException
            throw new IOException(e.getMessage());
        } finally {
            // An error status or a failed read still releases the connection.
            if (reader != null) reader.close();
            disconnect();
        }
        
        return writer.toString();
    }

    public final JSONObject requestObject(URL url, JSONObject params) throws IOException, JSONException {
        String response = requestJson(url, params);

        // An empty body, after trimming, gives an empty object instead of a JSONException.
        if (response.length() > 0) {
            return new JSONObject(response);
        } else {
            return new JSONObject();
        }
    }
    
    public final JSONObject requestObjectWithExtras(URL url, JSONObject params, ApiParam... apiParams) throws IOException, JSONException {
        // Each non-null ApiParam writes its fields into the same params; params is created here
        // only if at least one ApiParam is passed, and otherwise requestJson creates it.
        for (ApiParam apiParam : apiParams) {
            if (params == null)
                params = new JSONObject();
            if (apiParam != null) {
                apiParam.toJSON(params);
            }
        }
        return requestObject(url, params);
    }

    public final JSONArray requestArray(URL url, JSONObject params) throws IOException, JSONException {
        String response = requestJson(url, params);

        if (response.length() > 0) {
            return new JSONArray(response);
        } else {
            return new JSONArray();
        }
    }

    /**
     * Does nothing before the first request; afterwards it marks the client closed so a running
     * sendRequest stops at its next check.
     */
    public void disconnect() {
        if (connection == null) {
            return;
        }
        
        closed.set(true);        
        connection.disconnect();
    }

    public final void setAuthToken(AuthTokenValue authToken) {
        this.authToken = authToken;
    }    
    
    public final void setHeader(String key, String value) {
        headers.put(key, value);
    }
}

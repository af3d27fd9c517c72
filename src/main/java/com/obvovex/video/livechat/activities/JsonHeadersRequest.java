/*
 * Subclasses Volley's JsonObjectRequest only to replace the header map. Method, URL, body and
 * listeners go to the parent unchanged.
 */
package com.obvovex.video.livechat.activities;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.obvovex.video.livechat.prefs.AppPreferences;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A Volley JSON request that carries the app's headers: the stored user id, the app version and
 * the platform.
 */
public class JsonHeadersRequest extends JsonObjectRequest {

    public JsonHeadersRequest(int method, String url, JSONObject body,
                              Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, body, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Volley asks for headers when it sends the request, and a fresh map is built each time,
        // so the user id is read at send time.
        Map<String, String> headers = new HashMap<>();
        headers.put("userid", AppPreferences.getInstance().getUserId());
        // These are fixed values here, while NetworkClassFactory takes them from an
        // INetworkProvider.
        headers.put("appversion", "10");
        headers.put("platform", "4");
        return headers;
    }
}

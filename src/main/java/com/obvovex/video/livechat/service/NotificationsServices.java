/*
 * An IntentService that, for each intent, sends a Volley PATCH to the intent's url joined with its
 * notification id and carries the user headers. A parsed reply is rebroadcast with its messages
 * and status, and network failures show a toast. onHandleIntent stores the extras, creates the
 * shared static queue on first use, then queues the request. Volley runs the request
 * asynchronously, so onHandleIntent returns before any reply arrives.
 */
package com.obvovex.video.livechat.service;

import android.app.IntentService;
import android.content.Intent;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.obvovex.video.livechat.ApiConstants;
import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.prefs.AppPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsServices extends IntentService {

    private static RequestQueue requestQueue;
    private String url, notificationId;

    public NotificationsServices() {
        // The name given to IntentService labels its worker thread.
        super("DownloadService");
    }

    private void requestNotifications(final String url,final String notificationId) {
        // A url of "base/notify" and id "7" give "base/notify/7", and a null id is joined as the
        // text "null".
        String fullUrl = url + "/" + notificationId;
        // A null body means the PATCH carries no JSON payload.
        Request<JSONObject> jsonObjectRequest = new JsonObjectRequest(Request.Method.PATCH, fullUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        try
                        {
                            // getString throws JSONException when "messages" is absent, and then
                            // nothing is broadcast.
                            JSONObject reply = new JSONObject(String.valueOf(response));
                            String messages = reply.getString("messages");
                            // Status must be an integer in the reply, and it is turned into a
                            // string for the broadcast extra.
                            String responseStatus = String.valueOf(reply.getInt("status"));
                            broadcastResponse(messages,responseStatus);
                        }catch(JSONException e){
                                e.getMessage();
                                e.printStackTrace();
                            }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        try {
                            // Throwable.toString gives the bare class name only when the error has
                            // no message, so these equality checks match only message-less errors.
                            if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                                Toast.makeText(NotificationsServices.this,getString(R.string.server),Toast.LENGTH_LONG).show();
                            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                                Toast.makeText(NotificationsServices.this,getString(R.string.internet),Toast.LENGTH_LONG).show();
                            }
                        }catch (Exception exception){

                        }

                    }
                }) {
            // These headers match the Retrofit interceptor's, except that no platform header is
            // sent.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("userid", AppPreferences.loginState()
                        .getUserId());
                headers.put("appversion", String.valueOf(10));
                return headers;
            }

        };
        // With a max retry count of -1, Volley's retry check fails after the first timeout, so the
        // request is not resent.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis,
                -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagging with the service lets its requests be cancelled from the queue by tag.
        jsonObjectRequest.setTag(this);

        // Adding request to request queue
        requestQueue.add(jsonObjectRequest);
    }
    private void broadcastResponse(String message,String status) {
        // Receivers must listen for this action and read the output_msg and output_status extras.
        Intent intent = new Intent("app.ObvoVex.Services");
        intent.putExtra("output_msg", message);
        intent.putExtra("output_status", status);
        sendBroadcast(intent);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService handles intents one at a time on one worker thread, so these fields hold
        // only the current intent's values.
        url = intent.getStringExtra("url");
        notificationId = intent.getStringExtra("notificationid");
        try {
            // One queue, made on the first intent handled, serves every later one.
            if (requestQueue == null) requestQueue = Volley.newRequestQueue(getApplicationContext());
        }catch(Exception e){ }catch(Error e){}
        requestNotifications(url,notificationId);

    }
}

/*
 * Shows one incoming notice about another user and offers actions that depend on its type code.
 * onCreate reads the sender's name, image, text and type from the launch intent extras, fills the
 * header, then picks which of the positive, negative and misc buttons appear, or hides them all
 * and shows the message text instead. Each button handler first checks the network, and most then
 * send a Volley request tagged with this activity. The matching response handler opens a subscribe
 * dialog, starts a video call, updates the header or closes the screen. When the server cannot
 * place a call, its reply is parsed off the main thread into recommended partners, shown in a grid
 * dialog from which another call can be started.
 */
package com.obvovex.video.livechat.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.obvovex.video.livechat.ApiConstants;
import com.obvovex.video.livechat.prefs.AppPreferences;
import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.model.NoPartnerData.NoPartnerBean;
import com.obvovex.video.livechat.model.NoPartnerData.NoPartnerInfo;
import com.obvovex.video.livechat.util.AppUtils;
import com.obvovex.video.livechat.util.ToastUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.common.ImageLoader;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen keeps its state in fields rather than in saved instance state, so everything shown is
 * rebuilt from the intent extras whenever onCreate runs.
 */
public class MessageTypeActivity extends BaseActivity {
    /**
     * Container of the three action buttons; it is hidden as a whole when a message text is shown
     * in place of actions.
     */
    private LinearLayout actionButtonLayout;
    private LinearLayout positiveLayout;
    private TextView positiveActionText;
    private LinearLayout negativeLayout;
    private TextView negativeActionText;
    private LinearLayout miscLayout;
    private TextView miscActionText;
    private ImageView avatarImage;
    private TextView nameText;
    private TextView msgText;
    private TextView requestText;
    private ProgressBar progressBar;
    /**
     * Written only by handleCallStatusResponse, which keeps the last reply's message and status
     * here instead of in locals.
     */
    private String message;
    private String status;

    /**
     * Filled from the intent extras in onCreate and read again by the click handlers, so they must
     * be set before any button can be used.
     */
    private String favName;
    private String favMsgText;
    private String favImageUrl;
    private String favUserId;
    /**
     * Type code as a string, such as "1" to "8", that chooses the layout in onCreate and the
     * request each button sends; handleProfileResponse overwrites it with the type from the
     * server.
     */
    private String msgType;
    private Bundle intentExtras;
    private String favInfoText;
    private String favIncomingId;

    /**
     * These three are read only to build the summary text for type "8"; a missing extra prints as
     * "null" in that text.
     */
    private String coins;
    private String duration;
    private String balance;

    /**
     * One queue per screen; every request added to it is tagged with this activity so onDestroy
     * can cancel them all at once.
     */
    private RequestQueue requestQueue;



    /**
     * Order matters here: the views must be found before the type code is used to fill them, and
     * the click listeners are attached last, after the layout for the type is chosen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_type);
        try{
            // If the queue cannot be created the field stays null, which is why onDestroy checks
            // it before cancelling.
            requestQueue = Volley.newRequestQueue(this);
        }catch (Exception | Error e){
        }

        try {
            // Without extras every fav field stays null, and the null and empty checks below then
            // hide the request text and message and leave the name as the layout default.
            intentExtras = getIntent().getExtras();

            if (intentExtras != null) {

                favName = intentExtras.getString("fav_name");
                favInfoText = intentExtras.getString("fav_info_txt");
                favMsgText = intentExtras.getString("fav_msg_txt");
                favImageUrl = intentExtras.getString("fav_img_url");
                favUserId = intentExtras.getString("fav_user_id");
                String favAction = intentExtras.getString("fav_action");
                String favFavouriteId = intentExtras.getString("fav_favourite_id");
                favIncomingId = intentExtras.getString("fav_incoming_id");
                msgType = intentExtras.getString("fav_msg_type");
                String favAgoraToken = intentExtras.getString("fav_agora_token");
                String favChannelId = intentExtras.getString("fav_agora_channel_id");
                String videoCallId = intentExtras.getString("video_call_id");


                // Read as strings, not numbers, because they are only pasted into the type "8"
                // summary text.
                duration = intentExtras.getString("duration");
                coins = intentExtras.getString("coins");
                balance = intentExtras.getString("balance");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        RelativeLayout parentLayout = findViewById(R.id.parent);
        avatarImage = findViewById(R.id.msg_img);
        nameText = findViewById(R.id.msg_name);
        TextView genderText = findViewById(R.id.msg_gender);
        TextView locationText = findViewById(R.id.msg_location);
        requestText = findViewById(R.id.request_txt);
        msgText = findViewById(R.id.msg_txt);
        actionButtonLayout = findViewById(R.id.action_btn_lyt);
        positiveLayout = findViewById(R.id.positive_lyt);
        positiveActionText = findViewById(R.id.positive_action);
        negativeLayout = findViewById(R.id.negative_lyt);
        negativeActionText = findViewById(R.id.negative_action);
        miscLayout = findViewById(R.id.misc_lyt);
        miscActionText = findViewById(R.id.misc_action);
        progressBar = findViewById(R.id.progress);

        // Sets an avatar listener that is replaced at the end of onCreate, since a view holds only
        // one click listener at a time.
        setupListeners();

        try {
            // If msgType is null this call throws, and the catch below skips the whole name and
            // avatar setup, leaving the layout defaults.
            if (msgType.equalsIgnoreCase("6")) {
                if (favName == null || favName.equalsIgnoreCase("")) {

                } else {
                   nameText.setText(favName);
                    AppUtils.applyBlur(nameText, BlurMaskFilter.Blur.NORMAL);
                }

                // Type "6" never uses the sender's image: a bundled picture is blurred and shown
                // instead, and the name is drawn blurred, so the sender stays hidden until the
                // profile is loaded.
                Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.caller_bg_image);
                Bitmap blurredBitmap = AppUtils.blurBitmap(this,originalBitmap);
                avatarImage.setImageBitmap(blurredBitmap);

            } else {
        // Empty or missing names leave the layout's default text in place.
        if (favName == null || favName.equalsIgnoreCase("")) {
                        } else {
                            nameText.setText(favName);
                            // The name is drawn on a software layer with no mask filter, which
                            // clears any blur so the name reads plainly.
                            nameText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                            nameText.getPaint().setMaskFilter(null);

                        }
                        try {
                            if (favImageUrl == null || favImageUrl.equalsIgnoreCase("")) {
                               avatarImage.setImageResource(R.drawable.caller_bg_image);
                            } else {
                                String imgUrl = URLDecoder.decode(favImageUrl, "UTF-8");
                                ImageLoader.load(avatarImage, imgUrl);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The request line appears only when the extras carry non-empty info text.
            if (favInfoText == null || favInfoText.equalsIgnoreCase("")) {
                requestText.setVisibility(View.GONE);
            } else {
                requestText.setVisibility(View.VISIBLE);
                requestText.setText(favInfoText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Buttons are chosen only when there is no message text; a non-empty message hides all
            // actions in the else branch below.
            if (favMsgText == null || favMsgText.equalsIgnoreCase("")) {
                msgText.setVisibility(View.GONE);
                // A null type shows no buttons at all, since every branch below compares against a
                // fixed code.
                if (msgType == null) {
                    // do nothing
                } else if (msgType.equals("2")) {
                    positiveLayout.setVisibility(View.VISIBLE);
                    positiveActionText.setText(R.string.btn_accept);
                    negativeLayout.setVisibility(View.VISIBLE);
                    negativeActionText.setText(R.string.btn_dismiss);
                    miscLayout.setVisibility(View.GONE);
                } else if (msgType.equals("1")) {
                    negativeLayout.setVisibility(View.GONE);
                    // The preference is looked up under the key "false" as it stands; when it
                    // holds true, type "1" offers the misc send-message button, otherwise the
                    // positive video-call button. Type "4" uses the same switch.
                    if(AppPreferences.getInstance().getBoolean("false")){
                        miscActionText.setText(R.string.btn_send_msg);
                        positiveLayout.setVisibility(View.GONE);
                        miscLayout.setVisibility(View.VISIBLE);
                    }else{
                        positiveActionText.setText(R.string.btn_video_call);
                        positiveLayout.setVisibility(View.VISIBLE);
                        miscLayout.setVisibility(View.GONE);
                    }
                } else if (msgType.equals("4")) {
                    negativeLayout.setVisibility(View.GONE);
                    if(AppPreferences.getInstance().getBoolean("false")){
                        miscActionText.setText(R.string.btn_send_msg);
                        positiveLayout.setVisibility(View.GONE);
                        miscLayout.setVisibility(View.VISIBLE);
                    }else{
                        positiveActionText.setText(R.string.btn_video_call);
                        positiveLayout.setVisibility(View.VISIBLE);
                        miscLayout.setVisibility(View.GONE);
                    }

                } else if (msgType.equals("7")) {
                    // Types "7", "6", "5" and "3" all show both the positive button with a
                    // type-specific label and a dismiss button, and hide the misc button.
                    positiveLayout.setVisibility(View.VISIBLE);
                    positiveActionText.setText(R.string.btn_video_call);
                    negativeLayout.setVisibility(View.VISIBLE);
                    negativeActionText.setText(R.string.btn_dismiss);
                    miscLayout.setVisibility(View.GONE);
                } else if (msgType.equals("6")) {
                    positiveLayout.setVisibility(View.VISIBLE);
                    positiveActionText.setText(R.string.btn_find_who);
                    negativeLayout.setVisibility(View.VISIBLE);
                    negativeActionText.setText(R.string.btn_dismiss);
                    miscLayout.setVisibility(View.GONE);
                } else if (msgType.equals("5")) {
                    positiveLayout.setVisibility(View.VISIBLE);
                    positiveActionText.setText(R.string.btn_video_call);
                    negativeLayout.setVisibility(View.VISIBLE);
                    negativeActionText.setText(R.string.btn_dismiss);
                    miscLayout.setVisibility(View.GONE);
                } else if (msgType.equals("3")) {
                    positiveLayout.setVisibility(View.VISIBLE);
                    positiveActionText.setText(R.string.btn_send_request);
                    negativeLayout.setVisibility(View.VISIBLE);
                    negativeActionText.setText(R.string.btn_dismiss);
                    miscLayout.setVisibility(View.GONE);
                }
            } else {
                // With a message to show, all action buttons are hidden, so onPositiveClick,
                // onNegativeClick and onMiscClick cannot be reached from this layout.
                actionButtonLayout.setVisibility(View.GONE);
                msgText.setVisibility(View.VISIBLE);
                // Type "8" reaches this branch only when fav_msg_txt is non-empty, and its text is
                // then replaced; for example duration "5:00", coins "20" and balance "80" give
                // "Call duration: 5:00, Coins used: 20, Coins balance: 80".
                if("8".equals(msgType)) {
                    favMsgText = String.format("Call duration: %s, Coins used: %s, Coins balance: %s", duration, coins, balance);
                }
                msgText.setText(favMsgText);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This replaces the listener set in setupListeners, so avatar taps go through
        // onAvatarClick from here on.
        avatarImage.setOnClickListener(MessageTypeActivity.this::onAvatarClick);

        positiveLayout.setOnClickListener(MessageTypeActivity.this::onPositiveClick);

        negativeLayout.setOnClickListener(MessageTypeActivity.this::onNegativeClick);

        miscLayout.setOnClickListener(MessageTypeActivity.this::onMiscClick);
    }

    /**
     * Hides any progress bar left visible when the user returns from another screen, such as the
     * profile or a dialog-driven action.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            progressBar.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Replies that come after the screen is gone are dropped, and the queue's threads end.
        if (requestQueue != null) {
            requestQueue.cancelAll(this);
            requestQueue.stop();
        }
    }

    /**
     * Must run after the views are found, since it uses avatarImage.
     */
    private void setupListeners() {

        avatarImage.setOnClickListener(MessageTypeActivity.this::openSenderProfile);
    }

    /**
     * For type "6" the avatar tap does nothing, which keeps the hidden sender hidden; other types
     * open the profile with only the name and user id.
     */
    private void onAvatarClick(View v) {
        if (!isNetworkAvailable()) {
            ToastUtil.INSTANCE.showToast(getResources().getString(R.string.internet));
        } else {

            if (!"6".equals(msgType)) {
                AppUtils.startProfile(this, favName, null, null, null, null, favUserId);

            }
        }
    }

    /**
     * Passes userName, which is not a field of this class and is resolved from the superclass,
     * with empty strings for the middle fields.
     */
    private void openSenderProfile(View v) {
        AppUtils.startProfile(this, userName, "", "", "", favImageUrl, favUserId);
    }

    /**
     * The progress bar is shown before dispatching on the type, and each response or error handler
     * hides it again; type "2" shows a confirm dialog first, so the bar stays up behind it.
     */
    private void onPositiveClick(View v) {
        if (!isNetworkAvailable()) {
            ToastUtil.INSTANCE.showToast(getResources().getString(R.string.internet));
        } else {
            progressBar.setVisibility(View.VISIBLE);
            if (msgType.equals("2")) {
                showAcceptRejectDialog(favUserId,"accept");
            } else if (msgType.equals("6")) {
                requestProfile(ApiConstants.userProfilesUrl, favUserId);// load partner details
            } else if (msgType.equals("5") || msgType.equals("4") || msgType.equals("1")) {
                // The stored coin count must be a decimal integer string; an empty value is
                // treated as "0".
                String coin = AppPreferences.getInstance().getString("coin");
                if(coin.isEmpty()){
                    coin = "0";
                }
                Integer current_coins = Integer.parseInt(coin);
                String  isVip = AppPreferences.getInstance().getString("vip");

                // A call is placed only with at least 40 coins; for example a stored "" becomes 0,
                // and 0 < 40 opens the insufficient-coins prompt instead of sending the request.
                if (current_coins < 40)
                    AppUtils.showInsufficientCoins(this, current_coins,"video");
                else
                    initiateCallRequest(ApiConstants.videoCallsUrl, favUserId, favImageUrl);


            } else if (msgType.equals("3")) {
                sendFriendRequest(ApiConstants.requestContactsUrl, favUserId);//send friend invite
            } else if (msgType.equals("7")) {
                requestCallStatus(ApiConstants.outgoingsUrl, favUserId);// check call status
            }
        }
    }

    /**
     * Only type "2" sends anything, through the reject confirmation; every other type simply
     * leaves the screen.
     */
    private void onNegativeClick(View v) {
        if (!isNetworkAvailable()) {
            ToastUtil.INSTANCE.showToast(getResources().getString(R.string.internet));
        } else {
            progressBar.setVisibility(View.VISIBLE);
            if (msgType.equals("2")) {
                showAcceptRejectDialog(favUserId,"reject");
            } else
                MessageTypeActivity.this.onBackPressed();
        }
    }

    /**
     * Types "1" and "4" fetch different things: type "1" asks for call status by user id, type "4"
     * asks for favourite info by the incoming id.
     */
    private void onMiscClick(View v) {
        if (!isNetworkAvailable()) {
            ToastUtil.INSTANCE.showToast(getResources().getString(R.string.internet));
        } else {
            progressBar.setVisibility(View.VISIBLE);
            if (msgType.equals("1")) {
                requestCallStatus(ApiConstants.outgoingsUrl, favUserId);// check call status
            } else if (msgType.equals("4")) {
                requestFavInfo(ApiConstants.incomingsUrl, favIncomingId);
            }
        }
    }

    /**
     * The user id is appended as a path segment, for example url "/7"; the other request builders
     * in this class share the same header, retry and tag setup.
     */
    private void requestCallStatus(String url, String userId) {
        //directly calling and confirming call status to call or not
        url = url + "/" + userId;

        // Every request sends the same headers: the JSON content type, the stored user id, a fixed
        // app version of 10 and platform "4".
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> handleCallStatusResponse(response), error -> showCallStatusError(error)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("userid", AppPreferences.getInstance().getUserId());
                params.put("appversion", String.valueOf(10));
                params.put("platform", "4");
                return params;
            }
        };

        // A retry count of -1 makes Volley give up after the first attempt, so a timeout reaches
        // the error handler after one timeout period.
        request.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Tagging with the activity lets onDestroy cancel the request, so no reply arrives after
        // the screen is gone.
        request.setTag(this);
        requestQueue.add(request);

    }

    /**
     * Status "1" opens the subscribe dialog with the server's message; any other status reads the
     * caller fields, and a missing key throws JSONException, which the catch logs.
     */
    private void handleCallStatusResponse(JSONObject response) {
        try {
            progressBar.setVisibility(View.GONE);
            JSONObject obj = new JSONObject(String.valueOf(response));

            message = obj.getString("message");
            status = obj.getString("status");
            if (status != null && status.equalsIgnoreCase("1")) {
                showSubscribePopup(message);
            } else {
                //user can call
                String uid = obj.getString("uid");
                // userId is read as a number and turned into a string, so a non-numeric value
                // throws here.
                String userId = String.valueOf(obj.getInt("userId"));
                String imageUrl = obj.getString("imageUrl");
                String name = obj.getString("name");
                String cometUid = obj.getString("cometUid");
            }
        } catch (JSONException e) {
            e.getMessage();
            e.printStackTrace();
        }
    }

    /**
     * Volley errors are matched on their toString text, which is the bare class name only when the
     * error has no message; a timeout or server error shows the server toast, a no-connection
     * error the internet toast, and any other error shows nothing.
     */
    private void showCallStatusError(VolleyError error) {
        try {
            progressBar.setVisibility(View.GONE);
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError")
                    || error.toString().equals("com.android.volley.ServerError"))) {
                ToastUtil.INSTANCE.showToast(getResources().getString(R.string.server));
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                ToastUtil.INSTANCE.showToast(getResources().getString(R.string.internet));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same request shape as requestCallStatus, but keyed by the incoming id taken from the extras.
     */
    private void requestFavInfo(String url, String incomingId) {
        // request favourite info for the incoming id
        url = url + "/" + incomingId;

        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> handleFavInfoResponse(response), error -> showFavInfoError(error)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("userid", AppPreferences.getInstance().getUserId());
                params.put("appversion", String.valueOf(10));
                params.put("platform", "4");
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(this);
        requestQueue.add(request);

    }

    private void showFavInfoError(VolleyError error) {
        try {
            progressBar.setVisibility(View.GONE);
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError")
                    || error.toString().equals("com.android.volley.ServerError"))) {
                ToastUtil.INSTANCE.showToast(getResources().getString(R.string.server));
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                ToastUtil.INSTANCE.showToast(getResources().getString(R.string.internet));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Unlike handleCallStatusResponse, message and status here are locals, so the fields keep
     * their previous values.
     */
    private void handleFavInfoResponse(JSONObject response) {
        try {
            progressBar.setVisibility(View.GONE);
            JSONObject obj = new JSONObject(String.valueOf(response));
          
            String message = obj.getString("message");
            String status = obj.getString("status");
            if (status != null && status.equalsIgnoreCase("1")) {
                showSubscribePopup(message);
            } else {
                String uid = obj.getString("uid");
                String userId = obj.getString("userId");
                String imageUrl = obj.getString("imageUrl");
                String name = obj.getString("name");
                String cometUid = obj.getString("cometUid");
            }
        } catch (JSONException e) {
            e.getMessage();
            e.printStackTrace();
        }
    }

    /**
     * Used for type "6" to load the real sender details that onCreate kept hidden.
     */
    private void requestProfile(String url, String userId) {
        url = url + "/" + userId;

        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> handleProfileResponse(response), error -> showProfileError(error)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("userid", AppPreferences.getInstance().getUserId());
                params.put("appversion", String.valueOf(10));
                params.put("platform", "4");
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(this);
        requestQueue.add(request);

    }

    /**
     * Status and type are read as integers, so a reply where either is missing or not a number
     * skips everything below and only logs.
     */
    private void handleProfileResponse(JSONObject response) {
        progressBar.setVisibility(View.GONE);
        try {
            JSONObject obj = new JSONObject(String.valueOf(response));
            String status = String.valueOf(obj.getInt("status"));
            String type = String.valueOf(obj.getInt("type"));
            // Set before the status check, so even a status "1" reply changes which request later
            // button taps send.
            msgType = type;
            if (status != null && status.equalsIgnoreCase("1")) {
                showSubscribePopup(getString(R.string.credit_to_view_profile));
            } else {
                String name = obj.getString("name");
                String imageUrl = obj.getString("imageUrl");
                nameText.setText(name);
                nameText.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                nameText.getPaint().setMaskFilter(null);
                try {
                    if (imageUrl == null) {
                        avatarImage.setImageResource(R.drawable.caller_bg_image);
                    } else {
                        String imgUrl = URLDecoder.decode(imageUrl, "UTF-8");
                        ImageLoader.load(avatarImage, imgUrl);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // After the reveal the buttons switch to the type "1" and "4" layout, using the
                // same preference to pick send-message or video call.
                negativeLayout.setVisibility(View.GONE);
                if(AppPreferences.getInstance().getBoolean("false")){
                    miscActionText.setText(R.string.btn_send_msg);
                    positiveLayout.setVisibility(View.GONE);
                    miscLayout.setVisibility(View.VISIBLE);
                }else{
                    positiveActionText.setText(R.string.btn_video_call);
                    positiveLayout.setVisibility(View.VISIBLE);
                    miscLayout.setVisibility(View.GONE);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same matching as the other error handlers; the header stays blurred because nothing in it is
     * changed on failure.
     */
    private void showProfileError(VolleyError error) {
        try {
            progressBar.setVisibility(View.GONE);
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError")
                    || error.toString().equals("com.android.volley.ServerError"))) {
                ToastUtil.INSTANCE.showToast(getResources().getString(R.string.server));
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                ToastUtil.INSTANCE.showToast(getResources().getString(R.string.internet));
            }
        } catch (Exception e) {
        }
    }


    /**
     * The status argument picks the prompt text: "accept" (any case) shows the accept text,
     * anything else the reject text; the same value is passed on as the user_action.
     */
    public void showAcceptRejectDialog(String user_id,String status) {
        final Dialog mDialogView;
        mDialogView = new Dialog(this);
        mDialogView.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialogView.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialogView.setContentView(R.layout.alert_popup);
        // Taps outside the dialog do not close it, so the user must pick yes or no.
        mDialogView.setCanceledOnTouchOutside(false);
        TextView popupText = mDialogView.findViewById(R.id.popup_txt);
        if(status != null && status.equalsIgnoreCase("accept")) {
            popupText.setText(getResources().getString(R.string.accept_req_alert));
        } else {
            popupText.setText(getResources().getString(R.string.reject_req_alert));
        }

        TextView dialogButtonYes = mDialogView.findViewById(R.id.dialogButtonYes);
        dialogButtonYes.setText(getResources().getString(R.string.yes));
        TextView dialogButtonNo = mDialogView.findViewById(R.id.dialogButtonNo);
        dialogButtonNo.setText(getResources().getString(R.string.no));
        // The dialog is passed along so the handler can dismiss it after sending.
        dialogButtonYes.setOnClickListener(view -> {
            // Call dialog action when yes is clicked
            onDialogActionClick(user_id, status, mDialogView, view);
        });
        dialogButtonNo.setOnClickListener(view -> {
            try {
                mDialogView.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

        });
        mDialogView.show();
    }

    /**
     * The dialog is dismissed whether or not the network is up; the progress bar is hidden before
     * the request is sent, so no spinner shows while it runs.
     */
    private void onDialogActionClick(String friendId, String action, Dialog dialog, View v) {
        if (!isNetworkAvailable()) {
            ToastUtil.INSTANCE.showToast(getResources().getString(R.string.internet));
        } else {
            progressBar.setVisibility(View.GONE);
            sendFriendAction(ApiConstants.requestContactsUrl, friendId, action);

        }
        dialog.dismiss();
    }

    /**
     * Sends both values as query parameters on a POST with no body.
     */
    public void sendFriendAction(String url, String friendId, String action) {

        // The values are appended without encoding; for example action "accept" and friend id "42"
        // give "?user_action=accept&friend_id=42".
        url = url + "?user_action=" + action+"&friend_id="+ friendId;

        Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, null,
                response -> handleFriendActionResponse(response), error -> showFriendActionError(error)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("userid", AppPreferences.getInstance().getUserId());
                params.put("appversion", String.valueOf(10));
                params.put("platform", "4");
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(this);
        requestQueue.add(request);

    }

    /**
     * A reply with a message key closes the screen; one without it throws, is logged, and the
     * screen stays open.
     */
    private void handleFriendActionResponse(JSONObject response) {
        try {
            progressBar.setVisibility(View.GONE);
            JSONObject obj = new JSONObject(String.valueOf(response));

            String message = obj.getString("message");
            MessageTypeActivity.this.onBackPressed();
        } catch (JSONException e) {
            e.getMessage();
            e.printStackTrace();
        }
    }

    /**
     * Same toast choice as the other error handlers.
     */
    private void showFriendActionError(VolleyError error) {
        try {
            progressBar.setVisibility(View.GONE);
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError")
                    || error.toString().equals("com.android.volley.ServerError"))) {
                ToastUtil.INSTANCE.showToast(getResources().getString(R.string.server));
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                ToastUtil.INSTANCE.showToast(getResources().getString(R.string.internet));
            }
        } catch (Exception e) {
        }
    }
    //========================================================call Partner add screen=======================================================

    public void sendFriendRequest(String url, String friendId) {

        // Uses the same endpoint as sendFriendAction but as a GET with only the friend id, for
        // type "3".
        url = url +  "?friend_id="+ friendId;
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> handleFriendRequestResponse(response), error -> showFriendRequestError(error)) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("userid", AppPreferences.getInstance().getUserId());
                params.put("appversion", String.valueOf(10));
                params.put("platform", "4");
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setTag(this);
        requestQueue.add(request);
    }

    /**
     * As with the friend action, the screen closes only when the reply has a message key.
     */
    private void handleFriendRequestResponse(JSONObject response) {
        try {
            progressBar.setVisibility(View.GONE);
            JSONObject obj = new JSONObject(String.valueOf(response));
            String message = obj.getString("message");
            MessageTypeActivity.this.onBackPressed();
        } catch (JSONException e) {
            e.getMessage();
            e.printStackTrace();
        }
    }

    private void showFriendRequestError(VolleyError error) {
        try {
            progressBar.setVisibility(View.GONE);
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError")
                    || error.toString().equals("com.android.volley.ServerError"))) {
                ToastUtil.INSTANCE.showToast(getResources().getString(R.string.server));
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                ToastUtil.INSTANCE.showToast(getResources().getString(R.string.internet));
            }
        } catch (Exception e) {
        }
    }

    //========================================================video one-to-one initiate call=======================================================
    private void initiateCallRequest(String url, String userId, String imageUrl) {
        // An empty id or the literal string "null", which can come from a missing extra, sends no
        // request and is reported to Crashlytics instead.
        if (!TextUtils.isEmpty(userId) && !userId.equals("null")) {
            url = url + "/" + userId;
            //get Token and create call Id and open call screen
            Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, url, null,
                    response -> handleCallInitResponse(userId, response), error -> showCallInitError(error)) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json; charset=utf-8");
                    params.put("userid", AppPreferences.getInstance().getUserId());
                    params.put("appversion", String.valueOf(10));
                    params.put("platform", "4");
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            request.setTag(this);
            requestQueue.add(request);
        }else
            FirebaseCrashlytics.getInstance().recordException(new Exception("MessageType Initiate"));
    }

    /**
     * The status decides among three outcomes: "1" a subscribe prompt, "2" the recommended
     * partners list, anything else a call start.
     */
    private void handleCallInitResponse(String userId, JSONObject response) {
        progressBar.setVisibility(View.GONE);
        try {
            JSONObject obj = new JSONObject(String.valueOf(response));

            String status = String.valueOf(obj.getInt("status"));
            // status is built with String.valueOf, so it is never null here and the null checks
            // always pass.
            if (status != null && status.equalsIgnoreCase("1")) {
                //show popup to get vip
                String message = obj.getString("message");
                showSubscribePopup(message);
            } else if (status != null && status.equalsIgnoreCase("2")) {
                String message = obj.getString("message");
                try {
                    // The whole reply is handed to the background task, which maps it to the
                    // partner bean and then shows the no-partner dialog on the main thread.
                    new MessageTypeActivity.FetchPartnersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(response));
                } catch (Exception e) {
                    e.getMessage();
                    e.printStackTrace();
                }
            } else {
                // Any of these keys missing throws JSONException and no call starts; the user id
                // passed in, not one from the reply, goes to the call screen.
                String receiverUid = obj.getString("receiverUid");
                String video_call_id = obj.getString("video_call_id");
                String name = obj.getString("name");
                String img = obj.getString("img");

                String channelId = obj.getString("channelId");
                String myToken  = obj.getString("myToken");
                String otherUserToken  = obj.getString("otherUserToken");
                
                AppUtils.startVideoCall(receiverUid, video_call_id, userId, name, img, channelId, myToken, otherUserToken);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showCallInitError(VolleyError error) {
        try {
            progressBar.setVisibility(View.GONE);
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError")
                    || error.toString().equals("com.android.volley.ServerError"))) {
                ToastUtil.INSTANCE.showToast(getResources().getString(R.string.server));
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                ToastUtil.INSTANCE.showToast(getResources().getString(R.string.internet));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same request as initiateCallRequest, started from the partner dialog for another user.
     */
    private void reinitiateCallRequest(String url, String userId, String imageUrl) {
        if (!TextUtils.isEmpty(userId) && !userId.equals("null")) {
            url = url + "/" + userId;
            //get Token and create call Id and open call screen
            Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, url, null,
                    response -> handleReinitiateResponse(userId, response), error -> showReinitiateError(error)) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json; charset=utf-8");
                    params.put("userid", AppPreferences.getInstance().getUserId());
                    params.put("appversion", String.valueOf(10));
                    params.put("platform", "4");
                    return params;
                }
            };
            request.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            request.setTag(this);
            requestQueue.add(request);
        }else
            FirebaseCrashlytics.getInstance().recordException(new Exception("MessageType Re-Initiate"));
    }

    /**
     * Unlike handleCallInitResponse, status "2" here shows the subscribe dialog rather than the
     * partner list, so picking a partner cannot open a second partner dialog; this handler also
     * leaves the progress bar as it is.
     */
    private void handleReinitiateResponse(String userId, JSONObject response) {
        try {
            JSONObject obj = new JSONObject(String.valueOf(response));

            String status = String.valueOf(obj.getInt("status"));
            if (status != null && status.equalsIgnoreCase("1")) {
                //show popup to get vip
                String message = obj.getString("message");

                showSubscribePopup(message);
            } else if (status != null && status.equalsIgnoreCase("2")) {
                //show popup to get vip
                String message = obj.getString("message");

                // Both non-call statuses show the same prompt, differing only in the server
                // message.
                showSubscribePopup(message);
            } else {
                String receiverUid = obj.getString("receiverUid");
                String video_call_id = obj.getString("video_call_id");
                String name = obj.getString("name");
                String img = obj.getString("img");

                String channelId = obj.getString("channelId");
                String myToken  = obj.getString("myToken");
                String otherUserToken  = obj.getString("otherUserToken");

                AppUtils.startVideoCall(receiverUid, video_call_id, userId, name, img, channelId, myToken, otherUserToken);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does not touch the progress bar, matching handleReinitiateResponse.
     */
    private void showReinitiateError(VolleyError error) {
        try {
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError")
                    || error.toString().equals("com.android.volley.ServerError"))) {
                ToastUtil.INSTANCE.showToast(getResources().getString(R.string.server));
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                ToastUtil.INSTANCE.showToast(getResources().getString(R.string.internet));
            }
        } catch (Exception e) {
        }
    }

    //========================================================subscribe popup screen=======================================================
    private void showSubscribePopup(String message) {
        // Reuses the two-button alert layout, relabelling its buttons as subscribe and later.
        final Dialog mDialogView;
        mDialogView = new Dialog(this);
        mDialogView.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialogView.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialogView.setContentView(R.layout.alert_popup);
        // Unlike the accept or reject dialog, this one can be closed by tapping outside it.
        mDialogView.setCanceledOnTouchOutside(true);
        TextView popupText = mDialogView.findViewById(R.id.popup_txt);
        // An empty or null message keeps the layout's default text.
        if (message != null && !message.equalsIgnoreCase("")) {
            popupText.setText(message);
        }
        TextView yesButton = mDialogView.findViewById(R.id.dialogButtonYes);
        yesButton.setText(getResources().getString(R.string.subscribe));
        TextView noButton = mDialogView.findViewById(R.id.dialogButtonNo);
        noButton.setText(getResources().getString(R.string.later));
        yesButton.setOnClickListener(view -> {
            openSubscription(mDialogView, view);
        });
        noButton.setOnClickListener(view -> {
            mDialogView.dismiss();
        });
        mDialogView.show();
    }

    /**
     * The screen is finished after opening the subscription screen, so going back from there does
     * not return here.
     */
    private void openSubscription(Dialog mDialogView, View view) {
        mDialogView.dismiss();
        startActivity(new Intent(this, GoProActivity.class));
        finish();
    }

    /**
     * State for the no-partner dialog, rebuilt each time the background task delivers a reply.
     */
    private PartnerAdapter adapter;
    /**
     * Set in onPostExecute before showNoPartnerDialog runs, since the adapter is built from it.
     */
    ArrayList<NoPartnerInfo> recommendedPartners;
    /**
     * Written on the background thread in doInBackground and read on the main thread in
     * onPostExecute; a failed parse leaves any earlier value in place.
     */
    private NoPartnerBean partnerResponse;
    private Dialog noPartnerDialog;
    private RecyclerView partnerRecycler;

    /**
     * Only called from the close button, after showNoPartnerDialog has created the dialog.
     */
    private void dismissNoPartnerDialog(View view) {
        noPartnerDialog.dismiss();
    }

    /**
     * Each call builds a new dialog and adapter and overwrites the field, so the field always
     * points at the latest dialog.
     */
    public void showNoPartnerDialog(String msg) {

        noPartnerDialog = new Dialog(this);
        noPartnerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        noPartnerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        noPartnerDialog.setContentView(R.layout.no_video_partner_found_popup);
        noPartnerDialog.setCanceledOnTouchOutside(false);
        ImageView closePopup = noPartnerDialog.findViewById(R.id.close_popup);
        TextView noVideoMsg = noPartnerDialog.findViewById(R.id.no_video_msg);
        noVideoMsg.setText(msg);

        partnerRecycler = noPartnerDialog.findViewById(R.id.partner_recyclerView);
        partnerRecycler.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 2);
        partnerRecycler.setLayoutManager(mLayoutManager);

        // The adapter holds the list passed here, so recommendedPartners must already be filled.
        adapter = new PartnerAdapter(this, R.layout.no_video_partner_found_layout, recommendedPartners);
        partnerRecycler.setAdapter(adapter);

        closePopup.setOnClickListener(view -> {
            dismissNoPartnerDialog(view);
        });

        // The dialog was created a few lines above, so this check always passes.
        if (noPartnerDialog != null)
            noPartnerDialog.show();
    }

    /**
     * Lays out each recommended partner as an avatar and a video-call button in the two-column
     * grid.
     */
    private class PartnerAdapter extends RecyclerView.Adapter<PartnerAdapter.PartnerViewHolder> {

        /**
         * Only the list is kept; its size and order decide what each position shows.
         */
        PartnerAdapter(Activity activity, int resource, ArrayList<NoPartnerInfo> listItems) {
            partnerItems = listItems;
        }

        private ArrayList<NoPartnerInfo> partnerItems;
        /**
         * Overwritten on every bind and every click, so click handlers look the partner up again
         * by position rather than trusting this field.
         */
        private NoPartnerInfo selectedPartner;

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        private class PartnerViewHolder extends RecyclerView.ViewHolder {
            /**
             * Both views must exist in the item layout, or binding fails on null.
             */
            public LinearLayout videoCallLayout;
            public ImageView avatarImage;

            PartnerViewHolder(View v) {
                super(v);
                avatarImage = v.findViewById(R.id.chat_partner_img);
                videoCallLayout = v.findViewById(R.id.video_chat_lyt);
            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public PartnerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.no_video_partner_found_layout, parent, false);

            // Every view type inflates the same item layout.
            PartnerViewHolder vh = new PartnerViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(final PartnerAdapter.PartnerViewHolder holder, int position) {
            // - get data from your itemsData at this position
            // - replace the contents of the view with that itemsData
            selectedPartner = partnerItems.get(position);
            // Defaults stay null if reading the item fails, which then selects the fallback avatar
            // below.
            String imageUrl = null;
            String favUserId = null;

            try {
                 imageUrl = selectedPartner.getImageUrl();
                 favUserId = selectedPartner.getUserId();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                // A null URL shows the bundled avatar; otherwise the URL is decoded as in onCreate
                // and loaded.
                if (imageUrl == null) {
                    holder.avatarImage.setImageResource(R.drawable.guy_avatars);
                } else {
                    // Reads the URL from the item again rather than using the local, so the two
                    // must agree.
                    String finalImageUrl = URLDecoder.decode(selectedPartner.getImageUrl(), "UTF-8");
                    ImageLoader.load(holder.avatarImage, finalImageUrl);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Each listener captures its position when bound, and the handler looks the partner up
            // by that position.
            holder.avatarImage.setTag(position);
            holder.avatarImage.setOnClickListener(view -> {
                openPartnerProfile(position, view);
            });

            holder.videoCallLayout.setTag(position);
            holder.videoCallLayout.setOnClickListener(view -> {
                onPartnerCallClick(position, view);
            });
        }

        /**
         * The partner dialog closes before the new call request is sent, so any subscribe prompt
         * from the reply is not stacked on it.
         */
        private void onPartnerCallClick(int position, View view) {
            selectedPartner = partnerItems.get(position);
            if (!MessageTypeActivity.this.isNetworkAvailable()) {
                ToastUtil.INSTANCE.showToast(getResources().getString(R.string.internet));
            } else {
                if(noPartnerDialog != null){
                    noPartnerDialog.dismiss();
                }
                // Routes through reinitiateCallRequest, so a status "2" reply cannot reopen this
                // dialog.
                reinitiateCallRequest(ApiConstants.videoCallsUrl, selectedPartner.getUserId(), selectedPartner.getImageUrl());
            }
        }

        /**
         * Opens the profile screen with only the partner's user id under the "id" extra.
         */
        private void openPartnerProfile(int position, View view) {
            selectedPartner = partnerItems.get(position);
            if (!MessageTypeActivity.this.isNetworkAvailable()) {
                Toast.makeText(getApplicationContext(), getString(R.string.internet), Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(MessageTypeActivity.this, MyProfileActivity.class);
                intent.putExtra("id", selectedPartner.getUserId());
                startActivity(intent);
            }
        }

        // Return the size of your itemsData (invoked by the layout manager)
        @Override
        public int getItemCount() {
            // Reads the list's size on each call, so it tracks the list the adapter was built
            // with.
            return partnerItems.size();
        }


    }

    /**
     * Declared as an inner class, so it holds the activity until it finishes; the lint warning for
     * that is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private class FetchPartnersTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... param) {

            // The reply is passed as a single string argument; only the first parameter is read.
            String jsonString = param[0];

            ObjectMapper objectMapper = new ObjectMapper();
            JsonFactory f = new JsonFactory();

            try {
                // JSON arrays are read as Java arrays rather than lists.
                objectMapper.configure(DeserializationConfig.Feature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, true);
                JsonParser jp;
                jp = f.createJsonParser(jsonString);
                // Keys not present in the bean are skipped, so extra fields in the server reply do
                // not fail the mapping.
                objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                // The result lands in the shared field and not in the return value, which is why
                // onPostExecute reads the field.
                partnerResponse = objectMapper.readValue(jp, NoPartnerBean.class);

            } catch (NullPointerException ne) {
                ne.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The input string is returned unchanged; onPostExecute does not use it.
            return jsonString;
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                // Nothing is shown when the parse failed with no earlier bean, or when the reply
                // had no recommended list.
                if (partnerResponse != null) {
                    if (partnerResponse.getRecommended() != null) {
                        // The recommended entries are copied into a new list, which becomes the
                        // adapter's data for the dialog opened next.
                        recommendedPartners = new ArrayList<>(partnerResponse.getRecommended());
                        showNoPartnerDialog(partnerResponse.getMessage());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

}

/*
 * Displays another user's profile, offers a live video preview, and starts paid video calls or
 * messages with that user. onCreate reads the user id from the intent and requests the profile
 * with Volley. A background task parses the JSON into profileBean, and bindProfileState then shows
 * either a VIP-locked view or the full profile. When the profile is live, the activity joins an
 * RTC channel named after that id to show the remote video, with a blinking label that a handler
 * stops after 30 seconds. Call and message buttons check the coin and message balances first.
 * Server status codes then open the VIP popup, a grid of recommended partners, or the outgoing
 * call. A report dialog and follow or unfollow actions complete the screen.
 */
package com.obvovex.video.livechat.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.obvovex.video.livechat.ApiConstants;
import com.obvovex.video.livechat.ProfileImageAdapter;
import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.model.FollowUnfollow.FollowUnfollowModel;
import com.obvovex.video.livechat.model.MyProfileData.MyProfileBean;
import com.obvovex.video.livechat.model.NoPartnerData.NoPartnerBean;
import com.obvovex.video.livechat.model.NoPartnerData.NoPartnerInfo;
import com.obvovex.video.livechat.model.ReportProfile.ReportResponseModel;
import com.obvovex.video.livechat.payment2.FollowAlertDialog;
import com.obvovex.video.livechat.prefs.AppPreferences;
import com.obvovex.video.livechat.service.ApiClientFactory;
import com.obvovex.video.livechat.util.AppUtils;
import com.obvovex.video.livechat.util.ToastUtil;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.common.ImageLoader;
import base.sdk.call.manager.CallManagerProvider;

import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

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

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Overrides the RTC callbacks onFirstRemoteVideoDecoded and onUserOffline to drive the preview.
 * Most other state lives in fields written by network callbacks and background tasks, then read by
 * the bind methods on the main thread.
 */
public class MyProfileActivity extends RtmBaseActivity {

    private RelativeLayout memberLayout;
    private TextView followText, unfollowText, onlineStatusText, videoCountText, aboutMeText, cautionText;
    private ImageView countryFlagImage, videoCallIcon, vipBadgeImage;
    private TextView startVideoButton, sendMessageButton, newBadgeText, profileNameText, profileAgeText, profileGenderText, lockedNameText, lockedAgeText, lockedTextView;
    private LinearLayout lockedUpgradeLayout, interestLayout, aboutMeLayout, blockReportIcon;
    private ChipGroup interestChipGroup;
    private FrameLayout remoteVideoContainer;
    private RelativeLayout sendLayout, vipLockedLayout;
    private RatingBar ratingBar;
    private Dialog reportDialog, noPartnerDialog;
    private RecyclerView horizontalGrid, partnerRecyclerView;
    private RadioButton reasonIncorrectBtn, reasonSexualBtn, reasonHarassmentBtn, reasonDemandBtn;
    private EditText customReasonEdit;
    private RequestQueue requestQueue;
    private NoPartnerBean noPartnerBean;
    private NoPartnerInfo selectedPartner;
    private ArrayList<NoPartnerInfo> partnerInfoList;
    private NoPartnerAdapter partnerAdapter;
    private ArrayList<NoPartnerInfo> recommendedList;
    private Bundle intentExtras;
    /**
     * Boxed status copied from the profile by bindOnlineStatus, which compares it with equals
     * against 1, 2 and 3.
     */
    private Integer onlineStatus;
    private String profileUserId, otherUserId, profileImageUrl, profileAge, profileGender;
    /**
     * statusCode holds the "status" of the initial profile response. A value of "1" makes
     * onStartVideoClick open the VIP popup instead of checking balances.
     */
    private String countryCode, videoCount, statusCode, responseMessage, responseStatus, pendingMessage;
    private String aboutMe, reportReason;
    private MyProfileBean profileBean;

    /**
     * Message quota for non-VIP plans, read from preferences in onStartVideoClick. For VIP plans
     * it is not re-read and keeps its previous value, which is 0 on first use.
     */
    private int remainingMessages = 0;

    /**
     * Created with the no-argument constructor while the activity is being built, so it posts to
     * that thread's looper. Only stopBlinkRunnable is posted here, and onDestroy removes it.
     */
    private final Handler handler = new Handler();
    private final Runnable stopBlinkRunnable = () -> stopBlinking();
    /**
     * Set to true only in stopBlinking and never cleared, so once the 30-second preview ends it
     * stays ended for the life of this activity instance.
     */
    private boolean animationCancelled = false;
    private AlphaAnimation blinkAnimation;

    /**
     * Sets the flag before touching views so that RTC callbacks and onResume arriving later see
     * the preview as finished and neither show video nor rejoin.
     */
    private void stopBlinking() {
        animationCancelled = true;
        stopBlinkingView();
        endCall();
    }

    /**
     * The engine may deliver this callback off the main thread, so the view changes are posted
     * with runOnUiThread. Frames decoded after the preview timeout are ignored.
     */
    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        super.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
        if (animationCancelled) {
            return;
        }
        runOnUiThread(() -> showRemoteVideo(uid));
    }

    /**
     * Makes the container visible before the renderer is attached. If showVideoView returns early
     * because there is no engine, the container stays visible but empty.
     */
    private void showRemoteVideo(int uid) {
        videoCallIcon.setVisibility(View.VISIBLE);
        remoteVideoContainer.setVisibility(View.VISIBLE);
        showVideoView(uid);
    }


    /**
     * Only the views are hidden here. The renderer surface remains in the container until the next
     * showVideoView or onBackPressed removes it.
     */
    @Override
    public void onUserOffline(int uid, int reason) {
        super.onUserOffline(uid, reason);
        runOnUiThread(() -> hideVideoView());
    }

    /**
     * Volley delivers responses on the main thread after onCreate returns, so blinkAnimation is
     * built before bindOnlineStatus can use it, even though the request is queued first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_my_profile);
        // Each instance owns its queue. onDestroy cancels the requests tagged with this activity
        // and stops the queue.
        requestQueue = Volley.newRequestQueue(this);
        intentExtras = getIntent().getExtras();
        // The extras may be absent, for example when only "id" is passed by the partner grid. The
        // fields then stay null, and a null id produces a URL ending in "/null".
        if (intentExtras != null) {
            profileUserId = intentExtras.getString("id");
            String name = intentExtras.getString("name");
            profileAge = intentExtras.getString("age");
            profileGender = intentExtras.getString("sex");
            profileImageUrl = intentExtras.getString("imgurl");
        }
        // Views must be found before listeners are attached, because bindClickListeners
        // dereferences each one.
        bindViews();
        bindClickListeners();

        // With no network, only a toast is shown and profileBean stays null. onStart and onResume
        // then do nothing profile-specific until the activity is created again.
        try {
            if (!isNetworkAvailable()) {
                Toast.makeText(MyProfileActivity.this, getString(R.string.internet), Toast.LENGTH_LONG).show();
            } else {
                fetchProfile(ApiConstants.userProfilesUrl, profileUserId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setupBlinkAnimation();
    }

    /**
     * Binds only the main layout. The report dialog and partner grid find their own views each
     * time they are built.
     */
    private void bindViews() {
        memberLayout = findViewById(R.id.rl_member);
        followText = findViewById(R.id.follow);
        unfollowText = findViewById(R.id.unfollow);
        onlineStatusText = findViewById(R.id.online);
        videoCountText = findViewById(R.id.profile_video_count);
        interestLayout = findViewById(R.id.interest_lyt);
        interestChipGroup = findViewById(R.id.interest_chip_group);
        cautionText = findViewById(R.id.tv_caution);
        aboutMeLayout = findViewById(R.id.aboutme_lyt);
        aboutMeText = findViewById(R.id.aboutme);
        countryFlagImage = findViewById(R.id.my_profile_flag);
        startVideoButton = findViewById(R.id.tv_start_video);
        sendMessageButton = findViewById(R.id.tv_send_message);
        ratingBar = findViewById(R.id.rating_bar);
        newBadgeText = findViewById(R.id.tv_new);
        remoteVideoContainer = findViewById(R.id.remote_video_view_container);
        videoCallIcon = findViewById(R.id.iv_video_call);
        profileNameText = findViewById(R.id.profile_name);
        profileAgeText = findViewById(R.id.profile_age);
        profileGenderText = findViewById(R.id.profile_gender);
        sendLayout = findViewById(R.id.send_lyt);
        vipBadgeImage = findViewById(R.id.iv_vip_badge);
        horizontalGrid = findViewById(R.id.horizontal_grid);
        vipLockedLayout = findViewById(R.id.vip_locked);
        lockedNameText = findViewById(R.id.locked_name);
        lockedAgeText = findViewById(R.id.locked_age);
        lockedTextView = findViewById(R.id.locked_text);
        lockedUpgradeLayout = findViewById(R.id.ll_locked_upgrade);
        blockReportIcon = findViewById(R.id.block_report_icon);
    }

    /**
     * Both the send layout and the message button go through onStartVideoClick, which handles the
     * message flow. The video button and the overlay icon on the preview go through onVideoClick,
     * which requests a call.
     */
    private void bindClickListeners() {
        sendLayout.setOnClickListener(this::onStartVideoClick);
        sendMessageButton.setOnClickListener(this::onStartVideoClick);
        startVideoButton.setOnClickListener(createVideoClickListener());
        videoCallIcon.setOnClickListener(createVideoClickListener());
        cautionText.setOnClickListener(this::onCautionClick);
        blockReportIcon.setOnClickListener(this::onBlockReportClick);
        followText.setOnClickListener(this::onFollowClick);
        unfollowText.setOnClickListener(this::onUnfollowClick);
    }

    /**
     * Builds a fresh lambda on each call, so the two video views get distinct listener objects
     * that share the same behaviour.
     */
    private View.OnClickListener createVideoClickListener() {
        return (View v) -> {
            onVideoClick(v);
        };
    }

    /**
     * Sets the encoder to 640x360 before joinChannel. bindViewsState keeps that order each time
     * the preview is joined.
     */
    private void startPreview() {
        CallManagerProvider.INSTANCE
                .getRtcEngineHelper(getApplication())
                .configVideoEncoder(
                        VideoEncoderConfiguration.VD_640x360,
                        null, null, 1, 2
                );
    }

    /**
     * The channel name is profileUserId. That is the intent id at first and the parsed profile id
     * after loading, and endCall leaves the same name.
     */
    private void joinChannel() {
        CallManagerProvider.INSTANCE.getRtcEngineHelper(getApplication())
                .joinChannel(null, profileUserId, 0, 1, 2);
    }

    private void startVideoCall(String receiverUid, String videoCallId, String name, String imageUrl, String channelId, String myToken, String otherUserToken, String status) {
        // Argument order differs between the two methods: status is last here and third in
        // AppUtils.startVideoCall. Reorder both together.
        AppUtils.startVideoCall(receiverUid, videoCallId, status, name, imageUrl, channelId, myToken, otherUserToken);
    }

    /**
     * Hides the preview and leaves the channel. Called when the preview times out, when the
     * outgoing status check passes, and from onPause and onDestroy.
     */
    private void endCall() {
        // The views are hidden first so the UI reflects the end at once, even if leaving the
        // channel takes time.
        hideVideoView();
        CallManagerProvider.INSTANCE.getRtcEngineHelper(getApplication()).leaveChannel(MyProfileActivity.this.profileUserId);
    }

    /**
     * The alpha animation fades from 0 to 1 in 300 ms and then reverses, so one full fade-in and
     * fade-out takes 600 ms. It repeats until clearAnimation is called, and the first run starts
     * after 20 ms.
     */
    private void setupBlinkAnimation() {
        blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
        blinkAnimation.setDuration(300);
        blinkAnimation.setStartOffset(20);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
    }

    /**
     * clearAnimation is required because the animation repeats infinitely and never finishes by
     * itself.
     */
    private void stopBlinkingView() {
        onlineStatusText.clearAnimation();
    }

    /**
     * After the preview timeout, a later rebind shows the "live" text without blinking.
     */
    private void startBlink() {
        if (animationCancelled) {
            return;
        }
        onlineStatusText.startAnimation(blinkAnimation);
    }

    // Stops the live blinking and leaves the channel after 30 seconds
    private void scheduleBlink() {
        // Each bind of a live profile posts another runnable, so repeated binds schedule several
        // stops. The first one to fire ends the preview, and later ones repeat the same calls.
        handler.postDelayed(stopBlinkRunnable, 30000L);
    }

    private void hideVideoView() {
        remoteVideoContainer.setVisibility(View.GONE);
        videoCallIcon.setVisibility(View.GONE);
    }

    /**
     * Old surfaces are removed so the container holds at most one renderer. The uid tag on the
     * surface records which remote user it shows.
     */
    private void showVideoView(int uid) {
        if (remoteVideoContainer.getChildCount() >= 1) {
            remoteVideoContainer.removeAllViews();
        }
        // Without an engine no renderer is created. The checked engine is fetched again below for
        // setupRemoteVideo.
        if (CallManagerProvider.INSTANCE.getRtcEngine(getApplication()) == null) {
            return;
        }
        SurfaceView videoSurface = RtcEngine.CreateRendererView(getBaseContext());
        remoteVideoContainer.addView(videoSurface);
        CallManagerProvider.INSTANCE.getRtcEngine(getApplication())
                .setupRemoteVideo(new VideoCanvas(videoSurface, 2, uid));
        videoSurface.setTag(uid);
    }

    /**
     * Builds a new dialog on each call. An empty or null message keeps the layout's default text.
     * The popup cannot be dismissed by tapping outside; it closes through its close icon or
     * through either purchase button, which opens GoProActivity.
     */
    public void showVipDialog(String message) {
        Dialog vipDialog = new Dialog(MyProfileActivity.this);
        vipDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        vipDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        vipDialog.setContentView(R.layout.subscribe_pro_vip_popup);
        vipDialog.setCanceledOnTouchOutside(false);

        ImageView closePopup = vipDialog.findViewById(R.id.close_popup);
        TextView getCoinsButton = vipDialog.findViewById(R.id.get_coins);
        TextView popupMessage = vipDialog.findViewById(R.id.sad_txt);

        LinearLayout becomeVipLayout = vipDialog.findViewById(R.id.become_vip);
        if (!TextUtils.isEmpty(message)) {
            popupMessage.setText(message);
        }
        closePopup.setOnClickListener(v -> vipDialog.dismiss());
        becomeVipLayout.setOnClickListener(v -> onBecomeVipClick(vipDialog, v));
        getCoinsButton.setOnClickListener(v -> onGetCoinsClick(vipDialog, v));
        vipDialog.show();
    }

    /**
     * On the first resume profileBean is still null, so the channel is joined before the live flag
     * is known. Once a non-live profile has loaded, or the preview has timed out, resuming no
     * longer registers or joins.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (animationCancelled || (profileBean != null && profileBean.getIsLive() != 1)) {
            return;
        }
        registerListener();
        bindViewsState();
    }

    @Override
    protected void onPause() {
        // Hides the video, leaves the channel and unregisters the listener; onResume joins again
        // while a live preview is still running.
        super.onPause();
        endCall();
        unregisterListener();
    }

    /**
     * Sets the encoder before joining, the order that startPreview and joinChannel expect.
     */
    private void bindViewsState() {
        startPreview();
        joinChannel();
    }

    /**
     * On the first start profileBean is null and nothing binds; ProfileLoadTask performs the first
     * bind. Later restarts rebind from the cached bean without fetching again.
     */
    @Override
    public void onStart() {
        super.onStart();
        bindProfileState();
    }

    /**
     * Exclusive profiles are unlocked only for VIP logins; everyone else sees the locked view.
     * Non-exclusive profiles always show in full, without the VIP badge.
     */
    private void bindProfileState() {
        if (profileBean == null) {
            return;
        }
        if (profileBean.isExclusive()) {
            if (AppPreferences.loginState().isVip()) {
                showUnlockedProfile();
            } else {
                showLockedProfile();
            }
        } else {
            showProfileView();
        }
    }

    /**
     * super.onBackPressed finishes the activity first. The partner dialog is then dismissed and
     * the renderer surfaces are removed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (noPartnerDialog != null) {
            noPartnerDialog.dismiss();
        }
        remoteVideoContainer.removeAllViews();
    }

    @Override
    protected void onDestroy() {
        // Removing all handler callbacks keeps a pending 30-second stop runnable from touching
        // views after destruction, and the queue's requests are cancelled and its threads stopped.
        super.onDestroy();
        endCall();
        handler.removeCallbacksAndMessages(null);
        // Matches the tag that every Volley request builder in this class sets to
        // MyProfileActivity.this.
        requestQueue.cancelAll(this);
        requestQueue.stop();
    }

    /**
     * Retrofit delivers the callback on the main thread, so the buttons can be toggled directly.
     * They only swap on a 2xx response, and any failure just shows a toast.
     */
    public void unfollowUser() {
        Call<FollowUnfollowModel> unfollowCall = ApiClientFactory.createApiService().unfollowUser(profileBean.getUserId());
        unfollowCall.enqueue(new Callback<FollowUnfollowModel>() {
            @Override
            public void onFailure(Call<FollowUnfollowModel> call, Throwable t) {
                ToastUtil.INSTANCE.showToast(t.getMessage());
            }

            @Override
            public void onResponse(Call<FollowUnfollowModel> call, Response<FollowUnfollowModel> response) {
                if (response != null) {
                    if (response.isSuccessful()) {
                        ToastUtil.INSTANCE.showToast(response.body().getMessage());
                        unfollowText.setVisibility(View.GONE);
                        followText.setVisibility(View.VISIBLE);
                    } else {
                        ToastUtil.INSTANCE.showToast(response.errorBody().toString());
                    }
                }
            }
        });
    }

    /**
     * Used for an exclusive profile when the login is not VIP. It hides the member layout and the
     * online status and shows only the name, the age and an unlock prompt formatted with the first
     * name.
     */
    private void showLockedProfile() {
        vipLockedLayout.setVisibility(View.VISIBLE);
        memberLayout.setVisibility(View.GONE);
        onlineStatusText.setVisibility(View.GONE);
        bindName(lockedNameText, lockedAgeText);
        lockedTextView.setText(String.format(getString(R.string.unlock_vip_profile), profileBean.getFirstName()));
        lockedUpgradeLayout.setOnClickListener(this::onVipUnlockClick);
    }

    /**
     * Differs from showProfileView only in showing the VIP badge. Both run the same send-button
     * and profile binding.
     */
    private void showUnlockedProfile() {
        vipLockedLayout.setVisibility(View.GONE);
        memberLayout.setVisibility(View.VISIBLE);
        vipBadgeImage.setVisibility(View.VISIBLE);
        bindSendButton();
        bindProfile();
    }

    private void showProfileView() {
        vipLockedLayout.setVisibility(View.GONE);
        memberLayout.setVisibility(View.VISIBLE);
        vipBadgeImage.setVisibility(View.GONE);
        bindSendButton();
        bindProfile();
    }

    /**
     * Shows the send layout only when the profile's sendMessage flag is set.
     */
    private void bindSendButton() {
        if (profileBean.sendMessage()) {
            sendLayout.setVisibility(View.VISIBLE);
        } else {
            sendLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The name is hidden when it is null, empty or the literal "null". The age is shown only when
     * it parses to 18 or more, prefixed with a comma: 25 gives ", 25", while 17 hides the view.
     */
    private void bindName(TextView nameView, TextView ageView) {
        if (profileBean.getFirstName() != null && !profileBean.getFirstName().equals("") && !profileBean.getFirstName().equals("null")) {
            nameView.setVisibility(View.VISIBLE);
            nameView.setText(profileBean.getFirstName());
        } else {
            nameView.setVisibility(View.GONE);
        }

        // Overwrites the age taken from the intent with the value parsed from the profile.
        profileAge = String.valueOf(profileBean.getAge());
        if (!ImageLoader.isNullOrEmpty(profileAge) && Integer.parseInt(profileAge) >= 18) {
            ageView.setVisibility(View.VISIBLE);
            ageView.setText(", " + profileAge + "");
        } else {
            ageView.setVisibility(View.GONE);
        }
    }// bindName

    /**
     * Unlike the name check, the literal "null" is rejected in any letter case here.
     */
    private void bindGender() {
        profileGender = profileBean.getGender();
        if (profileGender != null && !profileGender.equals("")
                && !profileGender.equalsIgnoreCase("null")) {
            profileGenderText.setVisibility(View.VISIBLE);
            profileGenderText.setText(profileGender);
        } else {
            profileGenderText.setVisibility(View.GONE);
        }
    }// bindGender

    /**
     * The flag resource comes from AppUtils.getFlagResource for the stored country code.
     */
    private void bindCountryFlag() {
        countryCode = profileBean.getCountryCode();
        countryFlagImage.setImageResource(AppUtils.getFlagResource(countryCode));
    }// bindCountryFlag

    /**
     * bindOnlineStatus runs early because it may start the blink and the 30-second stop. The
     * remaining binds only set view state from profileBean.
     */
    private void bindProfile() {
        bindCountryFlag();
        bindOnlineStatus();
        bindVideoButtons();
        bindName(profileNameText, profileAgeText);
        bindGender();
        bindVideoCount();
        bindInterests();
        bindAboutMe();
        bindCaution();
        bindRating();
        bindFollowButtons();
    }


    /**
     * The server's isFollowing flag decides which button shows. followUser and unfollowUser swap
     * the two buttons again after each successful call.
     */
    private void bindFollowButtons() {
        if (profileBean.isFollowing()) {
            followText.setVisibility(View.GONE);
            unfollowText.setVisibility(View.VISIBLE);
        } else {
            followText.setVisibility(View.VISIBLE);
            unfollowText.setVisibility(View.GONE);
        }
    }

    /**
     * A null score hides both the badge and the stars. A score of 0 shows the "new" badge, and any
     * other value shows stars: 4.5 gives four and a half stars.
     */
    private void bindRating() {
        if (profileBean.getFeedbackScore() != null) {
            if (profileBean.getFeedbackScore() == 0) {
                newBadgeText.setVisibility(View.VISIBLE);
                ratingBar.setVisibility(View.GONE);
            } else {
                newBadgeText.setVisibility(View.GONE);
                ratingBar.setVisibility(View.VISIBLE);
                ratingBar.setRating(profileBean.getFeedbackScore());
            }
        } else {
            newBadgeText.setVisibility(View.GONE);
            ratingBar.setVisibility(View.GONE);
        }
    }

    /**
     * The live flag overrides the online code. Otherwise 1 shows online, 2 on call and 3 away, and
     * any other value, 0 included, shows offline in its own colour.
     */
    private void bindOnlineStatus() {
        onlineStatus = profileBean.getOnlineStatus();
        if (profileBean.getIsLive() == 1) {
            onlineStatusText.setTextColor(getResources().getColor(R.color.online));
            onlineStatusText.setText(getString(R.string.live));
            scheduleBlink();
            startBlink();
        } else if (onlineStatus.equals(1)) {
            onlineStatusText.setTextColor(getResources().getColor(R.color.online));
            onlineStatusText.setText(getString(R.string.online));
        } else if (onlineStatus.equals(2)) {
            onlineStatusText.setTextColor(getResources().getColor(R.color.oncall));
            onlineStatusText.setText(getString(R.string.oncall));
        } else if (onlineStatus.equals(3)) {
            onlineStatusText.setTextColor(getResources().getColor(R.color.away));
            onlineStatusText.setText(getString(R.string.away));
        } else {
            onlineStatusText.setTextColor(getResources().getColor(R.color.offline));
            onlineStatusText.setText(getString(R.string.offline));
        }
    }

    /**
     * String.valueOf of a null value yields "null", so the view is only filled for a real count.
     * It is never hidden here and otherwise keeps its layout visibility.
     */
    private void bindVideoCount() {
        videoCount = String.valueOf(profileBean.getVideo());
        if (!videoCount.equalsIgnoreCase("null")) {
            videoCountText.setVisibility(View.VISIBLE);
            videoCountText.setText(videoCount);
        }
    }

    /**
     * Builds a new dialog on every open and rebinds the radio and edit-text fields to it, so the
     * submit checks always read the visible dialog.
     */
    private void showReportDialog() {
        reportDialog = new Dialog(this);
        reportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        reportDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        reportDialog.setContentView(R.layout.report_profile_popup);
        reportDialog.setCanceledOnTouchOutside(false);
        // The window is widened to full width after setContentView, with its height wrapping the
        // content.
        reportDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ImageView closeButton = reportDialog.findViewById(R.id.close_popup);

        RelativeLayout reasonIncorrectLayout = reportDialog.findViewById(R.id.reason_incorrect_lyt);
        TextView reasonTextView = reportDialog.findViewById(R.id.reason_incorrect_txt);
        RelativeLayout reasonSexualLayout = reportDialog.findViewById(R.id.reason_sexual_lyt);
        TextView reasonSexualTextView = reportDialog.findViewById(R.id.reason_sexual_txt);

        RelativeLayout reasonHarassmentLayout = reportDialog.findViewById(R.id.reason_harassment_lyt);
        TextView reasonHarassmentTextView = reportDialog.findViewById(R.id.reason_harassment_txt);
        RelativeLayout reasonDemandLayout = reportDialog.findViewById(R.id.reason_demand_lyt);
        TextView reasonDemandTextView = reportDialog.findViewById(R.id.reason_demand_txt);
        reasonIncorrectBtn = reportDialog.findViewById(R.id.reason_incorrect_btn);
        reasonSexualBtn = reportDialog.findViewById(R.id.reason_sexual_btn);
        reasonHarassmentBtn = reportDialog.findViewById(R.id.reason_harassment_btn);
        reasonDemandBtn = reportDialog.findViewById(R.id.reason_demand_btn);
        customReasonEdit = reportDialog.findViewById(R.id.custom_reason_txt);
        TextView maximumCharacterTextView = reportDialog.findViewById(R.id.reason_max_char);
        TextView reportButton = reportDialog.findViewById(R.id.btn_report);
        TextView reportBlockButton = reportDialog.findViewById(R.id.btn_report_block);

        // Each row passes its own label to its handler, and that label becomes reportReason.
        reasonIncorrectLayout.setOnClickListener(view -> onReasonIncorrectClick(reasonTextView, view));
        reasonSexualLayout.setOnClickListener(view -> onReasonSexualClick(reasonSexualTextView, view));
        reasonHarassmentLayout.setOnClickListener(view -> onReasonHarassmentClick(reasonHarassmentTextView, view));
        reasonDemandLayout.setOnClickListener(view -> onReasonDemandClick(reasonDemandTextView, view));

        // Shows how many of 400 characters remain. With 150 typed the counter shows "250" in
        // green; at exactly 400 it shows "0" in red; when the field is empty it shows the limit
        // text with "400" in grey.
        customReasonEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                if (customReasonEdit.getText().length() != 0) {
                    String remainingText = String.valueOf(400 - customReasonEdit.getText().length());
                    if (remainingText.equals("0")) {
                        maximumCharacterTextView.setTextColor(
                                MyProfileActivity.this.getResources().getColor(R.color.red));
                    } else {
                        maximumCharacterTextView.setTextColor(
                                MyProfileActivity.this.getResources().getColor(R.color.quantum_googgreen));
                    }
                    maximumCharacterTextView.setText(String.format(MyProfileActivity.this.getResources().getString(R.string.remaining_char), remainingText));
                } else {
                    maximumCharacterTextView.setText(String.format(MyProfileActivity.this.getResources().getString(R.string.max_char_limit), "400"));
                    maximumCharacterTextView.setTextColor(
                            MyProfileActivity.this.getResources().getColor(R.color.stmt_grey));
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Only the close and report buttons get listeners.
        closeButton.setOnClickListener(view -> onReportCloseClick(view));
        reportButton.setOnClickListener(view -> onReportSubmitClick(view));
        reportDialog.show();
    }

    private void onReportCloseClick(View view) {
        reportDialog.dismiss();
    }

    /**
     * A report needs at least one checked reason or some custom text. Otherwise a validation toast
     * appears and no request is made.
     */
    private void onReportSubmitClick(View view) {
        if (!isNetworkAvailable()) {
            ToastUtil.INSTANCE.showToast(getResources().getString(R.string.internet));
            return;
        }
        if (!reasonIncorrectBtn.isChecked() && !reasonSexualBtn.isChecked()
                && !reasonHarassmentBtn.isChecked() && !reasonDemandBtn.isChecked()
                && TextUtils.isEmpty(customReasonEdit.getText().toString())) {
            ToastUtil.INSTANCE.showToast(getResources().getString(R.string.report_validation));
        } else {
            submitReport();
        }
    }

    /**
     * Sends the selected reason, the profile id and the trimmed custom text. The dialog is
     * dismissed only on success, so after a failure the user can submit again.
     */
    private void submitReport() {
        Call<ReportResponseModel> reportCall = ApiClientFactory.createApiService().reportProfile(reportReason,
                profileUserId, customReasonEdit.getText().toString().trim());
        reportCall.enqueue(new Callback<ReportResponseModel>() {
            @Override
            public void onFailure(Call<ReportResponseModel> call, Throwable t) {
                ToastUtil.INSTANCE.showToast(t.getMessage());
            }

            @Override
            public void onResponse(Call<ReportResponseModel> call, Response<ReportResponseModel> response) {
                if (response != null) {
                    if (response.isSuccessful()) {
                        ToastUtil.INSTANCE.showToast(response.body().getMessage());
                        if (reportDialog.isShowing()) {
                            reportDialog.dismiss();
                        }
                    } else {
                        ToastUtil.INSTANCE.showToast(response.errorBody().toString());
                    }
                }
            }
        });
    }

    /**
     * The "coin" preference is parsed, with an empty string read as 0. A value of "35" is below
     * the threshold of 40 and shows the no-partner error; "40" goes ahead with the call request.
     */
    private void onVideoClick(View view) {
        if (!isNetworkAvailable()) {
            Toast.makeText(MyProfileActivity.this, R.string.internet, Toast.LENGTH_SHORT).show();
            return;
        }
        String coins = AppPreferences.loginState().getValue("coin");
        final Integer coinSum = Integer.parseInt(coins.isEmpty() ? "0" : coins);
        String vipPlan = AppPreferences.loginState().getValue("vip");
        if (coinSum < 40) {
            showNoPartnerError(coinSum);
        } else {
            // otherUserId is set only once the profile has been parsed. Before that it is null,
            // and requestVideoCall records a Crashlytics exception and returns.
            requestVideoCall(ApiConstants.videoCallsUrl, otherUserId, profileImageUrl);
        }
    }

    /**
     * The message flow first honours the status of the initial profile response. It then requires
     * either coins or remaining messages: 0 coins with a quota of 3 proceeds, while 0 of both
     * shows the error.
     */
    private void onStartVideoClick(View view) {
        if (!isNetworkAvailable()) {
            Toast.makeText(MyProfileActivity.this, R.string.internet, Toast.LENGTH_SHORT).show();
            return;
        }

        if (statusCode != null && statusCode.equalsIgnoreCase("1")) {
            showVipDialog(pendingMessage);
        } else {
            String vipPlanType = AppPreferences.loginState().getValue("vip");

            if (!vipPlanType.equalsIgnoreCase("vip")) {
                remainingMessages = Integer.parseInt(AppPreferences.loginState().getValue("message"));
            }

            String planStatus = AppPreferences.loginState().getValue("1");
            String coins = AppPreferences.loginState().getValue("coin");
            Integer coinSum = Integer.parseInt(coins.isEmpty() ? "0" : coins);

            if (coinSum <= 0 && remainingMessages <= 0) {
                showNoPartnerError(coinSum);
            } else{
                // Asks the outgoings endpoint about this profile. handleStatusResponse then shows
                // the VIP popup or ends the preview.
                fetchMyProfile(ApiConstants.outgoingsUrl, profileUserId);
            }
        }
    }

    private void onCautionClick(View view) {
        AppUtils.openPaymentScreen(this);
    }

    private void onBlockReportClick(View view) {
        showReportDialog();
    }

    /**
     * Opens the follow confirmation dialog with the action "follow" and the source "profile". The
     * fragment tag differs from the unfollow one so the two dialogs can be told apart.
     */
    private void onFollowClick(View view) {
        if (!isNetworkAvailable()) {
            ToastUtil.INSTANCE.showToast(getResources().getString(R.string.internet));
        } else {
            FollowAlertDialog.newInstance(profileBean.getFirstName(),
                            String.valueOf(profileBean.getUserId()), "follow", "profile")
                    .show(getSupportFragmentManager(), "follow_profile");
        }
    }

    private void onUnfollowClick(View view) {
        if (!isNetworkAvailable()) {
            ToastUtil.INSTANCE.showToast(getResources().getString(R.string.internet));
        } else {
            FollowAlertDialog.newInstance(profileBean.getFirstName(),
                            String.valueOf(profileBean.getUserId()), "unfollow", "profile")
                    .show(getSupportFragmentManager(), "unfollow_profile");
        }
    }

    /**
     * Only null or empty hides the section; a literal "null" would be shown as text.
     */
    private void bindAboutMe() {
        aboutMe = profileBean.getAboutMe();
        if (aboutMe != null && !aboutMe.equals("")) {
            aboutMeLayout.setVisibility(View.VISIBLE);
            aboutMeText.setText(aboutMe);
        } else {
            aboutMeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The caution text stays clickable and leads to the payment screen through onCautionClick.
     */
    private void bindCaution() {
        String caution = profileBean.getCaution();
        if (TextUtils.isEmpty(caution)) {
            cautionText.setVisibility(View.GONE);
        } else {
            cautionText.setText(caution);
            cautionText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Online (1) and away (3) show an enabled video button. For other statuses, exclusive profiles
     * swap it for the message button, and all other profiles show it at half opacity with clicks
     * disabled.
     */
    private void bindVideoButtons() {
        if (profileBean.getOnlineStatus() == 1 || profileBean.getOnlineStatus() == 3) {
            startVideoButton.setVisibility(View.VISIBLE);
            sendMessageButton.setVisibility(View.GONE);
            startVideoButton.setAlpha(1.0f);
            startVideoButton.setEnabled(true);
            startVideoButton.setClickable(true);
        } else {
            if (profileBean.isExclusive()) {
                startVideoButton.setVisibility(View.GONE);
                sendMessageButton.setVisibility(View.VISIBLE);
            } else {
                startVideoButton.setVisibility(View.VISIBLE);
                sendMessageButton.setVisibility(View.GONE);
                startVideoButton.setAlpha(0.5f);
                startVideoButton.setEnabled(false);
                startVideoButton.setClickable(false);
            }
        }
    }

    private void bindInterests() {
        // Each interest becomes a non-checkable yellow chip with 5 px margins. A null or empty
        // list hides the whole section. Chips of an earlier bind are removed first.
        if (profileBean.getInterest() != null && profileBean.getInterest().size() > 0) {
            interestChipGroup.removeAllViews();
            for (int index = 0; index < profileBean.getInterest().size(); index++) {
                Chip chip = new Chip(this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(5, 5, 5, 5);
                chip.setLayoutParams(layoutParams);
                chip.setText(profileBean.getInterest().get(index));
                chip.setCloseIconEnabled(false);
                chip.setChipBackgroundColor(getResources().getColorStateList(R.color.Yellow));
                chip.setTextColor(getResources().getColorStateList(R.color.background_grey));
                chip.setChipCornerRadius(15.0f);
                chip.setClickable(true);
                chip.setCheckable(false);
                interestChipGroup.addView(chip);
            }
        } else {
            interestLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Throwable.toString returns just the class name when there is no message, so the equals
     * checks match only message-less timeout and server errors. The contains check also matches
     * connection errors that carry a message. Other errors, and any exception while showing the
     * toast, are silently dropped.
     */
    private void showRequestError(VolleyError error) {
        try {
            if (error != null) {
                if (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError")) {
                    Toast.makeText(MyProfileActivity.this, getString(R.string.server), Toast.LENGTH_LONG).show();
                } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                    Toast.makeText(MyProfileActivity.this, getString(R.string.internet), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Applies the same checks as showRequestError to errors from fetchMyProfile.
     */
    private void showFeedbackError(VolleyError error) {
        try {
            if (error != null) {
                if (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError")) {
                    Toast.makeText(MyProfileActivity.this, getString(R.string.server), Toast.LENGTH_LONG).show();
                } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                    Toast.makeText(MyProfileActivity.this, getString(R.string.internet), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Applies the same checks as showRequestError to errors from requestVideoCall.
     */
    private void showProfileRequestError(VolleyError error) {
        try {
            if (error != null) {
                if (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError")) {
                    Toast.makeText(MyProfileActivity.this, getString(R.string.server), Toast.LENGTH_LONG).show();
                } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                    Toast.makeText(MyProfileActivity.this, getString(R.string.internet), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Applies the same checks as showRequestError to errors from requestPartnerCall.
     */
    private void showPartnerCallError(VolleyError error) {
        try {
            if (error != null) {
                if (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError")) {
                    Toast.makeText(MyProfileActivity.this, getString(R.string.server), Toast.LENGTH_LONG).show();
                } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                    Toast.makeText(MyProfileActivity.this, getString(R.string.internet), Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the profile's images as a horizontal strip. LinearSnapHelper settles each fling on a
     * single item. It runs once per loaded profile, from ProfileLoadTask.
     */
    private void bindPhotoStrip() {
        ProfileImageAdapter imageAdapter = new ProfileImageAdapter(MyProfileActivity.this, profileBean.getImageAry(), true);
        horizontalGrid.setLayoutManager(new LinearLayoutManager(MyProfileActivity.this, LinearLayoutManager.HORIZONTAL, false));
        horizontalGrid.setAdapter(imageAdapter);
        new androidx.recyclerview.widget.LinearSnapHelper().attachToRecyclerView(horizontalGrid);
    }

    private void onVipUnlockClick(View view) {
        AppUtils.openPaymentScreen(this);
    }

    /**
     * The id is appended as a path segment: id "123" requests baseUrl + "/123". Every request in
     * this class sends the same JSON content type, the logged-in user id and the fixed appversion
     * and platform headers.
     */
    private void fetchProfile(String baseUrl, String inputText) {
        String url = baseUrl + "/" + inputText;
        Request<JSONObject> jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, response -> handleInitResponse(response), error -> {
            showRequestError(error);
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("userid", AppPreferences.loginState().getUserId());
                headers.put("appversion", String.valueOf(10));
                headers.put("platform", "4");
                return headers;
            }
        };
        // With -1 as the retry count, DefaultRetryPolicy allows no retry, so the first timeout
        // goes straight to the error listener.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis,
                -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsObjRequest.setTag(MyProfileActivity.this);
        requestQueue.add(jsObjRequest);
    }

    /**
     * statusCode is read on the main thread before parsing starts, so the message buttons see it
     * early. If "status" is missing, getInt throws and the profile is never parsed.
     */
    private void handleInitResponse(JSONObject jsonObject) {
        try {
            JSONObject jsonObject1 = new JSONObject(String.valueOf(jsonObject));
            statusCode = String.valueOf(jsonObject1.getInt("status"));
            // The response is passed as a string to a pool thread for Jackson parsing. The
            // activity fields are only assigned in onPostExecute on the main thread.
            new ProfileLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void fetchMyProfile(String path, String data) {
        String url = path + "/" + data;
        Request<JSONObject> jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            handleStatusResponse(response);
        }, error -> {
            showFeedbackError(error);
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("userid", AppPreferences.loginState().getUserId());
                headers.put("appversion", String.valueOf(10));
                headers.put("platform", "4");
                return headers;
            }
        };
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis,
                -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsObjRequest.setTag(MyProfileActivity.this);
        requestQueue.add(jsObjRequest);
    }

    /**
     * A status of "1" shows the server's message in the VIP popup. Any other status reads uid,
     * userId, imageUrl and name and then ends the preview; if one of those keys is missing, a
     * JSONException skips endCall.
     */
    private void handleStatusResponse(JSONObject jsonObject) {
        try {
            JSONObject jsonObject1 = new JSONObject(String.valueOf(jsonObject));
            responseMessage = jsonObject1.getString("message");
            responseStatus = jsonObject1.getString("status");
            if (responseStatus != null && responseStatus.equalsIgnoreCase("1")) {
                showVipDialog(responseMessage);
            } else {
                String receiverUid = jsonObject1.getString("uid");
                String videoCallId = String.valueOf(jsonObject1.getInt("userId"));
                String receiverImg = jsonObject1.getString("imageUrl");
                String receiverName = jsonObject1.getString("name");
                endCall();
            }
        } catch (JSONException e) {
            e.getMessage();
            e.printStackTrace();
        }
    }

    /**
     * String.valueOf of a null id yields "null", which is why that literal is rejected together
     * with an empty id. In both cases only a Crashlytics record is made and no request is sent.
     */
    private void requestVideoCall(String baseUrl, String calleeId, String imageUrl) {
        if (TextUtils.isEmpty(calleeId) || calleeId.equals("null")) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Profile Initiate"));
            return;
        }
        String url = baseUrl + "/" + calleeId;
        Request<JSONObject> jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            handleCallResponse(calleeId, response);
        }, error -> {
            showProfileRequestError(error);
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("userid", AppPreferences.loginState().getUserId());
                headers.put("appversion", String.valueOf(10));
                headers.put("platform", "4");
                return headers;
            }
        };
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis,
                -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsObjRequest.setTag(MyProfileActivity.this);
        requestQueue.add(jsObjRequest);
    }

    /**
     * Same request as requestVideoCall, used for recommended partners. The recorded exception
     * includes the image URL, and the response goes to handleCallStatus.
     */
    private void requestPartnerCall(String baseUrl, String calleeId, String imageUrl) {
        if (TextUtils.isEmpty(calleeId) || calleeId.equals("null")) {
            FirebaseCrashlytics.getInstance().recordException(new Exception("Profile Re-Initiate: " + imageUrl));
            return;
        }
        String url = baseUrl + "/" + calleeId;
        Request<JSONObject> jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, response -> {
            handleCallStatus(calleeId, response);
        }, error -> {
            showPartnerCallError(error);
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("userid", AppPreferences.loginState().getUserId());
                headers.put("appversion", String.valueOf(10));
                headers.put("platform", "4");
                return headers;
            }
        };

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsObjRequest.setTag(MyProfileActivity.this);
        requestQueue.add(jsObjRequest);
    }

    /**
     * Mirror of unfollowUser: on a 2xx response it hides follow and shows unfollow.
     */
    public void followUser() {
        Call<FollowUnfollowModel> followCall = ApiClientFactory.createApiService().followUser(profileBean.getUserId());
        followCall.enqueue(new Callback<FollowUnfollowModel>() {
            @Override
            public void onFailure(Call<FollowUnfollowModel> call, Throwable t) {
                ToastUtil.INSTANCE.showToast(t.getMessage());
            }

            @Override
            public void onResponse(Call<FollowUnfollowModel> call, Response<FollowUnfollowModel> response) {
                if (response != null) {
                    if (response.isSuccessful()) {
                        ToastUtil.INSTANCE.showToast(response.body().getMessage());
                        followText.setVisibility(View.GONE);
                        unfollowText.setVisibility(View.VISIBLE);
                    } else {
                        ToastUtil.INSTANCE.showToast(response.errorBody().toString());
                    }
                }
            }
        });
    }

    /**
     * Status 1 shows the VIP popup with the server message. Any status other than 1 or 2 must
     * include all seven call fields, or getString throws and no call starts. calleeId is passed as
     * the last argument of startVideoCall.
     */
    private void handleCallResponse(String calleeId, JSONObject jsonObject) {
        try {
            JSONObject jsonObject1 = new JSONObject(String.valueOf(jsonObject));
            String status = String.valueOf(jsonObject1.getInt("status"));
            if (status != null && status.equalsIgnoreCase("1")){
                showVipDialog(jsonObject1.getString("message"));
            } else if (status != null && status.equalsIgnoreCase("2")){
                // Status 2 carries recommended partners to show instead
                try {
                    new RecommendedLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(jsonObject));
                } catch (Exception e) {
                    e.getMessage();
                    e.printStackTrace();
                }
            }
            else {
                String receiverUid = jsonObject1.getString("receiverUid");
                String videoCallId = jsonObject1.getString("video_call_id");
                String receiverName = jsonObject1.getString("name");
                String receiverImg = jsonObject1.getString("img");
                String channelId = jsonObject1.getString("channelId");
                String myToken = jsonObject1.getString("myToken");
                String otherUserToken = jsonObject1.getString("otherUserToken");
                startVideoCall(receiverUid, videoCallId, receiverName, receiverImg, channelId, myToken, otherUserToken, calleeId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For a recommended partner, status 2 shows the VIP popup instead of another list.
     * Recommendations therefore go only one level deep.
     */
    private void handleCallStatus(String calleeId, JSONObject jsonObject) {
        try {
            JSONObject jsonObject1 = new JSONObject(String.valueOf(jsonObject));
            String status = String.valueOf(jsonObject1.getInt("status"));
            if (status != null && status.equalsIgnoreCase("1")) {
                showVipDialog(jsonObject1.getString("message"));
            } else if (status != null && status.equalsIgnoreCase("2")) {
                showVipDialog(jsonObject1.getString("message"));
            } else {
            String receiverUid = jsonObject1.getString("receiverUid");
            String videoCallId = jsonObject1.getString("video_call_id");
            String receiverName = jsonObject1.getString("name");
            String receiverImg = jsonObject1.getString("img");
            String channelId = jsonObject1.getString("channelId");
            String myToken = jsonObject1.getString("myToken");
            String otherUserToken = jsonObject1.getString("otherUserToken");
            startVideoCall(receiverUid, videoCallId, receiverName, receiverImg, channelId, myToken, otherUserToken, calleeId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The four handlers make the radio buttons exclusive by hand, through clearReportSelection.
     * Each one stores its row's trimmed label as reportReason.
     */
    private void onReasonIncorrectClick(TextView textView, View view) {
        clearReportSelection();
        reasonIncorrectBtn.setChecked(true);
        reportReason = textView.getText().toString().trim();
    }

    private void onReasonSexualClick(TextView textView, View view) {
        clearReportSelection();
        reasonSexualBtn.setChecked(true);
        reportReason = textView.getText().toString().trim();
    }

    private void onReasonHarassmentClick(TextView textView, View view) {
        clearReportSelection();
        reasonHarassmentBtn.setChecked(true);
        reportReason = textView.getText().toString().trim();
    }

    private void onReasonDemandClick(TextView textView, View view) {
        clearReportSelection();
        reasonDemandBtn.setChecked(true);
        reportReason = textView.getText().toString().trim();
    }

    /**
     * Called before each check so that at most one reason is selected at a time.
     */
    private void clearReportSelection() {
        reasonIncorrectBtn.setChecked(false);
        reasonSexualBtn.setChecked(false);
        reasonHarassmentBtn.setChecked(false);
        reasonDemandBtn.setChecked(false);
    }

    /**
     * Both purchase buttons open GoProActivity, distinguished only by the "plan_type" extra
     * ("coin" or "vip"), and close the popup that launched them.
     */
    private void onGetCoinsClick(Dialog dialog, View view) {
        Intent intent = new Intent(MyProfileActivity.this, GoProActivity.
                class);
        intent.putExtra("plan_type", "coin");
        startActivity(intent);
        dialog.dismiss();
    }

    private void onBecomeVipClick(Dialog dialog, View view) {
        Intent intent = new Intent(MyProfileActivity.this, GoProActivity.
                class);
        intent.putExtra("plan_type", "vip");
        startActivity(intent);
        dialog.dismiss();
    }

    /**
     * Shows recommendedList in a two-column grid. Each call creates a new dialog and replaces the
     * noPartnerDialog field, which onBackPressed and the grid's call action dismiss.
     */
    public void showNoPartnerDialog(String message) {
        noPartnerDialog = new Dialog(MyProfileActivity.this);
        noPartnerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        noPartnerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        noPartnerDialog.setContentView(R.layout.no_video_partner_found_popup);
        noPartnerDialog.setCanceledOnTouchOutside(false);
        ImageView closePopup = noPartnerDialog.findViewById(R.id.close_popup);
        TextView popupMessageTextView = noPartnerDialog.findViewById(R.id.no_video_msg);

        popupMessageTextView.setText(message);
        partnerRecyclerView = noPartnerDialog.findViewById(R.id.partner_recyclerView);
        partnerRecyclerView.setHasFixedSize(true);
        partnerRecyclerView.setLayoutManager(new GridLayoutManager(MyProfileActivity.this, 2));
        partnerAdapter = new NoPartnerAdapter(MyProfileActivity.this, R.layout.no_video_partner_found_layout, recommendedList);
        partnerRecyclerView.setAdapter(partnerAdapter);
        closePopup.setOnClickListener(this::onNoPartnerCloseClick);
        if (noPartnerDialog != null) {
            noPartnerDialog.show();
        }
    }

    private void onNoPartnerCloseClick(View view) {
        noPartnerDialog.dismiss();
    }

    /**
     * The constructor stores the list in the activity's partnerInfoList field. onBindViewHolder,
     * both click handlers and getItemCount read that shared field.
     */
    private class NoPartnerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Context context;

        NoPartnerAdapter(Activity mContext, int resource, ArrayList<NoPartnerInfo> objects) {
            partnerInfoList = objects;
            context = mContext;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The only construction passes MyProfileActivity.this, so this branch is always the
            // one taken and each row inflates the partner layout.
            if (context instanceof MyProfileActivity) {
                View v = LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.no_video_partner_found_layout, parent, false);

                return new PartnerViewHolder(v);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof PartnerViewHolder) {
                PartnerViewHolder viewHolder = (PartnerViewHolder) holder;
                // selectedPartner is a shared field overwritten by every bind. The click handlers
                // look the partner up again by position and do not rely on it.
                selectedPartner = partnerInfoList.get(position);
                try {
                    selectedPartner.getImageUrl();
                    selectedPartner.getUserId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // The image URL is URL-decoded as UTF-8 before loading. A null URL shows the
                    // default avatar, and decode or load errors are only printed.
                    if (selectedPartner.getImageUrl() != null) {
                        String url = URLDecoder.decode(selectedPartner.getImageUrl(), "UTF-8");
                        ImageLoader.loadImage(viewHolder.imageView, url);
                    } else {
                        viewHolder.imageView.setImageResource(R.drawable.guy_avatars);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                viewHolder.imageView.setTag(position);
                viewHolder.imageView.setOnClickListener(view -> onPartnerImageClick(position, view));
                viewHolder.videoChatLayout.setTag(position);
                viewHolder.videoChatLayout.setOnClickListener(view -> onVideoChatClick(position, view));
            }

        }

        /**
         * Opens a new MyProfileActivity with only the "id" extra. That instance fetches the
         * profile by id, and its other intent fields stay null.
         */
        private void onPartnerImageClick(int position, View view) {
            selectedPartner = partnerInfoList.get(position);
            if (!isNetworkAvailable()) {
                Toast.makeText(getApplicationContext(), getString(R.string.internet), Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(MyProfileActivity.this, MyProfileActivity.class);
            intent.putExtra("id", selectedPartner.getUserId());
            startActivity(intent);
        }

        /**
         * Dismisses the partner grid before the request, so a status-1 or status-2 answer shows
         * the VIP popup on its own.
         */
        private void onVideoChatClick(int position, View view) {
            selectedPartner = partnerInfoList.get(position);
            if (!isNetworkAvailable()) {
                Toast.makeText(getApplicationContext(), getString(R.string.internet), Toast.LENGTH_LONG).show();
                return;
            }
            if (noPartnerDialog != null) {
                noPartnerDialog.dismiss();
            }
            requestPartnerCall(ApiConstants.videoCallsUrl, selectedPartner.getUserId(), selectedPartner.getImageUrl());
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public int getItemCount() {
            // Reads the shared list, which showNoPartnerDialog fills from a non-null recommended
            // list.
            return partnerInfoList.size();
        }

        private class PartnerViewHolder extends RecyclerView.ViewHolder {
            public ImageView imageView;
            public LinearLayout videoChatLayout;

            PartnerViewHolder(View itemView) {
                super(itemView);

                imageView = itemView.findViewById(R.id.chat_partner_img);
                videoChatLayout = itemView.findViewById(R.id.video_chat_lyt);
            }
        }
    }

    /**
     * Parses the status-2 call response on a pool thread into noPartnerBean. onPostExecute, on the
     * main thread, copies the recommended list and opens the partner dialog only when that list is
     * present.
     */
    @SuppressLint("StaticFieldLeak")
    private class RecommendedLoadTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            String jsonResponse = args[0];
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory f = new JsonFactory();
            JsonParser jp = null;

            try {
                // Untyped JSON arrays become Java arrays, and because unknown-property failures
                // are turned off, extra response fields are ignored. Both settings are applied
                // before readValue runs.
                mapper.configure(DeserializationConfig.Feature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, true);
                jp = f.createJsonParser(jsonResponse);
                mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                noPartnerBean = mapper.readValue(jp, NoPartnerBean.class);
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            } catch (JsonMappingException mappingExcepion) {
                mappingExcepion.printStackTrace();
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
            }
            return jsonResponse;
        }

        @Override
        protected void onPostExecute(String response) {
            try {
                if (noPartnerBean != null && noPartnerBean.getRecommended() != null) {
                    // A new ArrayList is made, so the adapter holds its own list rather than the
                    // bean's.
                    recommendedList = new ArrayList<>(noPartnerBean.getRecommended());
                    showNoPartnerDialog(noPartnerBean.getMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(response);
        }
    }

    /**
     * doInBackground assigns profileBean on a pool thread. If parsing fails, the bean stays null,
     * the first getUserId call in onPostExecute throws, and the exception is caught, so nothing is
     * bound.
     */
    @SuppressLint("StaticFieldLeak")
    private class ProfileLoadTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... args) {
            String jsonResponse = args[0];
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory f = new JsonFactory();
            JsonParser jp = null;
            try {
                mapper.configure(DeserializationConfig.Feature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, true);
                jp = f.createJsonParser(jsonResponse);
                mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                profileBean = mapper.readValue(jp, MyProfileBean.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return jsonResponse;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        protected void onPostExecute(String response) {
            // The response is the string passed to doInBackground and is returned unchanged, so
            // this check always passes.
            if (response != null) {
                try {
                    // From here on, the channel, report and call requests use the id parsed from
                    // the profile, not the one from the intent.
                    profileUserId = String.valueOf(profileBean.getUserId());
                    otherUserId = String.valueOf(profileBean.getUserId());
                    profileImageUrl = profileBean.getImageUrl();
                    bindPhotoStrip();
                    // This is the first bind for a freshly loaded profile. onStart only rebinds
                    // once profileBean exists.
                    bindProfileState();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

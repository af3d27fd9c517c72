/*
 * Shows a popup asking the user to confirm a follow or unfollow of a profile, and on confirm calls
 * the matching method on the host MyProfileActivity. newInstance packs the profile values into the
 * fragment arguments. onCreateView inflates the popup and finds its views, and onActivityCreated
 * then reads the arguments, fills the texts and wires the confirm button. That order matters,
 * because updateTexts and setListeners need both the views from onCreateView and the values read
 * from the arguments.
 */
package com.obvovex.video.livechat.payment2;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.activities.MyProfileActivity;

public class FollowAlertDialog extends androidx.fragment.app.DialogFragment {

    /**
     * Argument keys shared by newInstance and readArguments. Both sides must use the same key for
     * a value to round-trip.
     */
    private static String ARG_PROFILE_NAME = "PROFILE_NAME";
    private static String ARG_PROFILE_ID = "PROFILE_ID";
    private static String ARG_FOLLOW_TYPE = "PROFILE_FOLLOW_TYPE";
    private static String ARG_FOLLOW_FROM = "PROFILE_FOLLOW_FROM";
    private String profileName;
    private String followType;

    private TextView titleView, messageView, yesButton, noButton;


    private void updateTexts() {
        titleView.setText(getString(R.string.popup_msg_title));

        // The follow text is chosen only when the type equals "follow" (case ignored). Null, empty
        // or any other value gets the unfollow text. The follow format receives the name twice and
        // the unfollow format once.
        if (followType != null && !followType.equals("") && followType.equalsIgnoreCase("follow")) {
            messageView.setText(String.format(getResources().getString(R.string.alert_follow_msg), profileName, profileName));
        } else {
            messageView.setText(String.format(getResources().getString(R.string.alert_unfollow_msg), profileName));

        }

        // The no button is hidden, which leaves confirm as the only button. Its label from
        // alert_follow_cnfrm_btn replaces the one set just before.
        noButton.setText(R.string.alert_btn_block_no);
        noButton.setVisibility(View.GONE);
        yesButton.setText(R.string.alert_btn_block_yes);
        yesButton.setText(getResources().getString(R.string.alert_follow_cnfrm_btn));
    }

    private void readArguments(Bundle bundle) {
        profileName = bundle.getString(ARG_PROFILE_NAME);
        bundle.getString(ARG_PROFILE_ID);
        followType = bundle.getString(ARG_FOLLOW_TYPE);
        bundle.getString(ARG_FOLLOW_FROM);
    }

    public static FollowAlertDialog newInstance(String profileName, String profileId, String followType, String followFrom) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_PROFILE_NAME, profileName);
        arguments.putString(ARG_PROFILE_ID, profileId);
        arguments.putString(ARG_FOLLOW_TYPE, followType);
        arguments.putString(ARG_FOLLOW_FROM, followFrom);

        FollowAlertDialog dialog = new FollowAlertDialog();
        dialog.setArguments(arguments);

        return dialog;
    }

    private void onConfirmClicked(View view) {

        // Uses the same follow test as updateTexts, so the action matches the text shown. The host
        // activity must be MyProfileActivity or the cast throws.
        if (followType != null && !followType.equals("") && followType.equalsIgnoreCase("follow")) {
            ((MyProfileActivity) getActivity()).followUser();
        } else {
            ((MyProfileActivity) getActivity()).unfollowUser();
        }
        // The popup closes after the activity method returns.
        this.dismiss();
    }

    private void setListeners() {
        yesButton.setOnClickListener(this::onConfirmClicked);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        // Without arguments, profileName and followType stay null. That selects the unfollow text,
        // with the name formatted as "null".
        if (bundle != null) readArguments(bundle);
        updateTexts();
        setListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alert_popup, container, false);

        // The window background is made transparent and outside touches do not cancel the popup.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().setCanceledOnTouchOutside(false);

        titleView = view.findViewById(R.id.popup_title);
        messageView = view.findViewById(R.id.popup_txt);
        yesButton = view.findViewById(R.id.dialogButtonYes);
        noButton = view.findViewById(R.id.dialogButtonNo);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}

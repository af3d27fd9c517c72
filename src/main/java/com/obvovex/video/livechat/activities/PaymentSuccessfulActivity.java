/*
 * Shows the outcome of a payment from the "status" and "message" extras of the starting Intent,
 * with buttons to match. Status "0" counts as success and shows only the continue row. "1", "-2"
 * and any other or missing value show go-back and retry instead, each with its own heading. Back,
 * continue and go-back all start the main tabs screen rather than the default back behaviour.
 */
package com.obvovex.video.livechat.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.util.AppUtils;

public class PaymentSuccessfulActivity extends BaseActivity {
    private String status;
    private String message;

    private void onContinueClicked(View v){
        onBackPressed();
    }

    private void onGoBackClicked(View v) {
        onBackPressed();
    }

    private void onRetryPaymentClicked(View v) {
        // Retry opens the payment screen again through AppUtils; this activity is not finished.
        AppUtils.openPaymentScreen(this);
    }

    @Override
    public void onBackPressed() {
        // Overridden so leaving this screen starts MainActivityTabs; finish is not called here.
        startActivity(new Intent(this, MainActivityTabs.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_successful);
        try {
            // Missing extras leave status and message null, which lands in the failure branch
            // below.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                status = extras.getString("status");
                message = extras.getString("message");
                System.out.println("PaymentSuccessful.onCreate          =====     " + extras);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView btnPaymentFailed = findViewById(R.id.btn_payment_failed);
        TextView tvGoBack = findViewById(R.id.tv_go_back);
        LinearLayout continueLayout = findViewById(R.id.continue_lyt);
        TextView greetingTxt = findViewById(R.id.greeting_txt);
        TextView infoMsgTxt = findViewById(R.id.info_msg);
        try {
            if (status != null && status.equalsIgnoreCase("0")) {
                greetingTxt.setText(R.string.congratulation);
                infoMsgTxt.setText(message);
                continueLayout.setVisibility(View.VISIBLE);
                btnPaymentFailed.setVisibility(View.GONE);
                tvGoBack.setVisibility(View.GONE);
            } else if (status != null && status.equalsIgnoreCase("1")) {
                greetingTxt.setText(R.string.processing);
                infoMsgTxt.setText(message);
                continueLayout.setVisibility(View.GONE);
                btnPaymentFailed.setVisibility(View.VISIBLE);
                tvGoBack.setVisibility(View.VISIBLE);
            } else if (status != null && status.equalsIgnoreCase("-2")) {
                greetingTxt.setText(R.string.process_transaction);
                String infoMsg = getResources().getString(R.string.greeting_info_msg);
                // message is passed as both format arguments of the resource string.
                infoMsgTxt.setText(String.format(infoMsg, message, message));
                continueLayout.setVisibility(View.GONE);
                btnPaymentFailed.setVisibility(View.VISIBLE);
                tvGoBack.setVisibility(View.VISIBLE);
            } else {
                greetingTxt.setText(R.string.transaction_failed);
                infoMsgTxt.setText(message);
                continueLayout.setVisibility(View.GONE);
                btnPaymentFailed.setVisibility(View.VISIBLE);
                tvGoBack.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Continue and go-back both go through the overridden onBackPressed, so they behave the
        // same.
        continueLayout.setOnClickListener(this::onContinueClicked);
        tvGoBack.setOnClickListener(this::onGoBackClicked);
        btnPaymentFailed.setOnClickListener(this::onRetryPaymentClicked);
    }
}

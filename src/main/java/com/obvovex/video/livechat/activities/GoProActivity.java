/*
 * Sells coin packs and two VIP plans through a single screen. It fetches a plan list with Volley,
 * parses it on a background task into a GoProBean shared with GoProViewModel, and shows either a
 * two-column coin grid or monthly and yearly cards, depending on which tab indicator is visible.
 * Tapping a plan stores it in selectedPlan and in the view model, then either opens
 * PaymentOptionsFragment or goes straight to the billing flow. The billing path builds a fresh
 * BillingClient, connects, checks stored purchases, queries SKU details and launches the purchase;
 * a finished purchase is acknowledged or consumed and then reported to the server. One Handler and
 * one ProgressDialog carry the shared wait indicator, so showProgressDelayed and hideProgress pair
 * up across all of these callbacks.
 */
package com.obvovex.video.livechat.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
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
import com.obvovex.video.livechat.model.GoProData.GoPlanData;
import com.obvovex.video.livechat.model.GoProData.GoProBean;
import com.obvovex.video.livechat.model.GoProData.GoProPlan;
import com.obvovex.video.livechat.model.GoProData.PaymentSuccessReqModel;
import com.obvovex.video.livechat.model.GoProData.PaymentSuccessResponseModel;
import com.obvovex.video.livechat.model.payment.PaymentModel;
import com.obvovex.video.livechat.payment2.PaymentOptionsFragment;
import com.obvovex.video.livechat.purchase.PurchaseTracker;
import com.obvovex.video.livechat.service.ApiClientFactory;
import com.obvovex.video.livechat.util.AppUtils;
import com.obvovex.video.livechat.util.GoProExtras;
import com.obvovex.video.livechat.util.ToastUtil;
import com.obvovex.video.livechat.viewmodel.GoProViewModel;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import lib.base.common.utils.ApiCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements OnPaymentModeListener so that the payment sheet reports the chosen mode back through
 * onPaymentModeSelected.
 */
public class GoProActivity extends BaseActivity implements PaymentOptionsFragment.OnPaymentModeListener {
    private Typeface coinTypeface;
    private LinearLayout payButton;
    /**
     * Copy of the first plan group's list, filled only when that group is named "Coins"; it is
     * handed to the grid adapter.
     */
    ArrayList<GoPlanData> coinPlans;
    /**
     * The last payment sheet shown; onPaymentModeSelected dismisses it before acting on the mode.
     */
    private PaymentOptionsFragment paymentOptionsFragment;
    /**
     * Created once in onCreate; every plan request goes through it.
     */
    private RequestQueue requestQueue;
    /**
     * Replaced by a new client on each startPurchaseFlow; onDestroy ends the connection of
     * whichever client the field holds at that time.
     */
    private BillingClient billingClient;
    private ProgressBar progressBar;
    /**
     * First SKU returned by the latest query; it is the item the billing flow is launched for.
     */
    private SkuDetails skuDetails;
    private LinearLayout monthlyPlanLayout;
    /**
     * Built in onCreate before anything can show it, and not cancelable, so only hideProgress
     * closes it.
     */
    private ProgressDialog progressDialog;
    private LinearLayout yearlyPlanLayout;
    private GoProViewModel viewModel;
    private TextView monthlyFareText;
    private TextView yearlyFareText;
    private TextView monthlyCurrencyText;
    private TextView yearlyCurrencyText;
    private TextView monthlySelectText;
    private TextView yearlySelectText;
    /**
     * Written on a worker thread in PlanLoadTask.doInBackground, then read on the main thread by
     * onPostExecute, cachePlanPrices and the grid binding.
     */
    private GoProBean goProBean;
    private TextView featuresText;
    private RelativeLayout statementLayout;
    private TextView proInfoText;
    private TextView vipInfoText;
    private TextView vipDisclaimerText;
    private LinearLayout tabLayout;
    private View coinsTabIndicator;
    private View vipTabIndicator;
    private TextView coinsTabText;
    private TextView vipTabText;
    /**
     * Monthly and yearly plan ids, kept as text when the VIP cards are filled in.
     */
    private String monthlyPlanId;
    private String yearlyPlanId;
    private FrameLayout coinGridLayout;
    /**
     * Set by the CoinPlanAdapter constructor; the grid binds and counts from this list.
     */
    private ArrayList<GoPlanData> adapterPlans;
    /**
     * The plan that querySkuDetails, handlePurchase and sendPaymentSuccess act on. Card clicks set
     * it, and so does every grid bind.
     */
    private GoPlanData selectedPlan;
    /**
     * Monthly and yearly plans are entries 0 and 1 of the second plan group.
     */
    private GoPlanData monthlyPlan;
    private GoPlanData yearlyPlan;
    /**
     * Per-row values that onBindViewHolder refills each time a row is bound.
     */
    private String planId;
    private String planSavings;
    private String planVipText;
    private String planCoins;
    private Float planPrice;
    private RecyclerView recyclerView;
    private CoinPlanAdapter coinPlanAdapter;
    private RelativeLayout paymentPopupLayout;
    private RelativeLayout gPayLayout;
    private RelativeLayout netBankingLayout;
    private RelativeLayout paytmLayout;
    private RelativeLayout phonePayLayout;
    private RelativeLayout tezLayout;
    private RelativeLayout walletLayout;
    private RadioButton gPayButton;
    private RadioButton netBankingButton;
    private RadioButton paytmButton;
    private RadioButton phonePayButton;
    private RadioButton tezButton;
    private RadioButton walletButton;
    /**
     * Tab name from the launching intent; it picks the first tab to show in onCreate.
     */
    private String openTab;
    /**
     * Bound to the thread that builds the activity. It carries only the delayed showProgress, so
     * removeCallbacksAndMessages(null) cancels a pending show.
     */
    private final Handler handler = new Handler();

    private void selectWallet(View view) {
        // The radio buttons sit in separate layouts, so single selection is kept by hand: clear
        // all six, then check one.
        clearPaymentSelection();
        walletButton.setChecked(true);
    }

    private void selectGPay(View view) {
        clearPaymentSelection();
        gPayButton.setChecked(true);
    }

    private void onPayButtonClick(View view) {
        if (!isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), getString(R.string.internet), Toast.LENGTH_LONG).show();
        } else {
            gPayButton.isChecked();
        }
    }

    private void onCoinsTabClick(View view) {
        // Both tab clicks are gated on connectivity because switching tabs always reloads plans
        // from the network.
        if (!isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), getString(R.string.internet), Toast.LENGTH_LONG).show();
        } else {
            showCoinsTab();
        }
    }

    private void onVipTabClick(View view) {
        if (!isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), getString(R.string.internet), Toast.LENGTH_LONG).show();
        } else {
            showVipTab();
        }
    }

    /**
     * Sets both selectedPlan and the view model. The billing path reads selectedPlan, while the
     * payment sheet and the server payment request read the view model.
     */
    private void onMonthlyPlanClick(View view) {
        if (!isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.internet), Toast.LENGTH_SHORT).show();
        } else {
            selectedPlan = monthlyPlan;
            viewModel.selectPlan(selectedPlan);
            proceedToPayment();
        }
    }

    /**
     * Runs on the SKU query callback. It hides progress first, so a failure never leaves the
     * dialog up.
     */
    private void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> details) {
        hideProgress();
        // In the billing library 0 is OK; any other code, a null list or an empty list ends in
        // onPurchaseFailed.
        if (billingResult.getResponseCode() != 0 || details == null || details.isEmpty()) {
            onPurchaseFailed();
        } else {
            // Only the first SKU is used. Because the query asks for a single SKU value, this is
            // the selected plan's item.
            skuDetails = details.get(0);
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
            builder.setSkuDetails(skuDetails);
            BillingFlowParams params = builder.build();
            // A non-zero launch code means the purchase screen never opened. When it does open,
            // the outcome arrives later in onPurchasesUpdated through the listener set in
            // initBillingClient.
            int responseCode = billingClient.launchBillingFlow(this, params).getResponseCode();
            if (responseCode != 0) {
                onPurchaseFailed();
            }
        }
    }

    private void showProgress() {
        progressDialog.show();
    }

    /**
     * Reports a purchase to the server. It sends the purchase's own fields, its first SKU and the
     * id of the currently selected plan, and the server's message and status are shown in the
     * status dialog.
     */
    private void sendPaymentSuccess(Purchase purchase) {
        // selectedPlan must still be the plan being bought when this runs, because its id goes
        // into the request rather than anything taken from the purchase.
        PaymentSuccessReqModel req = new PaymentSuccessReqModel(
                purchase.isAcknowledged(),
                purchase.getDeveloperPayload(),
                purchase.getOrderId(),
                purchase.getPackageName(),
                purchase.getSkus().get(0),
                purchase.getPurchaseState(),
                purchase.getPurchaseTime(),
                purchase.getPurchaseToken(),
                selectedPlan.getId(),
                1);
        ApiClientFactory.createApiService().verifyPayment(req).enqueue(new Callback<PaymentSuccessResponseModel>() {
            @Override
            public void onFailure(Call<PaymentSuccessResponseModel> call, Throwable t) {
                onPurchaseFailed();
            }

            @Override
            public void onResponse(Call<PaymentSuccessResponseModel> call, Response<PaymentSuccessResponseModel> response) {
                PaymentSuccessResponseModel body = response.body();
                // A body is required as well as a 2xx code. An HTTP error, an empty body or a
                // transport failure all go to onPurchaseFailed, which only hides progress.
                if (response.isSuccessful() && body != null) {
                    AppUtils.showPaymentStatus(GoProActivity.this, body.getMessage(), body.getStatus());
                } else {
                    onPurchaseFailed();
                }
            }
        });
    }

    /**
     * Listener for purchase updates from the billing client. Only the first purchase in the list
     * is examined.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            if (purchases.isEmpty()) {
                onPurchaseFailed();
            } else {
                Purchase purchase = purchases.get(0);
                // A PURCHASED item is acknowledged or consumed before it is reported. Every other
                // state is sent to the server as it is, without that step.
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    handlePurchase(purchase, false);
                } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    sendPaymentSuccess(purchase);
                } else {
                    sendPaymentSuccess(purchase);
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            onPurchaseFailed();
        }
    }

    /**
     * The order matters: queue the delayed progress, build a client with its purchase listener,
     * then connect. Everything after this continues in the connection callback.
     */
    private void startPurchaseFlow() {
        showProgressDelayed();
        initBillingClient();
        connectBillingClient();
    }

    private void querySkuDetails() {
        try {
            List<String> skuList = new ArrayList<>();
            skuList.add(selectedPlan.getSku());
            skuList.add(selectedPlan.getSku());
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            // A skuType of "subs", in any letter case, queries subscriptions; any other value
            // queries one-time products. handlePurchase and hasExistingPurchase use the same rule.
            String skuType = selectedPlan.getSkuType().equalsIgnoreCase("subs") ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
            params.setSkusList(skuList);
            params.setType(skuType);
            // The answer comes back asynchronously in onSkuDetailsResponse.
            billingClient.querySkuDetailsAsync(params.build(), (billingResult, details) -> onSkuDetailsResponse(billingResult, details));
        } catch (Exception e) {
            e.printStackTrace();
            onPurchaseFailed();
        }
    }

    /**
     * Flattens every plan in every group into a map from SKU to price text and stores it in the
     * login preferences. For example, a SKU priced at 49.0 is stored as "49.0". If two plans share
     * a SKU, the later one overwrites the earlier.
     */
    private void cachePlanPrices() {
        try {
            HashMap<String, String> prices = new HashMap<>();
            for (GoProPlan plan : goProBean.getData()) {
                for (GoPlanData item : plan.getPlan()) {
                    prices.put(item.getSku(), String.valueOf(item.getPrice()));
                }
            }
            AppPreferences.loginState().savePrices(prices);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(new Exception(new Gson().toJson(goProBean)));
            FirebaseCrashlytics.getInstance().recordException(new Exception(e));
        }
    }

    private void clearPaymentSelection() {
        netBankingButton.setChecked(false);
        paytmButton.setChecked(false);
        phonePayButton.setChecked(false);
        tezButton.setChecked(false);
        walletButton.setChecked(false);
        gPayButton.setChecked(false);
    }

    /**
     * Opens the payment sheet with the view model's price text, coins text and option list. The
     * user's choice comes back through onPaymentModeSelected on this activity.
     */
    private void showPaymentModes() {
        paymentOptionsFragment = PaymentOptionsFragment.Companion.newInstance(
                viewModel.getPriceText(),
                viewModel.getCoinsText(),
                viewModel.getOptions(),
                this);
        paymentOptionsFragment.show(getSupportFragmentManager(), "Payment Modes");
    }

    // Shows the progress dialog after a short delay unless it is already visible.
    private void showProgressDelayed() {
        if (progressDialog.isShowing()) {
            return;
        }
        // Drops any show still queued, so repeated calls leave only one pending. Because the show
        // waits 200 ms, work that calls hideProgress within that time never flashes the dialog.
        handler.removeCallbacksAndMessages(null);
        if (progressDialog != null) {
            handler.postDelayed(() -> showProgress(), 200);
        }
    }

    /**
     * Connects the fresh client. Only when setup returns OK and no stored purchase was handled
     * does the flow move on to the SKU query.
     */
    private void connectBillingClient() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    if (!hasExistingPurchase()) {
                        querySkuDetails();
                    }
                } else {
                    // A setup error only hides progress; the user gets no message.
                    onPurchaseFailed();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Finishes a purchase: subscriptions are acknowledged and other products are consumed. An item
     * already acknowledged skips that call and goes straight to handlePurchaseResult. The
     * restoring flag rides along to decide what follows.
     */
    private void handlePurchase(Purchase purchase, boolean restoring) {
        if (selectedPlan.getSkuType().equalsIgnoreCase("subs")) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                builder.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams params = builder.build();

                // The acknowledgement result arrives in onSubscriptionAcknowledged, which
                // continues whether or not it succeeded.
                billingClient.acknowledgePurchase(params, billingResult -> onSubscriptionAcknowledged(purchase, restoring, billingResult));
            } else {
                handlePurchaseResult(purchase, restoring);
            }
        } else {
            if (!purchase.isAcknowledged()) {
                ConsumeParams.Builder params = ConsumeParams.newBuilder();
                params.setPurchaseToken(purchase.getPurchaseToken());
                // Consuming the item lets the same in-app product be bought again; the result
                // arrives in onInAppAcknowledged.
                billingClient.consumeAsync(params.build(), (billingResult, outToken) -> onInAppAcknowledged(purchase, restoring, billingResult, outToken));
            } else {
                handlePurchaseResult(purchase, restoring);
            }
        }
    }

    /**
     * The shared end of every failed step; it only hides progress and shows no message.
     */
    private void onPurchaseFailed() {
        hideProgress();
    }

    private void handlePurchaseResult(Purchase purchase, boolean restoring) {
        // In restoring mode, an older purchase of this SKU has just been finished, so the flow
        // goes on to query SKUs for the new purchase the user started. Otherwise the purchase is
        // reported to the server.
        if (restoring) querySkuDetails();
        else {
            sendPaymentSuccess(purchase);
        }
    }

    /**
     * Used when a stored purchase of this SKU is still pending. It shows the plan title with
     * status "-2" instead of starting a new purchase.
     */
    private void showBillingError() {
        hideProgress();
        AppUtils.showPaymentStatus(this, viewModel.getPlanTitle(), "-2");
    }

    private void proceedToPayment() {
        // When the view model reports paid options, the user picks a payment mode first; otherwise
        // billing starts at once.
        if (viewModel.hasPaidOptions()) {
            showPaymentModes();
        } else {
            startPurchaseFlow();
        }
    }

    /**
     * Asks the server to start a payment for the view model's plan in the chosen mode and title.
     * The reply is either a message or a link to a payment page.
     */
    private void requestPayment(String mode, String title) {
        ApiClientFactory.createApiService().initiatePayment(viewModel.getPlanData().getId(), mode, title).enqueue(new ApiCallback<PaymentModel>() {
            @Override
            public void onError(Call<PaymentModel> call, Throwable throwable) {
                // A transport error hides progress and toasts the throwable's message when there
                // is one.
                hideProgress();
                if (throwable != null) {
                    ToastUtil.INSTANCE.showToast(throwable.getMessage());
                }
            }

            @Override
            public void onSuccess(Call<PaymentModel> call, Response<PaymentModel> response) {
                hideProgress();
                PaymentModel planResponse = response.body();
                // Status 2 is shown as a toast with the server's message. Any other reply passes
                // its receipt id in a bundle to the payment page opened at the returned link.
                if (planResponse != null && planResponse.getStatus() != null && planResponse.getStatus().intValue() == 2) {
                    ToastUtil.INSTANCE.showToast(planResponse.getMessage());
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("receiptId", planResponse.getReceiptId());
                    AppUtils.openPaymentPage(GoProActivity.this, planResponse.getLink(), bundle);
                }
            }
        });
    }

    /**
     * Switches the screen to the coin grid and reloads plans. The indicator visibility set here is
     * what PlanLoadTask later reads to decide which group to render, so it must be in place before
     * the response arrives.
     */
    private void showCoinsTab() {
        coinGridLayout.setVisibility(View.VISIBLE);
        monthlyPlanLayout.setVisibility(View.GONE);
        yearlyPlanLayout.setVisibility(View.GONE);
        coinsTabText.setTextColor(ContextCompat.getColor(GoProActivity.this, R.color.colorPrimaryDark));
        vipTabText.setTextColor(ContextCompat.getColor(GoProActivity.this, R.color.grey_medium));
        statementLayout.setVisibility(View.GONE);
        featuresText.setText(R.string.coin_feature);
        proInfoText.setVisibility(View.VISIBLE);
        vipInfoText.setVisibility(View.GONE);
        vipDisclaimerText.setVisibility(View.GONE);
        coinsTabIndicator.setVisibility(View.VISIBLE);
        vipTabIndicator.setVisibility(View.GONE);
        // Both tabs fetch the same URL; only the visible indicator decides what is drawn.
        loadPlans(ApiConstants.saasPlansUrl);
    }

    /**
     * Cancels a queued delayed show first, so a show scheduled before this call cannot pop up
     * afterwards, then closes the dialog if it is open.
     */
    private void hideProgress() {
        handler.removeCallbacksAndMessages(null);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Mirror of showCoinsTab for the VIP cards, features and disclaimer; it also reloads plans.
     */
    private void showVipTab() {
        coinGridLayout.setVisibility(View.GONE);
        monthlyPlanLayout.setVisibility(View.VISIBLE);
        yearlyPlanLayout.setVisibility(View.VISIBLE);
        coinsTabText.setTextColor(ContextCompat.getColor(GoProActivity.this, R.color.grey_medium));
        vipTabText.setTextColor(ContextCompat.getColor(GoProActivity.this, R.color.colorPrimaryDark));
        statementLayout.setVisibility(View.VISIBLE);
        featuresText.setText(R.string.vip_feature);
        proInfoText.setVisibility(View.GONE);
        vipInfoText.setVisibility(View.VISIBLE);
        vipDisclaimerText.setVisibility(View.VISIBLE);
        coinsTabIndicator.setVisibility(View.GONE);
        vipTabIndicator.setVisibility(View.VISIBLE);
        loadPlans(ApiConstants.saasPlansUrl);
    }

    /**
     * Builds a new client each time. Pending purchases are enabled, and every purchase update is
     * routed to onPurchasesUpdated.
     */
    private void initBillingClient() {
        BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.enablePendingPurchases();
        builder.setListener((billingResult, purchases) -> onPurchasesUpdated(billingResult, purchases));
        billingClient = builder.build();
    }

    private void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
    }

    // Returns true when the selected plan already has a pending or unacknowledged purchase that was handled here.
    private boolean hasExistingPurchase() {
        // A null plan cannot be bought. The screen closes, and returning true stops the caller
        // from querying SKUs.
        if (selectedPlan == null) {
            ToastUtil.INSTANCE.showToast("Something went wrong, retry later");
            finish();
            return true;
        }
        String skuType = selectedPlan.getSkuType().equalsIgnoreCase("subs") ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
        // Only stored purchases whose first SKU equals the selected SKU are considered. A PENDING
        // one stops the flow with status "-2". A PURCHASED one that fails the check below is
        // finished through handlePurchase in restoring mode. Other states fall through, and
        // returning false lets the caller start a fresh purchase.
        for (Purchase purchase : billingClient.queryPurchases(skuType).getPurchasesList()) {
            // Purchases are matched on their first SKU only.
            if (!purchase.getSkus().get(0).equals(selectedPlan.getSku())) {
                continue;
            }
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                showBillingError();
                return true;
            }
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                handlePurchase(purchase, true);
                return true;
            }
        }
        return false;
    }

    /**
     * Hides the spinner and parses the raw JSON text on the thread pool, so mapping never blocks
     * the main thread.
     */
    private void parsePlansResponse(JSONObject response) {
        try {
            progressBar.setVisibility(View.GONE);
            new PlanLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(response));
        } catch (Exception e) {
            e.getMessage();
            e.printStackTrace();
        }
    }

    /**
     * Maps Volley errors to toasts: a timeout or server error shows the server message, and no
     * connection shows the internet message. Other errors and any exception while checking are
     * silent.
     */
    private void onPlansError(VolleyError error) {
        try {
            progressBar.setVisibility(View.GONE);
            if (error != null && (error.toString().equals("com.android.volley.TimeoutError") || error.toString().equals("com.android.volley.ServerError"))) {
                Toast.makeText(this, getString(R.string.server), Toast.LENGTH_LONG).show();
            } else if (error.toString().contains("com.android.volley.NoConnectionError")) {
                Toast.makeText(this, getString(R.string.internet), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The purchase continues whether or not acknowledgement succeeded. Only a successful one is
     * logged to PurchaseTracker, after the result has been handled.
     */
    private void onSubscriptionAcknowledged(Purchase purchase, boolean restoring, BillingResult result) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            handlePurchaseResult(purchase, restoring);
            PurchaseTracker.INSTANCE.logPurchase(this, BillingClient.SkuType.SUBS, purchase);
        } else {
            handlePurchaseResult(purchase, restoring);
        }
    }

    /**
     * Same rule as for subscriptions: handling always continues, and only a successful consume is
     * logged as an in-app purchase.
     */
    private void onInAppAcknowledged(Purchase purchase, boolean restoring, BillingResult result, String outToken) {
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            handlePurchaseResult(purchase, restoring);
            PurchaseTracker.INSTANCE.logPurchase(this, BillingClient.SkuType.INAPP, purchase);
        } else {
            handlePurchaseResult(purchase, restoring);
        }
    }

    private void selectNetBanking(View view) {
        clearPaymentSelection();
        netBankingButton.setChecked(true);
    }

    private void selectPaytm(View view) {
        clearPaymentSelection();
        paytmButton.setChecked(true);
    }

    private void onYearlyPlanClick(View view) {
        if (!isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.internet), Toast.LENGTH_SHORT).show();
        } else {
            selectedPlan = yearlyPlan;
            viewModel.selectPlan(selectedPlan);
            proceedToPayment();
        }
    }

    private void selectPhonePay(View view) {
        clearPaymentSelection();
        phonePayButton.setChecked(true);
    }

    private void selectTez(View view) {
        clearPaymentSelection();
        tezButton.setChecked(true);
    }

    /**
     * Sends a GET for the plan list. A success goes to parsePlansResponse and an error to
     * onPlansError, both on the main thread.
     */
    public void loadPlans(String url) {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, response -> parsePlansResponse(response), error -> onPlansError(error)) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                // The user id comes from the stored login state; appversion and platform are fixed
                // values sent with every plan request.
                headers.put("userid", AppPreferences.loginState().getUserId());
                headers.put("appversion", String.valueOf(10));
                headers.put("platform", "4");
                return headers;
            }
        };
        // The timeout comes from ApiConstants, and a retry count of -1 makes Volley give up after
        // the first timeout rather than retry.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(ApiConstants.timeoutMillis,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Tagging with the activity lets its requests be cancelled together by tag.
        jsonObjectRequest.setTag(this);
        requestQueue.add(jsonObjectRequest);
    }

    @Override
    public void onBackPressed() {
        // When the in-page payment popup is open, Back slides it down, disables it and clears the
        // chosen mode instead of leaving the screen.
        if (paymentPopupLayout.getVisibility() == View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
            paymentPopupLayout.startAnimation(anim);
            paymentPopupLayout.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            paymentPopupLayout.setEnabled(false);
            paymentPopupLayout.setClickable(false);
            clearPaymentSelection();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go_coins_vip);
        // The view model comes first, because PlanLoadTask and the click handlers write to it.
        viewModel = new ViewModelProvider(this).get(GoProViewModel.class);
        coinTypeface = Typeface.createFromAsset(getAssets(), "fonts/monaco.ttf");
        // The progress dialog and the request queue must exist before loadPlans or any purchase
        // step can use them.
        createProgressDialog();
        requestQueue = Volley.newRequestQueue(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            openTab = extras.getString(GoProExtras.EXTRA_TAB);
        }
        featuresText = findViewById(R.id.features);
        statementLayout = findViewById(R.id.stmt_lyt);
        proInfoText = findViewById(R.id.pro_info_txt);
        vipInfoText = findViewById(R.id.vip_info_txt);
        vipDisclaimerText = findViewById(R.id.vip_disclaimer_txt);
        coinGridLayout = findViewById(R.id.coin_grid_lyt);
        recyclerView = findViewById(R.id.recyclerView);
        monthlyPlanLayout = findViewById(R.id.vip_monthly_plan_lyt);
        monthlyCurrencyText = findViewById(R.id.vip_currency_symbol_monthly);
        monthlyFareText = findViewById(R.id.vip_monthly_plan_fare);
        monthlySelectText = findViewById(R.id.vip_monthly_btn_select_txt);
        yearlyPlanLayout = findViewById(R.id.vip_yearly_plan_lyt);
        yearlyCurrencyText = findViewById(R.id.vip_currency_symbol_yearly);
        yearlyFareText = findViewById(R.id.vip_yearly_plan_fare);
        yearlySelectText = findViewById(R.id.vip_yearly_btn_select_txt);
        progressBar = findViewById(R.id.progress);
        tabLayout = findViewById(R.id.mTab);
        LinearLayout coinsTab = findViewById(R.id.tab1);
        LinearLayout vipTab = findViewById(R.id.tab2);
        coinsTabText = findViewById(R.id.mBtm_Tab1);
        vipTabText = findViewById(R.id.mBtm_Tab2);
        coinsTabIndicator = findViewById(R.id.viewtab1);
        vipTabIndicator = findViewById(R.id.viewtab2);
        paymentPopupLayout = findViewById(R.id.payment_popup_option_lyt);
        payButton = findViewById(R.id.mPayButton);
        netBankingLayout = findViewById(R.id.net_banking_lyt);
        netBankingButton = findViewById(R.id.net_banking_btn);
        paytmLayout = findViewById(R.id.paytm_pay_lyt);
        paytmButton = findViewById(R.id.paytm_pay_btn);
        phonePayLayout = findViewById(R.id.phone_pay_lyt);
        phonePayButton = findViewById(R.id.phone_pay_btn);
        tezLayout = findViewById(R.id.tez_pay_lyt);
        tezButton = findViewById(R.id.tez_pay_btn);
        walletLayout = findViewById(R.id.wallet_pay_lyt);
        walletButton = findViewById(R.id.wallet_pay_btn);
        gPayLayout = findViewById(R.id.g_pay_lyt);
        gPayButton = findViewById(R.id.g_pay_btn);

        netBankingLayout.setOnClickListener(v -> {
            selectNetBanking(v);
        });

        paytmLayout.setOnClickListener(v -> {
            selectPaytm(v);
        });

        phonePayLayout.setOnClickListener(v -> {
            selectPhonePay(v);
        });

        tezLayout.setOnClickListener(v -> {
            selectTez(v);
        });

        walletLayout.setOnClickListener(v -> {
            selectWallet(v);
        });

        gPayLayout.setOnClickListener(v -> {
            selectGPay(v);
        });

        payButton.setOnClickListener(v -> {
            onPayButtonClick(v);
        });

        // The first load starts here, before the tab choice below.
        if (!isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), getString(R.string.internet), Toast.LENGTH_LONG).show();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            loadPlans(ApiConstants.saasPlansUrl);
        }
        try {
            // With a tab extra, showCoinsTab or showVipTab issues a second plan request on top of
            // the one above. With no extra, or an unknown value, neither runs, so the indicators
            // keep their layout state and that state decides which group PlanLoadTask renders.
            if (openTab != null) {
                if (openTab.equalsIgnoreCase(GoProExtras.TAB_COINS)) {
                    showCoinsTab();
                } else if (openTab.equalsIgnoreCase(GoProExtras.TAB_VIP)) {
                    showVipTab();
                } else if (openTab.equalsIgnoreCase(GoProExtras.TAB_VIP_ONLY)) {
                    showVipTab();
                    // The VIP-only variant also hides the tab bar, so the user cannot switch to
                    // coins.
                    tabLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        coinsTabText.setOnClickListener(v -> {
            onCoinsTabClick(v);
        });
        vipTabText.setOnClickListener(v -> {
            onVipTabClick(v);
        });
        monthlyPlanLayout.setOnClickListener(v -> {
            onMonthlyPlanClick(v);
        });
        yearlyPlanLayout.setOnClickListener(v -> {
            onYearlyPlanClick(v);
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The client exists only once a purchase has started, hence the null check.
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPaymentModeSelected(String mode, String title) {
        // The sheet is dismissed before the mode is checked, so a null mode simply closes it.
        if (paymentOptionsFragment != null) {
            paymentOptionsFragment.dismiss();
        }
        if (mode == null) {
            return;
        }
        // Mode "1" uses the billing flow, which shows its own progress. Any other mode shows
        // progress here and asks the server for a payment link.
        if (mode.equals("1")) {
            startPurchaseFlow();
        } else {
            showProgressDelayed();
            requestPayment(mode, title);
        }
    }

    /**
     * An inner class so that it can read and write the activity's fields; its constructor stores
     * the list in the activity's adapterPlans.
     */
    private class CoinPlanAdapter extends RecyclerView.Adapter<CoinPlanAdapter.CoinViewHolder> {

        CoinPlanAdapter(int layout, ArrayList<GoPlanData> coinPlans) {
            adapterPlans = coinPlans;
        }

        /**
         * Fills one coin card. On every bind it also overwrites selectedPlan and the plan* scratch
         * fields with this row's plan.
         */
        @Override
        @SuppressLint("SetTextI18n")
        public void onBindViewHolder(CoinViewHolder holder, final int position) {
            try {
                selectedPlan = adapterPlans.get(position);
                planId = String.valueOf(selectedPlan.getId());
                planPrice = selectedPlan.getPrice();
                planCoins = String.valueOf(selectedPlan.getCoins());
                planVipText = selectedPlan.getVipText();
                planSavings = String.valueOf(selectedPlan.getSavings());
                // String.valueOf never returns null, so the coin count and its typeface are always
                // applied here.
                if (planCoins != null) {
                    holder.coinCountText.setText(planCoins);
                    holder.coinCountText.setTypeface(coinTypeface);
                    holder.coinCountLabel.setTypeface(coinTypeface);
                }
                String currencyCode = AppPreferences.loginState().getCurrency();
                // A stored currency of "INR", in any case, shows the rupee symbol resource. Any
                // other value, including an empty or missing one, uses the currency string from
                // the plan response.
                if (currencyCode != null && !currencyCode.equals("") && currencyCode.equalsIgnoreCase("INR")) {
                    holder.coinRateText.setText(getString(R.string.rupee_symbol) + AppUtils.formatPrice(planPrice));
                } else {
                    holder.coinRateText.setText(goProBean.getCurrency() + AppUtils.formatPrice(planPrice));
                }
                if (planVipText != null && !planVipText.equalsIgnoreCase("")) {
                    holder.bannerText.setVisibility(View.VISIBLE);
                    holder.bannerText.setText(planVipText);
                } else {
                    holder.bannerText.setVisibility(View.GONE);
                }
                // A savings value that prints as "0" hides the badge. Any other value is formatted
                // into the percent_off string; for example, savings of 20 appear as "20" in that
                // text.
                if (planSavings != null && !planSavings.equals("0")) {
                    holder.discountText.setVisibility(View.VISIBLE);
                    String titleFormat = GoProActivity.this.getResources().getString(R.string.percent_off);
                    holder.discountText.setText(String.format(titleFormat, planSavings));
                } else {
                    holder.discountText.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The click sets selectedPlan again to the tapped row, since later binds may have
            // overwritten it, and selects it in the view model before the connectivity check.
            holder.coinCard.setOnClickListener(view -> {
                selectedPlan = adapterPlans.get(position);
                viewModel.selectPlan(adapterPlans.get(position));
                if (!isNetworkAvailable()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.internet), Toast.LENGTH_LONG).show();
                } else {
                    proceedToPayment();
                }
            });
        }

        @Override
        public CoinPlanAdapter.CoinViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            // The card layout is inflated without attaching to the parent; the RecyclerView
            // attaches it.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.get_coins, parent, false);

            return new CoinPlanAdapter.CoinViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return adapterPlans.size();
        }

        private class CoinViewHolder extends RecyclerView.ViewHolder {

            public CardView coinCard;
            public TextView coinCountText;
            public TextView coinCountLabel;
            public TextView bannerText;
            public TextView coinRateText;
            public TextView discountText;

            CoinViewHolder(View itemView) {
                super(itemView);
                coinCard = itemView.findViewById(R.id.coin_card);
                coinCountText = itemView.findViewById(R.id.no_of_coins);
                coinCountLabel = itemView.findViewById(R.id.no_of_coins_txt);
                bannerText = itemView.findViewById(R.id.banner);
                coinRateText = itemView.findViewById(R.id.coin_rate);
                discountText = itemView.findViewById(R.id.discount_text);
            }
        }
    }

    /**
     * Turns the raw plan JSON into a GoProBean off the main thread, then updates the views on the
     * main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class PlanLoadTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            // The task receives the whole response as one string, taken from params[0].
            String planResponse = params[0];
            ObjectMapper mapper = new ObjectMapper();
            JsonFactory jsonFactory = new JsonFactory();
            try {
                // Uses the Jackson 1 mapper; JSON arrays map to Java arrays, and unknown fields
                // are ignored so extra server fields don't break parsing.
                mapper.configure(DeserializationConfig.Feature.USE_JAVA_ARRAY_FOR_JSON_ARRAY, true);
                JsonParser parser = jsonFactory.createJsonParser(planResponse);
                mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                // On a parse error the field is not reassigned, so any bean from an earlier load
                // stays in place and is rendered in onPostExecute.
                goProBean = mapper.readValue(parser, GoProBean.class);
                // This runs on the worker thread, so the view model receives the bean from off the
                // main thread.
                viewModel.setGoProBean(goProBean);
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Returns the raw text unchanged; onPostExecute reads the parsed bean from the field
            // rather than from this value.
            return planResponse;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Prices are cached on each load before rendering, so the stored SKU price map
                // follows the latest response.
                if (goProBean != null) {
                    cachePlanPrices();
                    // The visible indicator chooses the group: coins read group 0 and VIP reads
                    // group 1. Each group is drawn only when its name matches, ignoring case.
                    if (coinsTabIndicator.getVisibility() == View.VISIBLE) {
                        if (goProBean.getData().get(0) != null) {
                            if (goProBean.getData().get(0).getName().equalsIgnoreCase("Coins")) {
                                coinPlans = new ArrayList<>(goProBean.getData().get(0).getPlan());
                                coinGridLayout.setVisibility(View.VISIBLE);
                                monthlyPlanLayout.setVisibility(View.GONE);
                                yearlyPlanLayout.setVisibility(View.GONE);
                                // A new two-column grid and adapter are built on each load,
                                // replacing the previous ones.
                                recyclerView.setLayoutManager(new GridLayoutManager(GoProActivity.this, 2));
                                coinPlanAdapter = new CoinPlanAdapter(R.layout.get_coins, coinPlans);
                                recyclerView.setAdapter(coinPlanAdapter);
                            } else {
                                coinGridLayout.setVisibility(View.GONE);
                            }
                        }
                    } else if (vipTabIndicator.getVisibility() == View.VISIBLE && goProBean.getData().get(1) != null) {
                        if (goProBean.getData().get(1).getName().equalsIgnoreCase("Vip")) {
                            // The VIP group is expected to hold the monthly plan at index 0 and
                            // the yearly plan at index 1; fewer entries throw, and the exception
                            // is caught by the outer handler.
                            monthlyPlan = goProBean.getData().get(1).getPlan().get(0);
                            if (monthlyPlan.getId() != null) {
                                try {
                                    String currencyCode = AppPreferences.loginState().getCurrency();
                                    // For "INR" only the fare is set, and the currency view keeps
                                    // its layout text; for other currencies the response's
                                    // currency string is shown too.
                                    if (currencyCode != null && !currencyCode.equals("") && currencyCode.equalsIgnoreCase("INR")) {
                                        monthlyFareText.setText(AppUtils.formatPrice(monthlyPlan.getPrice()));
                                        monthlyPlanId = String.valueOf(monthlyPlan.getId());
                                    } else {
                                        monthlyCurrencyText.setText(goProBean.getCurrency());
                                        monthlyFareText.setText(AppUtils.formatPrice(monthlyPlan.getPrice()));
                                        monthlyPlanId = String.valueOf(monthlyPlan.getId());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            yearlyPlan = goProBean.getData().get(1).getPlan().get(1);
                            if (yearlyPlan.getId() != null) {
                                try {
                                    String currencyCode = AppPreferences.loginState().getCurrency();
                                    if (currencyCode != null && !currencyCode.equals("") && currencyCode.equalsIgnoreCase("INR")) {
                                        yearlyFareText.setText(AppUtils.formatPrice(yearlyPlan.getPrice()));
                                        yearlyPlanId = String.valueOf(yearlyPlan.getId());
                                    } else {
                                        yearlyCurrencyText.setText(goProBean.getCurrency());
                                        yearlyFareText.setText(AppUtils.formatPrice(yearlyPlan.getPrice()));
                                        yearlyPlanId = String.valueOf(yearlyPlan.getId());
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (goProBean.getData().get(1).getFeature() != null) {
                            SpannableStringBuilder ssVipFeaturesBuilder = new SpannableStringBuilder();
                            // Each feature becomes a check-marked line with a full stop and a
                            // blank line after it; for example, "HD video" becomes "✓ HD video."
                            // followed by a blank line.
                            for (String feature : goProBean.getData().get(1).getFeature()) {
                                ssVipFeaturesBuilder.append("\u2713 " + feature + ".\n\n");
                            }
                            proInfoText.setVisibility(View.GONE);
                            vipInfoText.setVisibility(View.VISIBLE);
                            vipDisclaimerText.setVisibility(View.VISIBLE);
                            vipInfoText.setText(ssVipFeaturesBuilder.toString());
                        }
                    }
                    //----------- coins plan -------------------//
                    if (goProBean.getData().get(0).getPlan().get(0).getIsSubscribed()) {
                        monthlySelectText.setText(R.string.txt_upgrade);
                        yearlySelectText.setText(R.string.txt_upgrade);
                    } else if (goProBean.getData().get(0).getPlan().get(1).getIsSubscribed()) {
                        monthlySelectText.setText(R.string.txt_upgrade);
                        yearlySelectText.setText(R.string.txt_upgrade);
                    }
                    //----------- vip plan -------------------//
                    else if (goProBean.getData().get(1).getPlan().get(0).getIsSubscribed()) {
                        monthlySelectText.setText(R.string.txt_selected);
                        yearlySelectText.setText(R.string.txt_upgrade);
                    } else if (goProBean.getData().get(1).getPlan().get(1).getIsSubscribed()) {
                        monthlySelectText.setText(R.string.txt_downgrade);
                        yearlySelectText.setText(R.string.txt_selected);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
}

/*
 * Runs the purchase of one plan, either through Google Play Billing or through a server-side
 * payment option picked in a modes dialog. start shows that dialog when showModes is set,
 * otherwise it goes straight to billing. The dialog calls back onPaymentModeSelected: type "1"
 * picks billing, and any other type asks the server to initiate a payment and then opens the
 * returned link. The billing path builds a client, connects, checks existing purchases for the
 * plan's sku, queries the sku details and launches the billing flow. onPurchasesUpdated then
 * acknowledges or consumes the new purchase and reports it to the server for verification, with
 * the callbacks sharing the client and progress state kept in fields.
 */
package com.obvovex.video.livechat.payment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.obvovex.video.livechat.model.GoProData.GoPlanData;
import com.obvovex.video.livechat.model.GoProData.OptionsBean;
import com.obvovex.video.livechat.model.GoProData.PaymentSuccessReqModel;
import com.obvovex.video.livechat.model.GoProData.PaymentSuccessResponseModel;
import com.obvovex.video.livechat.model.payment.PaymentModel;
import com.obvovex.video.livechat.payment2.PaymentOptionsFragment;
import com.obvovex.video.livechat.purchase.PurchaseTracker;
import com.obvovex.video.livechat.service.ApiClientFactory;
import com.obvovex.video.livechat.util.AppUtils;
import com.obvovex.video.livechat.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import lib.base.common.utils.ApiCallback;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PaymentFlow implements PaymentOptionsFragment.OnPaymentModeListener {

    /**
     * Null until startPayment builds it. Each startPayment replaces it, and every later billing
     * call in the flow goes through it.
     */
    private BillingClient billingClient;
    /**
     * Taken from the first sku details result just before the billing flow is launched.
     */
    private SkuDetails skuDetails;

    private final Context context;
    private final FragmentManager fragmentManager;
    private final GoPlanData plan;

    private final String currency;
    private final String message;
    private final String countryCode;
    private final boolean showModes;
    private final List<OptionsBean> options;

    private ProgressDialog progressDialog;
    /**
     * Set only by showPaymentModes, so it stays null when start went straight to billing.
     */
    private PaymentOptionsFragment modesDialog;

    /**
     * Bound to the looper of the constructing thread. It delays the progress dialog, and
     * hideProgress clears its pending posts.
     */
    private final Handler handler = new Handler();

    public PaymentFlow(Context context,
                       FragmentManager fragmentManager,
                       GoPlanData plan,
                       String currency,
                       String message,
                       String countryCode,
                       boolean showModes,
                       List<OptionsBean> options) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.plan = plan;
        this.currency = currency;
        this.message = message;
        this.countryCode = countryCode;
        this.showModes = showModes;
        this.options = options;
    }

    public void start() {
        if (showModes) {
            showPaymentModes();
        } else {
            startPayment();
        }
    }

    private void showPaymentModes() {
        // The dialog's price text is the currency string followed directly by the formatted plan
        // price.
        modesDialog = PaymentOptionsFragment.Companion.newInstance(currency + AppUtils.formatPrice(plan.getPrice()), message, options, this);
        modesDialog.show(fragmentManager, "Payment Modes");
    }

    @Override
    public void onPaymentModeSelected(String type, String mobile) {
        // The dialog is closed before the type is checked, so a null type ends the flow with
        // nothing on screen.
        if (modesDialog != null) modesDialog.dismiss();

        if (type == null) return;

        // Type "1" selects Play billing. Every other type is an external payment started through
        // the server with the given mobile number.
        if (type.equals("1")) {
            startPayment();
        } else {
            showProgressDelayed();
            verifyPayment(type, mobile);
        }
    }

    private void showProgressDelayed() {
        // Returns early so a dialog already on screen is not posted again. Any earlier pending
        // post is cleared, and a new show is scheduled 200 ms later only when a dialog object
        // exists.
        if (progressDialog != null && progressDialog.isShowing()) return;

        handler.removeCallbacksAndMessages(null);
        if (progressDialog != null) {
            handler.postDelayed(this::showProgressDialog, 200);
        }
    }

    private void startPayment() {
        // The client must be built before startBillingConnection, because the connection call and
        // its callbacks use the billingClient field.
        showProgressDelayed();
        initBillingClient();
        startBillingConnection();
    }

    private void startBillingConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Response code 0 means setup succeeded. querySkuDetails runs only when
                // hasActivePurchase returned false, because a true result has already taken over
                // the flow.
                if (billingResult.getResponseCode() == 0) {
                    if (!hasActivePurchase()) {
                        querySkuDetails();
                    }
                } else {
                    handleFailure();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    private void initBillingClient() {
        BillingClient.Builder builder = BillingClient.newBuilder(context);
        builder.enablePendingPurchases();
        builder.setListener(this::onPurchasesUpdated);
        billingClient = builder.build();
    }

    private boolean hasActivePurchase() {
        // A missing plan shows a toast and returns true, which stops the caller from querying sku
        // details.
        if (plan == null) {
            ToastUtil.INSTANCE.showToast("Something went wrong, retry later");
            return true;
        }

        // Any sku type other than "subs" (case ignored) is queried as an in-app product.
        String type = plan.getSkuType().equalsIgnoreCase("subs") ?
                "subs" :
                "inapp";

        // Query purchases already known for this product type.
        List<Purchase> purchases = billingClient.queryPurchases(type).getPurchasesList();

        if (purchases != null) {
            for (Purchase purchase : purchases) {
                // Only purchases whose first sku equals the plan's sku are looked at. The first
                // match with state 2, or state 1 not acknowledged, decides the result.
                if (!purchase.getSkus().get(0).equals(plan.getSku())) {
                    continue;
                }

                if (purchase.getPurchaseState() == 2) {
                    handleAlreadyOwned();
                    return true;
                }
                if (purchase.getPurchaseState() == 1 && !purchase.isAcknowledged()) {
                    // Purchased but not acknowledged yet: process it
                    processPurchase(purchase, true);
                    // Returning true keeps the setup callback from also querying sku details,
                    // since processPurchase with isExisting true gets there itself through
                    // completePurchase.
                    return true;
                }
            }
        }
        // Returns false, with no UI change, when the list is null or holds no matching purchase in
        // either state, so the caller starts a fresh purchase.
        return false;
    }

    /**
     * Registered as the client's purchase listener in initBillingClient. Only the first purchase
     * in the list is examined.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();

        // Code 0 with an empty list counts as a failure, and so does code 1. Any other nonzero
        // code calls nothing, so the progress dialog is left as it is.
        if (responseCode == 0 && purchases != null) {
            if (!purchases.isEmpty()) {
                Purchase purchase = purchases.get(0);
                if (purchase.getPurchaseState() == 1) {
                    // isExisting false means completion reports this purchase to the server
                    // instead of restarting the billing flow.
                    processPurchase(purchase, false);
                } else if (purchase.getPurchaseState() == 2) {
                    handleAlreadyOwned();
                } else {
                    // Other states
                    handleFailure();
                }
            } else {
                handleFailure();
            }
        } else if (responseCode == 1) {
            handleFailure();
        }
    }

    /**
     * Subscriptions are acknowledged and in-app products are consumed, each asynchronously. A
     * purchase already acknowledged skips that step and completes at once.
     */
    private void processPurchase(Purchase purchase, boolean isExisting) {
        if (plan.getSkuType().equalsIgnoreCase("subs")) {
            // If the purchase is already acknowledged, no billing call is made and completion runs at once.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                builder.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult ->
                        onSubscriptionAcknowledged(purchase, isExisting, billingResult)
                );
            } else {
                completePurchase(purchase, isExisting);
            }
        } else {
            if (!purchase.isAcknowledged()) {
                ConsumeParams.Builder consumeParams = ConsumeParams.newBuilder();
                consumeParams.setPurchaseToken(purchase.getPurchaseToken());

                billingClient.consumeAsync(consumeParams.build(), (billingResult, purchaseToken) ->
                        onInAppAcknowledged(purchase, isExisting, billingResult, purchaseToken)
                );
            } else {
                completePurchase(purchase, isExisting);
            }
        }
    }

    /**
     * An existing purchase loops back into querySkuDetails, so the user goes on to buy the plan. A
     * new purchase goes to the server for verification.
     */
    private void completePurchase(Purchase purchase, boolean isExisting) {
        if (isExisting) {
            querySkuDetails();
        } else {
            sendPaymentSuccess(purchase);
        }
    }

    /**
     * Completion runs whatever the result. Only a successful acknowledgement is also logged to the
     * tracker, and that happens after completion has started.
     */
    private void onSubscriptionAcknowledged(Purchase purchase, boolean isExisting, BillingResult result) {
        if (result.getResponseCode() == 0) {
            completePurchase(purchase, isExisting);
            PurchaseTracker.INSTANCE.logPurchase(context, "subs", purchase);
        } else {
            completePurchase(purchase, isExisting);
        }
    }

    /**
     * Mirrors onSubscriptionAcknowledged for consumed in-app purchases, logging under "inapp" on
     * success.
     */
    private void onInAppAcknowledged(Purchase purchase, boolean isExisting, BillingResult result, String token) {
        if (result.getResponseCode() == 0) {
            completePurchase(purchase, isExisting);
            PurchaseTracker.INSTANCE.logPurchase(context, "inapp", purchase);
        } else {
            completePurchase(purchase, isExisting);
        }
    }

    /**
     * The try catches synchronous errors while the request is built, such as a null plan or sku
     * type, and ends in handleFailure. The async result is handled in onSkuDetailsLoaded.
     */
    private void querySkuDetails() {
        try {
            List<String> skuList = new ArrayList<>();
            skuList.add(plan.getSku());
            skuList.add(plan.getSku());

            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
            String type = plan.getSkuType().equalsIgnoreCase("subs") ? "subs" : "inapp";

            builder.setSkusList(skuList);
            builder.setType(type);

            billingClient.querySkuDetailsAsync(builder.build(),
                    (billingResult, list) -> onSkuDetailsLoaded(billingResult, list)
            );
        } catch (Exception e) {
            e.printStackTrace();
            handleFailure();
        }
    }

    private void onSkuDetailsLoaded(BillingResult billingResult, List skuDetailsList) {
        // Progress is hidden first on every outcome, before the billing screen opens or a failure
        // is handled.
        hideProgress();
        if (billingResult.getResponseCode() == 0 && skuDetailsList != null && !skuDetailsList.isEmpty()) {
            // The first entry is taken as the plan's product. The list parameter is untyped, hence
            // the cast.
            skuDetails = (SkuDetails) skuDetailsList.get(0);

            BillingFlowParams.Builder params = BillingFlowParams.newBuilder();
            params.setSkuDetails(skuDetails);

            BillingFlowParams flowParams = params.build();
            // context must be an Activity or this cast throws. A nonzero launch code ends in
            // handleFailure, and the purchase outcome arrives later in onPurchasesUpdated.
            if (billingClient.launchBillingFlow((Activity) context, flowParams).getResponseCode() != 0) {
                handleFailure();
            }
        } else {
            handleFailure();
        }
    }

    private void handleAlreadyOwned() {
        hideProgress();
        // Shows the status screen with status "-2" and the flow's message.
        AppUtils.showPaymentStatus(context, message, "-2");
    }

    /**
     * A failure only hides the progress dialog. No message is shown to the user.
     */
    private void handleFailure() {
        hideProgress();
    }

    private void sendPaymentSuccess(Purchase purchase) {
        // The request carries the purchase's own fields plus the plan id. Only the first sku is
        // sent, matching the rule hasActivePurchase uses.
        PaymentSuccessReqModel model = new PaymentSuccessReqModel(
                purchase.isAcknowledged(),
                purchase.getDeveloperPayload(),
                purchase.getOrderId(),
                purchase.getPackageName(),
                purchase.getSkus().get(0),
                purchase.getPurchaseState(),
                purchase.getPurchaseTime(),
                purchase.getPurchaseToken(),
                plan.getId(),
                1
        );

        ApiClientFactory.createApiService()
                .verifyPayment(model)
                .enqueue(new Callback<PaymentSuccessResponseModel>() {
                    @Override
                    public void onFailure(Call<PaymentSuccessResponseModel> call, Throwable t) {
                        handleFailure();
                    }

                    @Override
                    public void onResponse(Call<PaymentSuccessResponseModel> call, Response<PaymentSuccessResponseModel> response) {
                        PaymentSuccessResponseModel body = response.body();
                        // The server's message and status decide what the status screen shows. An
                        // unsuccessful HTTP status or an empty body ends in handleFailure.
                        if (response.isSuccessful() && body != null) {
                            AppUtils.showPaymentStatus(context, body.getMessage(), body.getStatus());
                        } else {
                            handleFailure();
                        }
                    }
                });
    }

    /**
     * Reached for non-billing modes after the progress dialog has been scheduled, so both
     * callbacks hide it first.
     */
    private void verifyPayment(String type, String mobile) {
        ApiClientFactory.createApiService()
                .initiatePayment(plan.getId(), type, mobile)
                .enqueue(new ApiCallback<PaymentModel>() {

                    @Override
                    public void onError(Call<PaymentModel> call, Throwable t) {
                        hideProgress();
                        if (t != null) {
                            ToastUtil.INSTANCE.showToast(t.getMessage());
                        }
                    }

                    @Override
                    public void onSuccess(Call<PaymentModel> call, Response<PaymentModel> response) {
                        hideProgress();
                        PaymentModel body = response.body();

                        // Status 2 only shows the server's message as a toast. Any other non-null
                        // body opens the returned link with the receipt id passed along, and a
                        // null body does nothing more.
                        if (body != null && body.getStatus() != null && body.getStatus() == 2) {
                            ToastUtil.INSTANCE.showToast(body.getMessage());
                        } else if (body != null) {
                            Bundle arguments = new Bundle();
                            arguments.putString("receiptId", body.getReceiptId());
                            AppUtils.openPaymentPage(context, body.getLink(), arguments);
                        }
                    }
                });
    }

    /**
     * Runs only from the handler post, which showProgressDelayed schedules only when
     * progressDialog is non-null.
     */
    private void showProgressDialog() {
        progressDialog.show();
    }

    private void hideProgress() {
        // Pending delayed shows are cancelled before the dismiss, so a show posted earlier cannot
        // reopen the dialog after this call.
        handler.removeCallbacksAndMessages(null);

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}

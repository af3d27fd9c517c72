/*
 * Runs one coin-pack purchase through PaymentFlow. The test builds a plan and a single card option
 * and starts the flow from a plain activity. It checks that the picker fragment, tagged "Payment
 * Modes", shows the prefixed price and the pack text. It then selects the card option and
 * proceeds, and expects a WebViewActivity whose WEB_URL is built from the backend address and the
 * receipt id the backend returned.
 */
package com.obvovex.video.livechat.payment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.obvovex.video.livechat.Await;
import com.obvovex.video.livechat.R;
import com.obvovex.video.livechat.activities.WebViewActivity;
import com.obvovex.video.livechat.model.GoProData.GoPlanData;
import com.obvovex.video.livechat.model.GoProData.OptionsBean;
import com.obvovex.video.livechat.payment2.PaymentOptionsFragment;
import com.obvovex.video.livechat.prefs.AppPreferences;
import com.obvovex.video.livechat.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import backend.BackendStub;
import backend.Store;

/** A caller of PaymentFlow: runs one purchase of a coin pack through the payment-mode picker. */
@RunWith(RobolectricTestRunner.class)
public class PaymentFlowTest {

    @Test
    public void aCallersFlowShowsThePlanInThePickerAndOpensThePaymentPage() {
        // A stored, signed-in user is needed for the backend to accept the purchase.
        BackendStub backend = BackendStub.start();
        Store.User user = backend.store.signUp("Mira", "mira@example.org", false);
        AppPreferences.getInstance().putString("KEY_MY_UID", user.id);
        GoPlanData plan = new GoPlanData();
        plan.setId(2);
        plan.setPrice(450f);
        plan.setSku("com.chathunt.video.livechat.coins2500");
        plan.setSkuType("inapp");
        OptionsBean card = new OptionsBean();
        card.setMode("2");
        card.setPaytype("card");
        card.setName("Cards");
        AppCompatActivity caller = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        // The currency prefix is joined directly to the price, so its trailing space is part of
        // the expected text.
        new PaymentFlow(caller, caller.getSupportFragmentManager(), plan, "Rs ", "2500 Coins", "IN", true,
                Collections.singletonList(card)).start();
        // Idling the main looper lets the flow's fragment transaction commit before the picker is
        // looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        PaymentOptionsFragment picker = (PaymentOptionsFragment) caller.getSupportFragmentManager().findFragmentByTag("Payment Modes");
        // The expected price uses AppUtils.formatPrice, so the check does not depend on the number
        // format.
        assertEquals("Rs " + AppUtils.formatPrice(450f), ((TextView) picker.requireView().findViewById(R.id.tv_purchase_cost)).getText().toString());
        assertEquals("2500 Coins", ((TextView) picker.requireView().findViewById(R.id.tv_purchase_text)).getText().toString());
        ((RecyclerView) picker.requireView().findViewById(R.id.rv_payment_options)).getChildAt(0)
                .findViewById(R.id.cl_payment_option).performClick();
        // Proceeding is only possible after the card row is selected, which is why the click above
        // comes first.
        picker.requireView().findViewById(R.id.tv_proceed).performClick();

        // peekNextStartedActivity does not consume the intent, so the getNextStartedActivity call
        // on the next line still returns it.
        Await.until(() -> shadowOf(caller).peekNextStartedActivity() != null);
        Intent page = shadowOf(caller).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The payment page address is the backend address followed by /pay/ and the receipt id
        // passed in the same intent.
        assertEquals(backend.url() + "/pay/" + page.getStringExtra("receiptId"), page.getStringExtra("WEB_URL"));
    }
}

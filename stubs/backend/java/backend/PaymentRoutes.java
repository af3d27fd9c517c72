package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the backend stand-in ({@link BackendStub}).
 * The payment side: GET /v1/saas_plans (coin packs and VIP plans, with the asking user's
 * subscribed flags), POST /v1/payment/initiate_rzr (a receipt and its payment link),
 * GET /v1/payment/status_rzr (the receipt's state), POST /v1/payment/verify and /reverify (store
 * purchases: there is no store here, so nothing verifies), and GET /v1/offers (the offer wall,
 * paged, 1-based).
 * A receipt stays unpaid (status 1, processing) until a test calls {@link #markPaid}; then its
 * status is 0 and the plan's coins or VIP are credited to the user once, and the user's
 * "totalPurchases" (one more) and "purchasesValue" (plus the price) go up, as home shows them.
 */
public final class PaymentRoutes {
    /** The plan currency the screen shows next to prices. */
    public String currency = "INR";
    /** When false, only the store mode ("1") is offered, so a pick goes straight to the store. */
    public boolean paymentLinks = true;
    /** Offers shown per page of /v1/offers. */
    public int pageSize = 10;
    /** The coin packs, then the VIP plans (monthly, yearly). */
    public final List<Plan> coinPlans = new ArrayList<>();
    public final List<Plan> vipPlans = new ArrayList<>();
    /** The offer wall, in order; a row with "message" carries only that message. */
    public final List<JsonObject> offers = new ArrayList<>();
    private final Map<String, Receipt> receipts = new LinkedHashMap<>();
    private final BackendStub backend;

    /** One purchasable plan. */
    public static final class Plan {
        public final int id;
        public final String sku;
        public final String skuType;
        public final float price;
        public final int coins;
        public final boolean yearly;
        public String vipText = "";
        public String savings = "0";

        Plan(int id, String sku, String skuType, float price, int coins, boolean yearly) {
            this.id = id;
            this.sku = sku;
            this.skuType = skuType;
            this.price = price;
            this.coins = coins;
            this.yearly = yearly;
        }
    }

    /** A payment started through a link. */
    public static final class Receipt {
        public final String id;
        public final String userId;
        public final Plan plan;
        public boolean paid;
        public boolean credited;

        Receipt(String id, String userId, Plan plan) {
            this.id = id;
            this.userId = userId;
            this.plan = plan;
        }
    }

    PaymentRoutes(BackendStub backend) {
        this.backend = backend;
        String prefix = "com.chathunt.video.livechat.";
        int[][] packs = {{1000, 199}, {2500, 450}, {5500, 900}, {12000, 1800}};
        for (int i = 0; i < packs.length; i++) {
            Plan plan = new Plan(i + 1, prefix + "coins" + packs[i][0], "inapp", packs[i][1], packs[i][0], false);
            plan.savings = i == 0 ? "0" : String.valueOf(i * 5);
            coinPlans.add(plan);
        }
        coinPlans.get(1).vipText = "Popular";
        vipPlans.add(new Plan(11, prefix + "vipmonthly", "subs", 999, 0, false));
        vipPlans.add(new Plan(12, prefix + "vipaannual", "subs", 5999, 0, true));
        vipPlans.get(1).savings = "50";
        for (int i = 1; i <= 12; i++) {
            offers.add(offer(i, "Offer " + i, 100 * i, "Install the app", "Reach level " + (i + 1)));
        }

        backend.on("GET", "/v1/saas_plans", this::plans);
        backend.on("POST", "/v1/payment/initiate_rzr", this::initiate);
        backend.on("GET", "/v1/payment/status_rzr", this::status);
        backend.on("GET", "/pay/{receiptId}", request -> {
            Receipt receipt = receipts.get(request.param("receiptId"));
            return receipt == null ? BackendStub.Reply.status(404, "no such receipt")
                    : "Pay " + currency + " " + receipt.plan.price + " for receipt " + receipt.id;
        });
        backend.on("POST", "/v1/payment/verify", request -> notVerified());
        backend.on("POST", "/v1/payment/reverify", request -> notVerified());
        backend.on("GET", "/v1/offers", request -> {
            int page = Integer.parseInt(request.param("pagination"));
            JsonArray reply = new JsonArray();
            synchronized (offers) {
                for (int i = (page - 1) * pageSize; i >= 0 && i < Math.min(offers.size(), page * pageSize); i++) {
                    reply.add(offers.get(i));
                }
            }
            return reply;
        });
    }

    /** An offer row with its steps. */
    public static JsonObject offer(int id, String name, int coins, String... steps) {
        JsonObject offer = new JsonObject();
        offer.addProperty("id", id);
        offer.addProperty("name", name);
        offer.addProperty("trackingUrl", "https://offers.example/track/" + id);
        offer.addProperty("banner", "https://offers.example/banner/" + id + ".png");
        offer.addProperty("logo", "https://offers.example/logo/" + id + ".png");
        offer.addProperty("coins", String.valueOf(coins));
        offer.addProperty("tagline", "Earn " + coins + " coins");
        JsonArray list = new JsonArray();
        for (String step : steps) {
            JsonObject item = new JsonObject();
            item.addProperty("headline", step);
            list.add(item);
        }
        offer.add("steps", list);
        return offer;
    }

    /** A test's own call: the receipt has been paid. */
    public synchronized void markPaid(String receiptId) {
        receipts.get(receiptId).paid = true;
    }

    public synchronized Receipt receipt(String receiptId) {
        return receipts.get(receiptId);
    }

    private JsonObject plans(BackendStub.Request request) {
        Store.User user = request.user();
        Object subscribed = user == null ? null : user.extra.get("vipPlanId");
        JsonObject reply = new JsonObject();
        reply.addProperty("currency", currency);
        JsonArray data = new JsonArray();
        data.add(group("Coins", coinPlans, subscribed, "More coins, more calls"));
        data.add(group("Vip", vipPlans, subscribed, "Unlimited messages", "VIP badge", "Exclusive profiles"));
        reply.add("data", data);
        return reply;
    }

    private JsonObject group(String name, List<Plan> plans, Object subscribedId, String... features) {
        JsonObject group = new JsonObject();
        group.addProperty("name", name);
        JsonArray list = new JsonArray();
        for (Plan plan : plans) {
            JsonObject item = new JsonObject();
            item.addProperty("id", plan.id);
            item.addProperty("sku", plan.sku);
            item.addProperty("skuType", plan.skuType);
            item.addProperty("price", plan.price);
            item.addProperty("coins", String.valueOf(plan.coins));
            item.addProperty("vipText", plan.vipText);
            item.addProperty("savings", plan.savings);
            item.addProperty("isSubscribed", Integer.valueOf(plan.id).equals(subscribedId));
            item.addProperty("isYearly", plan.yearly);
            list.add(item);
        }
        group.add("plan", list);
        JsonArray feature = new JsonArray();
        for (String f : features) feature.add(f);
        group.add("feature", feature);
        JsonArray options = new JsonArray();
        options.add(option("1", "store", "Google Play", ""));
        if (paymentLinks) {
            options.add(option("2", "upi", "UPI", "10"));
            options.add(option("2", "paytm", "Paytm", ""));
            options.add(option("2", "card", "Cards and net banking", ""));
        }
        group.add("options", options);
        return group;
    }

    private static JsonObject option(String mode, String paytype, String name, String offer) {
        JsonObject option = new JsonObject();
        option.addProperty("mode", mode);
        option.addProperty("paytype", paytype);
        option.addProperty("name", name);
        option.addProperty("url", "https://payments.example/icons/" + paytype + ".png");
        option.addProperty("offer", offer);
        return option;
    }

    private Plan plan(String id) {
        for (Plan plan : coinPlans) if (String.valueOf(plan.id).equals(id)) return plan;
        for (Plan plan : vipPlans) if (String.valueOf(plan.id).equals(id)) return plan;
        return null;
    }

    private synchronized JsonObject initiate(BackendStub.Request request) {
        Store.User user = request.user();
        Plan plan = plan(request.param("id"));
        JsonObject reply = new JsonObject();
        if (user == null || plan == null || "1".equals(request.param("mode"))) {
            reply.addProperty("status", 2);
            reply.addProperty("message", user == null ? "Please sign in again" : "This plan can't be paid this way");
            return reply;
        }
        Receipt receipt = new Receipt("rcpt_" + (receipts.size() + 1), user.id, plan);
        receipts.put(receipt.id, receipt);
        String paytype = String.valueOf(request.param("paytype"));
        String link = paytype.equals("upi")
                ? "upi://pay?pa=obvovex@bank&am=" + plan.price + "&cu=" + currency + "&tr=" + receipt.id
                : paytype.equals("paytm") ? "https://paytm.me/obvovex-" + receipt.id
                : backend.url() + "/pay/" + receipt.id;
        reply.addProperty("status", 0);
        reply.addProperty("message", "Payment started");
        reply.addProperty("receiptId", receipt.id);
        reply.addProperty("link", link);
        return reply;
    }

    private synchronized JsonObject status(BackendStub.Request request) {
        Receipt receipt = receipts.get(request.param("receiptId"));
        JsonObject reply = new JsonObject();
        if (receipt == null) {
            reply.addProperty("status", 2);
            reply.addProperty("message", "No such payment");
            return reply;
        }
        if (receipt.paid && !receipt.credited) {
            receipt.credited = true;
            Store.User user = backend.store.byId(receipt.userId);
            if (receipt.plan.skuType.equals("subs")) {
                user.planName = "Vip";
                user.extra.put("vipPlanId", receipt.plan.id);
            } else {
                user.coins += receipt.plan.coins;
            }
            user.extra.merge("totalPurchases", 1, (was, one) -> ((Number) was).intValue() + 1);
            user.extra.merge("purchasesValue", (double) receipt.plan.price, (was, price) -> ((Number) was).doubleValue() + (double) price);
        }
        reply.addProperty("status", receipt.paid ? 0 : 1);
        reply.addProperty("message", receipt.paid
                ? (receipt.plan.skuType.equals("subs") ? "You are now VIP" : receipt.plan.coins + " coins added")
                : "Your payment is being processed");
        reply.addProperty("sku", receipt.plan.sku);
        reply.addProperty("purchaseAmount", String.valueOf(receipt.plan.price));
        reply.addProperty("purchaseSource", "RZR");
        reply.addProperty("currency", currency);
        return reply;
    }

    /** Store purchases: with no store to ask, nothing is verified and nothing credited. */
    private static JsonObject notVerified() {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 2);
        reply.addProperty("message", "The purchase could not be verified");
        return reply;
    }
}

package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the backend stand-in ({@link BackendStub}).
 * The main screen's endpoints: GET /v1/home (the signed-in user's coins, message allowance, plan,
 * guest state, login popup, free-coins texts and purchases, computed from the stored user),
 * POST /v1/status (online 1 / offline 0), POST /v1/user_location_details (the reported place) and
 * POST /v1/user_reactions (feedback). Each keeps what it is sent in the user's extra map
 * ("status", "location", "reactions"; "fcmToken" from the home request). The allowance left is
 * {@link #freeMessages} less the user's "messagesSent" (counted by {@link DiscoverRoutes}' outgoings);
 * "totalPurchases" and "purchasesValue" are added to by {@link PaymentRoutes} for each paid receipt.
 */
public final class HomeRoutes {
    /** Messages a user without the Vip plan may send (a Vip has no limit). */
    public int freeMessages = 5;
    public int coinPerMessage = 10;
    /** Below this many coins the home reply carries a caution banner. */
    public int cautionBelow = 50;
    public boolean offerTab = true;
    /** Every feedback received, oldest first (the body as sent, plus "userid"). */
    public final List<JsonObject> reactions = Collections.synchronizedList(new ArrayList<>());

    /** The free messages a user still has (a Vip's are not counted). */
    public int messagesLeft(Store.User user) {
        return Math.max(0, freeMessages - ((Number) user.extra.getOrDefault("messagesSent", 0)).intValue());
    }

    HomeRoutes(BackendStub backend) {
        backend.on("GET", "/v1/home", request -> {
            Store.User user = request.user();
            if (user == null) return BackendStub.Reply.status(401, "unknown user");
            if (request.param("token") != null) user.extra.put("fcmToken", request.param("token"));
            boolean vip = "Vip".equalsIgnoreCase(user.planName);

            JsonObject reply = new JsonObject();
            reply.addProperty("userId", user.id);
            reply.addProperty("name", (user.firstName + " " + user.lastName).trim());
            reply.addProperty("image", user.image);
            reply.addProperty("isGuest", user.isGuest);
            reply.addProperty("userType", String.valueOf(user.extra.getOrDefault("user_type", "0")));
            reply.addProperty("coin", user.coins);
            reply.addProperty("coinPerMessage", coinPerMessage);
            // The app stores "message" and its screens read it as the messages still allowed.
            reply.addProperty("message", messagesLeft(user));
            if (!vip) reply.addProperty("totalMessage", freeMessages);
            reply.addProperty("planName", user.planName);
            reply.addProperty("premium", vip);
            reply.addProperty("vip", vip);
            reply.addProperty("caution", !vip && user.coins < cautionBelow
                    ? "Your coin balance is low: " + user.coins + " coins. Go Pro for more." : "");
            reply.addProperty("showPopup", user.isGuest);
            reply.addProperty("popup", user.isGuest ? "Log in to keep your coins and chats" : "");
            reply.addProperty("offerTab", offerTab);
            reply.addProperty("freecoinHeading", "Earn free coins");
            reply.addProperty("freecoinDescription", "Complete an offer to get coins.");
            reply.addProperty("freecoinDisclaimer", "Coins are added once the offer is confirmed.");
            reply.addProperty("totalPurchases", ((Number) user.extra.getOrDefault("totalPurchases", 0)).intValue());
            reply.addProperty("purchasesValue", ((Number) user.extra.getOrDefault("purchasesValue", 0)).doubleValue());
            reply.addProperty("promoCoinsReceived", 0);
            reply.addProperty("promoCoinsUsed", 0);
            return reply;
        });

        backend.on("POST", "/v1/status", request -> {
            Store.User user = request.user();
            if (user == null) return BackendStub.Reply.status(401, "unknown user");
            String status = request.param("status");
            if (!"0".equals(status) && !"1".equals(status)) return BackendStub.Reply.status(400, "status must be 0 or 1");
            user.extra.put("status", Integer.parseInt(status));
            JsonObject reply = new JsonObject();
            reply.addProperty("status", 0);
            reply.addProperty("message", "1".equals(status) ? "You are online" : "You are offline");
            return reply;
        });

        backend.on("POST", "/v1/user_location_details", request -> {
            Store.User user = request.user();
            if (user == null) return BackendStub.Reply.status(401, "unknown user");
            Map<String, String> location = new LinkedHashMap<>(request.query);
            user.extra.put("location", location);
            JsonObject reply = new JsonObject();
            reply.addProperty("message", "Location saved: " + location.get("locality") + ", " + location.get("country_name"));
            return reply;
        });

        backend.on("POST", "/v1/user_reactions", request -> {
            JsonObject reaction = request.json();
            reaction.addProperty("userid", request.header("userid"));
            reactions.add(reaction);
            Store.User user = request.user();
            if (user != null) {
                @SuppressWarnings("unchecked")
                List<JsonObject> own = (List<JsonObject>) user.extra.computeIfAbsent("reactions", k -> new ArrayList<JsonObject>());
                own.add(reaction);
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("status", 0);
            reply.addProperty("message", "Thank you for your feedback");
            return reply;
        });
    }
}

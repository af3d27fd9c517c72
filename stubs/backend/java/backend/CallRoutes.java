package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the backend stand-in ({@link BackendStub}).
 * Video calls, random calls and gifts.
 * <ul>
 * <li>GET /v1/video_calls/{id}: start a call to user {id}. status 1 when the caller has too few
 * coins for a minute and is not VIP; 2 when {id} is unknown, the caller or in a call (with
 * "recommended" partners who are free); else 0 with the new call (receiverUid, video_call_id,
 * name, img, channelId, myToken, otherUserToken, userStatus: "offline" when {id}'s stored status,
 * see {@link HomeRoutes}, is 0, else "online"). A call counts as one that its two users are in
 * while it rings (no report yet, younger than {@link #ringMillis}: the app tells nothing when a
 * call is cancelled or refused) and while it is connected (reports came, not ended or failed).</li>
 * <li>PATCH /v1/video_calls/{id}?duration&amp;call_timer&amp;call_end: a side's heartbeat or final
 * report. Each started minute of call_timer costs the caller {@link #coinsPerMinute}. status 1 once
 * the other side has ended the call, 2 once the caller's coins ran out, else 0. The first final
 * report (call_end=1) adds a type-8 entry to the caller's Messages tab with the call's duration
 * (call_timer seconds), the coins it cost and the caller's balance.</li>
 * <li>GET /v1/video_calls/{id}/failed: the call was not answered.</li>
 * <li>GET /v1/random_calls?call_type (2 women, 1 men, 0 anybody): a search, matched with a waiting
 * one when each side is of the gender the other wishes; a gendered search costs
 * {@link #randomGenderCoins} (status 2 when too few). GET /v1/random_calls/{id}: status 0 with
 * the partner and channel once matched, else 1.</li>
 * <li>GET /v1/gifts; POST /v1/send_gifts?gift_id&amp;host_id (status 0 sent, 2 too few coins).</li>
 * </ul>
 */
public final class CallRoutes {
    public int coinsPerMinute = 10;
    public int randomGenderCoins = 10;
    /** How long the app lets a call ring before it gives up. */
    public long ringMillis = 20_000;
    /** Calls by video_call_id. */
    public final Map<String, VideoCall> calls = new LinkedHashMap<>();
    /** Random searches by id. */
    public final Map<String, Search> searches = new LinkedHashMap<>();
    /** The gift catalogue by id. */
    public final Map<String, JsonObject> gifts = new LinkedHashMap<>();
    private final BackendStub backend;
    private int nextId = 1;

    /** One call between a caller and a callee. */
    public static final class VideoCall {
        public final String id;
        public final String callerId;
        public final String calleeId;
        public final String channelId;
        /** When the call was asked for (System.currentTimeMillis). */
        public long startedAt = System.currentTimeMillis();
        /** Whether a side has reported on the call (it was answered). */
        public boolean connected;
        public long callTimer;
        public int charged;
        public boolean failed;
        /** Who ended the call ("" when the caller's coins ran out), null while it lasts. */
        public String endedBy;
        /** Whether the caller's Messages tab has its entry. */
        public boolean summarised;

        VideoCall(String id, String callerId, String calleeId) {
            this.id = id;
            this.callerId = callerId;
            this.calleeId = calleeId;
            this.channelId = "call_" + id;
        }
    }

    /** One random-call search. */
    public static final class Search {
        public final String id;
        public final String userId;
        public final int wished;
        public Search partner;
        public String channelId;

        Search(String id, String userId, int wished) {
            this.id = id;
            this.userId = userId;
            this.wished = wished;
        }
    }

    CallRoutes(BackendStub backend) {
        this.backend = backend;
        addGift("Rose", 10);
        addGift("Teddy", 50);
        addGift("Ring", 200);
        backend.on("GET", "/v1/video_calls/{id}/failed", this::failed);
        backend.on("GET", "/v1/video_calls/{id}", this::startCall);
        backend.on("PATCH", "/v1/video_calls/{id}", this::heartbeat);
        backend.on("GET", "/v1/random_calls", this::search);
        backend.on("GET", "/v1/random_calls/{id}", this::searchDetail);
        backend.on("GET", "/v1/gifts", request -> {
            JsonObject reply = new JsonObject();
            JsonArray list = new JsonArray();
            gifts.values().forEach(list::add);
            reply.add("gifts", list);
            return reply;
        });
        backend.on("POST", "/v1/send_gifts", this::sendGift);
    }

    private void addGift(String name, int coins) {
        JsonObject gift = new JsonObject();
        String id = String.valueOf(gifts.size() + 1);
        gift.addProperty("id", id);
        gift.addProperty("name", name);
        gift.addProperty("coins", String.valueOf(coins));
        gift.addProperty("img", "https://cdn.example/gifts/" + name.toLowerCase() + ".png");
        gifts.put(id, gift);
    }

    private static JsonObject status(int status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        return reply;
    }

    private synchronized boolean inCall(String userId) {
        for (VideoCall call : calls.values()) {
            boolean live = call.connected || System.currentTimeMillis() - call.startedAt < ringMillis;
            if (live && call.endedBy == null && !call.failed && (call.callerId.equals(userId) || call.calleeId.equals(userId))) {
                return true;
            }
        }
        return false;
    }

    private synchronized Object startCall(BackendStub.Request request) {
        Store.User caller = request.user();
        Store.User callee = backend.store.byId(request.param("id"));
        if (caller == null) {
            return BackendStub.Reply.status(401, "unknown user");
        }
        if (caller.coins < coinsPerMinute && !"Vip".equals(caller.planName)) {
            return status(1, "Go VIP or buy coins to call");
        }
        if (callee == null || callee == caller || inCall(callee.id)) {
            JsonObject reply = status(2, (callee == null ? "This user" : callee.firstName) + " can't take a call now");
            JsonArray recommended = new JsonArray();
            for (Store.User user : backend.store.users()) {
                if (user != caller && user != callee && !inCall(user.id) && recommended.size() < 4) {
                    JsonObject partner = new JsonObject();
                    partner.addProperty("userId", user.id);
                    partner.addProperty("imageUrl", user.image);
                    recommended.add(partner);
                }
            }
            reply.add("recommended", recommended);
            return reply;
        }
        VideoCall call = new VideoCall(String.valueOf(nextId++), caller.id, callee.id);
        calls.put(call.id, call);
        JsonObject reply = status(0, "");
        reply.addProperty("receiverUid", callee.id);
        reply.addProperty("video_call_id", call.id);
        reply.addProperty("name", callee.firstName);
        reply.addProperty("img", callee.image);
        reply.addProperty("channelId", call.channelId);
        reply.addProperty("myToken", UUID.randomUUID().toString());
        reply.addProperty("otherUserToken", UUID.randomUUID().toString());
        reply.addProperty("userStatus", Integer.valueOf(0).equals(callee.extra.get("status")) ? "offline" : "online");
        return reply;
    }

    private synchronized Object heartbeat(BackendStub.Request request) {
        VideoCall call = calls.get(request.param("id"));
        Store.User user = request.user();
        if (call == null || user == null) {
            return BackendStub.Reply.status(404, "no such call");
        }
        call.connected = true;
        boolean last = "1".equals(request.param("call_end"));
        if (call.endedBy != null && !call.endedBy.equals(user.id)) {
            if (last) summarise(call);
            return status(call.endedBy.isEmpty() ? 2 : 1, "The call has ended");
        }
        long timer = Long.parseLong(request.param("call_timer"));
        call.callTimer = Math.max(call.callTimer, timer);
        if (user.id.equals(call.callerId)) {
            int due = (int) ((call.callTimer + 59) / 60) * coinsPerMinute - call.charged;
            if (due > 0 && user.coins < due) {
                call.endedBy = "";
                return status(2, "Your coins ran out");
            }
            if (due > 0) {
                user.coins -= due;
                call.charged += due;
            }
        }
        if (last && call.endedBy == null) {
            call.endedBy = user.id;
        }
        if (last) summarise(call);
        return status(0, "");
    }

    /** Adds the ended call's entry to the caller's Messages tab, once. */
    private void summarise(VideoCall call) {
        if (call.summarised) return;
        call.summarised = true;
        Store.User caller = backend.store.byId(call.callerId);
        Store.User callee = backend.store.byId(call.calleeId);
        DiscoverRoutes messages = backend.group(DiscoverRoutes.class);
        synchronized (messages) { // the list shows the entry with its figures
            DiscoverRoutes.Notification entry = messages.addNotification(caller, callee, 8, "You called " + callee.firstName, "The call has ended");
            entry.duration = String.valueOf(call.callTimer);
            entry.coins = String.valueOf(call.charged);
            entry.balance = String.valueOf(caller.coins);
        }
    }

    private synchronized Object failed(BackendStub.Request request) {
        VideoCall call = calls.get(request.param("id"));
        if (call == null) {
            return BackendStub.Reply.status(404, "no such call");
        }
        call.failed = true;
        return status(0, "");
    }

    /** 2 women, 1 men, 0 unknown. */
    private static int genderOf(Store.User user) {
        String g = user.gender == null ? "" : user.gender.trim().toLowerCase();
        if (g.equals("2") || g.startsWith("f")) return 2;
        if (g.equals("1") || g.startsWith("m")) return 1;
        return 0;
    }

    private static boolean suits(int wished, Store.User user) {
        return wished == 0 || genderOf(user) == wished;
    }

    private synchronized Object search(BackendStub.Request request) {
        Store.User user = request.user();
        if (user == null) {
            return BackendStub.Reply.status(401, "unknown user");
        }
        int wished = Integer.parseInt(request.param("call_type"));
        if (wished < 0 || wished > 2) {
            return BackendStub.Reply.status(400, "call_type must be 0, 1 or 2");
        }
        if (wished != 0 && user.coins < randomGenderCoins) {
            return status(2, "Not enough coins");
        }
        searches.values().removeIf(s -> s.userId.equals(user.id) && s.partner == null);
        Search mine = new Search("r" + nextId++, user.id, wished);
        List<Search> waiting = new ArrayList<>();
        for (Search other : searches.values()) {
            Store.User otherUser = backend.store.byId(other.userId);
            if (other.partner == null && otherUser != null && suits(wished, otherUser) && suits(other.wished, user)) {
                waiting.add(other);
            }
        }
        searches.put(mine.id, mine);
        if (!waiting.isEmpty()) {
            Search other = waiting.get(0);
            mine.partner = other;
            other.partner = mine;
            mine.channelId = other.channelId = "random_" + other.id + "_" + mine.id;
            charge(user, wished);
            charge(backend.store.byId(other.userId), other.wished);
        }
        JsonObject reply = status(0, "");
        reply.addProperty("callId", mine.id);
        reply.addProperty("count", waiting.size());
        return reply;
    }

    private void charge(Store.User user, int wished) {
        if (wished != 0) {
            user.coins -= randomGenderCoins;
        }
    }

    private synchronized Object searchDetail(BackendStub.Request request) {
        Search search = searches.get(request.param("id"));
        if (search == null) {
            return BackendStub.Reply.status(404, "no such search");
        }
        if (search.partner == null) {
            return status(1, "Searching");
        }
        Store.User partner = backend.store.byId(search.partner.userId);
        JsonObject reply = status(0, "");
        reply.addProperty("channelId", search.channelId);
        reply.addProperty("token", UUID.randomUUID().toString());
        reply.addProperty("name", partner.firstName);
        reply.addProperty("userId", partner.id);
        reply.addProperty("cometUid", partner.id);
        return reply;
    }

    private synchronized Object sendGift(BackendStub.Request request) {
        Store.User sender = request.user();
        JsonObject gift = gifts.get(request.param("gift_id"));
        Store.User host = backend.store.byId(request.param("host_id"));
        if (sender == null || gift == null || host == null) {
            return status(1, sender == null ? "unknown user" : gift == null ? "No such gift" : "No such user");
        }
        int cost = Integer.parseInt(gift.get("coins").getAsString());
        if (sender.coins < cost) {
            return status(2, "Not enough coins");
        }
        sender.coins -= cost;
        @SuppressWarnings("unchecked")
        List<String> received = (List<String>) host.extra.computeIfAbsent("gifts_received", k -> new ArrayList<String>());
        received.add(gift.get("id").getAsString());
        return status(0, "Gift sent");
    }
}

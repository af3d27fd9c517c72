package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the backend stand-in ({@link BackendStub}).
 * The Discover tab, the Messages tab and other users' profiles: GET /v1/discovers (page 1-based,
 * sort_by gender code, country_code), GET v1/discovers/countries_list, the notifications (list by
 * page, PATCH read, DELETE), request_contacts (friend requests), outgoings / incomings (message
 * requests), user_profiles, user_follows and report_profiles.
 *
 * <p>Users come from the {@link Store} (sign-ups). What a profile shows beyond the Store's fields is
 * read from the user's extra map: "countryCode", "country", "onlineStatus" (1 online, 2 on a call,
 * 3 away, else offline; default 1), "isLive" (1 = live), "exclusive", "sendMessage" (default true),
 * "age" (else from dob), "interests", "aboutMe", "video", "caution", "feedbackScore", "images".
 * A viewer may spend (message, reveal, reply) when on the VIP plan, with free messages left
 * ({@link HomeRoutes#messagesLeft}) or with coins for a message ({@link HomeRoutes#coinPerMessage}).
 * A message request (outgoings) is free to a VIP; anyone else uses a free message ("messagesSent"
 * in the extra map goes up), else pays coinPerMessage coins, else gets status 1.
 * An entry of a finished call (type 8) also carries its "duration", "coins" and "balance".
 */
public final class DiscoverRoutes {
    public static final int PAGE_SIZE = 10;

    /** Every notification, oldest first; each user's list shows theirs newest first. */
    private final List<Notification> notifications = new ArrayList<>();
    private int nextNotificationId = 1;
    /** Message requests made through outgoings, by id. */
    private final Map<String, String[]> incomings = new LinkedHashMap<>();
    private int nextIncomingId = 1;
    /** "followerId>followedId". */
    private final Set<String> follows = new LinkedHashSet<>();
    /** Friend requests "fromId>toId" and their state: pending, accept or reject. */
    private final Map<String, String> friendRequests = new LinkedHashMap<>();
    /** The reports received, as sent. */
    public final List<JsonObject> reports = Collections.synchronizedList(new ArrayList<>());

    private final BackendStub backend;

    DiscoverRoutes(BackendStub backend) {
        this.backend = backend;
        backend.on("GET", "/v1/discovers", this::discovers);
        backend.on("GET", "/v1/discovers/countries_list", this::countries);
        backend.on("GET", "/v1/notifications", this::notificationList);
        backend.on("PATCH", "/v1/notifications/{id}", this::markRead);
        backend.on("DELETE", "/v1/notifications/{id}", this::deleteNotification);
        backend.on("GET", "/v1/request_contacts", this::sendFriendRequest);
        backend.on("POST", "/v1/request_contacts", this::answerFriendRequest);
        backend.on("GET", "/v1/outgoings/{id}", this::outgoing);
        backend.on("GET", "/v1/incomings/{id}", this::incoming);
        backend.on("GET", "/v1/user_profiles/{id}", this::profile);
        backend.on("POST", "/v1/user_follows", this::follow);
        backend.on("PUT", "/v1/user_follows/{id}", this::unfollow);
        backend.on("POST", "/v1/report_profiles", this::report);
    }

    /** One entry of a user's Messages tab. */
    public static final class Notification {
        public final int id;
        public final String toId;
        public final String fromId;
        public final int type;
        public final String text;
        public final String message;
        public final String timeAt = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        public String incomingId;
        /** A call's entry (type 8): its length in seconds, the coins it cost and the balance left. */
        public String duration, coins, balance;
        public boolean isRead;

        Notification(int id, String toId, String fromId, int type, String text, String message) {
            this.id = id;
            this.toId = toId;
            this.fromId = fromId;
            this.type = type;
            this.text = text;
            this.message = message;
        }
    }

    /** Adds an entry to a user's Messages tab (also what the endpoints below do). */
    public synchronized Notification addNotification(Store.User to, Store.User from, int type, String text, String message) {
        Notification n = new Notification(nextNotificationId++, to.id, from == null ? null : from.id, type, text, message);
        notifications.add(n);
        return n;
    }

    /** A user's entries, newest first. */
    public synchronized List<Notification> notificationsOf(Store.User user) {
        List<Notification> list = new ArrayList<>();
        for (Notification n : notifications) {
            if (n.toId.equals(user.id)) list.add(0, n);
        }
        return list;
    }

    public synchronized boolean follows(Store.User follower, Store.User followed) {
        return follows.contains(follower.id + ">" + followed.id);
    }

    /** "pending", "accept", "reject" or null. */
    public synchronized String friendRequest(Store.User from, Store.User to) {
        return friendRequests.get(from.id + ">" + to.id);
    }

    // ---- discover

    private Object discovers(BackendStub.Request request) {
        Store.User viewer = request.user();
        int page = Math.max(1, parseInt(request.param("pagination"), 1));
        String gender = nonNull(request.param("sort_by"));
        String country = nonNull(request.param("country_code"));
        List<Store.User> found = new ArrayList<>();
        for (Store.User user : backend.store.users()) {
            if (viewer != null && user.id.equals(viewer.id)) continue;
            if (!gender.isEmpty() && !gender.equals("0") && !gender.equals(genderCode(user.gender))) continue;
            if (!country.isEmpty() && !country.equalsIgnoreCase(str(user, "countryCode", ""))) continue;
            found.add(user);
        }
        JsonArray users = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
            Store.User user = found.get(i);
            JsonObject json = new JsonObject();
            json.addProperty("userId", user.id);
            json.addProperty("firstName", user.firstName);
            json.addProperty("age", age(user));
            json.addProperty("gender", user.gender);
            json.addProperty("location", str(user, "country", ""));
            json.addProperty("imageUrl", user.image == null || user.image.isEmpty() ? null : user.image);
            json.addProperty("countryCode", str(user, "countryCode", ""));
            json.addProperty("feedbackScore", (Number) user.extra.get("feedbackScore"));
            json.addProperty("video", str(user, "video", null));
            json.addProperty("status", num(user, "onlineStatus", 1));
            json.addProperty("isLive", num(user, "isLive", 0));
            json.addProperty("sendMessage", bool(user, "sendMessage", true));
            json.addProperty("caution", str(user, "caution", null));
            users.add(json);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 0);
        reply.add("users", users);
        return reply;
    }

    private Object countries(BackendStub.Request request) {
        Store.User viewer = request.user();
        Map<String, String> byCode = new LinkedHashMap<>();
        for (Store.User user : backend.store.users()) {
            String code = str(user, "countryCode", "");
            if (code.isEmpty() || (viewer != null && user.id.equals(viewer.id))) continue;
            byCode.putIfAbsent(code, str(user, "country", code));
        }
        JsonArray list = new JsonArray();
        byCode.forEach((code, name) -> {
            JsonObject json = new JsonObject();
            json.addProperty("country", name);
            json.addProperty("country_code", code);
            list.add(json);
        });
        JsonObject reply = new JsonObject();
        reply.add("countries_list", list);
        return reply;
    }

    // ---- notifications

    private Object notificationList(BackendStub.Request request) {
        Store.User viewer = request.user();
        if (viewer == null) return BackendStub.Reply.status(401, "unknown user");
        int page = Math.max(1, parseInt(request.param("page"), 1));
        List<Notification> list = notificationsOf(viewer);
        JsonArray messages = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(list.size(), page * PAGE_SIZE); i++) {
            messages.add(toJson(list.get(i)));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 0);
        reply.add("messages", messages);
        return reply;
    }

    private JsonObject toJson(Notification n) {
        Store.User from = backend.store.byId(n.fromId);
        JsonObject json = new JsonObject();
        json.addProperty("id", n.id);
        json.addProperty("type", n.type);
        json.addProperty("name", from == null ? "" : from.firstName);
        json.addProperty("imageUrl", from == null || from.image.isEmpty() ? null : from.image);
        json.addProperty("userId", n.fromId);
        json.addProperty("text", n.text);
        json.addProperty("message", n.message);
        json.addProperty("timeAt", n.timeAt);
        json.addProperty("isRead", n.isRead);
        json.addProperty("unreadCount", n.isRead ? "0" : "1");
        json.addProperty("incomingId", n.incomingId);
        json.addProperty("duration", n.duration);
        json.addProperty("coins", n.coins);
        json.addProperty("balance", n.balance);
        return json;
    }

    private synchronized Notification ownNotification(BackendStub.Request request) {
        Store.User viewer = request.user();
        for (Notification n : notifications) {
            if (String.valueOf(n.id).equals(request.param("id")) && viewer != null && n.toId.equals(viewer.id)) return n;
        }
        return null;
    }

    private Object markRead(BackendStub.Request request) {
        Notification n = ownNotification(request);
        JsonObject reply = new JsonObject();
        if (n != null) n.isRead = true;
        reply.addProperty("status", n == null ? 1 : 0);
        reply.addProperty("messages", n == null ? "Message not found" : "Marked as read");
        return reply;
    }

    private Object deleteNotification(BackendStub.Request request) {
        Notification n = ownNotification(request);
        synchronized (this) {
            notifications.remove(n);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", n == null ? 1 : 0);
        reply.addProperty("message", n == null ? "Message not found" : "Message deleted");
        return reply;
    }

    // ---- friend requests and message requests

    private Object sendFriendRequest(BackendStub.Request request) {
        Store.User viewer = request.user();
        Store.User friend = backend.store.byId(request.param("friend_id"));
        if (viewer == null || friend == null) return message(1, "User not found");
        synchronized (this) {
            friendRequests.put(viewer.id + ">" + friend.id, "pending");
        }
        addNotification(friend, viewer, 2, viewer.firstName + " sent you a friend request", null);
        return message(0, "Friend request sent to " + friend.firstName);
    }

    private Object answerFriendRequest(BackendStub.Request request) {
        Store.User viewer = request.user();
        Store.User friend = backend.store.byId(request.param("friend_id"));
        String action = nonNull(request.param("user_action"));
        if (viewer == null || friend == null) return message(1, "User not found");
        synchronized (this) {
            String key = friend.id + ">" + viewer.id;
            if (!"pending".equals(friendRequests.get(key))) return message(1, "No friend request from " + friend.firstName);
            friendRequests.put(key, action);
        }
        if (action.equals("accept")) {
            addNotification(friend, viewer, 1, viewer.firstName + " accepted your friend request", null);
            return message(0, "You are now friends with " + friend.firstName);
        }
        return message(0, "Friend request rejected");
    }

    private Object outgoing(BackendStub.Request request) {
        Store.User viewer = request.user();
        Store.User target = backend.store.byId(request.param("id"));
        if (viewer == null || target == null) return BackendStub.Reply.status(404, "user not found");
        String incomingId;
        synchronized (this) {
            if (!maySpend(viewer)) return message("1", "Become VIP or buy coins to send messages");
            if (!"Vip".equalsIgnoreCase(viewer.planName)) {
                if (home().messagesLeft(viewer) > 0) viewer.extra.merge("messagesSent", 1, (a, b) -> ((Number) a).intValue() + 1);
                else viewer.coins -= home().coinPerMessage;
            }
            incomingId = String.valueOf(nextIncomingId++);
            incomings.put(incomingId, new String[]{viewer.id, target.id});
        }
        addNotification(target, viewer, 4, viewer.firstName + " wants to chat with you", null).incomingId = incomingId;
        JsonObject reply = message("0", "Request sent to " + target.firstName);
        addPerson(reply, target, true);
        return reply;
    }

    private Object incoming(BackendStub.Request request) {
        Store.User viewer = request.user();
        String[] pair;
        synchronized (this) {
            pair = incomings.get(request.param("id"));
        }
        if (viewer == null || pair == null || !pair[1].equals(viewer.id)) return BackendStub.Reply.status(404, "request not found");
        if (!maySpend(viewer)) return message("1", "Become VIP or buy coins to reply");
        JsonObject reply = message("0", "ok");
        addPerson(reply, backend.store.byId(pair[0]), false);
        return reply;
    }

    private static void addPerson(JsonObject reply, Store.User user, boolean numericId) {
        reply.addProperty("uid", user.id);
        if (numericId) reply.addProperty("userId", Integer.parseInt(user.id));
        else reply.addProperty("userId", user.id);
        reply.addProperty("imageUrl", user.image);
        reply.addProperty("name", user.firstName);
        reply.addProperty("cometUid", user.id);
    }

    // ---- profiles, follows, reports

    private Object profile(BackendStub.Request request) {
        Store.User viewer = request.user();
        Store.User user = backend.store.byId(request.param("id"));
        if (user == null) return BackendStub.Reply.status(404, "user not found");
        JsonObject json = new JsonObject();
        json.addProperty("status", viewer != null && maySpend(viewer) ? 0 : 1);
        json.addProperty("userId", Integer.parseInt(user.id));
        json.addProperty("firstName", user.firstName);
        json.addProperty("name", user.firstName);
        // what an entry becomes once its sender is revealed: a video-call entry
        json.addProperty("type", 1);
        json.addProperty("age", age(user));
        json.addProperty("gender", user.gender);
        json.addProperty("countryCode", str(user, "countryCode", ""));
        json.addProperty("imageUrl", user.image);
        json.add("imageAry", new Gson().toJsonTree(list(user, "images", user.image.isEmpty()
                ? Collections.emptyList() : Collections.singletonList(user.image))));
        json.addProperty("isExclusive", bool(user, "exclusive", false));
        json.addProperty("sendMessage", bool(user, "sendMessage", true));
        json.addProperty("isLive", num(user, "isLive", 0));
        json.addProperty("onlineStatus", num(user, "onlineStatus", 1));
        json.addProperty("video", str(user, "video", null));
        json.add("interest", new Gson().toJsonTree(list(user, "interests", Collections.emptyList())));
        json.addProperty("aboutMe", str(user, "aboutMe", null));
        json.addProperty("caution", str(user, "caution", null));
        json.addProperty("feedbackScore", (Number) user.extra.get("feedbackScore"));
        json.addProperty("isFollowing", viewer != null && follows(viewer, user));
        if (viewer != null && !viewer.id.equals(user.id)) {
            addNotification(user, viewer, 6, "Someone viewed your profile", null);
        }
        return json;
    }

    private Object follow(BackendStub.Request request) {
        Store.User viewer = request.user();
        Store.User user = backend.store.byId(request.param("following_user_id"));
        if (viewer == null || user == null) return BackendStub.Reply.status(404, "user not found");
        boolean added;
        synchronized (this) {
            added = follows.add(viewer.id + ">" + user.id);
        }
        if (added) addNotification(user, viewer, 3, viewer.firstName + " started following you", null);
        return message(0, "You are following " + user.firstName);
    }

    private Object unfollow(BackendStub.Request request) {
        Store.User viewer = request.user();
        Store.User user = backend.store.byId(request.param("id"));
        if (viewer == null || user == null) return BackendStub.Reply.status(404, "user not found");
        synchronized (this) {
            follows.remove(viewer.id + ">" + user.id);
        }
        return message(0, "You unfollowed " + user.firstName);
    }

    private Object report(BackendStub.Request request) {
        Store.User viewer = request.user();
        Store.User user = backend.store.byId(request.param("reported_about_user_id"));
        if (viewer == null || user == null) return BackendStub.Reply.status(404, "user not found");
        JsonObject report = new JsonObject();
        report.addProperty("by", viewer.id);
        report.addProperty("about", user.id);
        report.addProperty("reason_name", request.param("reason_name"));
        report.addProperty("comments", request.param("comments"));
        reports.add(report);
        return message(0, "Thank you, we will look into " + user.firstName + "'s profile");
    }

    // ---- helpers

    private boolean maySpend(Store.User user) {
        return "Vip".equalsIgnoreCase(user.planName) || home().messagesLeft(user) > 0 || user.coins >= home().coinPerMessage;
    }

    private HomeRoutes home() {
        return backend.group(HomeRoutes.class);
    }

    private static JsonObject message(Object status, String message) {
        JsonObject json = new JsonObject();
        if (status instanceof Number) json.addProperty("status", (Number) status);
        else json.addProperty("status", String.valueOf(status));
        json.addProperty("message", message);
        return json;
    }

    /** "1" men, "2" women, "0" unknown, from the stored gender ("1", "male", "Men", ...). */
    static String genderCode(String gender) {
        String g = nonNull(gender).trim().toLowerCase();
        if (g.equals("1") || g.equals("m") || g.startsWith("male") || g.startsWith("man") || g.startsWith("men")) return "1";
        if (g.equals("2") || g.equals("f") || g.startsWith("female") || g.startsWith("wom")) return "2";
        return "0";
    }

    /** The stored "age", else the years since dob (dd-MM-yyyy, yyyy-MM-dd or dd/MM/yyyy), else "". */
    private static String age(Store.User user) {
        Object age = user.extra.get("age");
        if (age != null) return String.valueOf(age);
        for (String pattern : new String[]{"dd-MM-yyyy", "yyyy-MM-dd", "dd/MM/yyyy"}) {
            try {
                LocalDate dob = LocalDate.parse(nonNull(user.dob), DateTimeFormatter.ofPattern(pattern));
                return String.valueOf(Period.between(dob, LocalDate.now()).getYears());
            } catch (RuntimeException notThisPattern) {
                // next pattern
            }
        }
        return "";
    }

    private static String str(Store.User user, String key, String fallback) {
        Object value = user.extra.get(key);
        return value == null ? fallback : String.valueOf(value);
    }

    private static int num(Store.User user, String key, int fallback) {
        Object value = user.extra.get(key);
        return value instanceof Number ? ((Number) value).intValue() : parseInt(value == null ? null : value.toString(), fallback);
    }

    private static boolean bool(Store.User user, String key, boolean fallback) {
        Object value = user.extra.get(key);
        return value == null ? fallback : Boolean.parseBoolean(String.valueOf(value));
    }

    @SuppressWarnings("unchecked")
    private static List<String> list(Store.User user, String key, List<String> fallback) {
        Object value = user.extra.get(key);
        return value instanceof List ? (List<String>) value : fallback;
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String nonNull(String text) {
        return text == null ? "" : text;
    }
}

/*
 * Registers the sign-in and profile handlers on the BackendStub, after seeding ten interests with
 * ids 1 to 10. The login handlers look up a Store user by the provider id kept in user.extra under
 * "uid:" plus the source, then by e-mail, then by a guest matching the guest token, and otherwise
 * sign up a new one. The reply sends the user to "Info" until first name, gender and birth date
 * are all set. E-mail login needs the GET /v1/verify_otps/user id first, and an OTP that has been
 * used is refused. Photo uploads are parsed from the raw multipart body and served back by name.
 * The guest, OTP and image-name counters are guarded by this object.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Part of the backend stand-in ({@link BackendStub}).
 * Sign-in and profile endpoints: guest ids, logins (guest, Google, Facebook, e-mail OTP), the
 * install-referrer report, the profile (details, updates, photo upload and removal), the gender
 * list and the interests. Users live in {@link Store}; what only this group keeps of a user
 * (provider ids, bio, interests) is in {@code user.extra}.
 *
 * <p>There is no mail here: the OTP that GET /v1/verify_otps/user "sends" is kept in
 * {@link #otps} and can be read by tests with {@link #otpFor(String)}.
 */
public final class SignInRoutes {
    /** One OTP asked for: the address it was sent to and its current code. */
    public static final class Otp {
        public final int id;
        public final String email;
        public String code;
        public boolean used;

        Otp(int id, String email, String code) {
            this.id = id;
            this.email = email;
            this.code = code;
        }
    }

    /** The OTPs sent, by id. */
    public final Map<Integer, Otp> otps = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The install-referrer details received (POST /v1/edrkyt bodies), oldest first. */
    public final List<JsonObject> referrers = Collections.synchronizedList(new ArrayList<>());
    /** Uploaded photos by file name; GET /v1/images/{name} is the URL they are given. */
    public final Map<String, byte[]> images = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The genders the profile screen offers; the app sends a gender as its 1-based position. */
    public final List<String> genders = new ArrayList<>(Arrays.asList("Male", "Female", "Other"));
    /** The interests offered, by id. */
    public final Map<Integer, String> interests = new LinkedHashMap<>();
    public String currency = "INR";

    private final BackendStub backend;
    private final Random random = new Random();
    private int nextGuest = 1;
    private int nextOtp = 1;

    SignInRoutes(BackendStub backend) {
        this.backend = backend;
        String[] names = {"Music", "Movies", "Travel", "Sports", "Cooking", "Dancing", "Reading",
                "Gaming", "Fitness", "Photography"};
        for (int i = 0; i < names.length; i++) interests.put(i + 1, names[i]);

        backend.on("GET", "/v1/guestuid", request -> {
            JsonObject reply = new JsonObject();
            synchronized (this) {
                reply.addProperty("uid", "guest-" + System.currentTimeMillis() + "-" + nextGuest);
                reply.addProperty("name", "Guest" + nextGuest++);
            }
            reply.addProperty("status", 1);
            return reply;
        });

        backend.on("POST", "/v1/login", request -> {
            String source = request.param("source");
            String uid = request.param("uid");
            if (source == null || uid == null || uid.isEmpty() || uid.equals("null")) {
                return BackendStub.Reply.status(400, "uid and source are needed");
            }
            Store.User user;
            if ("1".equals(request.param("is_guest"))) {
                user = byProviderId(source, uid);
                if (user == null) {
                    user = backend.store.signUp("", null, true);
                    user.extra.put("uid:" + source, uid);
                }
            } else {
                user = signIn(source, uid, request.param("email"), request.param("guest_token"));
                fill(user, request.param("first_name"), request.param("last_name"), request.param("image"));
            }
            user.extra.put("user_type", value(request.param("user_type"), "0"));
            return loginReply(user, "success");
        });

        backend.on("GET", "/v1/verify_otps/user", request -> {
            String email = request.param("email");
            if (email == null || !email.contains("@")) {
                return BackendStub.Reply.status(400, "A valid e-mail address is needed");
            }
            Otp otp;
            synchronized (this) {
                otp = new Otp(nextOtp++, email, newCode());
            }
            otps.put(otp.id, otp);
            JsonObject reply = new JsonObject();
            reply.addProperty("id", otp.id);
            reply.addProperty("message", "OTP sent to " + email);
            return reply;
        });

        backend.on("GET", "/v1/resend_otp", request -> {
            Otp otp = otp(request.param("id"));
            if (otp == null || otp.used) return BackendStub.Reply.status(400, "Unknown OTP");
            otp.code = newCode();
            JsonObject reply = new JsonObject();
            reply.addProperty("message", "OTP sent again to " + otp.email);
            return reply;
        });

        backend.on("POST", "/v1/otp_user_login", request -> {
            Otp otp = otp(request.param("otp_id"));
            String email = request.param("email");
            if (otp == null || otp.used || !otp.email.equalsIgnoreCase(email)
                    || !otp.code.equals(request.param("inp_otp"))) {
                JsonObject refused = new JsonObject();
                refused.addProperty("message", "Invalid OTP");
                return refused;
            }
            otp.used = true;
            Store.User user = signIn("email", email.toLowerCase(), email, request.param("guest_token"));
            user.extra.put("user_type", value(request.param("user_type"), "0"));
            return loginReply(user, "Logged in");
        });

        // EditPersonalInfo's save (gender as the list's 1-based position) and photo removal
        backend.on("PATCH", "/v1/otp_user_login", request -> {
            Store.User user = request.user();
            if (user == null) return BackendStub.Reply.status(401, "Unknown user");
            if ("1".equals(request.param("remove"))) {
                user.image = "";
            } else {
                String position = request.param("gender");
                int index = position == null ? 0 : Integer.parseInt(position);
                if (index >= 1 && index <= genders.size()) user.gender = genders.get(index - 1);
                update(user, request);
            }
            return message("success");
        });

        backend.on("PATCH", "/v1/profiles/update", request -> {
            Store.User user = request.user();
            if (user == null) return BackendStub.Reply.status(401, "Unknown user");
            if ("1".equals(request.param("remove"))) {
                user.image = "";
            } else {
                if (request.param("gender") != null) user.gender = request.param("gender");
                if (request.param("email") != null && !request.param("email").isEmpty()) {
                    user.email = request.param("email");
                }
                update(user, request);
            }
            return message("success");
        });

        backend.on("GET", "/v1/profile/details", request -> {
            Store.User user = request.user();
            if (user == null) return BackendStub.Reply.status(401, "Unknown user");
            JsonObject reply = new JsonObject();
            reply.addProperty("first_name", user.firstName);
            reply.addProperty("last_name", user.lastName);
            reply.addProperty("image", user.image);
            reply.addProperty("email", user.email);
            reply.addProperty("gender", user.gender);
            reply.addProperty("bio", (String) user.extra.getOrDefault("bio", ""));
            reply.addProperty("dob", user.dob.isEmpty() ? null : user.dob);
            reply.addProperty("is_guest", user.isGuest);
            return reply;
        });

        backend.on("POST", "/v1/profiles/image", request -> {
            Store.User user = request.user();
            if (user == null) return BackendStub.Reply.status(401, "Unknown user");
            byte[] image = part(request, "image");
            if (image == null || image.length == 0) return BackendStub.Reply.status(400, "No image");
            String name;
            synchronized (this) {
                name = user.id + "-" + (images.size() + 1) + ".jpg";
            }
            images.put(name, image);
            user.image = backend.url() + "/v1/images/" + name;
            JsonObject reply = message("Photo uploaded");
            reply.addProperty("image", user.image);
            return reply;
        });

        backend.on("GET", "/v1/images/{name}", request -> {
            byte[] image = images.get(request.param("name"));
            return image == null ? BackendStub.Reply.status(404, "No such image") : BackendStub.Reply.bytes(image, "image/jpeg");
        });

        backend.on("POST", "/v1/edrkyt", request -> {
            referrers.add(request.json());
            return message("ok");
        });

        backend.on("GET", "/v1/fetch_info", request -> {
            JsonArray list = new JsonArray();
            for (int i = 0; i < genders.size(); i++) {
                JsonObject gender = new JsonObject();
                gender.addProperty("id", i + 1);
                gender.addProperty("name", genders.get(i));
                list.add(gender);
            }
            JsonObject reply = new JsonObject();
            reply.add("genders", list);
            return reply;
        });

        // InterestsSetUp's submit: the server's interest ids and the user's own ones
        backend.on("PATCH", "/v1/fetch_info", request -> {
            Store.User user = request.user();
            if (user == null) return BackendStub.Reply.status(401, "Unknown user");
            List<Integer> ids = new ArrayList<>();
            for (String id : split(request.param("interests"))) {
                if (!interests.containsKey(Integer.parseInt(id))) {
                    return BackendStub.Reply.status(400, "Unknown interest " + id);
                }
                ids.add(Integer.parseInt(id));
            }
            user.extra.put("interests", ids);
            user.extra.put("custom_interests", split(request.param("custom")));
            return message("ok");
        });

        backend.on("GET", "/v1/interests", request -> {
            JsonArray list = new JsonArray();
            for (Map.Entry<Integer, String> entry : interests.entrySet()) {
                JsonObject interest = new JsonObject();
                interest.addProperty("id", entry.getKey());
                interest.addProperty("name", entry.getValue());
                list.add(interest);
            }
            JsonObject reply = new JsonObject();
            reply.add("interests", list);
            return reply;
        });
    }

    /** The code of the latest OTP sent to that address, or null. */
    public String otpFor(String email) {
        synchronized (otps) {
            Otp latest = null;
            for (Otp otp : otps.values()) {
                if (otp.email.equalsIgnoreCase(email)) latest = otp;
            }
            return latest == null ? null : latest.code;
        }
    }

    /** Finds the user who signed in with that provider id, else with that e-mail, else upgrades
     * the guest whose token came along, else signs up a new user. */
    private Store.User signIn(String source, String uid, String email, String guestToken) {
        synchronized (backend.store) {
            Store.User user = byProviderId(source, uid);
            if (user == null && email != null && !email.isEmpty()) user = backend.store.byEmail(email);
            if (user == null && guestToken != null) {
                Store.User guest = backend.store.byToken(guestToken);
                if (guest != null && guest.isGuest) user = guest;
            }
            if (user == null) user = backend.store.signUp("", email, false);
            user.isGuest = false;
            if (user.email == null || user.email.isEmpty()) user.email = email;
            user.extra.put("uid:" + source, uid);
            return user;
        }
    }

    private Store.User byProviderId(String source, String uid) {
        for (Store.User user : backend.store.users()) {
            if (uid.equals(user.extra.get("uid:" + source))) return user;
        }
        return null;
    }

    /** What a provider tells of a new user, where the profile has nothing yet. */
    private static void fill(Store.User user, String firstName, String lastName, String image) {
        if (user.firstName.isEmpty() && firstName != null && !firstName.equals("null")) user.firstName = firstName;
        if (user.lastName.isEmpty() && lastName != null && !lastName.equals("null")) user.lastName = lastName;
        if (user.image.isEmpty() && image != null && !image.equals("null")) user.image = image;
    }

    private static void update(Store.User user, BackendStub.Request request) {
        if (request.param("first_name") != null) user.firstName = request.param("first_name");
        if (request.param("last_name") != null) user.lastName = request.param("last_name");
        if (request.param("dob") != null) user.dob = request.param("dob");
    }

    /** The login reply (LoginBean): "Info" until the profile has a name, gender and birth date. */
    private JsonObject loginReply(Store.User user, String message) {
        boolean filled = !user.firstName.isEmpty() && !user.gender.isEmpty() && !user.dob.isEmpty();
        JsonObject reply = message(message);
        reply.addProperty("token", user.token);
        reply.addProperty("myId", user.id);
        reply.addProperty("currency", currency);
        reply.addProperty("redirect", filled ? "Home" : "Info");
        reply.addProperty("user_type", (String) user.extra.get("user_type"));
        return reply;
    }

    private Otp otp(String id) {
        try {
            return id == null ? null : otps.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String newCode() {
        synchronized (random) {
            return String.format("%06d", random.nextInt(1_000_000));
        }
    }

    private static JsonObject message(String text) {
        JsonObject reply = new JsonObject();
        reply.addProperty("message", text);
        return reply;
    }

    private static String value(String value, String otherwise) {
        return value == null || value.isEmpty() ? otherwise : value;
    }

    private static List<String> split(String list) {
        List<String> values = new ArrayList<>();
        if (list == null) return values;
        for (String value : list.split(",")) {
            if (!value.trim().isEmpty()) values.add(value.trim());
        }
        return values;
    }

    /** The bytes of the multipart/form-data part of that name, or null. */
    private static byte[] part(BackendStub.Request request, String name) {
        String type = request.header("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) return null;
        byte[] body = request.rawBody;
        byte[] boundary = ("--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, boundary, headersStart);
            if (headersEnd < 0 || next < 0) return null;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"" + name + "\"")) {
                return Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}

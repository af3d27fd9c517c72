package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The backend stand-in's data, in memory: the users who signed up, by id.
 */
public final class Store {
    private final Map<String, User> users = new LinkedHashMap<>();
    private int nextId = 1000;

    /** Signs up a new user and gives them a token. */
    public synchronized User signUp(String firstName, String email, boolean guest) {
        User user = new User(String.valueOf(nextId++), UUID.randomUUID().toString());
        user.firstName = firstName;
        user.email = email;
        user.isGuest = guest;
        users.put(user.id, user);
        return user;
    }

    public synchronized User byId(String id) {
        return id == null ? null : users.get(id);
    }

    public synchronized User byToken(String token) {
        for (User user : users.values()) {
            if (user.token.equals(token)) return user;
        }
        return null;
    }

    public synchronized User byEmail(String email) {
        for (User user : users.values()) {
            if (email != null && email.equalsIgnoreCase(user.email)) return user;
        }
        return null;
    }

    public synchronized List<User> users() {
        return new ArrayList<>(users.values());
    }

    /** A user of the app, with what the endpoints read and write of them. */
    public static final class User {
        public final String id;
        public final String token;
        public String firstName = "";
        public String lastName = "";
        public String email;
        public String gender = "";
        public String dob = "";
        public String image = "";
        public boolean isGuest;
        public int coins;
        /** "" or "Vip". */
        public String planName = "";
        /** Anything a group of endpoints keeps of this user. */
        public final Map<String, Object> extra = new LinkedHashMap<>();

        User(String id, String token) {
            this.id = id;
            this.token = token;
        }
    }
}

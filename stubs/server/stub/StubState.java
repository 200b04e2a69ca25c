package stub;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's servers (not part of the app): the in-memory accounts and sessions that
 * the REST and IM replacements share.
 */
public final class StubState {
    public static final class User {
        public final String uid;
        public final String name;
        final String password;

        User(String uid, String name, String password) {
            this.uid = uid;
            this.name = name;
            this.password = password;
        }
    }

    private final Map<String, User> users = new ConcurrentHashMap<>();
    /** Group number to the uids of its members. */
    public final Map<String, Set<String>> groups = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public User addUser(String uid, String name, String password) {
        User user = new User(uid, name, password);
        users.put(uid, user);
        return user;
    }

    public User user(String uid) {
        return uid == null ? null : users.get(uid);
    }

    /**
     * A new session token for the user, or null when the password does not match.
     */
    public String login(String uid, String password) {
        User user = user(uid);
        return user == null || !user.password.equals(password) ? null : openSession(uid);
    }

    public String openSession(String uid) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, uid);
        return token;
    }

    /**
     * The uid of a live session, or null for an unknown or revoked token.
     */
    public String uidForToken(String token) {
        return token == null ? null : sessions.get(token);
    }

    public void revoke(String token) {
        sessions.remove(token);
    }
}

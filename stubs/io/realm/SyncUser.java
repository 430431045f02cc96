// Stand-in for Realm's sync user: the logged-in users live in memory; a user's identity is the uid its token names.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SyncUser {

    public interface Callback<T> {
        void onSuccess(T result);

        void onError(ObjectServerError error);
    }

    // logged-in users by identity
    private static final Map<String, SyncUser> USERS = new ConcurrentHashMap<>();
    // the one shared realm of every sync user
    private static RealmConfiguration defaultConfiguration;

    private final String identity;
    private final String token;

    private SyncUser(String identity, String token) {
        this.identity = identity;
        this.token = token;
    }

    // The one logged-in user, null when there is none.
    public static SyncUser current() {
        if (USERS.size() > 1) throw new IllegalStateException("More than one sync user is logged in.");
        return USERS.isEmpty() ? null : USERS.values().iterator().next();
    }

    public static Map<String, SyncUser> all() {
        return new HashMap<>(USERS);
    }

    // The token is read here, the server at authenticationUrl is not asked; the callback runs on the main looper.
    public static void logInAsync(SyncCredentials credentials, String authenticationUrl, Callback<SyncUser> callback) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        String identity;
        try {
            String payload = credentials.token.split("\\.")[1];
            identity = new JSONObject(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8)).getString("uid");
        } catch (Exception e) {
            ObjectServerError error = new ObjectServerError(ErrorCode.INVALID_CREDENTIALS, "The token can't be read: " + e);
            mainHandler.post(() -> callback.onError(error));
            return;
        }
        mainHandler.post(() -> {
            SyncUser user = new SyncUser(identity, credentials.token);
            SyncServer.ACCOUNTS.put(identity, credentials.token);
            USERS.put(identity, user);
            callback.onSuccess(user);
        });
    }

    public String getIdentity() {
        return identity;
    }

    // The stand-in has no admins.
    public boolean isAdmin() {
        return false;
    }

    public void logOut() {
        USERS.remove(identity);
    }

    public RealmConfiguration getDefaultConfiguration() {
        synchronized (SyncUser.class) {
            if (defaultConfiguration == null) defaultConfiguration = new RealmConfiguration.Builder().build();
            return defaultConfiguration;
        }
    }

    public String toJson() {
        return new JSONObject(Collections.singletonMap("userToken",
                new JSONObject(Collections.singletonMap("token", token)))).toString();
    }
}

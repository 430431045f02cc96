// Stand-in for Firebase Authentication: the accounts live in memory for the process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseAuth {

    static final String WEAK_PASSWORD = "The password must be at least 6 characters long.";
    static final String EMAIL_IN_USE = "The e-mail address is already in use by another account.";

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    // e-mail accounts by address; anonymous accounts are only ever the current user
    final Map<String, FirebaseUser> accounts = new ConcurrentHashMap<>();
    volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Firebase hands back the anonymous user already signed in, but this stub makes a new uid on
     * every call, and its task is already complete.
     */
    public Task<AuthResult> signInAnonymously() {
        currentUser = new FirebaseUser(this, UUID.randomUUID().toString());
        return Tasks.forResult(new AuthResult());
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // Failures here are plain Exceptions, not Firebase's FirebaseAuthException subclasses, so
        // only the message tells them apart.
        if (accounts.containsKey(email)) return Tasks.forException(new Exception(EMAIL_IN_USE));
        if (password.length() < 6) return Tasks.forException(new Exception(WEAK_PASSWORD));
        FirebaseUser user = new FirebaseUser(this, UUID.randomUUID().toString());
        user.email = email;
        user.password = password;
        accounts.put(email, user);
        currentUser = user;
        return Tasks.forResult(new AuthResult());
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = accounts.get(email);
        if (user == null) return Tasks.forException(new Exception("There is no account with this e-mail address."));
        if (!user.password.equals(password)) return Tasks.forException(new Exception("The password is wrong."));
        currentUser = user;
        return Tasks.forResult(new AuthResult());
    }

    // There is no mailbox here: a known address counts as sent.
    public Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.containsKey(email)) return Tasks.forException(new Exception("There is no account with this e-mail address."));
        return Tasks.forResult(null);
    }

    public void signOut() {
        currentUser = null;
    }
}

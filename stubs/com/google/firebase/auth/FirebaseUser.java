// Stand-in for Firebase Authentication's user: this object is the account itself.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final FirebaseAuth auth;
    private final String uid;
    // null for an anonymous account
    volatile String email;
    volatile String password;
    volatile boolean emailVerified;

    FirebaseUser(FirebaseAuth auth, String uid) {
        this.auth = auth;
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public boolean isAnonymous() {
        return email == null;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    // Nothing to fetch: the account is this object.
    public Task<Void> reload() {
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        if (email != null) auth.accounts.remove(email);
        if (auth.currentUser == this) auth.currentUser = null;
        return Tasks.forResult(null);
    }

    // There is no mailbox here: the link counts as followed.
    public Task<Void> sendEmailVerification() {
        emailVerified = true;
        return Tasks.forResult(null);
    }

    // Keeps the uid and makes this account an e-mail account.
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        if (auth.accounts.containsKey(credential.email)) return Tasks.forException(new Exception(FirebaseAuth.EMAIL_IN_USE));
        if (credential.password.length() < 6) return Tasks.forException(new Exception(FirebaseAuth.WEAK_PASSWORD));
        email = credential.email;
        password = credential.password;
        emailVerified = false;
        auth.accounts.put(email, this);
        return Tasks.forResult(new AuthResult());
    }

    public Task<Void> updatePassword(String password) {
        if (password.length() < 6) return Tasks.forException(new Exception(FirebaseAuth.WEAK_PASSWORD));
        this.password = password;
        return Tasks.forResult(null);
    }
}

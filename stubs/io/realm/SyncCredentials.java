// Stand-in for Realm's sync credentials: a JWT only.
package io.realm;

public class SyncCredentials {

    final String token;

    private SyncCredentials(String token) {
        this.token = token;
    }

    public static SyncCredentials jwt(String token) {
        return new SyncCredentials(token);
    }
}

// Stand-in for Realm's sync session: only its error handler type.
package io.realm;

public class SyncSession {

    public interface ErrorHandler {
        void onError(SyncSession session, ObjectServerError error);
    }
}

// Stand-in for Realm's sync manager.
package io.realm;

public class SyncManager {

    // There are no sync sessions here, so no session error ever reaches the handler.
    public static void setDefaultSessionErrorHandler(SyncSession.ErrorHandler errorHandler) {
    }
}

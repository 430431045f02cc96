// Stand-in for Realm's sync error codes: the one the app checks and the one SyncUser reports.
package io.realm;

public enum ErrorCode {
    CLIENT_RESET,
    INVALID_CREDENTIALS
}

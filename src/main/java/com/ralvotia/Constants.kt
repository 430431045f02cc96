package com.ralvotia

object Constants {

    private const val INSTANCE_ADDRESS = "sync-server.example"

    /**
     * Every URL is built from INSTANCE_ADDRESS, so changing it moves the auth and realm endpoints
     * together.
     */
    private const val REALM_BASE_URL = "realms://$INSTANCE_ADDRESS"
    // The system property ralvotia.sync.url (e.g. http://127.0.0.1:PORT) replaces this base URL.
    val URL: String = System.getProperty("ralvotia.sync.url", "https://$INSTANCE_ADDRESS")
    val AUTH_URL = "$URL/auth"
    const val DEFAULT_URL = "$REALM_BASE_URL/default"

}

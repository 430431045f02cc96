package com.ralvotia

object Constants {

    private const val INSTANCE_ADDRESS = "sync-server.example"

    /**
     * Every URL is built from INSTANCE_ADDRESS, so changing it moves the auth and realm endpoints
     * together.
     */
    private const val REALM_BASE_URL = "realms://$INSTANCE_ADDRESS"
    const val URL = "https://$INSTANCE_ADDRESS"
    const val AUTH_URL = "$URL/auth"
    const val DEFAULT_URL = "$REALM_BASE_URL/default"

}

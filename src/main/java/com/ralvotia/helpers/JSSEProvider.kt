package com.ralvotia.helpers

import java.security.Provider

/**
 * The security provider GMailSender registers before any mail session opens. It adds no services
 * of its own, so TLS for STARTTLS comes from the platform's providers.
 */
class JSSEProvider : Provider("JSSEProvider", 1.0, "Provider registered for the mail sender")

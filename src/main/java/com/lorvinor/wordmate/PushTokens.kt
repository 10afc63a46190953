package com.lorvinor.wordmate

/**
 * Source of this device's push token, with no dependency on Firebase types.
 */
interface PushTokens {
    /**
     * Suspends, so callers need a coroutine; null when no token is available.
     */
    suspend fun current(): String?
}

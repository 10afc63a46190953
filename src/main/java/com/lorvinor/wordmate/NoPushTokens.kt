package com.lorvinor.wordmate

/** PushTokens that never yields a token. */
object NoPushTokens : PushTokens {
    /**
     * Every caller receives null, as with an unconfigured Firebase.
     */
    override suspend fun current(): String? = null
}

package com.lorvinor.wordmate

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lorvinor.wordmate.domain.AccountService
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.runBlocking

/**
 * Receives pushes even when the app is closed. Messages carry a notification with
 * localizable keys and a `kind` in their data; the text is resolved here on the phone.
 */
@AndroidEntryPoint(FirebaseMessagingService::class)
class WordmatePushService : Hilt_WordmatePushService() {
    @Inject lateinit var account: AccountService
    @Inject lateinit var device: DeviceInfo

    /**
     * runBlocking holds this callback's thread until registration finishes or fails.
     */
    override fun onNewToken(token: String) {
        // Register the new token with the server; failures are ignored.
        runBlocking { runCatching { account.registerDevice(token, device.uiLang) } }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Messages without a notification part are dropped. The kind comes from data and may be
        // null, which show() files under one shared slot.
        val n = message.notification ?: return
        PushNotifications.show(this, message.data[PushNotifications.EXTRA_KIND], n)
    }
}
